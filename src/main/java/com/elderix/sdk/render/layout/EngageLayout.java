/*
 * Renders the engage template: a video player card with an optional invisible touch area that the
 * ad's ENGAGE_AREA property defines. The area is given in coordinates for a 720-pixel-wide card
 * and scaled to the real ad width. It is added to the root layout, and it follows the player
 * controls. Whether onPrepare has already run when the card attaches decides if the audio button
 * or the audio wave is shown.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.CardVideoPlayer;
import com.elderix.sdk.util.ThreadUtil;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.property.EngageArea;
import com.elderix.sdk.model.property.PropertyKey;

/**
 * Template: Engage.
 *
 * <p></p>Flavor: {@link CardVideoPlayer}
 */

public class EngageLayout extends CardVideoPlayer {
	public final static class EngageFactory  implements CardFactory {
		@Override
		public final BaseAdView create(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener cardListener) {
			return new EngageLayout(context, adType, adInfo, cardListener);
		}
	}
	
	/**
	 * Transparent touch area; it stays null when the ad has no ENGAGE_AREA property.
	 */
	protected View engageView = null;
	/**
	 * Area rectangle read from the ad properties; it is set together with engageView, so a
	 * non-null engageView implies non-null data.
	 */
	protected EngageArea engageData = null;
	/**
	 * Set true by onPrepare; onCardAttached reads it to choose between the audio button and the
	 * audio wave.
	 */
	protected boolean prepared = false;
	
	/**
	 * 產生一個 engage 的 AD Layout.
	 *
	 * @param context the Context of parent view that host this Layout.
	 * @param adType the AD Type of this Layout.
	 * @param adInfo the Basic AD information.
	 * @param cardListener the Layout listener use internally.
	 */
	public EngageLayout(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener cardListener) {
		super(context, adType, adInfo, cardListener);
		
		this.prepared = false;
	}
	
	@Override
	public void onCardAttached(RelativeLayout container) {
		super.onCardAttached(container);
		
		container.addView(this.rootLayout);
		
		attachOverlays(container);
		
		// If playback was already prepared the audio button is shown; otherwise the audio wave
		// stands in until then.
		if (prepared) {
			ThreadUtil.addViews(container, this.audioButton);
		}
		else {
			ThreadUtil.addViews(container, this.audioWave);
		}
		
		ThreadUtil.addViews(container, this.adCounter, this.iconView, this.sponsorIconView, this.coverView, this.replayOverlay, this.watchAgainButton, this.progressView);
		
		this.engageView = createEngageView();
		
		if (this.engageView != null) {
			this.engageView.setOnTouchListener(createTouchListener());
			// The area goes inside the root layout, on top of the video, and shares the card's
			// touch listener.
			this.rootLayout.addView(this.engageView);
		}
		
		addShadows(container);
		
		updateNarrowMode(container.getWidth());
	}

	
	@Override
	public final int getDefaultHeight2() {
		VideoAsset video = null;
		video = (VideoAsset)adInfo.getAsset(AssetType.VIDEO);
		int vw = video.width;
		int vh = video.height;
		if (vw == 0) 
			return 0;
		else {
			// The height keeps the video's aspect ratio. Example: adWidth 720 with a 1280x720
			// video gives 720 / 1280 * 720 = 405. It returns 0 when the width is 0.
			this.adHeight =  (int)((float)this.adWidth / (float)vw * vh);
			return this.adHeight;
		}
	}
	
	@Override
	public final void showControls() {
		super.showControls();
		// The engage area is shown and hidden together with the player controls.
		if (this.engageView != null) this.engageView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public final void hideControls() {
		super.hideControls();
		if (this.engageView != null) this.engageView.setVisibility(View.GONE);
	}
	
	@Override
	public void onContentWidthChanged(int width) {
		super.onContentWidthChanged(width);
		if (engageView != null) {
			// Recomputes the area for the new ad width; the null check also guarantees engageData
			// is set before createWatchAgainParams reads it.
			engageView.setLayoutParams(createWatchAgainParams());
		}
	}
	
	@Override
	public final void onPrepare() {
		super.onPrepare();
		
		this.prepared = true;
	}
	
	
	
	protected final View createEngageView() {
		View engageView = null;
		// Without the ENGAGE_AREA property this returns null and engageData stays null.
		if (this.adInfo.getProperties().hasProperty(PropertyKey.ENGAGE_AREA)) {
			this.engageData = this.adInfo.getProperties().getEngageArea();
			engageView = new View(context);
			engageView.setLayoutParams(createWatchAgainParams());
		}
		return engageView;
	}
	
	protected final RelativeLayout.LayoutParams createWatchAgainParams() {
		// Engage coordinates are relative to a 720-wide card. Example: adWidth 1080 gives scaler
		// 1.5, so an area at x 100, width 200 becomes leftMargin 150, width 300.
		float scaler = (float)adWidth / 720;
    	 
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(engageData.width * scaler), (int)(engageData.height * scaler));
		// Aligning to the parent's top-left makes the margins absolute offsets from the card
		// corner.
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.leftMargin = (int)(engageData.x * scaler);
		params.topMargin = (int)(engageData.y * scaler);
		
		return params;
	}
}
