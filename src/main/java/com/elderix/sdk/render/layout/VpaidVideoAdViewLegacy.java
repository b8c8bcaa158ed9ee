/*
 * Plays a VPAID ad inside a web view hosted by an overlay card. It reads the same assets and
 * follows the same flow as the splash-card VPAID view. The constructor collects the VPAID path,
 * video duration, URL and ad params. createContentView builds the web view, the player and a touch
 * layer. attachTo hooks video progress to VPAID events and loads the video. Interaction callbacks
 * forward AdClickThru, AdImpression and AdInteraction to the player whenever it exists.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.elderix.sdk.controller.VideoPlayer;
import com.elderix.sdk.core.image.PlayerEngine;
import com.elderix.sdk.core.image.VpaidWebPlayer;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AdParamAsset;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.StringParameter;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.animation.ImpressionTracker;
import com.elderix.sdk.animation.WebViewSettings;
import com.elderix.sdk.ui.view.NoScrollWebView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;

import java.util.List;

import org.json.JSONObject;

public final class VpaidVideoAdViewLegacy extends OverlayAd {
    private WebView webView = null;
    private WebViewSettings vpaidSession = null;
    private VpaidWebPlayer videoPlayer = null;
    private String videoUrl = null;
    /**
     * Path of the VPAID file in local storage, formed as root directory plus file name; it is null
     * when the model has no VPAID asset.
     */
    private String vpaidUrl;
    private int videoDuration = 0;
    private String adParams;

    public VpaidVideoAdViewLegacy(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
        super(context, adType, adModel, cardListener);
        StringParameter vpaidAsset = (StringParameter)super.adInfo.getAsset(AssetType.VPAID);
        // The video asset is read only when a VPAID asset exists, and the ad params only when the
        // video asset exists as well.
        if(vpaidAsset != null) {
           this.vpaidUrl = FileStorage.getInstance(this.context).rootDir + vpaidAsset.fileName;
           VideoAsset videoAsset = (VideoAsset)super.adInfo.getAsset(AssetType.VIDEO);
           if(videoAsset != null) {
              this.videoDuration = videoAsset.duration;
              this.videoUrl = videoAsset.url;
              AdParamAsset adParamAsset = (AdParamAsset)super.adInfo.getAsset(AssetType.AD_PARAM);
              if(adParamAsset != null) {
                 this.adParams = adParamAsset.content;
              }
           }

        }
    }

    @Override
    public final void bindEventManager(Context context) {
        // This object receives the player in createContentView, so it has to be bound before the
        // content view is created.
        placementValidator = new VideoPlayer(this.context);
    }

    @Override
    public final String getVideoUrl(VideoAsset videoAsset) {
        // The URL comes from the constructor and does not depend on the argument.
        return videoUrl;
    }

    @Override
    public final View createContentView(int width, int height) {
        vpaidSession = new WebViewSettings();
        webView = new NoScrollWebView(context);
        // The web view gets the fixed id 200.
        webView.setId(200);
        videoPlayer = new VpaidWebPlayer(handler);
        videoPlayer.setup(context, vpaidUrl, adParams, webView, vpaidSession, adInfo.getVpaidOptions());
        // The duration is scaled by 1/1000 before it is handed to the player; for example, 30000
        // becomes 30.0.
        videoPlayer.updateDuration((float) videoDuration / 1000.0F);
        videoPlayer.updateLayout(context, createFullParams());
        // Releasing the player triggers the card's video-ended handling.
        videoPlayer.releaseCallback = new VpaidWebPlayer.ReleaseCallback() {
            @Override
            public final void onReleased() {
                VpaidVideoAdViewLegacy.this.onVideoEnded();
            }
        };
        placementValidator.player = videoPlayer;
        RelativeLayout rl = new RelativeLayout(context);
        rl.setLayoutParams(createFullParams());
        // Added at index 0 so the touch layer added afterwards sits on top of the web view.
        rl.addView(webView, 0);
        // transparent overlay that catches touches above the web view
        View view = new View(context);
        view.setLayoutParams(createFullParams());
        view.setOnTouchListener(createTouchListener());
        rl.addView(view);
        // The fill-parent id goes on the wrapping layout.
        rl.setId(fillParentViewId);
        return rl;
    }

    @Override
    public final void attachTo(RelativeLayout layout) {
        super.attachTo(layout);
        // Progress is forwarded only for start and the three quartiles; the other listener
        // callbacks are empty.
        addEventListener(new ImpressionTracker.AdEventListener() {
            @Override
            public final void onVideoStart() {
                videoPlayer.dispatchVpaidEvent("AdVideoStart");
            }

            @Override
            public final void onVideoFirstQuartile() {
                videoPlayer.dispatchVpaidEvent("AdVideoFirstQuartile");
            }

            @Override
            public final void onVideoMidpoint() {
                videoPlayer.dispatchVpaidEvent("AdVideoMidpoint");
            }

            @Override
            public final void onVideoThirdQuartile() {
                videoPlayer.dispatchVpaidEvent("AdVideoThirdQuartile");
            }

            @Override
            public final void onTrackingUrls(List<String> list) {

            }

            @Override
            public final void onVideoComplete() {
            }

            @Override
            public final void onVideoPause() {

            }

            @Override
            public final void onVideoResume() {

            }

            @Override
            public final void onVideoMute() {

            }

            @Override
            public final void onVideoUnmute() {

            }
        });

        try {
            VpaidWebPlayer player = videoPlayer;
            adInfo.getAsset(AssetType.VIDEO);
            // The video URL is set on the player before load is called. If the player was not
            // created yet, or load fails, the exception is logged and attachTo returns normally.
            player.videoPath = videoUrl;
            videoPlayer.load();
        } catch (Exception exception) {
            Logger.log(exception);
        }
    }

    @Override
    public final View getVideoView() {
        return webView;
    }

    @Override
    public final void destroy() {
        // Releasing the player comes before the base teardown, and a throwable from either step is
        // only logged.
        try {
            if (videoPlayer != null) {
                videoPlayer.release();
            }
            super.destroy();
        } catch (Throwable throwable) {
            Logger.log(throwable);
        }
    }

    @Override
    public final boolean onPlaybackError(PlayerEngine engine, final JSONObject json) {
        if (handler != null) {
            // Work is posted to the handler thread: the video is ended and, when an adManager
            // exists, the error JSON is passed to it. With no handler nothing is posted, and the
            // base result is returned either way.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        onVideoEnded();
                        if (adManager != null) {
                            adManager.onAdEvent(json.toString());
                        }
                    } catch (Exception exception) {
                        Logger.log(exception);
                    }
                }
            });
        }
        return super.onPlaybackError(engine, json);
    }

    @Override
    public final String buildAdKey(AdType adType, AdModel adModel) {
        // An existing adKey is returned as is; otherwise the base method builds one.
        return adKey == null ? super.buildAdKey(adType, adModel) : adKey;
    }

    @Override
    public final void onClick2() {
        super.onClick2();
        if (videoPlayer != null) {
            videoPlayer.dispatchVpaidEvent("AdClickThru");
        }
    }

    @Override
    public final void onAdEvent(String event) {
        super.onAdEvent(event);
        if (videoPlayer != null) {
            // Each ad event received here also sends AdImpression, regardless of what the event
            // string says.
            videoPlayer.dispatchVpaidEvent("AdImpression");
        }
    }

    @Override
    public final void onPressed() {
        super.onPressed();
        // Both press and release dispatch AdInteraction, so a single tap sends two of them.
        if (videoPlayer != null) {
            videoPlayer.dispatchVpaidEvent("AdInteraction");
        }
    }

    @Override
    public final void onReleased() {
        super.onReleased();
        if (videoPlayer != null) {
            videoPlayer.dispatchVpaidEvent("AdInteraction");
        }
    }
}
