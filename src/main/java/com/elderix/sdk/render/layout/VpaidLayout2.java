/*
 * Plays a VPAID creative in a WebView in place of a native video. The constructor resolves the
 * VPAID file path, video url, duration and ad params from the ad's assets, and createVideoView
 * builds the container and WebView that attachTo relies on. attachTo lays a touch-catching cover
 * over that container, sets up a VpaidWebPlayer on the WebView, forwards playback milestones as
 * VPAID events and starts loading. Clicks, ad events, presses and releases are also passed on as
 * VPAID events.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.MotionEvent;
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
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.CEAdSize;

import java.util.List;

import org.json.JSONObject;

public final class VpaidLayout2 extends NativeVideoAd {
    private WebView webView = null;
    private WebViewSettings tracker = null;
    private VpaidWebPlayer videoTracker = null;
    /**
     * Both are filled in the constructor from the VIDEO asset; the duration stays 0 without one.
     */
    private String videoUrl = null;
    private int videoDuration3 = 0;

    private String vpaidUrl;
    private String adParams;

    public static final class Factory implements CardFactory {
        @Override
        public BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener cardListener) {
            return new VpaidLayout2(context, adType, adModel, cardListener);
        }
    }

    VpaidLayout2(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
        super(context, adType, adModel, cardListener);

        // Each lookup is nested. Without a VPAID asset nothing else is read and the fields stay
        // null, and AD_PARAM is read only when VIDEO exists.
        StringParameter vpaid = (StringParameter) this.adInfo.getAsset(AssetType.VPAID);

        if (vpaid != null) {
            // The VPAID asset's value is appended to the FileStorage root directory to make the
            // path.
            this.vpaidUrl = FileStorage.getInstance(this.context).rootDir + vpaid.value;

            VideoAsset videoAsset = (VideoAsset) this.adInfo.getAsset(AssetType.VIDEO);

            if (videoAsset != null) {
                this.videoDuration3 = videoAsset.duration;
                this.videoUrl = videoAsset.url;

                AdParamAsset adParamAsset = (AdParamAsset) this.adInfo.getAsset(AssetType.AD_PARAM);

                if (adParamAsset != null) {
                    this.adParams = adParamAsset.content;
                }
            }
        }
    }

    @Override
    public void bindEventManager(Context context) {
        // The context argument is ignored in favour of the card's own; the VideoPlayer gets its
        // player in attachTo.
        placementValidator = new VideoPlayer(this.context);
    }

    @Override
    protected String getVideoUrl(VideoAsset videoAsset) {
        // The asset argument is ignored; the url read in the constructor is always returned.
        return videoUrl;
    }

    @Override
    public void attachTo(RelativeLayout layout) {
        super.attachTo(layout);

        // insert a view on top video view

        View coverView = new View(context);
        coverView.setLayoutParams(createFullParams());

        // With autoControlVolume, touches go to handleTouch; otherwise the listener below decides
        // clicks itself.
        if (autoControlVolume) {
            coverView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return handleTouch(view, event);
                }
            });
        } else {
            coverView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    float x = event.getX();
                    float y = event.getY();

                    // Down records the point. Moving past touchSlop on either axis marks a drag.
                    // Up clicks only if nothing moved. Up or cancel then clears the flag. Every event
                    // is consumed, so none reach the WebView below.
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            VpaidLayout2.this.downX = x;
                            VpaidLayout2.this.downY = y;
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (!VpaidLayout2.this.moved
                                    && (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                                // The click goes to the container, not to the WebView under the
                                // cover.
                                VpaidLayout2.this.layout.performClick();
                            }

                            VpaidLayout2.this.moved = false;
                            break;

                        case MotionEvent.ACTION_MOVE:

                            if (!VpaidLayout2.this.moved) {
                                // Distances are cut to whole pixels. Down at 100.7 and now at 92.2
                                // gives 8, which must exceed touchSlop to count as a drag.
                                int deltaX = (int) (VpaidLayout2.this.downX - x);
                                int deltaY = (int) (VpaidLayout2.this.downY - y);

                                if (Math.abs(deltaY) > touchSlop || Math.abs(deltaX) > touchSlop) {
                                    VpaidLayout2.this.moved = true;
                                }
                            }

                            break;
                    }

                    return true;
                }
            });
        }

        // The cover goes directly after the video container in the child order, so it is drawn
        // above the video but below views added later. If no child has that id, indexOfChild gives
        // -1 and the cover goes in at 0.
        int pos = this.layout.indexOfChild(this.layout.findViewById(fillParentViewId));
        this.layout.addView(coverView, pos + 1);

        videoTracker = new VpaidWebPlayer(handler);
        // webView and tracker must already exist here, set by createVideoView.
        videoTracker.setup(context, vpaidUrl, adParams, webView, tracker, adInfo.getVpaidOptions());
        // The stored duration is divided by 1000 for the player, so 15000 becomes 15.0.
        videoTracker.updateDuration((float)videoDuration3 / 1000);
        videoTracker.updateLayout(context, createCenterParams());
        // When the player reports release, the card shows its cover.
        videoTracker.releaseCallback = new VpaidWebPlayer.ReleaseCallback() {
            @Override
            public void onReleased() {
                VpaidLayout2.this.showCover();
            }
        };

        // Links the VideoPlayer made in bindEventManager to the web player.
        placementValidator.player = videoTracker;

        // Only start and the three quartiles are passed on, under their VPAID event names; the
        // other events are ignored here.
        addEventListener(new ImpressionTracker.AdEventListener() {
            @Override
            public void onVideoPause() {
            }

            @Override
            public void onVideoResume() {
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onVideoStart() {
                videoTracker.dispatchVpaidEvent("AdVideoStart");
            }

            @Override
            public void onVideoFirstQuartile() {
                videoTracker.dispatchVpaidEvent("AdVideoFirstQuartile");
            }

            @Override
            public void onVideoMidpoint() {
                videoTracker.dispatchVpaidEvent("AdVideoMidpoint");
            }

            @Override
            public void onVideoThirdQuartile() {
                videoTracker.dispatchVpaidEvent("AdVideoThirdQuartile");
            }

            @Override
            public void onVideoMute() {
            }

            @Override
            public void onVideoUnmute() {
            }

            @Override
            public void onTrackingUrls(List<String> urls) {

            }
        });

        // The path is set before load, and any failure is logged so attachTo still returns
        // normally.
        try {
            adInfo.getAsset(AssetType.VIDEO);
            videoTracker.videoPath = videoUrl;
            videoTracker.load();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @Override
    public RelativeLayout.LayoutParams copyLayoutParams() {
        // Fresh params at the current computed ad size.
        return new RelativeLayout.LayoutParams(adWidth, adHeight);
    }

    @Override
    public View getVideoView() {
        // Returns the WebView itself, not the container created around it.
        return webView;
    }

    @Override
    public void destroy() {
        // The web player is released before the base teardown, and any error in either is logged,
        // so destroy never throws.
        try {
            if (videoTracker != null) {
                videoTracker.release();
            }

            super.destroy();
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }

    @Override
    protected boolean onPlaybackError(PlayerEngine player2, final JSONObject ex) {
        // Showing the cover and reporting the error JSON run later on the handler. With no handler
        // only the base handling happens, and its result is returned.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        showCover();

                        if (adManager != null) {
                            adManager.onAdEvent(ex.toString());
                        }
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            });
        }

        return super.onPlaybackError(player2, ex);
    }

    @Override
    public String buildAdKey(AdType adType, AdModel adInfo) {
        // A key already set is reused; otherwise the base builds one.
        if (adKey == null) {
            return super.buildAdKey(adType, adInfo);
        } else {
            return adKey;
        }
    }

    @Override
    public void onClick2() {
        super.onClick2();

        if (videoTracker != null) {
            // Each click is also reported to the creative as AdClickThru.
            videoTracker.dispatchVpaidEvent("AdClickThru");
        }
    }

    @Override
    public void onAdEvent(String event) {
        super.onAdEvent(event);

        if (videoTracker != null) {
            // Each ad event from the base also sends AdImpression to the creative, whatever the
            // event.
            videoTracker.dispatchVpaidEvent("AdImpression");
        }
    }

    @Override
    public void onPressed() {
        super.onPressed();

        // Press and release both report AdInteraction.
        if (videoTracker != null) {
            videoTracker.dispatchVpaidEvent("AdInteraction");
        }
    }

    @Override
    public void onReleased() {
        super.onReleased();

        if (videoTracker != null) {
            videoTracker.dispatchVpaidEvent("AdInteraction");
        }
    }

    @Override
    public void applySize(CEAdSize size) {
        super.applySize(size);

        // The WebView's centered params are rebuilt to match the new size.
        this.webView.setLayoutParams(createCenterParams());
    }

    @Override
    protected View createVideoView() {
        RelativeLayout videoContainer = new RelativeLayout(context);
        videoContainer.setLayoutParams(createCenterParams());
        // The container carries fillParentViewId so attachTo can find it to place the cover.
        videoContainer.setId(fillParentViewId);

        tracker = new WebViewSettings();

        webView = new NoScrollWebView(this.context);
        webView.setLayoutParams(createCenterParams());

        videoContainer.addView(webView);

        return videoContainer;
    }
}
