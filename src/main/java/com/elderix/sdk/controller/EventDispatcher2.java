/*
 * Routes SDK events to their handlers: it subscribes to the types in subscribedEvents, turns each
 * incoming Bundle into a Message whose what is the bundle's type, and sends it to handler, where
 * DispatchHandler looks that code up in handlers. The constructor builds five message handlers
 * (SDK, session, data, ad-event and network) around one shared SdkContext, callbacks, which reads
 * live state from the session, repository and ad list on every call. The dispatcher also holds
 * state shared by the handlers and by ProfileReadyCallback: the per-campaign profileReady flags,
 * per-placement request counters guarded by the instance lock, and a random session id. handler
 * must be assigned before the first onEvent call.
 */
package com.elderix.sdk.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.Environment2;
import com.elderix.sdk.contract.AdCollection;
import com.elderix.sdk.contract.AdProfileListener;
import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.prefetch.PrefetchScheduler;
import com.elderix.sdk.download.DownloadManager;
import com.elderix.sdk.download.HttpExecutor;
import com.elderix.sdk.layout.ConfigUpdater;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.message.AdEventTracker;
import com.elderix.sdk.message.DataMessageHandler;
import com.elderix.sdk.message.MainMessageHandler;
import com.elderix.sdk.message.NetworkMessageHandler;
import com.elderix.sdk.message.SdkMessageHandler;
import com.elderix.sdk.model.AdEntry;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.DisplayState;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.repository.AdRepository;
import com.elderix.sdk.repository.MacroMap;
import com.elderix.sdk.tracking.EventReporter;
import com.elderix.sdk.triggerresponse.ResponseContext;
import com.elderix.sdk.triggerresponse.TrackingMacroProcessor;
import com.elderix.sdk.util.AppInfo;
import com.elderix.sdk.util.AssetFilter;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.SdkEnvironment;
import com.elderix.sdk.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * As an EventDispatcher.EventListener it reports the types it wants through getEventTypes and
 * receives matching events through onEvent.
 */
public final class EventDispatcher2 implements EventDispatcher.EventListener {
    public Context context;
    public EventDispatcher eventBus;
    public DownloadManager settings;
    public CoreSession adConfig;
    public AdRepository adProfileCache;
    public ConfigUpdater requestLimiter;
    public PrefetchScheduler dataStore;
    public HttpExecutor connectivity;
    public EventReporter taskManager;
    /**
     * Target of every message built in onEvent. The constructor leaves it null, so it must be set
     * before the first event arrives, because the message is sent to it.
     */
    public Handler handler;
    public AdProfileListener profileListener;
    AdCollection adListStore;
    ExecutorService executor;
    /**
     * Maps an EventDispatcher.EventType ordinal to the handler for that type. DispatchHandler
     * reads it with the Message what value, which onEvent takes from the bundle's type, so senders
     * must put the ordinal there.
     */
    SparseArray<MessageHandler> handlers;
    private SdkMessageHandler sdkEventHandler;
    private DataMessageHandler dataEventHandler;
    public MainMessageHandler sessionEventHandler;
    AdEventTracker adEventHandler;
    private NetworkMessageHandler networkEventHandler;
    public int pendingCount;
    /**
     * Starts at 2, the value isStarted tests for. incrementCounter counts only while it holds some
     * other value.
     */
    public int sdkState;
    public WeakReference<Object> activityRef;
    public boolean isShutDown;
    public WeakReference<Object> listenerRef;
    // Campaign ids whose profile-ready event has already been handled
    Map<String, Boolean> profileReady;
    /**
     * Shared SdkContext handed to every message handler and, in initTriggerResponse, to
     * ResponseContext.
     */
    SdkContext callbacks;
    String deviceId;
    /**
     * Per-placement request counters. They are only touched inside synchronized methods, so the
     * instance lock guards them.
     */
    private Map<String, Integer> requestCounts;
    public RequestState listenerRegistry;
    private String sessionId;
    HandlerThread handlerThread;
    /**
     * Types returned by getEventTypes. Each has a MessageHandler registered in the constructor
     * under its ordinal unless it is dropped by DispatchHandler.
     */
    private final EventDispatcher.EventType[] subscribedEvents;

    /**
     * Common type of the five handlers stored in handlers. Each receives the Message with the
     * original event Bundle as its data.
     */
    public interface MessageHandler {
        public void handleMessage(Message msg);
    }

    public enum EventType {
        PROFILE_READY,
        NETWORK_CHANGE
    }

    /**
     * The order of steps matters. callbacks is created first because every message handler
     * receives it. initDeviceId runs before the handlers are built, so a session id exists from
     * construction on. The map is filled only after all five handlers exist, since put stores
     * whatever reference the field holds at that moment.
     */
    public EventDispatcher2(Context context, EventDispatcher eventDispatcher, CoreSession session, AdRepository repo, PrefetchScheduler store, ConfigUpdater limiter, ExecutorService executor, EventReporter task, HttpExecutor connectivity, DownloadManager settings, RequestState requestState) {
        super();
        this.context = null;
        this.eventBus = null;
        this.settings = null;
        this.adConfig = null;
        this.adListStore = null;
        this.adProfileCache = null;
        this.dataStore = null;
        this.connectivity = null;
        this.taskManager = null;
        this.listenerRegistry = null;
        this.handlers = null;
        this.handler = null;
        this.handlerThread = null;
        this.profileListener = null;
        this.executor = null;
        this.pendingCount = 0;
        // Makes isStarted true straight after construction.
        this.sdkState = 2;
        this.activityRef = null;
        this.isShutDown = false;
        this.listenerRef = null;
        this.requestCounts = null;
        this.sessionId = null;
        this.callbacks = null;
        this.sdkEventHandler = null;
        this.dataEventHandler = null;
        this.sessionEventHandler = null;
        this.adEventHandler = null;
        this.networkEventHandler = null;
        // Filled by ProfileReadyCallback on a campaign's first fill and emptied per campaign by
        // clearProfileState.
        this.profileReady = new HashMap();
        this.subscribedEvents = new EventDispatcher.EventType[]{EventDispatcher.EventType.SDK_INIT, EventDispatcher.EventType.SDK_FINI, EventDispatcher.EventType.SESSION_START, EventDispatcher.EventType.SESSION_END, EventDispatcher.EventType.DATA_ADLIST_CHANGED, EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED, EventDispatcher.EventType.DATA_PH_CFG_CHANGED, EventDispatcher.EventType.DATA_ASSET_READY, EventDispatcher.EventType.DATA_UNIT_RESOLVE_COMPLETE, EventDispatcher.EventType.ACTIVE_PLACEMENT, EventDispatcher.EventType.TASK_BACKGROUND_FETCH, EventDispatcher.EventType.TASK_ADPREVIEW, EventDispatcher.EventType.TASK_SNAPSHOT, EventDispatcher.EventType.TASK_DOWNLOAD_PREVIEW_OK, EventDispatcher.EventType.DOWNLOAD_STRATEGY_CHANGED, EventDispatcher.EventType.AD_EVENT, EventDispatcher.EventType.AD_REQUEST, EventDispatcher.EventType.AD_NETWORK_REQUEST, EventDispatcher.EventType.AD_FLYING_REQUEST, EventDispatcher.EventType.AD_REMOVE, EventDispatcher.EventType.APP_REQUEST, EventDispatcher.EventType.TRIGGER_EVENT, EventDispatcher.EventType.VIDEO_VIEW, EventDispatcher.EventType.AD_FETCH, EventDispatcher.EventType.NETWORK_CHANGED, EventDispatcher.EventType.DATA_AUDIENCE_TARGETING_CHANGED, EventDispatcher.EventType.LIMIT_AD_TRACKING_CHANGED, EventDispatcher.EventType.PRELOAD_PROCESS, EventDispatcher.EventType.SDK_SHUT_DOWN, EventDispatcher.EventType.SDK_DOWNLOAD_TRAFFIC, EventDispatcher.EventType.ACTIVITY_RESUME, EventDispatcher.EventType.ACTIVITY_PAUSE, EventDispatcher.EventType.AD_MODE_CHANGED, EventDispatcher.EventType.CONNECTIVITY_ACTION};
        this.deviceId = null;
        this.context = context;
        this.eventBus = eventDispatcher;
        this.adConfig = session;
        this.adProfileCache = repo;
        this.dataStore = store;
        this.requestLimiter = limiter;
        this.executor = executor;
        this.taskManager = task;
        this.connectivity = connectivity;
        this.settings = settings;
        this.listenerRegistry = requestState;
        // Every method reads the dispatcher's fields at call time instead of copying them, so
        // later changes to adConfig, adListStore or the handlers show through.
        this.callbacks = new SdkContext() {
            @Override
            public Context getContext() {
                return EventDispatcher2.this.context;
            }

            @Override
            public Object getLock() {
                // adEventHandler is assigned only further down in the constructor, so this method,
                // getAdCount and getPendingFlags must not run before construction ends.
                return EventDispatcher2.this.adEventHandler.lock;
            }

            @Override
            public PlacementInfo getPlacement(String placementTag) {
                return EventDispatcher2.this.adConfig.getPlacementInfo(placementTag);
            }

            @Override
            public PlacementInfo getPlacementGroup(String policyId) {
                return EventDispatcher2.this.adConfig.getPlacementGroup(policyId);
            }

            @Override
            public boolean isConnected() {
                return EventDispatcher2.this.adConfig.isOnline();
            }

            @Override
            public long getStartTime() {
                return EventDispatcher2.this.adConfig.clock.now();
            }

            @Override
            public long getLastUpdate() {
                // Milliseconds since boot, including deep sleep, so changes to the wall clock do
                // not affect it.
                return SystemClock.elapsedRealtime();
            }

            @Override
            public String getSessionId() {
                // Returns the random id made by initDeviceId, not the install id.
                return EventDispatcher2.this.getDeviceId();
            }

            @Override
            public String getAppId() {
                AppConfig config = EventDispatcher2.this.adConfig.getAppConfig();
                // Returns null when there is no app config or it has no ad serving section.
                return config != null && config.adServingConfig != null ? config.adServingConfig.appId : null;
            }

            @Override
            public String getInstallId() {
                // Computed on the first call and then cached in deviceId.
                if (EventDispatcher2.this.deviceId == null) {
                    EventDispatcher2.this.deviceId = AppInfo.getInstallId(EventDispatcher2.this.context);
                }
                return EventDispatcher2.this.deviceId;
            }

            @Override
            public int getVersionCode() {
                return Environment2.versionCode;
            }

            @Override
            public int getHeight() {
                return SdkEnvironment.getScreenHeight();
            }

            @Override
            public int getDensity() {
                return EventDispatcher2.this.sdkState;
            }

            @Override
            public int getOrientation() {
                return EventDispatcher2.this.pendingCount;
            }

            @Override
            public List<String> getTags() {
                return EventDispatcher2.this.adConfig.getAudiences();
            }

            @Override
            public boolean isTestMode() {
                return EventDispatcher2.this.adConfig.isTestMode();
            }

            @Override
            public String getAdvertisingId() {
                return EventDispatcher2.this.adConfig.getValue(17, null);
            }

            @Override
            public boolean isConfigEntryEmpty() {
                if (EventDispatcher2.this.adConfig != null) {
                    // A missing entry reads as the default "" and so counts as empty. With no
                    // session the answer is false.
                    return EventDispatcher2.this.adConfig.getValue(20, "").equals("");
                }
                return false;
            }

            @Override
            public JSONObject getConfigJson() {
                if (EventDispatcher2.this.adConfig != null) {
                    // Returns the raw JSON of the app config, or null when no config has been
                    // loaded.
                    return EventDispatcher2.this.adConfig.getAppConfig() != null ? EventDispatcher2.this.adConfig.getAppConfig().rawJson : null;
                }
                return null;
            }

            @Override
            public String getDeviceModel() {
                return AppInfo.getDeviceModel();
            }

            @Override
            public Map<String, String> getExtras() {
                try {
                    // Any exception while reading the macros is logged and turned into a null
                    // result.
                    if (EventDispatcher2.this.adConfig != null) {
                        return EventDispatcher2.this.adConfig.macros;
                    }
                } catch (Exception ex) {
                    Logger.logError(ex);
                }
                return null;
            }

            @Override
            public boolean isLimitAdTracking() {
                if (EventDispatcher2.this.adConfig != null) {
                    return EventDispatcher2.this.adConfig.previewEnabled;
                }
                return false;
            }

            @Override
            public HashSet<String> getNetworkTypes() {
                // Returns a new empty set on every call.
                return new HashSet();
            }

            @Override
            public int getMaxPreload(String placementTag) {
                if (EventDispatcher2.this.adConfig == null) {
                    return 0;
                }
                AppConfig config = EventDispatcher2.this.adConfig.getAppConfig();
                if (config == null || config.prefetchConfig == null) {
                    return 0;
                }
                PlacementInfo placement = EventDispatcher2.this.adConfig.getPlacementInfo(placementTag);
                // The placement's group name is used when the tag is known; otherwise the tag
                // itself is the group key. For example, tag "banner" with groupName "g1" reads
                // forGroup("g1").maxPreload.
                return config.prefetchConfig.forGroup(placement != null ? placement.groupName : placementTag).maxPreload;
            }

            @Override
            public int getAdCount(String placementTag) {
                return EventDispatcher2.this.adEventHandler.getCount(placementTag);
            }

            @Override
            public double getLatitude() {
                if (EventDispatcher2.this.adConfig == null) {
                    return 1.0d;
                }
                AppConfig config = EventDispatcher2.this.adConfig.getAppConfig();
                return config != null ? config.fillRateOffset : 1.0d;
            }

            @Override
            public double getMinimumFillRate() {
                if (EventDispatcher2.this.adConfig == null) {
                    return 0.01d;
                }
                CoreSession session = EventDispatcher2.this.adConfig;
                if (session.getAppConfig() != null) {
                    return session.getAppConfig().minimumFillRate;
                }
                return 0.0d;
            }

            @Override
            public ArrayList<DisplayState> getAdBreaks() {
                return EventDispatcher2.this.adListStore.getAdItems();
            }

            @Override
            public AppConfig getServingConfig() {
                if (EventDispatcher2.this.adConfig != null) {
                    return EventDispatcher2.this.adConfig.getAppConfig();
                }
                return null;
            }

            @Override
            public MacroMap getStorage() {
                return EventDispatcher2.this.adConfig.macros;
            }

            // Latest expiry time among the queued ads of the placement, 0 if none
            @Override
            public long getCacheTime(String placementTag) {
                long lastExpiry = 0L;
                if (EventDispatcher2.this.adListStore != null) {
                    Map<String, AdQueue> adList = EventDispatcher2.this.adListStore.getAdUnitMap();
                    // Iteration holds the map's monitor, so code that also locks this map cannot
                    // change it mid-loop. For example, deadlines 500, 900 and 700 give 900, and a
                    // present placement with no entries gives 0.
                    synchronized (adList) {
                        if (adList.containsKey(placementTag)) {
                            for (AdEntry ad : adList.get(placementTag).entries) {
                                if (lastExpiry < ad.deadline) {
                                    lastExpiry = ad.deadline;
                                }
                            }
                            return lastExpiry;
                        }
                    }
                }
                return 0L;
            }

            @Override
            public boolean isGdprEnabled() {
                if (EventDispatcher2.this.adConfig == null || EventDispatcher2.this.adConfig.getAppConfig() == null) {
                    // With no session or no app config, GDPR handling defaults to on.
                    return true;
                }
                return EventDispatcher2.this.adConfig.getAppConfig().gdprEnabled;
            }

            @Override
            public ConcurrentHashMap<String, Boolean> getPendingFlags() {
                return EventDispatcher2.this.adEventHandler.flags;
            }

            @Override
            public ExecutorService getExecutor() {
                return EventDispatcher2.this.executor;
            }

            @Override
            public int getCurrentHour() {
                return EventDispatcher2.this.adConfig.getCurrentHour();
            }
        };
        this.handlerThread = new HandlerThread("SchedulerThread", 10);
        this.requestCounts = new HashMap<>();
        this.initDeviceId();
        this.sdkEventHandler = new SdkMessageHandler(this, this.adConfig, this.callbacks, this.executor);
        this.dataEventHandler = new DataMessageHandler(this, this.callbacks);
        this.sessionEventHandler = new MainMessageHandler(this, this.callbacks, new AssetFilter());
        this.adEventHandler = new AdEventTracker(this, this.adConfig, this.callbacks);
        this.networkEventHandler = new NetworkMessageHandler(this);
        this.handlers = new SparseArray();
        // Seven SDK lifecycle and task types go to sdkEventHandler, nine session and activity
        // types to sessionEventHandler, six data types to dataEventHandler, nine ad types to
        // adEventHandler and two network types to networkEventHandler.
        this.handlers.put(EventDispatcher.EventType.SDK_INIT.ordinal(), this.sdkEventHandler);
        this.handlers.put(EventDispatcher.EventType.SDK_FINI.ordinal(), this.sdkEventHandler);
        this.handlers.put(EventDispatcher.EventType.TASK_ADPREVIEW.ordinal(), this.sdkEventHandler);
        this.handlers.put(EventDispatcher.EventType.TASK_SNAPSHOT.ordinal(), this.sdkEventHandler);
        this.handlers.put(EventDispatcher.EventType.TASK_DOWNLOAD_PREVIEW_OK.ordinal(), this.sdkEventHandler);
        this.handlers.put(EventDispatcher.EventType.SDK_SHUT_DOWN.ordinal(), this.sdkEventHandler);
        this.handlers.put(EventDispatcher.EventType.SDK_DOWNLOAD_TRAFFIC.ordinal(), this.sdkEventHandler);
        this.handlers.put(EventDispatcher.EventType.SESSION_START.ordinal(), this.sessionEventHandler);
        this.handlers.put(EventDispatcher.EventType.SESSION_END.ordinal(), this.sessionEventHandler);
        this.handlers.put(EventDispatcher.EventType.TASK_BACKGROUND_FETCH.ordinal(), this.sessionEventHandler);
        this.handlers.put(EventDispatcher.EventType.DATA_AUDIENCE_TARGETING_CHANGED.ordinal(), this.sessionEventHandler);
        this.handlers.put(EventDispatcher.EventType.PRELOAD_PROCESS.ordinal(), this.sessionEventHandler);
        this.handlers.put(EventDispatcher.EventType.ACTIVITY_RESUME.ordinal(), this.sessionEventHandler);
        this.handlers.put(EventDispatcher.EventType.ACTIVITY_PAUSE.ordinal(), this.sessionEventHandler);
        this.handlers.put(EventDispatcher.EventType.AD_MODE_CHANGED.ordinal(), this.sessionEventHandler);
        this.handlers.put(EventDispatcher.EventType.CONNECTIVITY_ACTION.ordinal(), this.sessionEventHandler);
        this.handlers.put(EventDispatcher.EventType.DATA_ADLIST_CHANGED.ordinal(), this.dataEventHandler);
        this.handlers.put(EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED.ordinal(), this.dataEventHandler);
        this.handlers.put(EventDispatcher.EventType.DATA_PH_CFG_CHANGED.ordinal(), this.dataEventHandler);
        this.handlers.put(EventDispatcher.EventType.DATA_ASSET_READY.ordinal(), this.dataEventHandler);
        this.handlers.put(EventDispatcher.EventType.ACTIVE_PLACEMENT.ordinal(), this.dataEventHandler);
        this.handlers.put(EventDispatcher.EventType.DATA_UNIT_RESOLVE_COMPLETE.ordinal(), this.dataEventHandler);
        this.handlers.put(EventDispatcher.EventType.AD_EVENT.ordinal(), this.adEventHandler);
        this.handlers.put(EventDispatcher.EventType.AD_REQUEST.ordinal(), this.adEventHandler);
        this.handlers.put(EventDispatcher.EventType.AD_NETWORK_REQUEST.ordinal(), this.adEventHandler);
        this.handlers.put(EventDispatcher.EventType.AD_FLYING_REQUEST.ordinal(), this.adEventHandler);
        this.handlers.put(EventDispatcher.EventType.AD_REMOVE.ordinal(), this.adEventHandler);
        this.handlers.put(EventDispatcher.EventType.VIDEO_VIEW.ordinal(), this.adEventHandler);
        this.handlers.put(EventDispatcher.EventType.AD_FETCH.ordinal(), this.adEventHandler);
        this.handlers.put(EventDispatcher.EventType.APP_REQUEST.ordinal(), this.adEventHandler);
        this.handlers.put(EventDispatcher.EventType.TRIGGER_EVENT.ordinal(), this.adEventHandler);
        this.handlers.put(EventDispatcher.EventType.NETWORK_CHANGED.ordinal(), this.networkEventHandler);
        this.handlers.put(EventDispatcher.EventType.DOWNLOAD_STRATEGY_CHANGED.ordinal(), this.networkEventHandler);
    }

    /**
     * Forgets that this campaign's profile-ready event was handled, so ProfileReadyCallback
     * processes its next fill again.
     */
    public final void clearProfileState(AdModel p) {
        this.profileReady.remove(p.campaignId);
    }

    @Override
    public final void onEvent(Bundle evtBundle) {
        // The bundle's type int becomes the Message what, which is the code DispatchHandler looks
        // up in handlers. The whole bundle travels as the message data.
        Message msg = Message.obtain(this.handler, evtBundle.getInt("type"));
        msg.setData(evtBundle);
        msg.sendToTarget();
    }

    @Override
    public final List<EventDispatcher.EventType> getEventTypes() {
        // Arrays.asList returns a fixed-size view backed by subscribedEvents, so callers cannot
        // add or remove types.
        return Arrays.asList(this.subscribedEvents);
    }

    public final void initTriggerResponse() {
        try {
            // Any failure while flushing is reported to the event bus instead of being thrown to
            // the caller.
            TrackingMacroProcessor.flushPending(new ResponseContext(this.callbacks));
        } catch (Throwable th) {
            ErrorReporter.report(this.eventBus, th);
        }
    }

    public final boolean isStarted() {
        // True while sdkState holds its initial value of 2.
        return this.sdkState == 2;
    }

    public final boolean canShowAd(String id, String asset) {
        // Returns false when no repository is set.
        if (this.adProfileCache != null) {
            return this.adProfileCache.canShowAd(id, asset);
        }
        return false;
    }

    public final void clearAdProfile(String owner) {
        // Requires adProfileCache to be set.
        this.adProfileCache.releaseOwner(owner);
    }

    public final boolean canRequestAd() {
        ConfigUpdater adProfileFetcher = this.requestLimiter;
        // True only when at least 60000 ms separate now from lastUpdateTime and shouldSkipUpdate
        // also returns true. For example, a last update at 100000 and now at 130000 gives 30000,
        // which is too soon, so the result is false. Math.abs makes a lastUpdateTime later than
        // now count by its distance as well.
        return Math.abs(SystemClock.elapsedRealtime() - adProfileFetcher.lastUpdateTime) >= 60000L && adProfileFetcher.shouldSkipUpdate();
    }

    public final void resetFetcher() {
        this.requestLimiter.updateConfig();
    }

    /**
     * Returns -1 without counting when isStarted is true or the tag is null. Otherwise it
     * increments the tag's count, starting from 0, and returns it, so the first call for "top"
     * gives 1 and the second gives 2.
     */
    public final synchronized int incrementCounter(String placementTag) {
        int val;
        if (isStarted() || placementTag == null) {
            val = -1;
        } else {
            int val2;
            if (this.requestCounts.get(placementTag) == null) {
                val2 = 0;
            } else {
                val2 = ((Integer) this.requestCounts.get(placementTag)).intValue();
            }
            val = val2 + 1;
            this.requestCounts.put(placementTag, Integer.valueOf(val));
        }
        return val;
    }

    public final synchronized void clearCounters() {
        // After this, the next counted call for any placement returns 1.
        this.requestCounts.clear();
    }

    public final synchronized String getDeviceId() {
        // Synchronized with initDeviceId, so a reader sees the id most recently generated.
        return this.sessionId;
    }

    public final synchronized void initDeviceId() {
        // Each call replaces the previous id with a new random string.
        this.sessionId = StringUtils.randomString(10);
    }

    /** The "app" section of the stored ad-source config, as the provider scripts get it. */
    public JSONObject adSourceApp;

    public final synchronized void setAppId(JSONObject app) {
        this.adSourceApp = app;
    }

    public final void reportEvent(JSONObject props) {
        // Forwards the properties unchanged to the event reporter.
        this.taskManager.submitEvent(props);
    }
}
