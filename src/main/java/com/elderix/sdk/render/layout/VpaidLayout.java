/*
 * Renders a VPAID ad on top of the cover video template: a web view runs the VPAID page and a
 * VpaidWebPlayer connects it to the card. The constructor collects the page location under the
 * file storage root, plus the video duration, video URL and ad parameters. Attaching the card
 * creates the web view, player and bridge, places a touch-catching view above the web view, and
 * starts loading. From then on, tracker callbacks and card events such as impression, press,
 * release and click are forwarded to the page as VPAID event names. destroy releases the player
 * before the base teardown.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.animation.ImpressionTracker;
import com.elderix.sdk.animation.WebViewSettings;
import com.elderix.sdk.controller.VideoPlayer;
import com.elderix.sdk.core.image.PlayerEngine;
import com.elderix.sdk.core.image.VpaidWebPlayer;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AdParamAsset;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.StringParameter;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.ui.view.NoScrollWebView;

import java.util.List;

import org.json.JSONObject;

/**
 * Template: VPAID.
 *
 * <p></p>Flavor: {@link CoverVideoLayout}
 */

public final class VpaidLayout extends CoverVideoLayout {
	public final static class VpaidFactory  implements CardFactory {
		@Override
		public final BaseAdView create(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener cardListener) {
			return new VpaidLayout(context, adType, adInfo, cardListener);
		}
	}
	
	/**
	 * Created in onCardAttached with id 200, which is the id CoverVideoLayout.createTextureLayout
	 * looks up.
	 */
	private WebView webView = null;
	private WebViewSettings jsBridge = null;
	
	private VpaidWebPlayer videoPlayer = null;
	private String videoUrl = null;
	
	/**
	 * Video duration in milliseconds from the video asset; it stays 0 when there is no VPAID or
	 * video asset.
	 */
	private int videoDuration2 = 0;
	private String vpaidUrl;
	private String adParameters;
	
	/**
	 * 產生一個 VPAID 廣告的 Layout.
	 *
	 * @param context the Context of parent view that host this Layout.
	 * @param adType the AD type value of the Layout.
	 * @param adInfo the AD basic information of the Layout.
	 * @param cardListener the Layout listener use internally.
	 */
	public VpaidLayout(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener cardListener) {
		super(context, adType, adInfo, cardListener);
		
		StringParameter vpaid = (StringParameter)this.adInfo.getAsset(AssetType.VPAID);
        // Every later value is read only when a VPAID asset exists. The duration, video URL and ad
        // parameters also need a video asset; ad parameters need an AD_PARAM asset too.
        if (vpaid != null) {
        	String hostUrl = FileStorage.getInstance(this.context).rootDir;
        	this.vpaidUrl = hostUrl + vpaid.value;
        	VideoAsset video = (VideoAsset)this.adInfo.getAsset(AssetType.VIDEO);
        	if (video != null) {
        		this.videoDuration2 = video.duration;
        		this.videoUrl = video.url;
        		
        		AdParamAsset adParam = (AdParamAsset) this.adInfo.getAsset(AssetType.AD_PARAM);
        		if (adParam != null) {
        			this.adParameters = adParam.content;
        		}
        	}
        }
	}
	
	@Override
	public final void onCardAttached(RelativeLayout container) {
		super.onCardAttached(container);
		
		this.jsBridge = new WebViewSettings();
		this.webView = new NoScrollWebView(this.context);
		this.webView.setId(200);
		
		this.videoPlayer = new VpaidWebPlayer(this.handler);
		this.videoPlayer.setup(this.context, this.vpaidUrl, this.adParameters, this.webView, jsBridge, this.adInfo.getVpaidOptions());

		// The duration is converted from milliseconds to seconds: 15000 becomes 15.0.
		this.videoPlayer.updateDuration((float)this.videoDuration2/1000.0f);
		this.videoPlayer.updateLayout(this.context, this.copyLayoutParams());
		// When the player releases, the card hides its controls.
		this.videoPlayer.releaseCallback = new VpaidWebPlayer.ReleaseCallback() {
			@Override
			public void onReleased() {
				hideControls();
			}
		};

		// placementValidator, which bindEventManager sets to a VideoPlayer, is given this player.
		this.placementValidator.player = this.videoPlayer;
		
		if (this.rootLayout != null) {
			// Index 0 puts the web view beneath the other children. The plain view inserted right
			// after it has the same bounds and takes touches meant for the card.
			this.rootLayout.addView(webView, 0);
			
			View view = new View(this.context);
			view.setLayoutParams(this.copyLayoutParams());
			view.setOnTouchListener(this.createTouchListener());
			this.rootLayout.addView(view, this.rootLayout.indexOfChild(webView) + 1);
		}
		
		// Only video start and the three quartile callbacks are forwarded to the page; the other
		// callbacks do nothing.
		addEventListener(new ImpressionTracker.AdEventListener() {
			@Override public void onTrackingUrls(List<String> list) {}
			@Override public void onVideoStart() {videoPlayer.dispatchVpaidEvent("AdVideoStart");}
			@Override public void onVideoPause() {}
			@Override public void onVideoResume() {}
			@Override public void onVideoMute() {}
			@Override public void onVideoUnmute() {}
			@Override public void onVideoComplete() {}
			@Override public void onVideoFirstQuartile() {videoPlayer.dispatchVpaidEvent("AdVideoFirstQuartile");}
			@Override public void onVideoMidpoint() {videoPlayer.dispatchVpaidEvent("AdVideoMidpoint");}
			@Override public void onVideoThirdQuartile() {videoPlayer.dispatchVpaidEvent("AdVideoThirdQuartile");}
		});
		
		// The video path has to be set before load; a failure is logged so attaching still
		// finishes.
		try {
			VpaidWebPlayer videoPlayer = this.videoPlayer;
			this.adInfo.getAsset(AssetType.VIDEO);
			videoPlayer.videoPath = this.videoUrl;
			
			this.videoPlayer.load();
		} catch (Exception e) {
			Logger.log(e);
		}
	}
	
	@Override
	public final String buildAdKey(AdType adType, AdModel adInfo) {
		// Reuses an existing adKey; it falls back to the base key only when none is set yet.
		if (this.adKey == null)
			return super.buildAdKey(adType, adInfo);
		else 
			return this.adKey;
	}

	@Override
	public final boolean show() {
		if (!super.show()) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public final View getVideoView() {
		// The web view is returned as this card's video view.
		return this.webView;
	}
	
	@Override
	public final boolean onPlayerError(final PlayerEngine p, final JSONObject json) {
		if (this.handler != null) {
			// Hiding controls and forwarding the error JSON run later on the handler. The base
			// result is returned without waiting for them.
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						hideControls();
						if (adManager != null) {
							adManager.onAdEvent(json.toString());
						}
					}
					catch (Exception e) {
						Logger.log(e);
					}
				}
			});
		}
		
		return super.onPlayerError(p, json);
	}
	

	@Override
	public final void destroy() {
		try {
			if (this.videoPlayer != null) {
				// The player is released before the base teardown, and anything thrown is logged
				// rather than passed on.
				this.videoPlayer.release();
			}
			super.destroy();
		}
		catch(Throwable t) {
			Logger.log(t);
		}
	}

	@Override
	public final void onContentWidthChanged(int width) {
		super.onContentWidthChanged(width);
		
		if (videoPlayer != null)
			videoPlayer.updateLayout(this.context, this.copyLayoutParams());
	}
	
	@Override
	public final void bindEventManager(Context context) {
		// The context argument is ignored; the layout's own context builds the VideoPlayer.
		this.placementValidator = new VideoPlayer(this.context);
	}

	@Override
	public final RelativeLayout.LayoutParams copyLayoutParams() {
		RelativeLayout.LayoutParams params = super.copyLayoutParams();
		
		// Top margin is zeroed so the web view and touch layer start at the top edge.
		params.topMargin = 0;
		
		return params;
	}
	
	@Override
	public final String getVideoUrl(VideoAsset asset) {
		// The asset argument is ignored; the URL taken from the video asset in the constructor is
		// always returned.
		return this.videoUrl;
	}
	
	@Override
	public final void onAdEvent(String event) {
		super.onAdEvent(event);
		
		// Each ad event also sends AdImpression to the page, not only the first.
		if (this.videoPlayer != null) this.videoPlayer.dispatchVpaidEvent("AdImpression");
	}
	
	@Override
	public final void onPressed() {
		super.onPressed();
		
		// Press and release both send AdInteraction, so one tap produces two of them.
		if (this.videoPlayer != null) this.videoPlayer.dispatchVpaidEvent("AdInteraction");
	}
	
	@Override
	public final void onReleased() {
		super.onReleased();
		
		if (this.videoPlayer != null) this.videoPlayer.dispatchVpaidEvent("AdInteraction");
	}
	
	@Override
	public final void onClick2() {
		super.onClick2();
		
		// Click sends AdClickThru after the base click handling.
		if (this.videoPlayer != null) this.videoPlayer.dispatchVpaidEvent("AdClickThru");
	}
}
