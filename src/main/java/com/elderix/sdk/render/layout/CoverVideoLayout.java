/*
 * Renders the cover video template: a video player card with a white cover image drawn over the
 * video area, sized to the ad width and the video asset's height. onCardAttached builds the card
 * in a fixed order: touch handling, the root layout, overlays, an optional Wi-Fi tag, the cover
 * view, and then the control views in stacking order. Height follows the video's aspect ratio.
 * Width changes resize the root layout, texture view and cover view together. The audio button
 * artwork follows visibility. This template has no audio wave and no extra touch listener.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.CardVideoPlayer;
import com.elderix.sdk.util.ThreadUtil;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.ui.view.SnapshotTextureView;
import com.elderix.sdk.ui.view.animation.AnimatedFrameLayout;

/**
 * Template: Cover Video.
 *
 * <p></p>Flavor: {@link CardVideoPlayer}
 */
public class CoverVideoLayout extends CardVideoPlayer {
	public final static class CoverVideoFactory  implements CardFactory {
		@Override
		public final BaseAdView create(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener cardListener) {
			return new CoverVideoLayout(context, adType, adInfo, cardListener);
		}
	}
	
	/**
	 * 產生一個 cover_video 的 AD Layout.
	 *
	 * @param context the Context of parent view that host this Layout.
	 * @param adType the AD Type of this Layout.
	 * @param adInfo the Basic AD information.
	 * @param cardListener the Layout listener use internally.
	 */
	public CoverVideoLayout(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener cardListener) {
		super(context, adType, adInfo, cardListener);
	}

	@Override
	public void destroy() {
		// Holding this object's lock means a teardown cannot overlap other code that synchronizes
		// on the same layout.
		synchronized (this) {
			super.destroy();
		}
	}
	
	@Override
	public void onCardAttached(RelativeLayout container) {
		super.onCardAttached(container);
		
		container.setOnTouchListener(createTouchListener());
		
		// The root layout is added before the controls, so the cover, buttons and progress view
		// added later draw above the video.
		container.addView(this.rootLayout);

		if (countdownView != null) {
			this.overlays.add(this.countdownView);
		}
		
		// The Wi-Fi tag is shown only when the ad has a stream URL.
		if (hasStreamUrl()) {
			this.addWifiTag(container);
		}

		this.coverView = applyPadding();
		
		// Views are added in this order, and each later view draws above the earlier ones.
		ThreadUtil.addViews(container, this.adCounter, this.audioButton, this.countdownView, this.iconView, this.sponsorIconView, this.coverView, this.replayOverlay, this.watchAgainButton, this.progressView);
		
		addShadows(container);
		
		// Passing the container's current width lets the card decide narrow mode straight after
		// attaching.
		updateNarrowMode(container.getWidth());
	}
	
	@Override
	public final ImageView applyPadding() {
		// The cover matches the playback area: ad width by the video asset's height, aligned to
		// the top of the fill-parent view and centred horizontally.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.adWidth, this.getAssetHeight(AssetType.VIDEO));
		params.addRule(RelativeLayout.ALIGN_TOP, fillParentViewId);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		ImageView img = new ImageView(this.context);
		// The white background shows until the COVER image loads into the view; FIT_XY stretches
		// that image to the exact box.
		img.setBackgroundColor(Color.WHITE);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		img.setLayoutParams(params);
		
		loadImage(AssetType.COVER, img);
		
		return img;
	}
	
	@Override
	public final RelativeLayout createTextureLayout(SnapshotTextureView txv) {
		RelativeLayout layout = super.createTextureLayout(txv);
		
		// Any child with id 200 in the texture layout also gets the card's touch listener, so
		// touches on it reach the same handler.
		View view = layout.findViewById(200);
		if (view != null) {
			view.setOnTouchListener(createTouchListener());
		}
		
		return layout;
	}
	
	@Override
	public final View.OnTouchListener getExtraTouchListener() {
		return null;
	}
	
	@Override
	public final void onHide() {
		super.onHide();
		
		// Setting the audio-off artwork on hide and audio-on artwork on show keeps the button in
		// step with visibility; a null button is skipped.
		if (this.audioButton != null) {
    		this.audioButton.setBackgroundDrawable(drawableProvider.getDrawable("stream_audio_off.png"));	
    	}
	}
	
	@Override
	public final void onShow() {
		super.onShow();
		
		if (this.audioButton != null) {
    		this.audioButton.setBackgroundDrawable(drawableProvider.getDrawable("stream_audio_on.png"));	
    	}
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
			// Stores and returns the ad width scaled by the video aspect ratio: adWidth 640 with a
			// 1920x1080 video gives 640 / 1920 * 1080 = 360.
			this.adHeight =  (int)((float)this.adWidth / (float)vw * vh);
			return this.adHeight;
		}
	}
	
	@Override
	public void onContentWidthChanged(int width) {
		super.onContentWidthChanged(width);

		rootLayout.setLayoutParams(this.createVideoLayoutParams());
		
		if (textureView != null) {
			textureView.setLayoutParams(this.createSurfaceLayoutParams());
		}
		
		// coverView is used without a null check, so this expects onCardAttached to have run
		// first.
		this.coverView.setLayoutParams(this.createCoverLayoutParams());
	}
	
	@Override
	public final AnimatedFrameLayout createAudioWave() {return null;}
}
