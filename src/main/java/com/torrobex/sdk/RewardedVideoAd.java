/*
 * Exposes a rewarded video ad built on the same InterstitialAdController and on the internal
 * listener interface declared in InterstitialAd. Its two constructors store the context, create a
 * main-looper Handler and pass a fresh RequestInfo, with or without a placement, to the
 * controller. setAdListener adapts RewardedVideoAdListener, renaming the displayed and dismissed
 * events and forwarding the reward event. The loadAd variants write the request timeout into the
 * inherited timeout field, which decides whether events are delivered inline or posted to the main
 * thread. Remaining methods forward to the controller.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.elderix.sdk.InterstitialAdController;
import com.elderix.sdk.util.Logger;

import org.json.JSONObject;

/**
 * State matches InterstitialAd: one controller, the construction context, a main-looper handler,
 * the current RequestInfo and the inherited timeout read by the callback adapter. There is no
 * constructor taking an extra map, so the controller is always built with null extras.
 */
public class RewardedVideoAd extends Ad {
    /**
     * App-facing callbacks, each receiving this wrapper as its Ad. It adds onRewarded and names
     * the display events for rewarded video.
     */
    public interface RewardedVideoAdListener {
        public void onError(Ad ad, AdError error);

        public void onAdLoaded(Ad ad);

        public void onRewardedVideoDisplayed(Ad ad);

        public void onRewardedVideoDismissed(Ad ad);

        public void onAdClicked(Ad ad);

        public void onAdImpression(Ad ad);

        public void onAdMute(Ad ad);

        public void onAdUnmute(Ad ad);

        public void onVideoStart(Ad ad);

        /**
         * progress and duration arrive exactly as the controller reports them.
         */
        public void onVideoProgress(Ad ad, int progress, int duration);

        public void onVideoEnd(Ad ad);

        /**
         * Fed by the internal onRewarded event, which InterstitialAd drops and this class
         * forwards.
         */
        public void onRewarded(Ad ad);
    }

    /**
     * Bound to the main looper, so posted callbacks run on the main thread whichever thread raised
     * the event.
     */
    private Handler mainHandler = null;
    /**
     * The same controller class that backs InterstitialAd. It is set once in the constructor and
     * not reassigned.
     */
    private InterstitialAdController engine = null;
    /**
     * Kept so close() can pass the construction context to the controller.
     */
    private Context context = null;
    /**
     * Current request settings, shared with the controller at construction and replaced only by a
     * non-null argument to loadAd(long, RequestInfo).
     */
    private RequestInfo requestInfo = null;

    /**
     * The handler and RequestInfo are created before the controller, which is built from the
     * stored context with no extras and no placement.
     */
    public RewardedVideoAd(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.requestInfo = new RequestInfo();
        this.engine = new InterstitialAdController(this.context, null, this.requestInfo);
    }

    /**
     * The placement is set on the RequestInfo before the controller is built, so the controller
     * receives it.
     */
    public RewardedVideoAd(Context context, String placement) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        requestInfo = new RequestInfo();
        this.requestInfo.setPlacement(placement);

        this.engine = new InterstitialAdController(this.context, null, this.requestInfo);
    }

    public void setAdListener(final RewardedVideoAdListener listener) {
        // Null clears the controller's listener by passing a null typed as InterstitialAd's
        // internal interface, so no adapter is built.
        if (listener == null) {
            this.engine.setAdListener((InterstitialAd.__InterstitialAdListener) null);
            return;
        }

        // Callbacks run directly for a synchronous load on the main thread, otherwise they are posted to it
        InterstitialAd.__InterstitialAdListener l = new InterstitialAd.__InterstitialAdListener() {
            // Every forwarded event follows this pattern: inline when timeout is 0 and on the main
            // thread, otherwise posted through mainHandler.
            @Override
            public void onError(final AdError error) {
                // timeout is read when the event fires, so the mode follows the most recent
                // startLoad; after loadAd(5000), events are posted.
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    // An exception from the app's listener is logged and swallowed, so it does not
                    // reach the controller.
                    try {
                        listener.onError(RewardedVideoAd.this, error);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    // The Runnable captures the final error and runs after the messages already
                    // queued on the main thread.
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onError(RewardedVideoAd.this, error);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // The thread check is made per event, so an onAdLoaded fired off the main thread is
            // posted even when timeout is 0.
            @Override
            public void onAdLoaded() {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onAdLoaded(RewardedVideoAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onAdLoaded(RewardedVideoAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // The internal displayed event is renamed to onRewardedVideoDisplayed for the app.
            @Override
            public void onInterstitialDisplayed() {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onRewardedVideoDisplayed(RewardedVideoAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onRewardedVideoDisplayed(RewardedVideoAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // The internal dismissed event is renamed to onRewardedVideoDismissed for the app.
            @Override
            public void onInterstitialDismissed() {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onRewardedVideoDismissed(RewardedVideoAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onRewardedVideoDismissed(RewardedVideoAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Click events follow the same pattern; getEngageUrl exposes the controller's click
            // URL.
            @Override
            public void onAdClicked() {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onAdClicked(RewardedVideoAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onAdClicked(RewardedVideoAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Impression events follow the same pattern.
            @Override
            public void onAdImpression() {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onAdImpression(RewardedVideoAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onAdImpression(RewardedVideoAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Mute and unmute share delivery, so their order is kept only while both use the same
            // mode.
            @Override
            public void onAdMute() {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onAdMute(RewardedVideoAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onAdMute(RewardedVideoAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Unmute events follow the same pattern as mute events.
            @Override
            public void onAdUnmute() {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onAdUnmute(RewardedVideoAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onAdUnmute(RewardedVideoAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Video start uses the same delivery and exception guard as the other events.
            @Override
            public void onVideoStart() {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onVideoStart(RewardedVideoAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onVideoStart(RewardedVideoAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // The video-end event follows the same pattern.
            @Override
            public void onVideoEnd() {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onVideoEnd(RewardedVideoAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onVideoEnd(RewardedVideoAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // progress and duration are final so the posted Runnable can capture them unchanged.
            @Override
            public void onVideoProgress(final int progress, final int duration) {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onVideoProgress(RewardedVideoAd.this, progress, duration);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onVideoProgress(RewardedVideoAd.this, progress, duration);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Unlike InterstitialAd, the reward event is forwarded, with the same inline-or-posted
            // delivery.
            @Override
            public void onRewarded() {
                if (0 == RewardedVideoAd.this.timeout && RewardedVideoAd.isMainThread()) {
                    try {
                        listener.onRewarded(RewardedVideoAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    RewardedVideoAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onRewarded(RewardedVideoAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAdLeftApplication() {
                //not implement
            }
        };

        // The controller only ever sees the adapter, so the threading rule applies to everything
        // it raises.
        this.engine.setAdListener(l);
    }

    /**
     * 0L selects inline delivery on the main thread and overwrites any earlier timeout on the
     * stored RequestInfo.
     */
    public void loadAd() {
        loadAd(0L, this.requestInfo);
    }

    /**
     * A non-zero timeout makes every forwarded event go through the main-thread handler.
     */
    public void loadAd(long timeout) {
        loadAd(timeout, this.requestInfo);
    }

    /**
     * @param requestInfo info of this request
     */
    public void loadAd(long timeout, RequestInfo requestInfo) {
        // A non-null request becomes the stored one, so later loadAd() calls reuse and mutate the
        // caller's object.
        if (null != requestInfo) {
            this.requestInfo= requestInfo;
        }

        // Writes the timeout into the RequestInfo in place before starting the load.
        this.requestInfo.setTimeout(timeout);
        startLoad(this.requestInfo);
    }

    /**
     * Does not store the request or change its timeout; its own timeout decides the dispatch mode,
     * and null falls back to a default in startLoad.
     */
    public void loadAd(RequestInfo requestInfo) {
        startLoad(requestInfo);
    }

    private void startLoad(RequestInfo requestInfo) {
        // Only reachable via loadAd(RequestInfo) with null, since the stored request is non-null
        // from construction on.
        if (null == requestInfo) {
            requestInfo = new RequestInfo();
            requestInfo.setTimeout(0);
            // The fallback reuses the controller's placement and a timeout of 0, so events are
            // delivered inline on the main thread.
            requestInfo.setPlacement(this.engine.getPlacement());
        }

        // Assigned before loadAd2 so events raised during or after that call see this request's
        // timeout.
        this.timeout = requestInfo.getTimeout();
        this.engine.loadAd2(requestInfo);
    }

    /**
     * Forwards without checking isValid(); callers are expected to check it first.
     */
    public void show() {
        this.engine.show();
    }

    public void setAutoCloseWhenEngaged(boolean autoClose) {
        this.engine.setAutoCloseWhenEngaged(autoClose);
    }

    public void show(int enterAnimation, int exitAnimation) {
        // Both animation values are passed unchanged to showWithAnim.
        this.engine.showWithAnim(enterAnimation, exitAnimation);
    }

    public void destroy() {
        // Only the controller is told; this wrapper's fields stay set.
        this.engine.destroy();
    }

    public void close() {
        // Uses the context captured at construction.
        this.engine.close(this.context);
    }

    public int getAdId() {
        return this.engine.getAdId();
    }

    public String getCampaignId() {
        return this.engine.getCampaignId();
    }

    public String getPlacement() {
        return this.engine.getPlacement();
    }

    public String getToken() {
        return this.engine.getToken();
    }

    public int getPlace() {
        return this.engine.getPlace();
    }

    public String getEngageUrl() {
        // The engage URL is the controller's click URL.
        return this.engine.getClickUrl();
    }

    public boolean hasVideoContent() {
        return this.engine.hasVideoContent();
    }

    public void setSize(Rect rect) {
        this.engine.setViewRect(rect);
    }

    public Rect getSize() {
        return this.engine.getViewRect();
    }

    /**
     * Check if an ad is valid(ready to show).
     *
     * After loading an ad successfully (and load callback is called),
     * call isValid() before showing the ad.
     * If isValid() is true, then show the ad.
     * If isValid() is false, reload an ad by loadAd() or try later.
     */
    @Override
    public boolean isValid() {
        // Same readiness check InterstitialAd uses, taken from the controller's isReady.
        return this.engine.isReady();
    }

    /**
     * Return size of an ad
     */
    public long getTotalFileSize() {
        // The value comes straight from the controller with no conversion here.
        return this.engine.getTotalFileSize();
    }


    public int getAdSeqNum() {
        // The sequence number is the controller's preload index.
        return this.engine.getPreloadIndex();
    }

    public int getAdBreakType() {
        return this.engine.getAdBreakType();
    }

    public long getAdBreakValue() {
        return this.engine.getAdBreakValue();
    }

    public long getCuePointProgressTime() {
        // The cue-point progress time maps to the controller's viewableSince value, and
        // setCuePointProgressTime writes the same field.
        return this.engine.getViewableSince();
    }

    public void setCuePointProgressTime(long progressTime) {
        this.engine.setViewableSince(progressTime);
    }

    public int getCuePointType() {
        return this.engine.getCuePointType();
    }

    public long getCuePointValue() {
        // The cue-point value maps to the controller's viewableUntil value, and setCuePointValue
        // writes the same field.
        return this.engine.getViewableUntil();
    }

    public void setCuePointValue(long value) {
        this.engine.setViewableUntil(value);
    }

    @Override
    public JSONObject getExtra() {
        // Returns the controller's extra JSON as the controller provides it.
        return this.engine.getExtra();
    }

    /**
     * Returns null for every context, whereas InterstitialAd asks its controller for a cover.
     */
    @Override
    public String getVideoCoverPath(Context context) {
        return null;
    }
}
