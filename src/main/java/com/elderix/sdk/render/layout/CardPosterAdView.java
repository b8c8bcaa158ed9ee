/*
 * Lays out a poster-style card by reusing the image carousel card. Its width comes from the
 * poster-width layout setting instead of the inherited value. Its image is centered, with the
 * IMAGE1 asset height and a top margin of one border. getContentHeight2 returns the stored
 * adHeight without recomputing it. A nested factory lets the card factory create instances.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.widget.RelativeLayout;

import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;

public final class CardPosterAdView extends ImageCarouselAd {
    public CardPosterAdView(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
        super(context, adType, adModel, cardListener);
        // Runs after the super constructor, so the poster width replaces any width the inherited
        // setup assigned.
        adWidth = settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_POSTER_BD_W);
    }

    @Override
    public final int getContentHeight2() {
        return adHeight;
    }

    @Override
    public final RelativeLayout.LayoutParams copyLayoutParams() {
        // Builds a new params object on every call, so callers can change the result without
        // affecting the card.
        return applyPadding();
    }

    @Override
    protected final RelativeLayout.LayoutParams applyPadding() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adWidth, getAssetHeight(AssetType.IMAGE1));
        // Rule 13 is RelativeLayout.CENTER_IN_PARENT.
        layoutParams.addRule(13);
        layoutParams.topMargin = borderSize;
        return layoutParams;
    }

    public static final class CardPosterAdViewFactory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener cardListener) {
            return new CardPosterAdView(context, adType, adModel, cardListener);
        }
    }
}
