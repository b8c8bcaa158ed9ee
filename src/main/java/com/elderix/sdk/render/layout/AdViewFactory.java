/*
 * Card factory that picks a VPAID video view for an ad: ads that AdFormat.isDisplayable accepts
 * get VpaidVideoAdViewLegacy, and every other ad gets VpaidVideoAdView.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;

public final class AdViewFactory {
    
    public static final class Factory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType type, AdModel ad, CardListener listener) {
        	if(AdFormat.isDisplayable(ad))
        		return new VpaidVideoAdViewLegacy(context, type, ad, listener);
        	else 
        		return new VpaidVideoAdView(context, type, ad, listener);
        }
    }
}
