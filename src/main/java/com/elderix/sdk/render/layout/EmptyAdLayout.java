/*
 * A placeholder card with no content of its own: its factory builds it from the same four inputs
 * as every other card, and all construction is left to the base view.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;

public final class EmptyAdLayout extends BaseAdView {
    public static final class Factory implements CardFactory {
        @Override
        public BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener cardListener) {
            return new EmptyAdLayout(context, adType, adModel, cardListener);
        }
    }

    public EmptyAdLayout(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
        super(context, adType, adModel, cardListener);
    }

    /**
     * Both dimensions report zero, so any sizing based on content sees an empty card.
     */
    @Override
    public int getContentWidth() {
        return 0;
    }

    @Override
    public int getContentHeight() {
        return 0;
    }
}
