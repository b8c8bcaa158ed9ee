/*
 * Plays a VPAID creative in a NoScrollWebView driven by VpaidWebPlayer, inside the video end-card
 * layout. The constructor reads the creative path under the FileStorage root, the video URL and
 * duration, and the ad parameters from the assets. createContentView builds the WebView and the
 * player and places a touch cover over them. attachTo registers a listener that forwards quartile
 * events to the creative and then starts loading. Clicks, impressions and touches are mirrored to
 * the creative as VPAID events, and playback errors hide the overlays and are reported to
 * adManager.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewPropertyAnimator;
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
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ThreadUtil;

import java.util.List;

import org.json.JSONObject;

public final class VpaidVideoAd extends VideoEndCardLayout {

    private String vpaidUrl;
    private String adParam;
    private WebView webView = null;
    private WebViewSettings jsBridge = null;
    private VpaidWebPlayer vpaidClient = null;
    private String videoUrl = null;
    private int videoDuration = 0;

    public VpaidVideoAd(Context context, AdType adType, AdModel model, CardFactory.CardListener adListener) {
        super(context, adType, model, adListener);
        StringParameter vpaidInfo = (StringParameter)this.adInfo.getAsset(AssetType.VPAID);
        // The lookups are nested: the video is read only when a VPAID asset exists, and ad
        // parameters only when a video also exists; otherwise the fields stay null or 0.
        if(vpaidInfo != null) {
            // The asset value is appended directly to the storage root directory, so it must be a
            // path relative to it.
            this.vpaidUrl = FileStorage.getInstance(this.context).rootDir + vpaidInfo.value;
            VideoAsset video = (VideoAsset)this.adInfo.getAsset(AssetType.VIDEO);
            if(video != null) {
                this.videoDuration = video.duration;
                this.videoUrl = video.url;
                AdParamAsset infoParam = (AdParamAsset)this.adInfo.getAsset(AssetType.AD_PARAM);
                if(infoParam != null) {
                    this.adParam = infoParam.content;
                }
            }
        }
    }

    @Override
    public final boolean isVideoAd() {
        return this.videoAd;
    }

    @Override
    public final void bindEventManager(Context context) {
        // The passed context is ignored; the player wrapper is built from the card's own context
        // and gets its VPAID player later in createContentView.
        this.placementValidator = new VideoPlayer(this.context);
    }

    @Override
    public final String getVideoUrl(VideoAsset videoAsset) {
        // Ignores the argument and returns the URL read in the constructor, which is null without
        // a VPAID and video asset.
        return this.videoUrl;
    }

    @Override
    public final View createContentView(int width, int height) {
        this.jsBridge = new WebViewSettings();
        this.webView = new NoScrollWebView(this.context);
        this.webView.setId(200);
        this.vpaidClient = new VpaidWebPlayer(this.handler);
        this.vpaidClient.setup(this.context, this.vpaidUrl, this.adParam, this.webView, this.jsBridge, this.adInfo.getVpaidOptions());
        // The duration is converted from milliseconds to seconds, e.g. 15000 becomes 15.0.
        this.vpaidClient.updateDuration((float)this.videoDuration / 1000.0F);
        this.vpaidClient.updateLayout(this.context, this.createLayoutParams());
        // When the player releases, the card's overlays are hidden.
        this.vpaidClient.releaseCallback = new VpaidWebPlayer.ReleaseCallback() {
            @Override
            public final void onReleased() {
                VpaidVideoAd.this.hideOverlays();
            }
        };
        // placementValidator must already exist here, so bindEventManager has to run before this
        // method.
        this.placementValidator.player = this.vpaidClient;
        RelativeLayout cardView = new RelativeLayout(this.context);
        cardView.setLayoutParams(this.createLayoutParams());
        // The WebView goes in at index 0, so the cover added next lies above it and receives
        // touches through touchHandler.
        cardView.addView(this.webView, 0);
        View cover = new View(this.context);
        cover.setLayoutParams(this.createLayoutParams());
        cover.setOnTouchListener(this.touchHandler);
        cardView.addView(cover);
        cardView.setId(this.fillParentViewId);
        return cardView;
    }

    @Override
    protected final void rotateRoot(final float rotation) {
        // The rotation is applied at once (duration 0); the follow-up work happens in the end
        // callback.
        ViewPropertyAnimator.animate(this.videoView).setDuration(0L).rotation(rotation).setListener(new AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                ThreadUtil.detachViews(new View[]{VpaidVideoAd.this.shadowBottom});
                if(rotation != 0.0F) {
                    // Scales the rotated view so the WebView's measured size matches the default
                    // size; for example default 1280x720 and measured 720x1280 give scaleX about
                    // 1.78 and scaleY 0.5625.
                    float scaleX = (float)VpaidVideoAd.this.getDefaultWidth() / (float)VpaidVideoAd.this.webView.getMeasuredWidth();
                    float scaleY = (float)VpaidVideoAd.this.getDefaultHeight() / (float)VpaidVideoAd.this.webView.getMeasuredHeight();
                    // The listener is cleared so this scale step does not run the rotation
                    // callback again.
                    ViewPropertyAnimator.animate(VpaidVideoAd.this.videoView).setDuration(0L).scaleX(scaleX).scaleY(scaleY).setListener((AnimatorListener)null);
                }
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }
        });
    }

    @Override
    public final void attachTo(RelativeLayout parent) {
        super.attachTo(parent);
        this.addEventListener(new ImpressionTracker.AdEventListener() {
            @Override
            public final void onVideoStart() {
                // Only start and the three quartile callbacks forward anything; the other
                // callbacks do nothing.
                VpaidVideoAd.this.vpaidClient.dispatchVpaidEvent("AdVideoStart");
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
            public final void onVideoFirstQuartile() {
                VpaidVideoAd.this.vpaidClient.dispatchVpaidEvent("AdVideoFirstQuartile");
            }

            @Override
            public final void onVideoMidpoint() {
                VpaidVideoAd.this.vpaidClient.dispatchVpaidEvent("AdVideoMidpoint");
            }

            @Override
            public final void onVideoThirdQuartile() {
                VpaidVideoAd.this.vpaidClient.dispatchVpaidEvent("AdVideoThirdQuartile");
            }

            @Override
            public final void onVideoUnmute() {
            }

            @Override
            public final void onTrackingUrls(List<String> urls) {
            }
        });
        try {
            this.adInfo.getAsset(AssetType.VIDEO);
            VpaidWebPlayer vpaidWebPlayer = this.vpaidClient;
            // The video path must be set before load; if vpaidClient is still null the failure is
            // caught and logged.
            vpaidWebPlayer.videoPath = this.videoUrl;
            this.vpaidClient.load();
        } catch(Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public final View getVideoView() {
        return this.webView;
    }

    @Override
    public final void destroy() {
        try {
            if(this.vpaidClient != null) {
                // The VPAID player is released before the base destroy; any Throwable from either
                // is logged, not rethrown.
                this.vpaidClient.release();
            }
            super.destroy();
        } catch(Throwable t) {
            Logger.error(t);
        }
    }

    @Override
    public final boolean onPlaybackError(PlayerEngine engine, final JSONObject json) {
        if(this.handler != null) {
            // The overlay hiding and the error report run later on the handler's thread, so the
            // base result below is returned without waiting for them.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        VpaidVideoAd.this.hideOverlays();
                        if(VpaidVideoAd.this.adManager != null) {
                            VpaidVideoAd.this.adManager.onAdEvent(json.toString());
                        }
                    } catch(Exception ex) {
                        Logger.error(ex);
                    }
                }
            });
        }
        return super.onPlaybackError(engine, json);
    }

    @Override
    public final String buildAdKey(AdType adType, AdModel adModel) {
        // A key already stored in adKey is reused; otherwise the base class builds one.
        if(this.adKey == null) {
            return super.buildAdKey(adType, adModel);
        }
        else {
            return this.adKey;
        }
    }

    @Override
    public final void onClick2() {
        super.onClick2();
        if(this.vpaidClient != null) {
            this.vpaidClient.dispatchVpaidEvent("AdClickThru");
        }
    }

    @Override
    public final void onAdEvent(String impressionUrl) {
        super.onAdEvent(impressionUrl);
        if(this.vpaidClient != null) {
            this.vpaidClient.dispatchVpaidEvent("AdImpression");
        }
    }

    @Override
    public final void onPressed() {
        // Both press and release send AdInteraction, so one full touch sends it twice.
        super.onPressed();
        if(this.vpaidClient != null) {
            this.vpaidClient.dispatchVpaidEvent("AdInteraction");
        }
    }

    @Override
    public final void onReleased() {
        super.onReleased();
        if(this.vpaidClient != null) {
            this.vpaidClient.dispatchVpaidEvent("AdInteraction");
        }
    }

    public static final class Factory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener adListener) {
            return new VpaidVideoAd(context, adType, adModel, adListener);
        }
    }
}
