/*
 * Chooses the card view for an ad. The nested Factory implements CardFactory and checks
 * AdFormat.isDisplayable on each ad model: it builds an OverlayAd when that holds and an
 * EngageButtonLayout otherwise. The outer class holds no state and only hosts this factory.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;

public final class AdLayoutFactory {
    public static final class Factory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener listener) {
            // Displayable ads get OverlayAd; every other ad falls back to the engage button
            // layout.
            return AdFormat.isDisplayable(adInfo) ?
                    new OverlayAd(context, adType, adInfo, listener) :
                    new EngageButtonLayout(context, adType, adInfo, listener);
        }
    }
}
