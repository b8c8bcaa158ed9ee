/*
 * Builds a card video view that shows a poster until playback starts, with all behaviour inherited
 * from CoverVideoLayout. VideoPosterFactory lets code that holds a CardFactory build one from a
 * context, ad type, ad model and listener.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;

/**
 * Card video with its poster: the cover image stands over the video until it plays.
 */
public final class VideoPosterAdView extends CoverVideoLayout {
    /**
     * Has no state, so one factory instance can build any number of views.
     */
    public static final class VideoPosterFactory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener listener) {
            return new VideoPosterAdView(context, adType, adInfo, listener);
        }
    }

    public VideoPosterAdView(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener listener) {
        super(context, adType, adInfo, listener);
    }
}
