/*
 * Wraps an InterstitialAdController so an app can load, check and show a full-screen ad and
 * receive its events. Constructors build a RequestInfo, optionally with a placement, and hand it
 * to the controller together with an optional extra map. The loadAd variants set the request's
 * timeout, copy it into the inherited timeout field and then call loadAd2. setAdListener adapts
 * the app's listener into the internal interface the controller calls; forwarded events run inline
 * when timeout is 0 and the caller is on the main thread, and are otherwise posted to a
 * main-looper Handler. Remaining public methods forward straight to the controller.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.elderix.sdk.InterstitialAdController;
import com.elderix.sdk.util.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps little state of its own: the controller, the construction context, a main-looper handler,
 * the current RequestInfo and the inherited timeout that the callback adapter reads. Getters
 * report whatever the controller holds, so their values follow the controller's most recent load.
 */
public class InterstitialAd extends Ad {
    /**
     * App-facing callbacks. Each one receives the Ad that raised the event, which is this wrapper.
     * It has no reward or left-application event, so those two internal events are not forwarded
     * by InterstitialAd.
     */
    public interface InterstitialAdListener {
        public void onError(Ad ad, AdError error);

        public void onAdLoaded(Ad ad);

        public void onInterstitialDisplayed(Ad ad);

        public void onInterstitialDismissed(Ad ad);

        public void onAdClicked(Ad ad);

        public void onAdImpression(Ad ad);

        public void onAdMute(Ad ad);

        public void onAdUnmute(Ad ad);

        public void onVideoStart(Ad ad);

        public void onVideoEnd(Ad ad);

        /**
         * The adapter passes progress and duration through exactly as the controller reports them,
         * with no scaling or clamping.
         */
        public void onVideoProgress(Ad ad, int progress, int duration);
    }

    /**
     * Internal callback shape the controller invokes, with no Ad argument; setAdListener bridges
     * it to the public interface. RewardedVideoAd implements this same interface to bridge its own
     * listener.
     */
    public interface __InterstitialAdListener {
        public void onError(AdError error);

        public void onAdLoaded();

        public void onInterstitialDisplayed();

        public void onInterstitialDismissed();

        public void onAdClicked();

        public void onAdImpression();

        public void onAdMute();

        public void onAdUnmute();

        public void onVideoStart();

        public void onVideoEnd();

        public void onVideoProgress(int progress, int duration);

        public void onRewarded();

        public void onAdLeftApplication();
    }

    /**
     * Bound to the main looper at construction, so posted callbacks run on the main thread
     * whichever thread built this object or fires the event.
     */
    private Handler mainHandler = null;
    /**
     * Every operation and getter delegates here. It is created once in initEngine and is not
     * reassigned anywhere in this class.
     */
    private InterstitialAdController engine = null;
    /**
     * Kept so close() can hand the controller the construction context without the caller
     * supplying one.
     */
    private Context context = null;
    /**
     * Current request settings. loadAd(long, RequestInfo) replaces it with a non-null argument,
     * and loadAd() and loadAd(long) reuse whatever object is stored.
     */
    private RequestInfo requestInfo = null;

    /**
     * No placement is set, so the request carries RequestInfo's defaults.
     */
    public InterstitialAd(Context context) {
        this.requestInfo = new RequestInfo();
        initEngine(context, null, this.requestInfo);
    }

    /**
     * The placement is written before initEngine so the controller receives a RequestInfo that
     * already names it.
     */
    public InterstitialAd(Context context, String placement) {
        this.requestInfo = new RequestInfo();
        this.requestInfo.setPlacement(placement);
        initEngine(context, null, this.requestInfo);
    }

    /**
     * The extra map goes unchanged to the controller's constructor; the placement is left unset.
     */
    public InterstitialAd(Context context, Map<String, Object> extra) {
        this.requestInfo = new RequestInfo();
        initEngine(context, extra, this.requestInfo);
    }

    public InterstitialAd(Context context, String placement, Map<String, Object> extra) {
        this.requestInfo = new RequestInfo();
        this.requestInfo.setPlacement(placement);
        initEngine(context, extra, this.requestInfo);
    }

    /**
     * Shared by all four constructors. The RequestInfo given to the controller is the same object
     * kept in this.requestInfo, so a later setTimeout in loadAd changes the instance the
     * controller was built with.
     */
    private void initEngine(Context context, Map<String, Object> extra, RequestInfo requestInfo) {
        this.engine = new InterstitialAdController(context, extra, requestInfo);
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setAdListener(final InterstitialAdListener listener) {
        // A null listener clears the controller's listener by passing a null typed as the internal
        // interface, instead of building an adapter.
        if (listener == null) {
            this.engine.setAdListener((__InterstitialAdListener) null);
            return;
        }

        // Callbacks run directly for a synchronous load on the main thread, otherwise they are posted to it
        __InterstitialAdListener l = new __InterstitialAdListener() {
            // The same dispatch pattern is repeated for each forwarded event below; a change to
            // the threading rule has to be made in every one of them.
            @Override
            public void onError(final AdError error) {
                // timeout is read when the event fires, not when the listener is set. After
                // loadAd(3000) events are posted, and a later loadAd() switches them back to
                // inline delivery.
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    // An exception thrown by the app's listener is logged and swallowed, so it
                    // does not propagate into the controller code that raised the event.
                    try {
                        listener.onError(InterstitialAd.this, error);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    // The posted Runnable captures the final error parameter and runs after the
                    // messages already queued on the main thread.
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onError(InterstitialAd.this, error);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAdLoaded() {
                // The decision is made per event, so an onAdLoaded fired on a background thread is
                // posted even when timeout is 0.
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    try {
                        listener.onAdLoaded(InterstitialAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onAdLoaded(InterstitialAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Reports that the full-screen ad has been displayed, with the same inline-or-posted
            // delivery and the same exception guard.
            @Override
            public void onInterstitialDisplayed() {
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    try {
                        listener.onInterstitialDisplayed(InterstitialAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onInterstitialDisplayed(InterstitialAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Dismissal uses the same rule, so the app's handler is always called with this
            // wrapper as its Ad argument.
            @Override
            public void onInterstitialDismissed() {
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    try {
                        listener.onInterstitialDismissed(InterstitialAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onInterstitialDismissed(InterstitialAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Click events follow the same pattern; getEngageUrl exposes the controller's click
            // URL separately.
            @Override
            public void onAdClicked() {
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    try {
                        listener.onAdClicked(InterstitialAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onAdClicked(InterstitialAd.this);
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
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    try {
                        listener.onAdImpression(InterstitialAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onAdImpression(InterstitialAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Mute and unmute use identical delivery, so their relative order is kept only while
            // both are delivered in the same mode.
            @Override
            public void onAdMute() {
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    try {
                        listener.onAdMute(InterstitialAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onAdMute(InterstitialAd.this);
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
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    try {
                        listener.onAdUnmute(InterstitialAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onAdUnmute(InterstitialAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // Video start and end use the same delivery; hasVideoContent tells whether a loaded ad
            // has video at all.
            @Override
            public void onVideoStart() {
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    try {
                        listener.onVideoStart(InterstitialAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onVideoStart(InterstitialAd.this);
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
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    try {
                        listener.onVideoEnd(InterstitialAd.this);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onVideoEnd(InterstitialAd.this);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // progress and duration are final so the posted Runnable can capture them; a call with
            // 4000 and 15000 reaches the listener as those same two ints.
            @Override
            public void onVideoProgress(final int progress, final int duration) {
                if (0 == InterstitialAd.this.timeout && InterstitialAd.isMainThread()) {
                    try {
                        listener.onVideoProgress(InterstitialAd.this, progress, duration);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                } else {
                    InterstitialAd.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onVideoProgress(InterstitialAd.this, progress, duration);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            }

            // InterstitialAdListener has no reward callback, so this event is not forwarded.
            @Override
            public void onRewarded() {

            }

            @Override
            public void onAdLeftApplication() {
                //not implement
            }
        };
        // The controller receives the adapter, not the app's listener, so every event it raises
        // goes through the threading rule above.
        this.engine.setAdListener(l);
    }

    /**
     * Passes 0L, which selects inline delivery on the main thread and overwrites any timeout set
     * earlier on the stored RequestInfo.
     */
    public void loadAd() {
        loadAd(0L, this.requestInfo);
    }

    /**
     * Stores the timeout on the current RequestInfo before loading; a non-zero value makes every
     * forwarded event go through the main-thread handler.
     */
    public void loadAd(long timeout) {
        loadAd(timeout, this.requestInfo);
    }

    /**
     * @param requestInfo info of this request
     */
    public void loadAd(long timeout, RequestInfo requestInfo) {
        // A non-null request replaces the stored one, so later loadAd() or loadAd(long) calls
        // reuse the caller's object; a null request keeps the current one.
        if (null != requestInfo) {
            this.requestInfo= requestInfo;
        }

        // Mutates the RequestInfo in place, including an object the caller passed in.
        this.requestInfo.setTimeout(timeout);
        startLoad(this.requestInfo);
    }

    /**
     * @param requestInfo info of this request
     */
    public void loadAd(RequestInfo requestInfo) {
        // Neither stores the request nor touches its timeout, so the timeout the object already
        // carries decides the dispatch mode; a null request gets a default built in startLoad.
        startLoad(requestInfo);
    }

    private void startLoad(RequestInfo requestInfo) {
        // Only reachable through loadAd(RequestInfo) with null, because this.requestInfo is set in
        // every constructor and replaced only by non-null values.
        if (null == requestInfo) {
            requestInfo = new RequestInfo();
            requestInfo.setTimeout(0);
            // The placement is copied from the controller so the fallback request targets the same
            // placement; its timeout of 0 selects inline delivery.
            requestInfo.setPlacement(this.engine.getPlacement());
        }

        // Set before loadAd2 so any event the controller raises during or after that call sees
        // this request's timeout.
        this.timeout = requestInfo.getTimeout();
        this.engine.loadAd2(requestInfo);
    }

    /**
     * isValid() reports whether the controller is ready; this call forwards without checking it.
     */
    public void show() {
        this.engine.show();
    }

    public void setAutoCloseWhenEngaged(boolean autoClose) {
        this.engine.setAutoCloseWhenEngaged(autoClose);
    }

    /**
     * Both animation values are passed unchanged to showWithAnim.
     */
    public void show(int enterAnimation, int exitAnimation) {
        this.engine.showWithAnim(enterAnimation, exitAnimation);
    }

    /**
     * Only the controller is told; this wrapper keeps its fields, so later calls still reach the
     * same controller.
     */
    public void destroy() {
        this.engine.destroy();
    }

    /**
     * Uses the context captured at construction, not one supplied by the caller.
     */
    public void close() {
        this.engine.close(this.context);
    }

    public int getAdId() {
        return this.engine.getAdId();
    }

    /**
     * The engage URL is the controller's click URL.
     */
    public String getEngageUrl() {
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
    public boolean isValid() {
        return this.engine.isReady();
    }

    /**
     * Return size of an ad
     */
    public long getTotalFileSize() {
        // The value comes straight from the controller with no conversion here.
        return this.engine.getTotalFileSize();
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

    /**
     * The sequence number is the controller's preload index.
     */
    public int getAdSeqNum() {
        return this.engine.getPreloadIndex();
    }

    public int getAdBreakType() {
        return this.engine.getAdBreakType();
    }

    public long getAdBreakValue() {
        return this.engine.getAdBreakValue();
    }

    /**
     * The cue-point progress time maps to the controller's viewableSince value, and
     * setCuePointProgressTime writes the same field.
     */
    public long getCuePointProgressTime() {
        return this.engine.getViewableSince();
    }

    public void setCuePointProgressTime(long progressTime) {
        this.engine.setViewableSince(progressTime);
    }

    public int getCuePointType() {
        return this.engine.getCuePointType();
    }

    /**
     * The cue-point value maps to the controller's viewableUntil value, and setCuePointValue
     * writes the same field.
     */
    public long getCuePointValue() {
        return this.engine.getViewableUntil();
    }

    public void setCuePointValue(long value) {
        this.engine.setViewableUntil(value);
    }

    @Override
    public String getVideoCoverPath(Context context) {
        // Returns null when no controller is set; otherwise the controller resolves the cover
        // using the context the caller passes, not the stored one.
        if (engine != null) {
            return engine.getCoverUrl(context);
        }
        return null;
    }

    @Override
    public JSONObject getExtra() {
        // Overrides Ad by returning the controller's extra JSON as the controller provides it.
        return this.engine.getExtra();
    }

}
