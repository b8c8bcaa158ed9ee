/*
 * Renders the card poster template as an image ad whose width comes from the CARD_POSTER_BD_W
 * layout setting and whose content height is the plain ad height with no border. The nested
 * factory lets card-creation code build this layout from a context, ad type, ad model and
 * listener. Once the layout, ad view and logo image exist, layoutAdView stretches the ad view over
 * the view with fillParentViewId, along with the debug text when debug logging is on. No shadows
 * are drawn for this template.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;

/**
 * Template: Card Poster.
 *
 * <p></p>Flavor: {@link ImageAdView}
 */

public final class CardPosterLayout extends ImageAdView {
	public final static class CardPosterFactory implements CardFactory {
		@Override
		public final BaseAdView create(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener cardListener) {
			return new CardPosterLayout(context, adType, adInfo, cardListener);
		}
	}
	
	@Override
	public final void layoutAdView() {
		// Does nothing until all three views exist, because each one is dereferenced below.
		if (this.layout == null || this.adView == null || this.logoImage == null) {
			return;
		}
		
		// The align rules go onto the logo image's own parameters object, so the debug text and
		// the ad view are given that same object, pinned to all four edges of the view with
		// fillParentViewId.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)logoImage.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_LEFT, fillParentViewId);
		params.addRule(RelativeLayout.ALIGN_RIGHT, this.fillParentViewId);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, this.fillParentViewId);
		params.addRule(RelativeLayout.ALIGN_TOP, fillParentViewId);
		
		if (SdkConfig.debugLogging) {
			this.layout.removeView(debugText);
			this.debugText.setLayoutParams(params);
			this.layout.addView(debugText);
		}
		
		// Removing the ad view and adding it back makes it the last child, so it draws above the
		// others with the new parameters.
		this.layout.removeView(adView);

		params = (RelativeLayout.LayoutParams)logoImage.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_LEFT, fillParentViewId);
		params.addRule(RelativeLayout.ALIGN_RIGHT, this.fillParentViewId);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, this.fillParentViewId);
		params.addRule(RelativeLayout.ALIGN_TOP, fillParentViewId);
		this.adView.setLayoutParams(params);
		this.layout.addView(adView);
	}
	
	@Override
	public final int getContentHeight2() {
		// Clearing borderSize is a side effect of the height query, so the poster never reserves
		// border space.
		this.borderSize = 0;
		return this.adHeight ;
	}
	
	@Override
	public final void addShadows(ViewGroup targetView) {
	}
	
	/**
	 * 產生一個 card_poster 的 AD Layout.
	 *
	 * @param context the Context of parent view that host this Layout.
	 * @param adType the AD Type of this Layout.
	 * @param adInfo the Basic AD information.
	 * @param cardListener the Layout listener use internally.
	 */
	public CardPosterLayout(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener cardListener) {
		super(context, adType, adInfo, cardListener);
		this.adWidth = this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_POSTER_BD_W);
	}
	
}
