/*
 * Runs one stream video ad on top of AdController: it keeps the caller's extra properties, picks
 * an ad break (either passed in or the first one listed for the request's placement) and starts
 * the preloader with it. canRender builds the ad view through the card factory registry, copies
 * controller state and break timing onto it, and routes every card callback to a tracking report
 * and, where the report succeeds, to the public listener. The play, stop, mute and
 * click-registration methods act on that view and run view calls on the main thread. One
 * DismissClickListener is shared by the skip button, the registered views and the onVideoResume
 * callback, so all three end the ad the same way. setAdListener2 should run before video plays,
 * because video callbacks are forwarded only when it found an onVideoStart method.
 */
package com.elderix.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.CardFactoryRegistry;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ThreadUtil;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.property.PropertyKey;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.AdProperty;
import com.torrobex.sdk.CEAdBreak;
import com.torrobex.sdk.CEAdSize;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.__AdListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class StreamAd extends AdController {
    /**
     * Length of the current ad break, in milliseconds, from applyAdBreak; stays -1 while no break
     * is known, and canRender sets a last show time only when it is positive.
     */
    private long adDurationMs;
    private CEAdBreak adBreak;
    /**
     * Start time of the break, handed to the preloader; it stays 0 when the placement-based
     * constructor is used.
     */
    private long breakStartTime;
    /**
     * Weak link to the root of the last tree given to registerViewForDismiss, kept so its click
     * listeners can be cleared later.
     */
    private WeakReference<View> registeredViewRef;
    /**
     * Clickable views from addClickableViews; views added before the ad view exists are held here
     * and registered once canRender succeeds.
     */
    private HashSet<View> registeredViews;
    /**
     * Single dismiss handler shared by the skip button, dismiss-registered views and the
     * onVideoResume callback.
     */
    DismissClickListener clickListener;
    /**
     * Set by checkVideoStartListener and never cleared; onCollapse, onShow and onProgressChanged
     * do nothing while it is false.
     */
    boolean hasVideoStartListener;
    /**
     * When true, canRender calls onPrepare on the new ad view.
     */
    public boolean showControls;
    __AdListener listener;
    private Map<String, Object> extraProperties;
    /**
     * Passed to setReady in canRender, but only when no explicit adSize has been set.
     */
    private int sizeMode;
    /**
     * Passed to setVisible on the ad view, both here and whenever setVideoAutoRepeat runs.
     */
    private boolean videoAutoRepeat;
    public CEAdSize adSize;
    /**
     * Maximum ads in the break, or -1 while unknown; the ad counter is shown only when this is
     * positive.
     */
    private int maxAdCount;

    /**
     * In-stream constructor: it passes true to the base and uses the caller's break and start
     * time. initialize runs first, so the handler, token and extra properties exist before
     * preloading starts.
     */
    public StreamAd(final Context context, final Map<String, Object> map, final CEAdBreak adBreak, final long breakStartTime, final RequestInfo requestInfo) {
        super(context, true, requestInfo);
        this.listener = null;
        this.hasVideoStartListener = false;
        this.videoAutoRepeat = true;
        this.sizeMode = Integer.MIN_VALUE;
        this.extraProperties = null;
        this.registeredViewRef = null;
        this.clickListener = null;
        this.adSize = null;
        this.maxAdCount = -1;
        this.adDurationMs = -1L;
        this.registeredViews = null;
        this.adBreak = null;
        this.breakStartTime = 0L;
        this.initialize(map);
        this.adBreak = adBreak;
        this.breakStartTime = breakStartTime;
        this.applyAdBreak(requestInfo, this.adBreak, this.breakStartTime);
    }

    /**
     * Placement-based constructor: it passes false to the base and uses the first break the SDK
     * lists for the placement, or none; the break start time stays 0.
     */
    public StreamAd(final Context context, final Map<String, Object> map, final RequestInfo requestInfo) {
        super(context, false, requestInfo);
        this.listener = null;
        this.hasVideoStartListener = false;
        this.videoAutoRepeat = true;
        this.sizeMode = Integer.MIN_VALUE;
        this.extraProperties = null;
        this.registeredViewRef = null;
        this.clickListener = null;
        this.adSize = null;
        this.maxAdCount = -1;
        this.adDurationMs = -1L;
        this.registeredViews = null;
        this.adBreak = null;
        this.breakStartTime = 0L;
        this.initialize(map);
        CEAdBreak adBreak = null;
        // Looks up a break only when the SDK, the request and its placement are all present;
        // otherwise preloading starts with a null break.
        if (this.adSdk != null && requestInfo != null && requestInfo.getPlacement() != null) {
            final List<CEAdBreak> adBreaks = this.adSdk.getAdBreaks(requestInfo.getPlacement());
            if (adBreaks != null && adBreaks.size() > 0) {
                adBreak = adBreaks.get(0);
            }
        }
        this.adBreak = adBreak;
        this.applyAdBreak(requestInfo, this.adBreak, this.breakStartTime);
    }

    /**
     * Sets the tag, a default adType of 1 and a main-looper handler before anything else, so the
     * handler exists even with a null context. On a null context it returns early, leaving
     * registeredViews, extraProperties, token and clickListener null.
     */
    private void initialize(final Map<String, Object> map) {
        this.tag = "DISPLAY_AD";
        this.adType = 1;
        this.handler = new Handler(Looper.getMainLooper());
        if (this.context == null) {
            Logger.debug(this.tag, this + " init context is null", new Object[0]);
            return;
        }
        this.assetBase = FileStorage.getInstance(this.context).rootDir;
        this.registeredViews = new HashSet<View>();
        // The caller's map is stored by reference; canRender copies it before adding its own keys,
        // so the caller's map is not changed there.
        if (map != null) {
            this.extraProperties = map;
        } else {
            this.extraProperties = new HashMap<String, Object>();
        }
        this.token = AdSdk.generateToken();
        this.sdkReady = this.adSdk.isSdkReady();
        this.clickListener = new DismissClickListener();
        Logger.debug(this.tag, this + "Init", new Object[0]);
    }

    /**
     * Does nothing unless a preloader exists and is not yet ready, so break limits are read only
     * once, before preloading finishes. The placement comes from the argument, but the request
     * passed on is the controller's own requestInfo field. A null break still starts preloading,
     * but maxAdCount and adDurationMs keep their old values.
     */
    private void applyAdBreak(final RequestInfo requestInfo, final CEAdBreak adBreak, final long n) {
        if (this.preloader != null && !this.preloader.ready) {
            String placement = null;
            if (requestInfo != null) {
                placement = requestInfo.getPlacement();
            }
            this.preloader.startPreload(placement, adBreak, n, this.requestInfo);
            if (adBreak != null) {
                this.maxAdCount = adBreak.getMaxAd();
                this.adDurationMs = adBreak.getDuration();
            }
        }
    }

    /**
     * Overrides adType, which canRender passes to setDisplayMode, so it takes effect only for
     * views built after this call.
     */
    public final void setPlace(final int n) {
        Logger.debug(this.tag, this + "setPlace[" + n + "]", new Object[0]);
        this.adType = n;
    }

    /**
     * Uses the context as the activity only when it is one; otherwise the view comes back without
     * any activity attach.
     */
    public final View getView() {
        final Context context = this.context;
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity)this.context;
        }
        return this.getViewForActivity(activity);
    }

    public final View getViewForActivity(final Activity activity) {
        Logger.debug(this.tag, this + "getView[" + activity + "]", new Object[0]);
        return this.createView(activity);
    }

    /**
     * Returns null until canRender has built a view, so getView and getViewForActivity return null
     * before the ad renders.
     */
    private View createView(final Activity activity) {
        if (this.adView != null) {
            if (activity != null) {
                this.adView.onActivityAttached(activity);
            }
            return this.adView.getContentView();
        }
        return null;
    }

    /**
     * Saves the flag for views built later and applies it right away to a view that already
     * exists.
     */
    public final void setVideoAutoRepeat(final boolean videoAutoRepeat) {
        Logger.debug(this.tag, this + "setIsVideoAutoRepeat[" + videoAutoRepeat + "]", new Object[0]);
        this.videoAutoRepeat = videoAutoRepeat;
        if (this.adView != null) {
            this.adView.setVisible(this.videoAutoRepeat);
        }
    }

    /**
     * Builds the view for the loaded model and returns whether it has content. available is
     * cleared first and also in the catch, so a failure at any step leaves it false and returns
     * false.
     */
    @Override
    protected final boolean canRender() {
        try {
            Logger.debug(this.tag, this + "loadView", new Object[0]);
            if (this.context == null) {
                return false;
            }
            this.available = false;
            // The factory is chosen by the model's format. Each callback below has its own
            // try/catch, so an error in a report or in listener code is logged and never reaches
            // the view.
            this.adView = CardFactoryRegistry.getFactory(this.adModel.getFormat()).create(this.context, AdType.STREAM, this.adModel, new CardFactory.CardListener() {
                @Override
                public final void onVideoStart() {
                    try {
                        Logger.debug(StreamAd.this.tag, StreamAd.this + "Start", new Object[0]);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onVideoPause() {
                    try {
                        Logger.debug(StreamAd.this.tag, StreamAd.this + "Stop", new Object[0]);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onClickThrough(final String s) {
                    try {
                        Logger.debug(StreamAd.this.tag, StreamAd.this + "Click", new Object[0]);
                        // The listener hears about the click only when reportClick returns true;
                        // the same pattern gates mute, unmute and impression below.
                        if (StreamAd.this.reportClick(s) && StreamAd.this.listener != null) {
                            StreamAd.this.listener.onAdClicked();
                        }
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onImageLoaded(final String s) {
                    try {
                        Logger.debug(StreamAd.this.tag, StreamAd.this + "Mute", new Object[0]);
                        // This card callback reports a mute and, if the report succeeds, fires
                        // onAdMute.
                        if (StreamAd.this.reportMute(s) && StreamAd.this.listener != null) {
                            StreamAd.this.listener.onAdMute();
                        }
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onVideoUrlLoaded(final String s) {
                    try {
                        Logger.debug(StreamAd.this.tag, StreamAd.this + "Unmute", new Object[0]);
                        // This card callback reports an unmute and, if the report succeeds, fires
                        // onAdUnmute.
                        if (StreamAd.this.reportUnmute(s) && StreamAd.this.listener != null) {
                            StreamAd.this.listener.onAdUnmute();
                        }
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onVideoComplete() {
                }
                
                @Override
                public final void onVideoError(final String s) {
                    try {
                        Logger.debug(StreamAd.this.tag, StreamAd.this + "Replay", new Object[0]);
                        // The replay is reported with the given string; nothing is sent to the
                        // listener.
                        StreamAd.this.reportReplay(s);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onVideoResume() {
                    try {
                        // onVideoResume takes the dismiss path with a null view. The ad is marked
                        // dismissed and onAdDismiss fires.
                        StreamAd.this.clickListener.onClick(null);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onSkipUrl(final String s) {
                    try {
                        Logger.debug(StreamAd.this.tag, StreamAd.this + "Impression", new Object[0]);
                        // This callback reports the impression and fires onAdImpression only if
                        // the report succeeds.
                        if (StreamAd.this.reportImpression(s) && StreamAd.this.listener != null) {
                            StreamAd.this.listener.onAdImpression();
                        }
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onRewind() {
                }
                
                @Override
                public final void onOpenUrl(final String s) {
                    try {
                        Logger.debug(StreamAd.this.tag, StreamAd.this + "Viewable Impression", new Object[0]);
                        // The viewable impression is only reported; the listener is not told.
                        StreamAd.this.reportViewable(s);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onSkip() {
                    try {
                        // The parameterless callbacks from here to onExpand each send one tracking
                        // event: START, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE and
                        // SKIP in that order.
                        StreamAd.this.report(TrackingEvent.START);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onClose() {
                    try {
                        StreamAd.this.report(TrackingEvent.FIRST_QUARTILE);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onReplay() {
                    try {
                        StreamAd.this.report(TrackingEvent.MIDPOINT);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onMute() {
                    try {
                        StreamAd.this.report(TrackingEvent.THIRD_QUARTILE);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onUnmute() {
                    try {
                        StreamAd.this.report(TrackingEvent.COMPLETE);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onExpand() {
                    try {
                        StreamAd.this.report(TrackingEvent.SKIP);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onCollapse() {
                    // onCollapse, onShow and onProgressChanged forward nothing unless
                    // checkVideoStartListener found an onVideoStart method on the listener.
                    // Without it, the next-ad fetch in onShow also never runs.
                    if (StreamAd.this.hasVideoStartListener) {
                        try {
                            Logger.debug(StreamAd.this.tag, StreamAd.this + "Video Start", new Object[0]);
                            if (StreamAd.this.listener != null) {
                                // Forwards to the listener's onVideoStart only after the
                                // hasVideoStartListener check passed.
                                StreamAd.this.listener.onVideoStart();
                            }
                        }
                        catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }
                }
                
                @Override
                public final void onShow() {
                    if (StreamAd.this.hasVideoStartListener) {
                        try {
                            Logger.debug(StreamAd.this.tag, StreamAd.this + "Video End", new Object[0]);
                            if (StreamAd.this.listener != null) {
                                StreamAd.this.listener.onVideoEnd();
                            }
                            // While the break has ads left, the next one is fetched with a 0
                            // timeout as soon as this one ends. It reuses the original request
                            // time so the break timeline continues.
                            if (!StreamAd.this.isAdBreakFinished()) {
                                StreamAd.this.loadAd(0L, false, StreamAd.this.requestTime);
                            }
                        }
                        catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }
                }
                
                @Override
                public final void onProgressChanged(final int n, final int i) {
                    if (StreamAd.this.hasVideoStartListener) {
                        try {
                            // Resumes the preloader on every progress tick before passing the two
                            // progress values on to the listener.
                            StreamAd.this.preloader.resume();
                            if (StreamAd.this.listener != null) {
                                StreamAd.this.listener.onVideoProgress(n, i);
                            }
                        }
                        catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }
                }
                
                @Override
                public final void onDismiss() {
                    try {
                        // onDismiss and onRetry send the REWIND and AD_MARKER_CLICK tracking
                        // events.
                        StreamAd.this.report(TrackingEvent.REWIND);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onRetry() {
                    try {
                        StreamAd.this.report(TrackingEvent.AD_MARKER_CLICK);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onTrackingUrls(final List<String> list) {
                    try {
                        // The whole list of progress tracking URLs is handed to reportProgress in
                        // one call.
                        StreamAd.this.reportProgress(list);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onFullScreen() {
                    try {
                        // Entering and leaving full screen send the PAUSE and RESUME tracking
                        // events.
                        StreamAd.this.report(TrackingEvent.PAUSE);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onExitFullScreen() {
                    try {
                        StreamAd.this.report(TrackingEvent.RESUME);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onFallbackUrl(final String s) {
                    try {
                        // The fallback URL goes to reportError.
                        StreamAd.this.reportError(s);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onUnmuteUrl(final String s) {
                    try {
                        Logger.debug(StreamAd.this.tag, StreamAd.this + "Custom Event Impression", new Object[0]);
                        // The given string is reported as a custom event impression.
                        StreamAd.this.reportCustomImpression(s);
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                
                @Override
                public final void onFinish() {
                    try {
                        // Card completion is reported as an attach event.
                        StreamAd.this.reportAttached();
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            });
            // Copies controller state onto the new view: placement, campaign, token, adType, the
            // auto-repeat flag, request time, preload index and the break and cue-point settings.
            this.adView.setSessionKey(this.placement);
            this.adView.setCampaignId(this.getCampaignId());
            this.adView.setAdUnitId(this.token);
            this.adView.setDisplayMode(this.adType);
            this.adView.setVisible(this.videoAutoRepeat);
            this.adView.setStartTime(this.requestTime);
            this.adView.setVolumeLevel(this.preloadIndex);
            this.adView.setStartPosition(this.adBreakType);
            this.adView.setViewDuration(this.adBreakValue);
            this.adView.setEndPosition(this.cuePointType);
            // When the preloader allows skipping, the view's skipTime is set to -1.
            if (this.preloader != null && this.preloader.allowSkip) {
                this.adView.adManager.skipTime = -1L;
            }
            // Works on a copy so the hide flags added below never reach the caller's map.
            final HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.putAll(this.extraProperties);
            // Outside an in-stream break the count view and non-skippable button are hidden
            if (!hashMap.containsKey("IN_STREAM_AD") || !(Boolean)hashMap.get("IN_STREAM_AD")) {
                hashMap.put(AdProperty.HIDE_AD_COUNT_VIEW, Boolean.TRUE);
                hashMap.put(AdProperty.HIDE_NON_SKIPPABLE_BUTTON, Boolean.TRUE);
            }
            this.adView.applyProperties(hashMap);
            // Non-skippable time starts from the break default. If that default is not negative
            // and the model has its own value, the larger one is used and written back to the
            // break. Example: a default of 5000 and a model value of 8000 give 8000. A default of
            // -1 keeps -1 and the model value is ignored.
            long latestNonSkippableTime;
            if (this.preloader != null && this.preloader.adBreak != null) {
                latestNonSkippableTime = this.preloader.adBreak.getDefaultNonSkippableTime();
            }
            else {
                latestNonSkippableTime = -1L;
            }
            if (latestNonSkippableTime >= 0L && this.adModel.hasProperty(PropertyKey.NON_SKIPPABLE_TIME)) {
                latestNonSkippableTime = Math.max(latestNonSkippableTime, (long) this.adModel.getProperty(PropertyKey.NON_SKIPPABLE_TIME));
                this.preloader.adBreak.setLatestNonSkippableTime(latestNonSkippableTime);
            }
            // The non-skippable countdown and skip handler are installed only when the time is
            // zero or more and below the view's getCustomHeight() value; skipping then runs the
            // shared dismiss listener.
            if (latestNonSkippableTime >= 0L && latestNonSkippableTime < this.adView.getCustomHeight()) {
                this.adView.setProgressDuration(latestNonSkippableTime);
                this.adView.setSkipListener(this.clickListener);
            }
            // Shows the position in the break, such as 2 of 4, only when both the engine count and
            // maxAdCount are positive.
            if (this.preloader.engine.count > 0 && this.maxAdCount > 0) {
                this.adView.setAdCounterSize(this.preloader.engine.count, this.maxAdCount);
            }
            if (this.adDurationMs > 0L && this.adView.getCustomHeight() > 0) {
                // Remaining time is the break length, minus the elapsed time once the preloader is
                // ready, plus getCustomHeight(), clamped at 0. Example: 30000 - 25000 + 10000 =
                // 15000; with 45000 elapsed it would be -5000, which gives 0.
                final long n = this.adDurationMs - (this.preloader.ready ? this.preloader.engine.elapsedTime : 0L) + this.adView.getCustomHeight();
                long n2;
                if (n < 0L) {
                    n2 = 0L;
                }
                else {
                    n2 = n;
                }
                this.adView.setLastShowTime(n2);
            }
            if (this.showControls) {
                this.adView.onPrepare();
            }
            // An explicit adSize wins; sizeMode is used only when no size was set.
            if (this.adSize != null) {
                this.adView.setLayoutSize(this.adSize);
            }
            else {
                this.adView.setReady(this.sizeMode);
            }
            this.adView.setRequestInfo(this.requestInfo);
            this.adView.layoutAdView();
            // The visible bounds are reset to the full content size at the origin, so any earlier
            // setBounds value is replaced.
            this.visibleRect = new Rect(0, 0, this.adView.getContentWidth(), this.adView.getContentHeight());
            if (this.context instanceof Activity) {
                this.adView.onActivityAttached((Activity)this.context);
            }
            // If a parent and a non-negative child index were set on the controller, the content
            // view is inserted there.
            final BaseAdView adView = this.adView;
            final int viewIndex = this.childIndex;
            final ViewGroup group = this.parentView;
            if (adView != null && viewIndex >= 0 && group != null) {
                final View contentView = adView.getContentView();
                if (contentView != null) {
                    group.addView(contentView, viewIndex);
                }
            }
            // Views queued by addClickableViews before rendering are registered only when the view
            // has content; they also stay in the set.
            if (this.adView.getContentView() != null) {
                this.available = true;
                final Iterator<View> iterator = this.registeredViews.iterator();
                while (iterator.hasNext()) {
                    this.adView.registerClickableView(iterator.next());
                }
            }
            return this.available;
        }
        catch (Exception ex) {
            this.available = false;
            Logger.error(ex);
            return this.available;
        }
    }

    @Override
    protected final Object getListener() {
        return this.listener;
    }

    @Override
    protected final void notifyAdLoaded() {
        if (this.listener != null) {
            this.listener.onAdLoaded();
        }
    }

    @Override
    protected final void onError(final AdError adError) {
        if (this.listener != null) {
            this.listener.onError(adError);
        }
    }

    /**
     * Takes the request, then sends an explicit ad size in the request's local extra JSON,
     * creating that object if there is none. It runs applyAdBreak again, which does nothing once
     * the preloader is ready, and then loads. Any Throwable is logged and not rethrown, so the
     * caller is never told of a failure here.
     */
    public final void requestAd(final boolean b, final long n, final RequestInfo requestInfo) {
        try {
            this.applyRequest(requestInfo, true);
            if (this.adSize != null) {
                JSONObject jsonObject;
                if ((jsonObject = this.requestInfo.getLocalExtra()) == null) {
                    jsonObject = new JSONObject();
                }
                jsonObject.put("ceadsize_width", this.adSize.getWidth());
                jsonObject.put("ceadsize_height", this.adSize.getHeight());
                this.requestInfo.setLocalExtra(jsonObject);
            }
            this.applyAdBreak(requestInfo, this.adBreak, this.breakStartTime);
            long timeout = 0L;
            // A negative or missing timeout becomes 60000 ms; 0 is kept as given. Example: -1
            // gives 60000, 0 gives 0.
            if (requestInfo != null && requestInfo.getTimeout() >= 0L) {
                timeout = requestInfo.getTimeout();
            }
            else {
                timeout = 60000L;
            }
            this.loadAd(timeout, b, n);
        }
        catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Stores the listener and scans it for onVideoStart. If a model is already loaded, onAdLoaded
     * fires at once, so a listener set after loading still gets the event. The video flag stays
     * true after a later listener change.
     */
    public final void setAdListener2(final __AdListener listener) {
        try {
            Logger.debug(this.tag, this + "setAdListener(%s)", listener == null ? "null" : listener.toString());
            this.listener = listener;
            this.checkVideoStartListener();
            if (this.adModel != null && this.listener != null) {
                this.listener.onAdLoaded();
            }
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public final void play() {
        Logger.debug(this.tag, this + "play", new Object[0]);
        if (this.adView != null) {
            // isHardwareAccelerated needs API level 11, so the log line is skipped below it.
            if (Build.VERSION.SDK_INT >= 11) {
                Logger.debug(this.tag, this + "play, hardware acceleration: " + String.valueOf(this.adView.getContentView().isHardwareAccelerated()), new Object[0]);
            }
            // autoPlay is set even when playback has completed; resume runs only for ads not yet
            // completed.
            this.adView.autoPlay = true;
            if (!this.adView.adManager.completed) {
                if (ThreadUtil.isMainThread()) {
                    this.adView.resume();
                }
                else if (this.handler != null) {
                    // Off the main thread the resume is posted to the main-looper handler, and
                    // adView is checked again when it runs, because the field may change before
                    // the post runs.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                if (StreamAd.this.adView != null) {
                                    StreamAd.this.adView.resume();
                                }
                            }
                            catch (Exception ex) {
                                Logger.error(ex);
                            }
                        }
                    });
                }
            }
        }
    }

    public final void stop() {
        Logger.debug(this.tag, this + "stop", new Object[0]);
        if (this.adView != null) {
            // Mirrors play: autoPlay is cleared always, and pause runs directly on the main thread
            // or through a post to the handler.
            this.adView.autoPlay = false;
            if (!this.adView.adManager.completed) {
                if (ThreadUtil.isMainThread()) {
                    this.adView.pause();
                }
                else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                if (StreamAd.this.adView != null) {
                                    StreamAd.this.adView.pause();
                                }
                            }
                            catch (Exception ex) {
                                Logger.error(ex);
                            }
                        }
                    });
                }
            }
        }
    }

    public final void mute() {
        Logger.debug(this.tag, this + "mute", new Object[0]);
        // canAutoPlay() being true is treated as the muted state (see isMute), so mute acts only
        // when it is false. It switches the view with onShow and reports the mute with the ad's
        // current token.
        if (this.adView != null && !this.adView.canAutoPlay()) {
            this.adView.onShow();
            this.reportMute(this.adView.adManager.currentToken);
        }
    }

    public final void unmute() {
        Logger.debug(this.tag, this + "unmute", new Object[0]);
        // Reverse of mute: it acts only in the muted state, calls onHide and reports the unmute.
        if (this.adView != null && this.adView.canAutoPlay()) {
            this.adView.onHide();
            this.reportUnmute(this.adView.adManager.currentToken);
        }
    }

    public final boolean isMute() {
        Logger.debug(this.tag, this + "isMute", new Object[0]);
        // With no view the ad counts as muted.
        return this.adView == null || this.adView.canAutoPlay();
    }

    @Override
    public final void release() {
        // The view is hidden before it is destroyed, and available is cleared only when there was
        // a view; the base release runs either way, and any error is logged.
        try {
            if (this.adView != null) {
                this.adView.hide();
                this.adView.destroy();
                this.available = false;
            }
            super.release();
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }

    // Video callbacks are only forwarded when the listener declares onVideoStart
    private void checkVideoStartListener() {
        // getMethods lists public methods, inherited ones included, and only the name is compared,
        // so any public onVideoStart with any parameters sets the flag.
        if (this.listener != null) {
            final Method[] methods = this.listener.getClass().getMethods();
            for (int length = methods.length, i = 0; i < length; ++i) {
                if (methods[i].getName().equals("onVideoStart")) {
                    this.hasVideoStartListener = true;
                    break;
                }
            }
        }
    }

    /** Views over the ad that viewability trackers should not count as covering it. */
    public final void setFriendlyObstructions(final List<View> views) {
        // With no view yet the obstructions are dropped, not queued; with a view, the list must
        // not be null.
        if (this.adView != null) {
            for (final View view : views) {
                this.adView.attachView(view);
            }
        }
    }

    /**
     * Reads the preloader engine's finished flag; the preloader must exist.
     */
    public final boolean isAdBreakFinished() {
        return this.preloader.engine.finished;
    }

    public final void setBounds(final Rect bounds) {
        // The value is replaced whenever canRender or setAdSize runs.
        this.visibleRect = bounds;
    }

    public final Rect getBounds() {
        return this.visibleRect;
    }

    /**
     * True only when a view exists and reports itself cached.
     */
    public final boolean isAttachAvailable() {
        boolean cached = false;
        if (this.adView != null) {
            cached = this.adView.isCached();
        }
        Logger.debug(this.tag, this + "isAvailableAttachToWindow " + cached, new Object[0]);
        return cached;
    }

    /**
     * Without a view the size is not stored and false is returned, so requestAd will not send it.
     * With a view the size is saved, applied and the bounds reset to the new content size.
     */
    public final boolean setAdSize(final CEAdSize adSize) {
        if (this.adView == null) {
            return false;
        }
        this.adView.applySize(this.adSize = adSize);
        this.visibleRect = new Rect(0, 0, this.adView.getContentWidth(), this.adView.getContentHeight());
        return true;
    }

    /**
     * Removes views already registered from the caller's list, so the list must be modifiable and
     * duplicates are skipped. Example: registered {A} and list [A, B] leave [B], and only B is
     * registered. With no view yet, views are only queued for canRender.
     */
    public final void addClickableViews(final List<View> list) {
        if (list == null) {
            return;
        }
        list.removeAll(this.registeredViews);
        if (this.adView == null || list.size() == 0) {
            this.registeredViews.addAll(list);
            return;
        }
        final Iterator<View> iterator = list.iterator();
        while (iterator.hasNext()) {
            this.adView.registerClickableView(iterator.next());
        }
        this.registeredViews.addAll(list);
    }

    /**
     * Clears the previous dismiss tree first, even when the new view is null. Then the view and
     * all of its descendants get the dismiss listener.
     */
    public final void registerViewForDismiss(final View view) {
        this.clearRegisteredView();
        if (view == null) {
            Logger.debug(this.tag, this + "registerViewForDismiss but view == null", new Object[0]);
            return;
        }
        final ArrayList<View> list = new ArrayList<View>();
        this.collectViews(list, view);
        this.registerViewForInteraction(view, list);
    }

    public final void reattachDismissListener() {
        if (this.adView != null) {
            // Re-adds the progress view and sets the shared dismiss listener as the skip listener
            // again.
            this.adView.addProgressView();
            this.adView.setSkipListener(this.clickListener);
        }
    }

    /**
     * Depth-first, root first, then each child subtree in child order.
     */
    private void collectViews(final List<View> list, final View view) {
        list.add(view);
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                this.collectViews(list, viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Keeps only the root weakly; the listener is set on every View entry in the list, and entries
     * that are not Views are skipped.
     */
    private void registerViewForInteraction(final View view, final List list) {
        Logger.debug(this.tag, this + "registerViewForInteraction", new Object[0]);
        this.clearRegisteredView();
        if (view == null || list.size() == 0) {
            Logger.debug(this.tag, this + "registerViewForInteraction but view == null or data == null || List size== 0", new Object[0]);
            return;
        }
        this.registeredViewRef = new WeakReference<View>(view);
        for (final Object next : list) {
            if (next instanceof View) {
                ((View)next).setOnClickListener(this.clickListener);
            }
        }
    }

    private void clearRegisteredView() {
        // Clears only while the root is still alive; if it has been collected, the reference is
        // left as it is.
        if (this.registeredViewRef != null && this.registeredViewRef.get() != null) {
            this.clearClickListeners(this.registeredViewRef.get());
            this.registeredViewRef = null;
        }
    }

    /**
     * Removes the click listener from every view in the tree, whoever set it.
     */
    private void clearClickListeners(final View view) {
        view.setOnClickListener(null);
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                this.clearClickListeners(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Marks the ad dismissed when the view and its manager exist, and then fires onAdDismiss
     * either way. The clicked view is ignored, so onVideoResume can pass null.
     */
    final class DismissClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            if (StreamAd.this.adView != null) {
                final BaseAdView adView = StreamAd.this.adView;
                if (adView.adManager != null) {
                    adView.adManager.markDismissed();
                }
            }
            if (StreamAd.this.listener != null) {
                StreamAd.this.listener.onAdDismiss();
            }
        }
    }
}
