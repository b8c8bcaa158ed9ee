package com.elderix.sdk.render.layout;

import android.content.Context;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.SplashVideoCard;

/**
 * Splash card for a VAST video: the media file the VAST tag named plays as a splash video.
 */
public final class VastVideoAd extends SplashVideoCard {
    public static final class Factory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener listener) {
            return new VastVideoAd(context, adType, adInfo, listener);
        }
    }

    public VastVideoAd(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener listener) {
        super(context, adType, adInfo, listener);
    }
}
