/*
 * Builds an ad's on-screen view, sizes it from its image or video asset, and relays lifecycle,
 * touch and tracking events between that view, an ImpressionTracker and the caller's CardListener.
 * The constructor builds the tracker, an optional VAST progress tracker and any Moat or IAS
 * callbacks, then replaces a custom event's listener so its events reach the same tracker and
 * callback. attachTo stores the host RelativeLayout and adds a probe view; applySize then runs
 * computeAdSize and layoutAdView, which re-adds the ListItemVisibilityView under anchor rules.
 * show/hide and onStart/onStop act only when their flag changes, and they start and stop the
 * tracker's impression and viewability work. destroy releases the tracker's callbacks and timers
 * and then nulls the context, handler, callback and view, so loadImage and layoutAdView return
 * early afterwards.
 */
package com.elderix.sdk.ad.render;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.elderix.sdk.config.AdBreakResolver;
import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.controller.VideoPlayer;
import com.elderix.sdk.customevent.CustomEventListener;
import com.elderix.sdk.repository.db.AdDatabase;
import com.elderix.sdk.layout.BitmapCache;
import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.model.format.TriggerType;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.cache.VastTracker;
import com.elderix.sdk.animation.IasVideoTracker;
import com.elderix.sdk.animation.ImpressionTracker;
import com.elderix.sdk.animation.MoatAdTracker;
import com.elderix.sdk.ui.view.ListItemVisibilityView;
import com.elderix.sdk.ui.view.ScalableImageView;
import com.elderix.sdk.ui.view.ScaledRect;
import com.elderix.sdk.overlay.AdCounterView;
import com.elderix.sdk.overlay.ElapsedTimer;
import com.elderix.sdk.overlay.VideoResumeCallback;
import com.elderix.sdk.overlay.SkipAdButton;
import com.elderix.sdk.overlay.SlidingTextView;
import com.elderix.sdk.util.AdUtils;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ThreadUtil;
import com.torrobex.sdk.AdProperty;
import com.torrobex.sdk.CEAdSize;
import com.torrobex.sdk.CustomEventError;
import com.torrobex.sdk.InternalRequestInfo;
import com.torrobex.sdk.WebViewActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseAdView {

    public enum UpdatePolicy {
        NONE,
        LATEST
    }
    /**
     * Empty interface; the protected listener field holds one, and nothing in this class calls it.
     */
    public interface Listener {

    }

    public static String getDefaultType() {
        return "default";
    }

    /**
     * Ids are generated once when the class loads and are shared by every instance. applySize,
     * layoutAdView and updateIconRules look up children with these ids to anchor the ad view and
     * icons, and attachDetectViewId stops addDetectView from adding a second probe view to the
     * same layout.
     */
    protected static final int fillParentViewId = ThreadUtil.generateId(), bottomViewId = ThreadUtil.generateId(), topViewId =
            ThreadUtil.generateId(), centerViewId = ThreadUtil.generateId(), leftViewId = ThreadUtil.generateId(), rightViewId =
            ThreadUtil.generateId(), attachDetectViewId = ThreadUtil.generateId();
    public Context context = null;
    public AdType adType = AdType.UNKNOWN;
    public AdModel adInfo = null;
    /**
     * Receives every relayed event; destroy sets it to null, and the relays check for null before
     * calling it.
     */
    public CardFactory.CardListener callback = null;
    protected View.OnClickListener clickListener = null;
    protected View.OnTouchListener touchListener = null;
    public ScreenLayout2 settingsManager = null;
    public BitmapCache drawableProvider = null;
    public Handler handler = null;
    protected boolean showing = false;
    /**
     * Set by bindEventManager to the SDK's loader. While it is non-null, touchHandler ignores
     * touches unless it reports this adKey as playing.
     */
    public VideoPlayer placementValidator = null;
    /**
     * Built once in the constructor by buildAdKey and used to ask placementValidator whether this
     * ad is playing.
     */
    public String adKey = null;
    /**
     * Copied into adManager.sequence by setDisplayMode.
     */
    protected int displayMode = 1;
    /**
     * Set by setReady, setLayoutSize or attachTo. Until then show and hide return true without
     * touching the tracker.
     */
    private boolean hasLayout = false;
    /**
     * Toggled by onStart and onStop so that repeated calls return false.
     */
    private boolean started = false;
    /**
     * Stays true after the first onStart with a session key, so the placement refresh runs at most
     * once per instance.
     */
    private boolean reported = false;
    protected String sessionKey = null;
    protected String adUnitId = null;
    protected String campaignId = null;
    /**
     * Asked by resolveTrigger to turn a trigger into an action; null means no trigger resolves.
     */
    protected AdBreakResolver.ActionListener triggerListener = null;
    protected SlidingTextView playbackTracker = null;
    protected AdBreakResolver.ActionResult dismissAction = null;
    /**
     * -1 means no timed dismissal; resolveTrigger copies the delay of a DISMISS action here.
     */
    protected long dismissDelay = -1;
    /**
     * Starts null and is not assigned in this class, so it must be non-null before resolveTrigger
     * gets a DISMISS action with a delay other than -1.
     */
    public List<TimerListener> overlays = null;
    public List<ScreenController> overlayList = null;
    /**
     * noSize holds WRAP_CONTENT and wrapSize holds MATCH_PARENT. computeAdSize uses noSize as the
     * fallback for a width or height it cannot derive, which makes the layout wrap its content.
     */
    protected final int noSize = ViewGroup.LayoutParams.WRAP_CONTENT, wrapSize = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * Chosen in the constructor from the ad format and passed to each Moat and IAS tracker that
     * initTrackers creates.
     */
    private ImpressionTracker.ContentType mediaType;
    protected Listener listener = null;
    /**
     * Set from host properties by applyProperties or setAutoControlVolume.
     */
    protected boolean autoControlVolume = false;
    protected boolean hideCountdown = false, hideWifiTag = false, hideSpeaker = false, hideAdIcon = false, hideSponsorIcon =
            false, hideSkipButton = false, hideAdCount = false;
    /**
     * Taken from the app config. createAdIcon installs a click handler only when it is non-empty,
     * and openInWebView picks between the SDK's web view and an external viewer.
     */
    protected String clickUrl = "";
    protected boolean openInWebView = false;
    private AppConfig appConfig;
    /**
     * Defaults to true. show copies it into tracker.soundEnabled and, when it is false and
     * canAutoPlay holds, calls onHide first.
     */
    protected boolean silentStart = true;
    public RelativeLayout layout = null;
    /**
     * Counts window attachments of the probe view. The SDK is told only when the count moves
     * between 0 and 1.
     */
    protected int attachCount = 0;
    protected ListItemVisibilityView adView = null;
    public ImpressionTracker adManager;
    protected TextView debugText = null;
    protected SkipAdButton progressView;
    protected AdCounterView adCounter;
    /**
     * Drawn from [0, 99999). equals compares only this value, and toString prints it.
     */
    public int instanceId;
    /**
     * Once placementValidator reports this ad playing, each tap flips expanded and every event is
     * consumed. Because expanded starts true, the first tap sets it false and calls onReleased
     * then onHide, and the second calls onPressed then onShow. When the ad is not playing it
     * returns false so the event reaches other handlers.
     */
    public View.OnTouchListener touchHandler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (placementValidator != null && !placementValidator.isPlaying(adKey)) {
                return false;
            }

            if (BaseAdView.this.isTap(motionEvent)) {
                expanded = !expanded;
                if (expanded) {
                    onPressed();
                    onShow();
                } else {
                    onReleased();
                    onHide();
                }
            }

            return true;
        }
    };

    /**
     * UNKNOWN sorts after every known type because it maps to Integer.MAX_VALUE; other types use
     * their enum position.
     */
    public final int getTypeOrdinal() {
        if (this.adType == AdType.UNKNOWN) {
            return Integer.MAX_VALUE;
        } else {
            return this.adType.ordinal();
        }
    }

    /**
     * The order of steps matters. settingsManager must exist before touchSlop is read, appConfig
     * before the Moat and IAS flags, and adManager before initTrackers and bindCallbacks, which
     * attach to it. A context whose getMainLooper or the SDK config fails stops construction.
     */
    public BaseAdView(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener callback) {
        // nextInt(99999) yields 0 to 99998.
        this.instanceId = new Random().nextInt(99999);
        this.context = context;
        this.adType = adType;
        this.adInfo = adInfo;
        this.callback = callback;

        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseAdView.this.onClick2();
            }
        };

        this.settingsManager = ScreenLayout2.getInstance(this.context);
        this.drawableProvider = BitmapCache.getInstance(this.context);
        // Bound to the main looper, so trackers and image loads that post through it run on the UI
        // thread.
        this.handler = new Handler(this.context.getMainLooper());
        this.adKey = buildAdKey(this.adType, this.adInfo);
        // Cleared here so that initTrackers builds a fresh VAST tracker for video or custom-event
        // ads.
        this.viewabilityTracker = null;
        this.touchSlop = this.settingsManager.getValue(ScreenLayout2.LayoutKey.TOUCH_MOVING_DISTANCE);
        this.appConfig = AdSdk.getInstance(this.context).getConfig();
        // When a provider is disabled in the config its flag starts true, so initTrackers treats
        // it as already set up and skips it.
        this.moatInited = !this.appConfig.moatEnabled;
        this.iasInited = !this.appConfig.iasEnabled;
        this.bindEventManager(this.context);

        this.clickUrl = this.appConfig.adMarkerUrl;
        this.openInWebView = this.appConfig.inAppMarker;

        this.adView = new ListItemVisibilityView(this.context);
        this.mediaType = ImpressionTracker.ContentType.IMAGE;
        // WEBVIEW is tested before isVideo, so a format whose name contains VPAID or WEBVIEW
        // counts as a web view even if isVideo would accept it. Anything else that is not video
        // stays IMAGE.
        AdFormat format = this.adInfo.getFormat();
        if (format.toString().contains("VPAID") || format.toString().contains("WEBVIEW")) {
            this.mediaType = ImpressionTracker.ContentType.WEBVIEW;
        } else if (AdFormat.isVideo(format)) {
            this.mediaType = ImpressionTracker.ContentType.VIDEO;
        }

        this.adManager = new ImpressionTracker(this.context, this.appConfig, this.adInfo, this.callback);
        // Token starts go to onAdEvent, which forwards the tag to callback.onSkipUrl. Ready URLs
        // go straight to callback.onOpenUrl.
        ImpressionTracker.TokenListener eventListener = new ImpressionTracker.TokenListener() {
            @Override
            public void onTokenStart(String tag) {
                BaseAdView.this.onAdEvent(tag);
            }

            @Override
            public void onTokenReady(String url) {
                if (BaseAdView.this.callback != null) {
                    BaseAdView.this.callback.onOpenUrl(url);
                }
            }
        };
        // The listener is registered only on an active tracker. An inactive one therefore never
        // reaches onAdEvent through this path.
        if (this.adManager.active) {
            this.adManager.tokenListeners.add(eventListener);
        }
        this.adManager.adView = this.adView;
        this.adManager.flushDelay = this.appConfig.sessionFlushTime;
        // The visibility listener is installed only when the tracker runs viewable checks. Without
        // them, show and hide drive onEnterScreen and onLeaveScreen directly.
        if (this.adManager.viewableCheckEnabled) {
            this.adView.visibilityListener = new ListItemVisibilityView.VisibilityListener() {
                @Override
                public void onVisibilityChanged(int visibility) {
                    Context ctx = BaseAdView.this.context;
                    // While applySize is running, layoutAdView removes and re-adds the view, so
                    // visibility changes and detaches seen during a resize are not passed to the
                    // network monitor.
                    if (resizing || ctx == null || AdSdk.getInstance(ctx).networkMonitor == null) {
                        return;
                    }
                    if (visibility == View.VISIBLE) {
                        AdSdk.getInstance(ctx).networkMonitor.addAd(BaseAdView.this);
                    } else {
                        AdSdk.getInstance(ctx).networkMonitor.removeAd(BaseAdView.this);
                    }
                }

                @Override
                public void onDetach() {
                    Context ctx = BaseAdView.this.context;
                    if (resizing || ctx == null || AdSdk.getInstance(ctx).networkMonitor == null) {
                        return;
                    }
                    // Clearing showing on detach lets the next show run its full impression and
                    // viewability path again.
                    BaseAdView.this.showing = false;
                    AdSdk.getInstance(ctx).networkMonitor.removeAd(BaseAdView.this);
                }

                @Override
                public void onAttach() {
                    Context ctx = BaseAdView.this.context;
                    if (ctx == null || AdSdk.getInstance(ctx).networkMonitor == null) {
                        return;
                    }
                    AdSdk.getInstance(ctx).networkMonitor.addAd(BaseAdView.this);
                }
            };
        }

        // Runs with the construction context. onActivityAttached runs it again with an activity,
        // which lets the Moat and IAS steps that need an Application or Activity succeed later.
        this.initTrackers(this.context);

        // For debug purpose
        if (SdkConfig.debugLogging) {
            // The red background at alpha 90 of 255 shows the ad's bounds. debugText is created
            // only under this flag, and setViewabilityState and layoutAdView use it only under the
            // same flag.
            this.adView.setBackgroundColor(Color.RED);
            this.adView.getBackground().setAlpha(90);
            this.debugText = new TextView(this.context);
            this.debugText.setTextSize(14.0f);
            this.debugText.setTextColor(Color.WHITE);
            this.debugText.setGravity(Gravity.CENTER);
            this.debugText.setShadowLayer(1.5f, -1, 1, Color.BLACK);
        }

        // Bind callbacks
        BaseAdView.bindCallbacks(this.adInfo, this.callback, this.adManager, this.viewabilityTracker, null);
    }

    /**
     * Returns without effect when the Moat library is not supported. Passes the SDK's availability
     * into initialization.
     */
    public static void initMoat(Application application) {
        if (!MoatAdTracker.isMoatSupported()) {
            return;
        }

        MoatAdTracker.initialize(application, AdSdk.getInstance(application).isAvailable());
    }

    /**
     * Runs three independent stages: the VAST progress tracker, Moat and IAS. Each stage is
     * guarded so that repeated calls from onActivityAttached add nothing once it has succeeded.
     */
    private void initTrackers(Context context) {
        // Create viewability tracker
        if (this.viewabilityTracker == null
                && (AdFormat.isVideo(this.adInfo.getFormat()) || this.adInfo.customEvent != null)) {
            AdModel model = this.adInfo;

            // The progress schedule comes from the "*" PROGRESS trigger. If its data fails to
            // parse as a JSON array, the error is logged and the tracker is built without a
            // schedule.
            TriggerResponse table = model.getTriggerResponse("*", TrackingEvent.PROGRESS);
            // Ads without a video asset get a duration of 0.
            int duration = model.hasAsset(AssetType.VIDEO) ? ((VideoAsset) model.getAsset(AssetType.VIDEO)).duration : 0;
            JSONArray token = null;
            if (table != null && table.getData() != null) {
                try {
                    token = new JSONArray(table.getData());
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            this.viewabilityTracker = new VastTracker(duration, token);
            // The tracker is added to adManager, so it receives the same events as the other
            // callbacks.
            this.viewabilityTracker.enabled = this.adInfo.isEnabled();
            this.adManager.addCallback(this.viewabilityTracker);
        }

        if (MoatAdTracker.isMoatSupported() && !this.moatInited && context != null) {
            // Only an Activity or an Application context can supply the Application. Any other
            // context logs an error, and the method can try again on a later call.
            Application application = null;
            if (context instanceof Activity) {
                application = ((Activity) context).getApplication();
            } else if (context instanceof Application) {
                application = (Application) context;
            }
            if (application != null) {

                JSONArray arrayMeta = MoatAdTracker.getMoatConfig(this.adInfo);
                // One Moat callback is created for each config entry. moatInited becomes true if
                // any of them is accepted, and the SDK is initialized only then. If none is
                // accepted, the next call tries again.
                int count = arrayMeta != null ? arrayMeta.length() : 0;

                for (int i = 0; i < count; i++) {
                    this.moatInited |= this.adManager
                            .addCallback(MoatAdTracker.newInstance(context, this.handler, this.adInfo,
                                    this.mediaType, arrayMeta.optJSONObject(i)));
                }

                if (this.moatInited) {
                    MoatAdTracker.initialize(application, AdSdk.getInstance(context).isAvailable());
                }
            } else {
                Logger.error("ADView", "Please use Activity or Application to init MOAT");
            }
        }

        // Init IAS
        if (!this.iasInited && IasVideoTracker.isSupported() && context != null) {
            // IAS accepts only an Activity context. The flag records whether addCallback accepted
            // the tracker.
            if (context instanceof Activity) {
                this.iasInited |= this.adManager
                        .addCallback(IasVideoTracker.create(context, this.handler, this.adInfo, this.mediaType));
                return;
            }
            Logger.error("ADView", "Please use Activity to init IAS");
        }
    }

    /**
     * Creates the countdown skip button for the given duration, in milliseconds, using the shared
     * layout values.
     */
    private SkipAdButton createProgressView(long duration) {
        return new SkipAdButton(this.context, duration, this.settingsManager);
    }

    /**
     * Has no effect when no VAST tracker exists: for non-video ads without a custom event, and
     * after destroy.
     */
    protected final void addEventListener(ImpressionTracker.AdEventListener listener) {
        if (this.viewabilityTracker != null) {
            this.viewabilityTracker.addListener(listener);
        }
    }

    /**
     * Joins the type, the extras' AD_ID (or the ad id when extras or the key are missing) and the
     * current millisecond. Type SPLASH with id 42 and no extras gives "SPLASH_42_" followed by the
     * current millis, so two views of the same ad built in different milliseconds get different
     * keys.
     */
    public String buildAdKey(AdType adType, AdModel adInfo) {
        return String.format(
                "%s_%s_%d",
                adType,
                adInfo.getExtras() != null ? adInfo.getExtras().optString("AD_ID",
                        String.valueOf(adInfo.getId())) : String.valueOf(adInfo.getId()), System.currentTimeMillis());
    }

    /**
     * Unknown keys are ignored. A value that is not a Boolean, or a null value, throws when cast
     * or unboxed; the error is caught and logged per key and leaves that flag unchanged. A null
     * map does nothing.
     */
    public void applyProperties(Map<String, Object> properties) {

        if (properties != null) {
            for (String key : properties.keySet()) {

                try {
                    if (key.equals("HIDE_COUNTDOWN")) {
                        this.hideCountdown = (Boolean) properties.get(key);
                    } else if (key.equals("HIDE_WIFITAG")) {
                        this.hideWifiTag = (Boolean) properties.get(key);
                    } else if (key.equals("HIDE_SPEAKER")) {
                        this.hideSpeaker = (Boolean) properties.get(key);
                    } else if (key.equals("AUTO_CONTROL_VOLUME")) {
                        this.autoControlVolume = (Boolean) properties.get(key);
                    } else if (key.equals("HIDE_AD_ICON")) {
                        this.hideAdIcon = (Boolean) properties.get(key);
                    } else if (key.equals("SILENT_START")) {
                        this.silentStart = (Boolean) properties.get(key);
                    } else if (key.equals("AUTO_PLAY")) {
                        this.autoPlay = (Boolean) properties.get(key);
                    } else if (key.equals("HIDE_AD_SPONSOR_ICON")) {
                        this.hideSponsorIcon = (Boolean) properties.get(key);
                    } else if (key.equals(AdProperty.HIDE_NON_SKIPPABLE_BUTTON)) {
                        this.hideSkipButton = (Boolean) properties.get(key);
                    } else if (key.equals(AdProperty.HIDE_AD_COUNT_VIEW)) {
                        this.hideAdCount = (Boolean) properties.get(key);
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        }
    }

    /**
     * Mirrors the mode into the tracker's sequence when a tracker exists.
     */
    public final void setDisplayMode(int mode) {
        this.displayMode = mode;
        if (this.adManager != null) {
            this.adManager.sequence = this.displayMode;
        }
    }

    protected int getDefaultWidth() {
        // Every ad type falls through to the same layout value.
        switch (this.adType) {
            case SPLASH:
            default:
                break;
        }
        return this.settingsManager.getValue(ScreenLayout2.LayoutKey.SO_BD_W);
    }

    protected int getDefaultHeight() {
        // Every ad type falls through to the same layout value.
        switch (this.adType) {
            case SPLASH:
            default:
                break;
        }
        return this.settingsManager.getValue(ScreenLayout2.LayoutKey.SO_BD_H);
    }

    /**
     * Does nothing when the asset is missing or after destroy has cleared the context or handler.
     * The last argument joins unitId and the asset path with an underscore, so unit 7 and a.png
     * give "7_a.png". The file path is the storage root followed by the asset's stored file name.
     */
    public final void loadImage(AssetType assetType, ImageView view) {

        if (this.context == null || this.adInfo == null || this.handler == null) {
            return;
        }

        String iconPath = null;
        if (this.adInfo.getAsset(assetType) != null) {
            iconPath = ((ImageAsset) this.adInfo.getAsset(assetType)).fileName;
        }
        // A missing asset, or one without a file name, loads nothing.
        if (iconPath != null) {
            String iconUrl = this.adInfo.getUnitId() + "_" + iconPath;
            iconPath = FileStorage.getInstance(this.context).rootDir + iconPath;
            ThreadUtil.loadImage(this.context, this.handler, iconPath, view, iconUrl);
        }
    }

    /**
     * The flags are not read here; calling it only marks that a layout exists.
     */
    public void setReady(int flags) {
        this.hasLayout = true;
    }

    /**
     * -1 means no custom size; subclasses override to report one.
     */
    public int getCustomWidth() {
        return -1;
    }

    public int getCustomHeight() {
        return -1;
    }

    public void onPrepare() {

    }

    /**
     * The size is not used here; calling it only marks that a layout exists.
     */
    public void setLayoutSize(CEAdSize size) {
        this.hasLayout = true;
    }

    /**
     * After this call show and hide take effect, and applySize can read and resize the layout's
     * parameters.
     */
    public void attachTo(RelativeLayout layout) {
        this.hasLayout = true;
        this.layout = layout;
        this.addDetectView(layout);
    }

    /**
     * Synchronized so that concurrent attachments run initTrackers and the context swap one at a
     * time. The swap and resize happen only when a layout exists and the current context is not
     * yet an Activity, because computeAdSize's real-display path needs an Activity. applySize
     * reuses adSize, so a size must have been computed before.
     */
    public final synchronized void onActivityAttached(Activity activity) {
        this.initTrackers(activity);

        if (this.layout != null && activity != null && !(this.context instanceof Activity)) {
            this.context = activity;
            this.applySize(this.adSize);
        }
    }

    public final boolean isShowing() {
        return this.showing;
    }

    /**
     * show runs before onStart, so the impression path runs before the callback's video start.
     */
    public final void resume() {
        this.show();
        this.onStart();
    }

    /**
     * hide runs before onStop, mirroring resume.
     */
    public final void pause() {
        this.hide();
        this.onStop();
    }

    /**
     * Restarts the viewable timer only while showing and only when none is pending. Removing the
     * callback before posting leaves at most one timer queued.
     */
    public final void resumeViewability() {
        if (this.showing) {
            ImpressionTracker tracker = this.adManager;
            if (tracker != null && tracker.active && tracker.handler != null && tracker.viewableCheckEnabled
                    && !tracker.viewableTimerPending) {
                tracker.viewableTimerPending = true;
                tracker.handler.removeCallbacks(tracker.viewableTimer);
                tracker.handler.postDelayed(tracker.viewableTimer, tracker.viewableTimeout);
            }
        }
    }

    protected boolean isSilentStart() {
        return this.silentStart;
    }

    /**
     * Requires a layout. Negative parameters, both MATCH_PARENT and WRAP_CONTENT, are reported as
     * WRAP_CONTENT, so createFullParams treats a MATCH_PARENT host as wrapping. A layout without
     * parameters gets the SDK's smart auto size.
     */
    protected final CEAdSize getLayoutSize() {
        ViewGroup.LayoutParams layoutParams = this.layout.getLayoutParams();
        if (layoutParams == null) {
            return CEAdSize.getSmartAuto(this.context);
        }

        final int width = layoutParams.width >= 0 ? layoutParams.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        final int height = layoutParams.height >= 0 ? layoutParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        return new CEAdSize(this.context, width, height);
    }

    /**
     * Returns true without effect before a layout exists, false when already showing, and true
     * after a hidden-to-shown transition. The first such transition of an impression token fires
     * the impression relay.
     */
    public boolean show() {

        if (!this.hasLayout) {
            return true;
        }

        if (this.showing) {
            return false;
        }

        // A non-silent start with autoplay calls the onHide hook before the view is marked
        // showing.
        if (!this.isSilentStart() && this.canAutoPlay()) {
            this.onHide();
        }

        this.showing = true;

        ImpressionTracker tracker = this.adManager;

        // Propagate the silent start flag to the tracker
        tracker.soundEnabled = this.silentStart;

        View targetView = this.getVideoView();

        if (tracker.active) {

            // Set targetView to callbacks
            for (ImpressionTracker.TrackerCallback callback : tracker.callbacks) {
                // Only callbacks that are not yet ready get the target view and sound flag; ready
                // ones keep the view they already have.
                if (!callback.isReady()) {
                    callback.setAdView(targetView);
                    callback.setSoundEnabled(tracker.soundEnabled);
                }
            }

            // When the impression event fires, each token listener is told about the current
            // token; in this class that forwards it to onAdEvent.
            if (tracker.tryFireEvent(TrackingEvent.IMPRESSION)) {
                for (ImpressionTracker.TokenListener listener : tracker.tokenListeners) {
                    listener.onTokenStart(tracker.currentToken);
                }
            }

            // The view listener is notified on every change to shown; hide sends onVideoResume to
            // the same listener.
            if (tracker.viewListener != null) {
                tracker.viewListener.onVideoComplete();
            }
            // Without viewable checks, being shown counts as entering the screen. With them, the
            // visibility listener on adView drives the network monitor instead.
            if (!tracker.viewableCheckEnabled) {
                tracker.onEnterScreen();
            }
        }
        return true;
    }

    public boolean canAutoPlay() {
        return true;
    }

    /**
     * Mirrors show: returns true without effect before a layout exists, false when already hidden,
     * and true after a shown-to-hidden change.
     */
    public boolean hide() {
        if (!this.hasLayout) {
            return true;
        }

        if (!this.showing) {
            return false;
        }
        this.showing = false;

        ImpressionTracker tracker = this.adManager;
        if (tracker.active) {
            // Stops whichever path show started: screen leave without viewable checks, or the
            // viewable check with them.
            if (!tracker.viewableCheckEnabled) {
                tracker.onLeaveScreen();
            } else {
                tracker.stopViewableCheck();
            }

            tracker.stopViewableTimer();

            if (tracker.viewListener != null) {
                tracker.viewListener.onVideoResume();
            }
        }

        return true;
    }

    /**
     * Start and stop toggle a single flag, so repeated calls return false. The placement refresh
     * runs once per instance and only when a session key is set, while onVideoStart fires on every
     * start.
     */
    public boolean onStart() {
        if (this.started) {
            return false;
        }
        this.started = true;

        if (!this.reported && this.sessionKey != null) {
            this.reported = true;
            AdSdk.getInstance(this.context).refreshPlacement(this.sessionKey, System.currentTimeMillis());
        }

        if (this.callback != null) {
            this.callback.onVideoStart();
        }

        return true;
    }

    /**
     * Only clears the flag. reported stays set, so a later onStart does not refresh the placement
     * again.
     */
    public boolean onStop() {
        if (!this.started) {
            return false;
        }
        this.started = false;

        return true;
    }

    /**
     * Steps that need the context, the handler and the callbacks come first; the fields are nulled
     * last. adManager itself is not nulled, so setters that mirror into it still work afterwards.
     */
    public void destroy() {
        if (this.context != null && AdSdk.getInstance(this.context).networkMonitor != null) {
            AdSdk.getInstance(this.context).networkMonitor.removeAd(this);
        }

        ImpressionTracker tracker = this.adManager;
        // Marks the tracker destroyed and cancels its timers before offScreenTimeout flushes its
        // state, so no queued timer runs after the flush.
        tracker.destroyed = true;
        if (tracker.handler != null) {
            tracker.handler.removeCallbacks(tracker.offScreenTimer);
            tracker.stopViewableCheck();
            tracker.stopViewableTimer();
        }
        tracker.offScreenTimeout();
        // Each callback is released and then the list is cleared, so a later show finds no
        // callbacks, and the tracker is marked inactive.
        for (ImpressionTracker.TrackerCallback callback : tracker.callbacks) {
            callback.release();
        }
        tracker.callbacks.clear();
        tracker.handler = null;
        tracker.adView = null;
        tracker.active = false;

        View view = this.getContentView();

        // The content view, when a subclass supplies one, must be a ViewGroup. Its children are
        // removed and it is detached from its parent.
        if (view != null) {
            ((ViewGroup) view).removeAllViews();

            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        this.context = null;
        this.callback = null;
        this.placementValidator = null;
        this.handler = null;
        this.clickListener = null;
        this.touchListener = null;
        this.adView = null;
        this.appConfig = null;
        this.viewabilityTracker = null;
    }

    public final String getSessionKey() {
        return this.sessionKey;
    }

    /**
     * The key becomes the tracker's request id and is pushed to each callback, but only while the
     * tracker is active. A null key clears the tracker's id while the callbacks keep the one they
     * had.
     */
    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        ImpressionTracker tracker = this.adManager;
        if (tracker != null && tracker.active) {
            tracker.requestId = this.sessionKey;
            for (ImpressionTracker.TrackerCallback callback : tracker.callbacks) {
                if (tracker.requestId != null) {
                    callback.setRequestId(tracker.requestId);
                }
            }
        }
    }

    /**
     * Same pattern as setSessionKey: the campaign id becomes the tracker's session id and reaches
     * callbacks only when non-null and the tracker is active.
     */
    public final void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
        ImpressionTracker tracker = this.adManager;
        if (tracker != null && tracker.active) {
            tracker.sessionId = this.campaignId;
            for (ImpressionTracker.TrackerCallback callback : tracker.callbacks) {
                if (tracker.sessionId != null) {
                    callback.setSessionId(tracker.sessionId);
                }
            }
        }
    }

    public final void setTriggerListener(AdBreakResolver.ActionListener listener) {
        this.triggerListener = listener;
    }

    /**
     * FIT_START keeps the image's aspect ratio and aligns it to the top-left of the view's bounds.
     */
    protected final ScalableImageView createImageView(int width, int height, RelativeLayout.LayoutParams params, ScreenController.ScreenMode screenMode) {
        final ScalableImageView view = new ScalableImageView(this.context, width, height, screenMode);
        view.setScaleType(ImageView.ScaleType.FIT_START);
        view.setLayoutParams(params);
        return view;
    }

    protected final ScalableImageView createImageView(int width, int height, RelativeLayout.LayoutParams params) {
        final ScalableImageView view = new ScalableImageView(this.context, width, height);
        view.setScaleType(ImageView.ScaleType.FIT_START);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Stores whatever the listener resolves. Only a DISMISS action with a delay other than -1
     * schedules a timer; for example, delay 5000 adds an ElapsedTimer of 5000 that calls back
     * through VideoResumeCallback. Without a listener, nothing changes.
     */
    protected final void resolveTrigger(TriggerType trigger) {
        if (this.triggerListener != null) {
            this.dismissAction = this.triggerListener.resolve(trigger);
            if (this.dismissAction != null && this.dismissAction.kind == AdModel.AdEventType.DISMISS) {
                this.dismissDelay = this.dismissAction.delay;
                if (this.dismissDelay != -1) {
                    this.overlays.add(new ElapsedTimer(this.dismissDelay, new VideoResumeCallback(this.callback)));
                }
            }
        }
    }

    /**
     * The base token is the first 10 characters of the unit id, so "ABCDEFGHIJKL" gives
     * "ABCDEFGHIJ"; shorter ids and null are passed unchanged. setBaseToken runs on the tracker
     * held before the possible swap below.
     */
    public final void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        if (this.adUnitId != null && this.adUnitId.length() >= 10) {
            this.adManager.setBaseToken(this.adUnitId.substring(0, 10));
        } else {
            this.adManager.setBaseToken(this.adUnitId);
        }
        AdSdk sdk = AdSdk.getInstance(this.context);
        ImpressionTracker tracker = null;
        // When the SDK saved a tracker for this unit, it replaces the one built in the
        // constructor, and the whole saved map, for every unit, is cleared. Listeners, the view
        // link and settings given to the old tracker do not carry over.
        if (sdk.placementStates.containsKey(this.adUnitId)) {
            tracker = sdk.placementStates.get(this.adUnitId);
            sdk.placementStates.clear();
        }
        if (tracker != null) {
            this.adManager = tracker;
        }
    }

    public final void setTouchListener(View.OnTouchListener l) {
        this.touchListener = l;
    }

    /**
     * Replaces any previous listener on the custom event. Needs the model, a custom event, a
     * callback, and a tracker or a key. Each event goes to the tracker when one is given and
     * otherwise to the callback with adKey; some events reach the callback in both cases.
     */
    public static void bindCallbacks(final AdModel adInfo, final CardFactory.CardListener adCallback,
                                     final ImpressionTracker adManager, VastTracker viewabilityTracker, final String adKey) {
        if (adInfo != null && adInfo.customEvent != null && adCallback != null
                && (adManager != null || adKey != null)) {
            adInfo.customEvent.listener = new CustomEventListener() {

                // Per-listener progress state, -1 until the first valid progress report.
                private long duration = -1, elapsed = -1;

                @Override
                public void onAdStarted() {
                    adCallback.onVideoStart();
                }

                @Override
                public void onAdStopped() {
                    adCallback.onVideoPause();
                }

                @Override
                public void onAdCompleted() {
                    adCallback.onRewind();
                }

                @Override
                public void onAdFailed(CustomEventError error) {
                    // A null error is reported with code 105.
                    if (error == null) {
                        error = new CustomEventError(105);
                    }
                    if (adManager != null) {
                        adManager.onAdEvent(String.valueOf(error.getErrorCode()));
                    } else {
                        adCallback.onFallbackUrl(String.valueOf(error.getErrorCode()));
                    }
                }

                @Override
                public void onAdClicked() {
                    if (adManager != null) {
                        adManager.onAdStart();
                    } else {
                        adCallback.onClickThrough(adKey);
                    }
                }

                @Override
                public void onAdImpression() {
                    if (adManager != null) {
                        // With a tracker, impressions are forwarded only while it is active; an
                        // inactive tracker drops them.
                        if (adManager.active) {
                            adManager.viewListener.onUnmuteUrl(adManager.currentToken);
                        }
                    } else {
                        adCallback.onUnmuteUrl(adKey);
                    }

                }

                @Override
                public void onAdMute() {
                    if (adManager != null) {
                        adManager.onVisible();
                        adManager.onClick();
                    } else {
                        adCallback.onImageLoaded(adKey);
                    }
                }

                @Override
                public void onAdUnmute() {
                    if (adManager != null) {
                        adManager.notifyVisibility();
                        adManager.onAdResume();
                    } else {
                        adCallback.onVideoUrlLoaded(adKey);
                    }
                }

                // onCollapse (video start) and onShow (video end) fire on every start and end,
                // whichever path handles the video event.
                @Override
                public void onAdStart() {
                    if (adManager != null) {
                        adManager.onVideoStart();
                    } else {
                        adCallback.onSkip();
                    }

                    adCallback.onCollapse();
                }

                @Override
                public void onAdEnd() {
                    if (adManager != null) {
                        adManager.onVideoEnd();
                    } else {
                        adCallback.onUnmute();
                    }

                    adCallback.onShow();
                }

                @Override
                public void onAdProgress(long loffset, long duration) {
                    // Reports with a non-positive duration or a negative offset are ignored.
                    if (duration <= 0 || loffset < 0) {
                        return;
                    }

                    // The duration is fixed by the first valid report. After (0, 30000), a later
                    // (1000, 31000) reaches the callback as (1000, 30000). Both values are
                    // narrowed to int before forwarding.
                    if (this.duration < 0) {
                        this.duration = duration;
                        if (adManager != null) {
                            adManager.setDuration((int) this.duration);
                        }
                    }
                    this.elapsed = loffset;

                    if (adManager != null) {
                        adManager.onTick((int) this.elapsed);
                    }

                    adCallback.onProgressChanged((int) this.elapsed, (int) this.duration);
                }
            };

            // Forwards the VAST tracker's progress and quartile events to the callback. The
            // constructor passes the tracker built by initTrackers, so this happens for video and
            // custom-event ads.
            if (viewabilityTracker != null) {
                viewabilityTracker.addListener(new ImpressionTracker.AdEventListener() {
                    @Override
                    public void onVideoStart() {
                        adCallback.onSkip();
                    }

                    @Override
                    public void onVideoPause() {
                        adCallback.onFullScreen();
                    }

                    @Override
                    public void onVideoResume() {
                        adCallback.onExitFullScreen();
                    }

                    @Override
                    public void onVideoComplete() {
                        adCallback.onUnmute();
                    }

                    @Override
                    public void onVideoFirstQuartile() {
                        adCallback.onClose();
                    }

                    @Override
                    public void onVideoMidpoint() {
                        adCallback.onReplay();
                    }

                    @Override
                    public void onVideoThirdQuartile() {
                        adCallback.onMute();
                    }

                    @Override
                    public void onVideoMute() {
                        adCallback.onImageLoaded(adKey);
                    }

                    @Override
                    public void onVideoUnmute() {
                        adCallback.onVideoUrlLoaded(adKey);
                    }

                    @Override
                    public void onTrackingUrls(List<String> urls) {
                        adCallback.onTrackingUrls(urls);
                    }
                });
            }
        }
    }

    public final void setAutoControlVolume(boolean flag) {
        this.autoControlVolume = flag;
    }

    /**
     * Stores the requested size and derives adWidth and adHeight from the source's aspect ratio,
     * so the ad fits inside both the requested size and the scaled image. The result can be
     * WRAP_CONTENT when a dimension cannot be derived.
     */
    public final void computeAdSize(CEAdSize size) {

        if (this.context instanceof Activity && size.isFullWidth() && size.isFullHeight()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Use the real display size when the activity lays out behind or hides the system bars
            int systemUiVisibility = ((Activity) this.context).getWindow().getDecorView().getSystemUiVisibility();
            int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            int hideFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // Either complete pair of flags is enough: both layout flags (content drawn behind the
            // system bars) or both hide flags.
            boolean identify = (systemUiVisibility & layoutFlags) == layoutFlags
                    || (systemUiVisibility & hideFlags) == hideFlags;
            if (identify) {
                Point size2 = new Point();
                ((Activity) this.context).getWindowManager().getDefaultDisplay().getRealSize(size2);
                size = new CEAdSize(this.context, size2.x, size2.y);
            }
        }

        this.adSize = size;

        Rect imageSize;

        // A custom event's view size comes from its layout parameters; a view without parameters
        // counts as WRAP_CONTENT on both axes, and a missing view counts as 0 by 0.
        if (this.adInfo.customEvent != null) {
            View adView = this.adInfo.customEvent.getView();
            int w = 0, h = 0;
            if (adView != null) {
                ViewGroup.LayoutParams params = adView.getLayoutParams();
                if (params != null) {
                    w = params.width;
                    h = params.height;
                } else {
                    w = ViewGroup.LayoutParams.WRAP_CONTENT;
                    h = w;
                }
            }

            imageSize = new Rect(0, 0, w, h);
        } else {
            // Otherwise the first asset present among IMAGE1, COVER and VIDEO gives the size. With
            // none of them, or an asset of another kind, the size is 0 by 0.
            AdAsset asset = null;
            if (this.adInfo.hasAsset(AssetType.IMAGE1)) {
                asset = this.adInfo.getAsset(AssetType.IMAGE1);
            } else if (this.adInfo.hasAsset(AssetType.COVER)) {
                asset = this.adInfo.getAsset(AssetType.COVER);
            } else if (this.adInfo.hasAsset(AssetType.VIDEO)) {
                asset = this.adInfo.getAsset(AssetType.VIDEO);
            }
            int w = 0, h = 0;
            if (asset != null) {
                if (asset.kind == AdAsset.AssetKind.IMAGE) {
                    w = ((ImageAsset) asset).width;
                    h = ((ImageAsset) asset).height;
                } else if (asset.kind == AdAsset.AssetKind.VIDEO) {
                    w = ((VideoAsset) asset).width;
                    h = ((VideoAsset) asset).height;
                }
            }
            imageSize = new Rect(0, 0, w, h);
        }
        float widthScale, heightScale;
        int imageWidth = imageSize.width(), imageHeight = imageSize.height();
        int adWidth = this.adSize.getWidth(), adHeight = this.adSize.getHeight();
        int orientation = this.context.getResources().getConfiguration().orientation;
        // A full-screen ad fits the image to the ad size. Otherwise the screen size from
        // settingsManager is used, with its two dimensions swapped in landscape.
        if (this.adSize.isFullHeight() && this.adSize.isFullWidth()) {
            widthScale = 1F * this.adSize.getWidth() / imageWidth;
            heightScale = 1F * this.adSize.getHeight() / imageHeight;
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                widthScale = 1F * this.settingsManager.getHeight() / imageWidth;
                heightScale = 1F * this.settingsManager.getWidth() / imageHeight;
            } else {
                widthScale = 1F * this.settingsManager.getWidth() / imageWidth;
                heightScale = 1F * this.settingsManager.getHeight() / imageHeight;
            }
        }

        // The smaller scale fits the image inside the area. In portrait on a 1080x1920 screen, a
        // 640x360 image gives scales 1.6875 and 5.33, so the ratio is 1.6875, the scaled width is
        // 1080 and the scaled height is 607.
        float widthRatio = Math.min(widthScale, heightScale);
        int imageWidthScaled = (int) (imageWidth * widthRatio);
        // A zero image width makes the ratio infinite, and negative WRAP_CONTENT sizes from a
        // custom event make it negative. In those cases the scaled width falls back to the screen
        // width (the height value in landscape).
        if (Float.isInfinite(widthRatio) || imageWidthScaled <= 0 || widthRatio < 0) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imageWidthScaled = this.settingsManager.getHeight();
            } else {
                imageWidthScaled = this.settingsManager.getWidth();
            }
        }
        int imageHeightScaled = adHeight;
        if (imageWidth > 0 && imageHeight > 0) {
            imageHeightScaled = (int) (imageWidthScaled / (float) imageWidth * imageHeight);
        }

        // Auto height keeps the given width, or the raw image width when the width is also auto.
        // An auto width with a fixed height derives the width from the height: height 300 with a
        // 640x360 image gives 533.
        if (this.adSize.isAutoHeight()) {
            if (this.adSize.isAutoWidth()) {
                this.adWidth = imageWidth;
            } else {
                this.adWidth = adWidth;
            }
        } else {
            if (this.adSize.isAutoWidth()) {
                if (imageHeight <= 0 || imageWidth <= 0) {
                    this.adWidth = noSize;
                } else {
                    this.adWidth = (int) ((float) adHeight / imageHeight * imageWidth);
                }
            } else {
                // With both dimensions fixed, the tighter axis decides. For a 1080x300 request and
                // the 1080x607 scaled image, the width scale is 1.0 and the height scale is 0.494,
                // so the width becomes 533 and the height below becomes 299.
                float scaleWidth = 1F * adWidth / imageWidthScaled, scaleHeight = 1F * adHeight / imageHeightScaled;
                if (scaleWidth > scaleHeight && scaleHeight > 0) {
                    this.adWidth = (int) (scaleHeight * imageWidthScaled);
                } else {
                    this.adWidth = adWidth;
                }
            }
        }

        // The width never exceeds the scaled image width.
        if (this.adWidth > imageWidthScaled) {
            this.adWidth = imageWidthScaled;
        }

        // The height follows the width by the image's aspect ratio.
        this.adHeight = (int) (this.adWidth / (float) imageWidth * imageHeight);

        if (this.adWidth <= 0) {
            this.adWidth = noSize;
        }
        // A missing image height, or a non-positive height when the image width is also unknown,
        // falls back to WRAP_CONTENT.
        if (this.adHeight <= 0 && imageWidth <= 0) {
            this.adHeight = noSize;
        } else if (imageHeight <= 0) {
            this.adHeight = noSize;
        }
    }

    /**
     * Requires a layout from attachTo. resizing stays true for the whole call, so the visibility
     * listener ignores the detach and re-attach that layoutAdView causes. Auto sizes give the
     * layout the computed size and fixed sizes keep the requested one, while the fill-parent child
     * always gets the computed size.
     */
    public void applySize(CEAdSize size) {
        this.resizing = true;

        this.computeAdSize(size);
        ViewGroup.LayoutParams params = this.layout.getLayoutParams();
        if (params != null) {
            if (this.adSize.isAutoWidth() || this.adSize.isAutoHeight()) {
                params.width = this.adWidth;
                params.height = this.adHeight;
            } else {
                params.width = this.adSize.getWidth();
                params.height = this.adSize.getHeight();
            }

            this.layout.setLayoutParams(params);
        }

        View child = this.layout.findViewById(fillParentViewId);
        if (child != null) {
            RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
            childParams.width = this.adWidth;
            childParams.height = this.adHeight;
            child.setLayoutParams(childParams);
        }

        this.layoutAdView();
        this.resizing = false;
    }

    public abstract int getContentWidth();

    public abstract int getContentHeight();

    /**
     * Null here; a subclass that returns a view has it emptied and detached by destroy.
     */
    public View getContentView() {
        return null;
    }

    public View getExtraView() {
        return null;
    }

    public View.OnTouchListener getExtraTouchListener() {
        return null;
    }

    /**
     * Adds a 1x1 probe whose attach and detach events report to the SDK whether this ad is on a
     * window. The id check keeps one probe per layout. Two attaches followed by one detach leave
     * the count at 1, so the SDK hears only the first attach and the final detach.
     */
    @SuppressLint("NewApi")
    public final void addDetectView(RelativeLayout layout) {
        if (layout.findViewById(attachDetectViewId) != null) {
            return;
        }

        RelativeLayout detectView = new RelativeLayout(this.context);
        detectView.setId(attachDetectViewId);
        detectView.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));

        detectView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View v) {
                BaseAdView.this.attachCount--;
                if (BaseAdView.this.attachCount == 0) {
                    AdSdk.getInstance(BaseAdView.this.context).setAdAttached(false, BaseAdView.this.adInfo);
                }
            }

            @Override
            public void onViewAttachedToWindow(View v) {
                if (BaseAdView.this.attachCount == 0) {
                    AdSdk.getInstance(BaseAdView.this.context).setAdAttached(true, BaseAdView.this.adInfo);
                }
                BaseAdView.this.attachCount += 1;
            }
        });
        layout.addView(detectView);
    }

    /**
     * Empty hook for subclasses.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Ready when the campaign is in activeCampaignIds, or when its stored state is READY and
     * all its assets are downloaded. Always false without adInfo, or when the SDK is disabled
     * or not initialized.
     */
    public final boolean isCached() {
        boolean adReady = false;

        if (null != this.adInfo) {

            AdSdk sdk = AdSdk.getInstance(this.context);
            AdModel model = this.adInfo;

            if (sdk.enabled && sdk.initialized) {
                if (sdk.activeCampaignIds.contains(model.campaignId)) {
                    adReady = true;
                } else {

                    // Without an active id, readiness depends on the ad engine's stored status for
                    // the campaign and on finding every asset on disk.
                    AdDatabase.CachedAd status = sdk.adEngine.adProfileCache.campaignStatus.get(model.campaignId);
                    if (status != null && status.state == AdModel.AdState.READY.ordinal() &&
                            AdUtils.hasAllAssets(sdk.adEngine.context, model.getAssets())) {
                        adReady = true;
                    }
                }
            }
        }
        return adReady;
    }

    /**
     * suspended lets suspend and unsuspend act only when the flag changes, so repeated calls send
     * the tracker one notification each way.
     */
    protected boolean suspended = false;
    protected boolean destroyed = false;

    public final void suspend() {
        if (!this.suspended) {
            this.suspended = true;
            if (this.adManager != null) {
                this.adManager.onEnterScreen();
            }
        }
    }

    public final void unsuspend() {
        if (this.suspended) {
            this.suspended = false;
            if (this.adManager != null) {
                this.adManager.onLeaveScreen();
            }
        }
    }

    /**
     * false means the back press is not consumed; subclasses override to handle it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Only an Activity context can forward the press; other contexts do nothing.
     */
    public final void goBack() {
        if (this.context != null && (this.context instanceof Activity)) {
            ((Activity) this.context).onBackPressed();
        }
    }

    /**
     * The icon is a square of AD_ICON_SIZE at the top-right of the anchor view, or of the parent
     * when the anchor id is not positive, drawn at 80% opacity.
     */
    protected ScalableImageView createAdIcon(boolean fullScreen, int anchorViewId) {
        int w = this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_ICON_SIZE);
        int h = this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_ICON_SIZE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);

        if (anchorViewId > 0) {
            params.addRule(RelativeLayout.ALIGN_RIGHT, anchorViewId);
            params.addRule(RelativeLayout.ALIGN_TOP, anchorViewId);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        final ScalableImageView adIcon = this.createImageView(w, h, params,
                (fullScreen) ? ScreenController.ScreenMode.FULL_SCREEN : ScreenController.ScreenMode.NORMAL);
        Drawable adIconDrawable = this.drawableProvider.getDrawable("ad_icon.png");

        adIcon.setBackgroundDrawable(adIconDrawable);
        ViewHelper.setAlpha(adIcon, .8f);

        if (this.clickUrl != null && !this.clickUrl.equals("")) {
            adIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isWebUrl = BaseAdView.this.clickUrl.toLowerCase().startsWith("http://")
                            || BaseAdView.this.clickUrl.toLowerCase().startsWith("https://");

                    if (BaseAdView.this.openInWebView && isWebUrl) {
                        // use in-page web view
                        Intent it = new Intent();
                        it.setClass(BaseAdView.this.context, WebViewActivity.class);
                        // NEW_TASK is set because the context may not be an Activity.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bd = new Bundle();
                        bd.putString("mUrlPath", BaseAdView.this.clickUrl);
                        it.putExtras(bd);
                        BaseAdView.this.context.startActivity(it);
                    } else {
                        // open the clickUrl by intent.ACTION_VIEW
                        Uri uri = Uri.parse(BaseAdView.this.clickUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BaseAdView.this.context.startActivity(intent);
                    }

                    // The callback hears of the click after the activity is started.
                    if (BaseAdView.this.callback != null) {
                        BaseAdView.this.callback.onRetry();
                    }
                }
            });
        }
        return adIcon;
    }

    /**
     * The icon sits at the bottom-left of the anchor view, or of the parent when the anchor id is
     * not positive, inset by margin, and small picks the reduced drawable.
     */
    protected final ScalableImageView createSponsorIcon(int w, int h, int margin, boolean fullScreen, int anchorViewId, boolean small) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.leftMargin = margin;
        params.bottomMargin = margin;

        if (anchorViewId > 0) {
            params.addRule(RelativeLayout.ALIGN_LEFT, anchorViewId);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, anchorViewId);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        ScalableImageView sponsorIcon = this.createImageView(w, h, params,
                (fullScreen) ? ScreenController.ScreenMode.FULL_SCREEN : ScreenController.ScreenMode.NORMAL);

        Drawable icon = null;
        if (small) {
            icon = this.drawableProvider.getDrawable("ad_sponsor_icon_s.png");
        } else {
            icon = this.drawableProvider.getDrawable("ad_sponsor_icon.png");
        }
        sponsorIcon.setBackgroundDrawable(icon);
        ViewHelper.setAlpha(sponsorIcon, .8f);

        return sponsorIcon;
    }

    /**
     * Both checks read flags that ListItemVisibilityView keeps, and both are false after destroy
     * nulls the view.
     */
    public final boolean isPlayerReady() {
        return this.adView != null && this.adView.windowVisible;
    }

    public final boolean isRendered() {
        return this.adView != null && this.adView.attached;
    }

    /**
     * Set from the AUTO_PLAY property by applyProperties.
     */
    public boolean autoPlay = true;

    public ScaledRect viewabilityState = null;

    /**
     * In debug mode the overlay shows the display order, or the ad id when the order is -1,
     * together with the state's scale and the tracker's viewable timeout and buffer size.
     */
    public final void setViewabilityState(ScaledRect state) {
        this.viewabilityState = state;
        if (this.viewabilityState != null && SdkConfig.debugLogging) {
            int adIndex = (this.adInfo.getDisplayOrder() == -1) ? (int) this.adInfo.getId() : this.adInfo.getDisplayOrder();
            this.debugText.setText("id[" + adIndex + "]\r\n" + "percentage=" + this.viewabilityState.scale
                    + "\r\nviewable duration=" + this.adManager.viewableTimeout + "\r\n" + "viewable percentage="
                    + this.adManager.bufferSize);
        }
    }

    public final ListItemVisibilityView getAdView() {
        return adView;
    }

    /**
     * Each call removes and re-adds the view, so the layout holds at most one copy. The new
     * parameters copy the host's width and height and then align to whichever anchor views are
     * present. If the host has no parameters, the view stays removed.
     */
    public void layoutAdView() {
        if (this.layout == null || this.adView == null) {
            return;
        }

        // The debug overlay is placed with the same rules and added before the ad view.
        if (SdkConfig.debugLogging) {
            this.layout.removeView(this.debugText);
            RelativeLayout.LayoutParams params = this.copyLayoutParams();
            if (params != null) {
                if (this.layout.findViewById(fillParentViewId) != null) {
                    params.addRule(RelativeLayout.ALIGN_LEFT, fillParentViewId);
                    params.addRule(RelativeLayout.ALIGN_RIGHT, fillParentViewId);
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, fillParentViewId);
                    params.addRule(RelativeLayout.ALIGN_TOP, fillParentViewId);
                }

                if (this.layout.findViewById(bottomViewId) != null) {
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, bottomViewId);
                }

                if (this.layout.findViewById(topViewId) != null) {
                    params.addRule(RelativeLayout.ALIGN_TOP, topViewId);
                }

                if (this.layout.findViewById(leftViewId) != null) {
                    params.addRule(RelativeLayout.ALIGN_LEFT, leftViewId);
                }

                if (this.layout.findViewById(rightViewId) != null) {
                    params.addRule(RelativeLayout.ALIGN_RIGHT, rightViewId);
                }

                this.debugText.setLayoutParams(params);
                this.layout.addView(this.debugText);
            }
        }

        this.layout.removeView(this.adView);
        RelativeLayout.LayoutParams params = this.copyLayoutParams();
        if (params != null) {
            if (this.layout.findViewById(fillParentViewId) != null) {
                params.addRule(RelativeLayout.ALIGN_LEFT, fillParentViewId);
                params.addRule(RelativeLayout.ALIGN_RIGHT, fillParentViewId);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, fillParentViewId);
                params.addRule(RelativeLayout.ALIGN_TOP, fillParentViewId);
            }

            if (this.layout.findViewById(bottomViewId) != null) {
                params.addRule(RelativeLayout.ALIGN_BOTTOM, bottomViewId);
            }

            if (this.layout.findViewById(topViewId) != null) {
                params.addRule(RelativeLayout.ALIGN_TOP, topViewId);
            }

            if (this.layout.findViewById(leftViewId) != null) {
                params.addRule(RelativeLayout.ALIGN_LEFT, leftViewId);
            }

            if (this.layout.findViewById(rightViewId) != null) {
                params.addRule(RelativeLayout.ALIGN_RIGHT, rightViewId);
            }

            this.adView.setLayoutParams(params);
            // For custom events the view goes to index 0, so it is drawn beneath the custom
            // event's own views; otherwise it is added last and drawn on top.
            if (this.adInfo.customEvent != null) {
                this.layout.addView(this.adView, 0);
            } else {
                this.layout.addView(this.adView);
            }

            // The tracker is told about the re-added view so its callbacks measure the current
            // one.
            if (this.adManager != null) {
                this.adManager.notifyViewChanged(this.adView);
            }
        }
    }

    /**
     * Two instances are equal when their random instanceId values match, whatever ad they show.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BaseAdView)) {
            return false;
        }

        return ((BaseAdView) o).instanceId == this.instanceId;
    }

    /**
     * Gives "key[instanceId][adId][format]", for example "key[123][42][VIDEO]", or an empty string
     * without a model.
     */
    @Override
    public String toString() {
        return this.adInfo != null ? "key[" +
                this.instanceId +
                "][" +
                this.adInfo.getId() +
                "][" +
                this.adInfo.getFormat().toString() +
                "]" : "";
    }

    /**
     * show passes this view to trackers that are not yet ready; subclasses return their player
     * view.
     */
    public View getVideoView() {
        return this.adView;
    }

    /**
     * Uses the size from computeAdSize, so that method must have run first.
     */
    protected final RelativeLayout.LayoutParams createCenterParams() {
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(this.adWidth, this.adHeight);
        adParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        return adParams;
    }

    /**
     * Because getLayoutSize reports MATCH_PARENT as WRAP_CONTENT, only explicit pixel sizes on
     * both axes give full-size parameters; anything else is centered at the computed size.
     */
    protected final RelativeLayout.LayoutParams createFullParams() {
        CEAdSize size = this.getLayoutSize();

        if (size.getHeight() == ViewGroup.LayoutParams.WRAP_CONTENT || size.getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return this.createCenterParams();
        }
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Consumes every event and turns a tap into clickListener's click. After destroy nulls
     * clickListener, a tap throws.
     */
    protected final View.OnTouchListener createTouchListener() {
        final View.OnTouchListener tl = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (BaseAdView.this.isTap(event)) {
                    BaseAdView.this.clickListener.onClick(v);
                }

                return true;
            }
        };

        return tl;
    }

    /** A tap on the publisher's view counts as a click on the ad. */
    public final void registerClickableView(View view) {
        view.setOnTouchListener(this.createTouchListener());
    }

    /**
     * Returns fresh parameters with no rules, so each caller adds its anchor rules from scratch.
     * Returns null without a layout or its parameters.
     */
    protected RelativeLayout.LayoutParams copyLayoutParams() {
        if (this.layout == null || this.layout.getLayoutParams() == null) {
            return null;
        } else {
            return new RelativeLayout.LayoutParams(this.layout.getLayoutParams().width, this.layout.getLayoutParams().height);
        }
    }

    public void setVisible(boolean flag) {
    }

    public void onHide() {
    }

    public void onShow() {
    }

    /**
     * Reached from touchHandler when a tap sets expanded.
     */
    protected void onPressed() {
        if (this.adManager != null) {
            this.adManager.onClick();
        }
    }

    /**
     * Reached from touchHandler when a tap clears expanded.
     */
    protected void onReleased() {
        if (this.adManager != null) {
            this.adManager.onAdResume();
        }
    }

    /**
     * Receives each token start from the tracker and passes the tag to the callback.
     */
    protected void onAdEvent(String tag) {
        if (this.callback != null) {
            this.callback.onSkipUrl(tag);
        }
    }

    /**
     * Reached through clickListener when a registered view is tapped; reports the click as the
     * tracker's ad start.
     */
    public void onClick2() {
        if (this.adManager != null) {
            this.adManager.onAdStart();
        }
    }

    /**
     * Runs from the base constructor, so an override sees subclass fields that are not yet
     * initialized.
     */
    protected void bindEventManager(Context context) {
        this.placementValidator = AdSdk.getInstance(context).loader;
    }

    /**
     * Points the tracker's measurement at another view, such as a subclass's player.
     */
    public final void attachView(View view) {
        if (this.adManager != null) {
            this.adManager.notifyViewChanged(view);
        }
    }

    /**
     * A skip button is created only when the requested time, in whole seconds, is shorter than the
     * video's. A 30000 video with 5000 gives a button of 5000, while 30500 gives 30 ≤ 30 and no
     * button. Without a video asset the button gets min(0, duration). The button is only created
     * here, not added to the layout.
     */
    public final void setProgressDuration(long duration) {

        if (this.hideSkipButton) {
            return;
        }

        int videoDuration = 0;
        if (this.adInfo.hasAsset(AssetType.VIDEO)) {
            videoDuration = ((VideoAsset) this.adInfo.getAsset(AssetType.VIDEO)).duration;
            if (videoDuration / 1000 <= duration / 1000) {
                return;
            }
        }

        this.progressView = this.createProgressView(Math.min(videoDuration, duration));
    }

    /**
     * Has no effect until setProgressDuration or addProgressView has created the button.
     */
    public final void setSkipListener(View.OnClickListener listener) {
        if (this.progressView != null) {
            this.progressView.setOnClickListener(listener);
        }
    }

    /**
     * Only creates the counter; it is not added to any layout here.
     */
    public final void setAdCounterSize(int adCount, int adTotal) {
        if (this.hideAdCount) {
            return;
        }

        this.adCounter = new AdCounterView(this.context, adCount, adTotal, this.settingsManager);
    }

    /**
     * Requires a layout, and adds a button only when it creates one itself. It is inserted before
     * the ad view's predecessor, so it is drawn under the ad view. When the ad view is first or
     * absent (index 0 or -1) it is appended on top.
     */
    public void addProgressView() {
        if (this.hideSkipButton) {
            return;
        }

        if (this.progressView == null) {
            this.progressView = this.createProgressView(0);
            int adIndex = this.layout.indexOfChild(this.adView);
            if (adIndex > 0) {
                this.layout.addView(this.progressView, adIndex - 1);
            } else {
                this.layout.addView(this.progressView);
            }
        }
    }

    /**
     * True only while applySize runs; the visibility listener reads it.
     */
    protected boolean resizing = false;
    public boolean pendingState = false;
    /**
     * -1 until setLastShowTime is called.
     */
    protected long lastShowTime = -1;

    /**
     * The VAST progress tracker that initTrackers builds. It is null for non-video ads without a
     * custom event, and after destroy.
     */
    private VastTracker viewabilityTracker;

    public final void setLastShowTime(long time) {
        this.lastShowTime = time;
    }

    public void onMessage(String jsonStr) {
    }

    /**
     * Each becomes true once its provider accepted a callback, or from the start when the provider
     * is disabled in the config.
     */
    private boolean moatInited = false, iasInited = false;
    /**
     * Gesture state shared by touchHandler and every listener from createTouchListener, since all
     * of them go through isTap.
     */
    public float downX = 0, downY = 0;
    /**
     * The movement, in pixels on either axis, beyond which a gesture stops counting as a tap.
     */
    public final int touchSlop;
    public boolean moved = false;

    /**
     * True only on ACTION_UP when no move since the last ACTION_DOWN exceeded touchSlop on either
     * axis. With slop 16 and a down at (100,100), a move to (110,105) keeps it a tap, while
     * (120,100) gives |dX| = 20 and marks it moved. Deltas are truncated to int, and cancel or
     * other actions leave the state until the next down.
     */
    public final boolean isTap(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX(), y = event.getY();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.downX = x;
                this.downY = y;
                this.moved = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!this.moved) {
                    int dX = (int) (this.downX - x);
                    int dY = (int) (this.downY - y);
                    if (Math.abs(dY) > this.touchSlop || Math.abs(dX) > this.touchSlop) {
                        this.moved = true;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!this.moved) {
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Starts true, so the first tap in touchHandler collapses.
     */
    public boolean expanded = true;

    protected boolean fullScreen = false;

    public final boolean isFullScreen() {
        return this.fullScreen;
    }

    /**
     * Mirrored into the tracker's rate by setVolumeLevel.
     */
    public int volumeLevel = 1;

    public final void setVolumeLevel(int level) {
        this.volumeLevel = level;

        if (this.adManager != null) {
            this.adManager.rate = level;
        }
    }

    /**
     * Each value is copied into the current tracker when set. Values set before setAdUnitId swaps
     * the tracker stay on the old one.
     */
    public int startPosition = -1, endPosition = -1;
    private long startTime = -1;
    public long viewDuration = -1, viewableSince = -1, viewableUntil = -1;
    /**
     * pollPendingMessage casts each list to LinkedList, so every list stored here must be one.
     */
    private Map<String, List<JSONObject>> pendingMessages = new HashMap<>();
    /**
     * Written by computeAdSize; either can be WRAP_CONTENT when it could not be derived.
     */
    protected int adWidth, adHeight;
    /**
     * The last size given to computeAdSize, replaced by the real display size in the full-screen
     * system-bar case.
     */
    protected CEAdSize adSize;

    public final void setStartPosition(int start) {
        this.startPosition = start;

        if (this.adManager != null) {
            this.adManager.ratio = start;
        }
    }

    public final void setEndPosition(int end) {
        this.endPosition = end;

        if (this.adManager != null) {
            this.adManager.delay = end;
        }
    }

    public final void setStartTime(long start) {
        this.startTime = start;

        if (this.adManager != null) {
            this.adManager.mediaStart = start;
        }
    }

    public final void setViewDuration(long duration) {
        this.viewDuration = duration;

        if (this.adManager != null) {
            this.adManager.playTime = duration;
        }
    }

    public final void setRequestInfo(InternalRequestInfo requestInfo) {
        if (this.adManager != null) {
            this.adManager.requestInfo = requestInfo;
        }
    }

    protected ScalableImageView iconView = null, sponsorIconView = null;

    /**
     * Requires adSize. Auto-sized ads anchor the icons to the fill-parent child; fixed sizes use
     * the parent's corners. Hidden or missing icons are skipped, and each icon's parameters must
     * be RelativeLayout.LayoutParams.
     */
    protected final void updateIconRules() {

        boolean noSize = this.adSize.isAutoWidth() || this.adSize.isAutoHeight();

        int anchorViewId = 0;

        if (noSize) {
            anchorViewId = fillParentViewId;
        }

        if (!this.hideAdIcon && this.iconView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.iconView.getLayoutParams();

            if (anchorViewId > 0) {
                params.addRule(RelativeLayout.ALIGN_RIGHT, anchorViewId);
                params.addRule(RelativeLayout.ALIGN_TOP, anchorViewId);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }

            this.iconView.setLayoutParams(params);
        }

        if (!this.hideSponsorIcon && this.sponsorIconView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.sponsorIconView.getLayoutParams();

            if (anchorViewId > 0) {
                params.addRule(RelativeLayout.ALIGN_LEFT, anchorViewId);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, anchorViewId);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            this.sponsorIconView.setLayoutParams(params);
        }
    }

    /**
     * Returns the oldest message for the trigger, or null when none is queued. An emptied queue is
     * removed, so containsKey reflects only non-empty queues. Synchronized so concurrent polls
     * never take the same message.
     */
    public final synchronized JSONObject pollPendingMessage(String trigger) {
        JSONObject json = null;

        if (this.pendingMessages.containsKey(trigger)) {
            LinkedList<JSONObject> msgList = (LinkedList<JSONObject>) this.pendingMessages.get(trigger);
            if (msgList.size() > 0) {
                json = msgList.pollFirst();
            }
            if (msgList.size() == 0) {
                this.pendingMessages.remove(trigger);
            }
        }

        return json;
    }
}
