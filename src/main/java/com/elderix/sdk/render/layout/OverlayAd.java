package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ad.render.CardFactory;

/**
 * Overlay layout whose whole card responds to touch and which creates no close button.
 */
public class OverlayAd extends OverlayBaseLayout {

    public OverlayAd(Context context, AdType adType, AdModel model, CardFactory.CardListener adListener) {
        super(context, adType, model, adListener);
    }

    @Override
    public View createView(int width, int height) {
        View cardView = super.createView(width, height);
        cardView.setOnTouchListener(this.createTouchListener());
        return cardView;
    }

    @Override
    protected final ImageButton createCloseButton() {
        return null;
    }
}
