/*
 * A SplashImageCard whose whole content view sends touches through createTouchListener and which
 * has no close button, since createCloseButton returns null.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.SplashImageCard;

public class OverlayAd extends SplashImageCard {

    public OverlayAd(Context context, AdType adType, AdModel model, CardFactory.CardListener adListener) {
        super(context, adType, model, adListener);
    }

    @Override
    public View createContentView(int width, int height) {
        View cardView = super.createContentView(width, height);
        cardView.setOnTouchListener(this.createTouchListener());
        return cardView;
    }

    @Override
    protected final ImageButton createCloseButton() {
        return null;
    }
}
