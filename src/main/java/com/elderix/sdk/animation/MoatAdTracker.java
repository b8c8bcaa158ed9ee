/*
 * Connects the SDK's impression-tracker callbacks for one ad, in image, video or web-view form, to
 * the Moat analytics library. newInstance filters ads by config and random sampling, and the
 * constructor checks support and creates a MoatFactory. setSoundEnabled starts tracking once an ad
 * view is set: it builds the one tracker that matches the format and starts display or web
 * tracking on the main thread. Video tracking begins only when onLoaded runs; after that, playback
 * callbacks become Moat events sent through dispatchEvent. A shared trackedEvents set stops events
 * from repeating, and any factory failure marks Moat unsupported for the process and releases the
 * instance.
 */
package com.elderix.sdk.animation;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.animation.ImpressionTracker.ContentType;
import com.elderix.sdk.triggerresponse.ResponseConfig;
import com.elderix.sdk.triggerresponse.TrackingMacroProcessor;
import com.elderix.sdk.util.AppInfo;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;
import com.elderix.sdk.util.ThreadUtil;
import com.moat.analytics.mobile.iwow.MoatAdEvent;
import com.moat.analytics.mobile.iwow.MoatAdEventType;
import com.moat.analytics.mobile.iwow.MoatAnalytics;
import com.moat.analytics.mobile.iwow.MoatFactory;
import com.moat.analytics.mobile.iwow.MoatOptions;
import com.moat.analytics.mobile.iwow.NativeDisplayTracker;
import com.moat.analytics.mobile.iwow.ReactiveVideoTracker;
import com.moat.analytics.mobile.iwow.ReactiveVideoTrackerPlugin;
import com.moat.analytics.mobile.iwow.WebAdTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MoatAdTracker implements ImpressionTracker.TrackerCallback {
  // -1: not checked yet, 0: unsupported, 1: supported
  private static int supportState = -1;
  private MoatFactory moatFactory = null;

  private ReactiveVideoTracker videoTracker = null;
  private NativeDisplayTracker displayTracker = null;
  private WebAdTracker webTracker = null;

  private AdModel ad = null;
  /**
   * Filled by fillTrackingParams when a tracker is created. The display tracker receives these
   * params when it is created, and the video tracker receives them in onLoaded.
   */
  private Map<String, String> trackingParams = null;

  private String appName = null;
  private String group = null;
  private String packageName = null;
  private String placement = null;

  private ContentType adFormat = ContentType.IMAGE;
  private View adView = null;

  /**
   * Playback length as given to setDuration. The three quartile marks below are derived from it
   * and stay 0 until setDuration is called.
   */
  private int duration = 0;
  private int firstQuartile = 0;
  private int midpoint = 0;
  private int thirdQuartile = 0;
  private boolean started = false;

  private boolean muted = false;

  /**
   * Holds two kinds of names: content-type names, which mark that a tracking session began, and
   * Moat event-type names already sent. It is cleared only when setSoundEnabled starts tracking.
   */
  private Set<String> trackedEvents = new HashSet<String>();
  /**
   * -1 means no volume has been sent yet, so the first real volume is never dropped as a
   * duplicate. stopTrackers resets it to -1.
   */
  private double lastVolume = -1.0;

  private Handler handler = null;
  private Context context = null;
  private JSONObject config;
  /**
   * newInstance replaces this with the config's partner code before any video tracker is created.
   */
  private String pluginId = "YOUR_MOAT_VIDEO_PARTNER_CODE";

  /**
   * Starts the Moat library when the app config enables it. The start always runs on the main
   * thread, and is posted there when this is called from another thread.
   */
  public static void initialize(final Application application, final boolean debug) {
    if (application == null) {
      return;
    }

    final AppConfig appConfig = AdSdk.getInstance(application).getConfig();

    if (appConfig == null || !appConfig.moatEnabled) {
      return;
    }

    if (ThreadUtil.isMainThread()) {
      startMoatAnalytics(application, debug);
    } else {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          startMoatAnalytics(application, debug);
        }
      });
    }
  }

  /**
   * Throwables from the library, including missing classes, are logged instead of thrown to the
   * caller.
   */
  private static void startMoatAnalytics(Application app, boolean debug) {
    try {
      MoatOptions options = new MoatOptions();
      options.loggingEnabled = debug;

      MoatAnalytics.getInstance().start(options, app);
      MoatAnalytics.getInstance().prepareNativeDisplayTracking("YOUR_MOAT_DISPLAY_PARTNER_CODE");
    } catch (Throwable e) {
      Logger.error(e);
    }
  }

  /**
   * Private: instances come from newInstance. When Moat is unsupported it returns at once and
   * leaves context, ad and the factory null, so later tracking calls stop at their null checks.
   */
  private MoatAdTracker(Context context, Handler handler, AdModel ad, ContentType adFormat) {
    if (!isMoatSupported() ) {
      return;
    }

    this.context = context;
    this.handler = handler;
    this.ad = ad;

    this.appName = AppInfo.getAppName(this.context);
    this.packageName = AppInfo.getPackageName(this.context);

    this.adFormat = adFormat;
    // Read once here; shouldSyncSound returns this value later.
    muted = this.ad.isMuted();

    try {
      trackingParams = new HashMap<>();

      moatFactory = MoatFactory.create();
      if (moatFactory == null) {
        supportState = 0;
        // release calls stop, which has no effect yet because started is false, and then clears
        // the references.
        release();

        Logger.debug("MOAT", "get null MoatFactory");
        return;
      }

      Logger.debug("MOAT", "create Moat tracking");
    } catch (Throwable e) {
      supportState = 0;
      release();

      Logger.debug("MOAT", "create Moat fail %s", e.toString());
      Logger.error(e);
    }
  }

  @Override
  public void onAdEnd() {}

  @Override
  public void setAdView(View adView) {
    // Null and the view already held are ignored. The view is used only when setSoundEnabled
    // starts tracking.
    if (adView == null || this.adView == adView) {
      return;
    }

    this.adView = adView;
  }

  @Override
  public void onAdStart() {}

  @Override
  public synchronized void setSoundEnabled(boolean visibility) {
    if (adView == null || started) {
      return;
    }

    // Clearing here lets a restarted session send its events again.
    trackedEvents.clear();
    started = true;

    switch (adFormat) {
      case IMAGE:
        displayTracker = createDisplayTracker(adView, moatFactory,
            trackingParams, ad, appName, placement, packageName, group);

        // trackImage needs the main thread, so off it the work is posted. With no handler, the
        // image is never tracked.
        if (ThreadUtil.isMainThread()) {
          trackImage();
        } else if (handler != null){
          handler.post(new ImageTrackRunnable(this));
        }

        break;
      case VIDEO:
        // The video tracker is only created here; the session begins when onLoaded is called.
        videoTracker = createVideoTracker(moatFactory,
            trackingParams, ad, appName, placement, packageName, group);
        break;
      case WEBVIEW:
        // For a view that is not a WebView, started stays true with no tracker, so later tracking
        // calls return early.
        if (!(adView instanceof WebView)) {
          return;
        }

        webTracker = createWebTracker((WebView) adView, moatFactory);
        if (ThreadUtil.isMainThread()) {
          trackWebView();
        } else {
          if (handler != null) {
            handler.post(new WebTrackRunnable(this));
          }
        }

        break;
      default:
        break;
    }
  }

  @Override
  public void onStart(int position) {
    dispatchEvent(MoatAdEventType.AD_EVT_START, position, true);
  }

  @Override
  public void onEnd(int position) {
    onVideoComplete(position);
  }

  @Override
  public void onProgress(int position) {
    if (position > firstQuartile) {
      dispatchEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, position, true);
    }
    if (position > midpoint) {
      dispatchEvent(MoatAdEventType.AD_EVT_MID_POINT, position, true);
    }
    if (position > thirdQuartile) {
      dispatchEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, position, true);
    }
  }

  public void onVideoComplete(int position) {
    // Complete, pause, play and stop are dropped until onLoaded has run.
    if (!trackedEvents.contains(ContentType.VIDEO.toString())) {
      return;
    }

    dispatchEvent(MoatAdEventType.AD_EVT_COMPLETE, position, true);
  }

  // ImpressionTracker reports a pause through onComplete and a resume through onPause.
  @Override
  public void onComplete(int position) {
    if (!trackedEvents.contains(ContentType.VIDEO.toString())) {
      return;
    }

    // Not repeatable, so every pause is sent, but nothing is sent once COMPLETE has been recorded.
    dispatchEvent(MoatAdEventType.AD_EVT_PAUSED, position, false);
  }

  @Override
  public void onPause(int position) {
    if (!trackedEvents.contains(ContentType.VIDEO.toString())) {
      return;
    }

    dispatchEvent(MoatAdEventType.AD_EVT_PLAYING, position, false);
  }

  @Override
  public void onStopped(int position) {
    if (!trackedEvents.contains(ContentType.VIDEO.toString())) {
      return;
    }

    dispatchEvent(MoatAdEventType.AD_EVT_STOPPED, position, true);
  }

  @Override
  public void onResume(int position) {}

  @Override
  public void onVolumeChange(double currentVolume) {
    postVolume(true);
  }

  @Override
  public void onMute() {
    postVolume(false);
  }

  @Override
  public void onVolumeSync(double currentVolume) {}

  @Override
  public String getName() {
    return "MOAT";
  }

  @Override
  public synchronized void stop() {
    if (ThreadUtil.isMainThread()) {
      stopTrackers();
    } else if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            stopTrackers();
          } catch (Throwable e) {
            Logger.error(e);
          }
        }
      });
    }
  }

  @Override
  public boolean isReady() {
    return started;
  }

  @Override
  public boolean shouldSyncSound() {
    // Returns the ad's mute flag as read in the constructor.
    return muted;
  }


  @Override
  public void addFriendlyObstruction(View view) {}

  @Override
  public void setRequestId(String placement) {
    if (placement != null) {
      this.placement = placement;
    }
  }

  @Override
  public void setSessionId(String group) {
    if (group != null) {
      this.group = group;
    }
  }

  @Override
  public void onLoaded() {
    if (moatFactory == null || trackedEvents.contains(ContentType.VIDEO.toString()) ||
        videoTracker == null || ad == null || !started) {
      return;
    }

    for (String key : trackingParams.keySet()) {
      Logger.debug("MOAT", "moat trackVideoAd key %s value %s", key, trackingParams.get(key));
    }

    videoTracker.trackVideoAd(trackingParams, duration, adView);
    trackedEvents.add(ContentType.VIDEO.toString());

    Logger.debug("MOAT", "moat trackVideoAd duration %d for adid %d", duration, ad.getAdId());
  }

  @Override
  public void setDuration(int duration) {
    this.duration = duration;

    firstQuartile = this.duration / 4;
    midpoint = this.duration / 2;
    thirdQuartile = this.duration * 3 / 4;
  }

  /**
   * Runs on the main thread, either directly or through ImageTrackRunnable. The IMAGE marker keeps
   * display tracking from starting twice.
   */
  final void trackImage() {
    if (moatFactory == null
        || trackedEvents.contains(ContentType.IMAGE.toString()) || ad == null
        || displayTracker == null || !started) {
      return;
    }

    for (String key : trackingParams.keySet()) {
      Logger.debug("MOAT", "moat trackImageAd key %s value %s", key, trackingParams.get(key));
    }

    trackedEvents.add(ContentType.IMAGE.toString());
    displayTracker.startTracking();

    Logger.debug("MOAT", "moat trackImageAd for adid %d", ad.getAdId());
  }

  /**
   * Runs on the main thread, either directly or through WebTrackRunnable. The WEBVIEW marker keeps
   * web tracking from starting twice.
   */
  final void trackWebView() {
    if (moatFactory == null
        || trackedEvents.contains(ContentType.WEBVIEW.toString())
        || webTracker == null || ad == null || !started) {
      return;
    }

    trackedEvents.add(ContentType.WEBVIEW.toString());
    webTracker.startTracking();

    Logger.debug("MOAT", "moat trackWebViewAd for adid %d", ad.getAdId());
  }

  /**
   * Off the main thread the event is posted to the handler and runs later, so it sees the tracker
   * state at that time. With no handler, the event is dropped.
   */
  private void dispatchEvent(final MoatAdEventType type, final int position, final boolean repeatable) {
    if (ThreadUtil.isMainThread()) {
      dispatchEventNow(type, position, repeatable);
    } else if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            dispatchEventNow(type, position, repeatable);
          } catch (Throwable e) {
            Logger.error(e);
          }
        }
      });
    }
  }

  /**
   * Repeatable events go out once per session and others every time, and nothing is sent after
   * COMPLETE. The name is recorded before the call to Moat, so a repeatable event counts as sent
   * even if that call throws.
   */
  private void dispatchEventNow(MoatAdEventType type, int position, boolean repeatable) {
    if (!started || moatFactory == null || videoTracker == null || ad == null) {
      return;
    }

    if (repeatable && trackedEvents.contains(type.toString())) {
      return;
    }

    if (trackedEvents.contains(MoatAdEventType.AD_EVT_COMPLETE.toString())) {
      return;
    }

    trackedEvents.add(type.toString());
    MoatAdEvent event = new MoatAdEvent(type, position);
    videoTracker.dispatchEvent(event);

    Logger.debug("MOAT", "moat dispatchEvent type = " + type + " position %d for adid %d", position, ad.getAdId());
  }

  private void postVolume(final boolean unmuted) {
    if (ThreadUtil.isMainThread()) {
      setVolume(unmuted);
    } else if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            setVolume(unmuted);
          } catch (Throwable e) {
            Logger.error(e);
          }
        }
      });
    }
  }

  private void setVolume(boolean unmuted) {
    if (!started
        || trackedEvents.contains(MoatAdEventType.AD_EVT_COMPLETE.toString())
        || !MoatAdTracker.isMoatSupported()
        || moatFactory == null || videoTracker == null || ad == null) {
      return;
    }

    // Only Moat's two fixed volume levels are sent, and a level equal to the last one sent is
    // skipped.
    double volume = unmuted ? MoatAdEvent.VOLUME_UNMUTED : MoatAdEvent.VOLUME_MUTED;
    if (lastVolume == volume) {
      return;
    }

    lastVolume = volume;
    videoTracker.setPlayerVolume(Double.valueOf(lastVolume));

    Logger.debug("MOAT", "moat setPlayerVolume for adid %d, volume: %f", ad.getAdId(), lastVolume);
  }

  /**
   * If the tracker is null or creating it throws, Moat is marked unsupported for the process and
   * the whole instance is released.
   */
  private WebAdTracker createWebTracker(WebView webView, MoatFactory factory) {
    if (webView == null || factory == null) {
      return null;
    }

    WebAdTracker webTracker = null;
    try {
      webTracker = factory.createWebAdTracker(webView);
      if (webTracker == null) {
        supportState = 0;
        release();

        Logger.debug("MOAT", "create WebAdTracker null");
      }
    } catch (Throwable e) {
      supportState = 0;
      release();

      Logger.debug("MOAT", "create WebAdTracker fail %s", e.toString());
      Logger.error(e);
    }

    return webTracker;
  }

  private NativeDisplayTracker createDisplayTracker(View adView, MoatFactory factory,
          Map<String, String> trackingParams, AdModel ad, String appName, String placement,
          String packageName, String group) {
    // group may be null here, because fillTrackingParams puts UNKNOWN in its place.
    if (adView == null || factory == null || trackingParams == null || ad == null
        || appName == null || placement == null || packageName == null) {
      return null;
    }

    NativeDisplayTracker displayTracker = null;
    try {
      // Params are filled first because the display tracker takes them when it is created.
      fillTrackingParams(trackingParams, group, placement);

      displayTracker = factory.createNativeDisplayTracker(adView, trackingParams);
      if (displayTracker != null) {
        Logger.debug("MOAT", "NativeDisplayTracker is created for adid %d", ad.getAdId());
      } else {
        supportState = 0;
        release();

        Logger.debug("MOAT", "create NativeDisplayTracker null");
      }
    } catch (Throwable e) {
      supportState = 0;
      release();

      Logger.debug("MOAT", "create NativeDisplayTracker fail %s", e.toString());
      Logger.error(e);
    }

    return displayTracker;
  }

  private ReactiveVideoTracker createVideoTracker(MoatFactory factory,
          Map<String, String> trackingParams, AdModel ad, String appName, String placement,
          String packageName, String group) {
    if (factory == null || trackingParams == null || ad == null || appName == null
        || placement == null || packageName == null) {
      return null;
    }

    ReactiveVideoTracker videoTracker = null;
    try {
      videoTracker = factory.createCustomTracker(new ReactiveVideoTrackerPlugin(pluginId));
      if (videoTracker != null) {
        // The video tracker receives these params later, in onLoaded.
        fillTrackingParams(trackingParams, group, placement);
        Logger.debug("MOAT", "NativeVideoTracker is created for adid %d", ad.getAdId());
      } else {
        supportState = 0;
        release();

        Logger.debug("MOAT", "create NativeVideoTracker null");
      }
    } catch (Throwable e) {
      supportState = 0;
      release();

      Logger.debug("MOAT", "create NativeVideoTracker fail %s", e.toString());
      Logger.error(e);
    }

    return videoTracker;
  }

  // Fills the tracking params from the "info" templates of the config, with macros taken from the ad.
  private void fillTrackingParams(Map<String, String> trackingParams, String group, String placement) {
    if (config==null) return;
    JSONObject params_ = config.optJSONObject("info");
    if (params_==null) return;
    Iterator<String> keys=params_.keys();
    JSONObject adInfo=ad.getMacroData();
    try {
      if (adInfo == null) {
        adInfo = new JSONObject();
      } else {
        // The string round trip builds a new object, so the PLACEMENT and GROUP entries stay out
        // of the ad's own macro data.
        adInfo = new JSONObject(adInfo.toString());
      }
      // Keys are the upper-cased literals PLACEMENT and GROUP; a null or empty value becomes
      // UNKNOWN.
      adInfo.put("placement".toUpperCase(), !StringUtils.isEmpty(placement) ? placement : "UNKNOWN");
      adInfo.put("group".toUpperCase(), !StringUtils.isEmpty(group) ? group : "UNKNOWN");

      // Each info template is macro-expanded and stored under its own key. A JSONException ends
      // the loop but keeps the keys already written.
      while (keys.hasNext()) {
        String key = keys.next();
        trackingParams.put(key, TrackingMacroProcessor.replaceMacros(params_.optString(key),
                AdSdk.getInstance(context).sdkConfig.macros, ResponseConfig.parse(adInfo.toString())));
      }
    } catch (JSONException ex) {
      Logger.error(ex);
    }
  }


  @Override
  public void release() {
    // stop runs first, while the trackers can still be reached. Off the main thread it is posted
    // and runs after these fields are cleared.
    stop();

    context = null;
    ad = null;
    moatFactory = null;
    config=null;
  }

  private void stopTrackers() {
    if (!started) {
      return;
    }

    int adId = 0;
    if (ad != null) {
      adId = ad.getAdId();
    }

    // setSoundEnabled creates at most one tracker, so only the first non-null tracker is stopped.
    if (videoTracker != null) {
      videoTracker.stopTracking();
      videoTracker = null;

      Logger.debug("MOAT", "NativeVideoTracker stopTracking for adid %d", adId);
    } else if (displayTracker != null) {
      displayTracker.stopTracking();
      displayTracker = null;

      Logger.debug("MOAT", "NativeDisplayTracker stopTracking for adid %d", adId);
    } else if (webTracker != null) {
      webTracker.stopTracking();
      webTracker = null;

      Logger.debug("MOAT", "WebAdTracker stopTracking for adid %d", adId);
    }

    // Resetting started lets setSoundEnabled begin a new session, and resetting lastVolume lets
    // that session's first volume through.
    lastVolume = -1.0;
    started = false;
  }

  public static boolean isMoatSupported() {
    // Checked once and cached. API levels below 21 are unsupported, and building MoatOptions
    // throws when the library classes are absent.
    if (supportState == -1) {
      if (Build.VERSION.SDK_INT < 21) {
        supportState = 0;
      } else {
        try {
          new MoatOptions();
          supportState = 1;
        } catch (Throwable e) {
          supportState = 0;
        }
      }

      Logger.info("is support moat sdk " + (supportState == 1));
    }

    return supportState == 1;
  }

  /**
   * Returns the "moat2" array of the ad's tracking config, or null when the ad, its config or that
   * entry is missing.
   */
  public static JSONArray getMoatConfig(AdModel adModel) {
    if (adModel == null) {
      return null;
    }

    if (adModel.getTrackingConfig() == null) {
      return null;
    }

    JSONArray config=adModel.getTrackingConfig().optJSONArray("moat2");
    return config;
  }

  public static MoatAdTracker newInstance(Context context, Handler handler, AdModel adModel, ContentType adFormat, JSONObject config) {
    // Needs a non-empty partnerCode in the config; it becomes the video plugin id.
    if (context == null || adModel == null || config==null) {
      return null;
    }
    String partnerCode=config.optString("partnerCode","");
    if (partnerCode.isEmpty()) return null;
    // VPAID ads are always tracked, others are sampled by the configured ratio
    boolean do_moat=false;
    // VPAID is matched as a substring of the format's name. Other ads are tracked when a random
    // draw falls below ratio: ratio 0.25 tracks about one ad in four, and a missing ratio defaults
    // to 0, which tracks none.
    if (adModel.getFormat().toString().contains("VPAID")) do_moat=true;
    if (!do_moat) {
      if (new Random().nextDouble()<config.optDouble("ratio",0)) do_moat=true;
    }
    if (!do_moat) return null;

    MoatAdTracker tracker= new MoatAdTracker(context, handler, adModel, adFormat);
    // pluginId and config are set after construction but before setSoundEnabled can run, and the
    // trackers and their params are built there.
    tracker.pluginId=partnerCode;
    tracker.config=config;
    return tracker;
  }
}
