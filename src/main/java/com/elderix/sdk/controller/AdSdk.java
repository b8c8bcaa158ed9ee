/*
 * Holds the single SDK instance. The constructor checks device, integration and storage
 * requirements on its own thread, and once they pass, initialize builds the configuration session,
 * repository, download manager, prefetch schedulers, engine and ad server around one shared event
 * dispatcher. If the requirements fail, pollTask retries every two minutes a limited number of
 * times. Before initialization, public calls either return a neutral value or, for lifecycle and
 * attach calls, are queued in pendingTasks and replayed on the main thread. Most public methods
 * build a Bundle tagged with an EventType ordinal and dispatch it, while onEvent reacts to
 * config-change, error and shutdown events.
 */
package com.elderix.sdk.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.elderix.sdk.config.AdBreakResolver;
import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.contract.Callback2;
import com.elderix.sdk.contract.DownloadListener;
import com.elderix.sdk.contract.Task2;
import com.elderix.sdk.asset.DeepLinkHandler;
import com.elderix.sdk.core.image.ImageCache;
import com.elderix.sdk.prefetch.DepthResolver;
import com.elderix.sdk.prefetch.FetchPlanner;
import com.elderix.sdk.prefetch.FetchScheduler;
import com.elderix.sdk.prefetch.LoopResolver;
import com.elderix.sdk.prefetch.PrefetchScheduler;
import com.elderix.sdk.prefetch.DecisionTimeoutRefetcher;
import com.elderix.sdk.prefetch.PrefetchTimer;
import com.elderix.sdk.download.DownloadEntry;
import com.elderix.sdk.download.DownloadManager;
import com.elderix.sdk.download.HttpExecutor;
import com.elderix.sdk.layout.ClientKey;
import com.elderix.sdk.layout.ConfigUpdater;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.layout.UserDataStore;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.repository.AdRepository;
import com.elderix.sdk.repository.RepositoryHandler;
import com.elderix.sdk.repository.db.AdDatabase;
import com.elderix.sdk.tracking.EventBundleFactory;
import com.elderix.sdk.tracking.EventField;
import com.elderix.sdk.tracking.EventReporter;
import com.elderix.sdk.tracking.EventSource;
import com.elderix.sdk.tracking.JsonHelper;
import com.elderix.sdk.tracking.NetworkHelper;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.util.AppInfo;
import com.elderix.sdk.util.AssetFilter;
import com.elderix.sdk.util.DatabaseUpgrader;
import com.elderix.sdk.util.DeviceChecker;
import com.elderix.sdk.layout.FileCache;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.SdkEnvironment;
import com.elderix.sdk.util.StringUtils;
import com.elderix.sdk.cache.BitmapCache;
import com.elderix.sdk.animation.FrequencyCapper;
import com.elderix.sdk.animation.ImpressionTracker;
import com.elderix.sdk.animation.NoOpCallback;
import com.elderix.sdk.animation.ViewTimer;
import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.ActivityStatusListener;
import com.torrobex.sdk.CEAdBreak;
import com.torrobex.sdk.InternalRequestInfo;
import com.torrobex.sdk.RequestInfo;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the dispatcher. getEventTypes hands the dispatcher the three types in
 * subscribedEvents, and onEvent handles those three.
 */
final public class AdSdk implements EventDispatcher.EventListener {
    /**
     * Volatile so a thread reading the reference sees the published instance; the instance itself
     * is created only inside the synchronized getInstance overloads.
     */
    private static volatile AdSdk instance = null;

    /**
     * Becomes true near the end of initialize, after the components are built and registered. Most
     * methods test it together with enabled before touching those components, which stay null
     * until then.
     */
    public boolean initialized = false;

    private Context appContext = null;
    public BitmapCache bitmapCache = null;
    public VideoPlayer loader = null;
    public CoreSession sdkConfig = null;
    EventDispatcher dispatcher = null;
    public AdServer adManager = null;
    /**
     * Holds lifecycle and attach calls made before initialization. It is guarded by this, and
     * flushPendingTasks swaps it for a fresh list.
     */
    List<Task2> pendingTasks = null;
    private TaskScheduler impressionHandler = null;
    private TaskScheduler clickHandler = null;
    private PrefetchScheduler requestContext = null;
    private FetchScheduler adRequester = null;
    private FetchPlanner viewabilityChecker = null;
    public EventDispatcher2 adEngine = null;
    private TriggerThrottle eventTracker = null;
    private FileCache fileCache = null;
    private ViewTimer activityMonitor = null;
    private ConnectivityReceiver connectivityReceiver = null;
    private ExecutorService executor = null;
    public Object hostObjectA = null;
    public Object hostObjectB = null;
    /**
     * Weak, so the SDK does not keep the publisher's listener alive; notifyListener skips delivery
     * once it is collected.
     */
    private WeakReference<ADEventListener> eventListener = null;
    private DeepLinkHandler deepLinkHandler = null;
    private String deviceId = null;
    public Set<String> activeCampaignIds = null;
    public AdScheduler networkMonitor = null;
    private AppInfo deviceInfo = null;
    /**
     * Starts true so early calls are not rejected before the requirements are checked.
     * checkRequirements overwrites it, and an SDK_SHUT_DOWN event sets it false.
     */
    public boolean enabled = true;
    /**
     * Cleared only when the integration check fails, so the constructor can tell that cause apart
     * from missing storage or an old API level.
     */
    private boolean integrationValid = true;
    public boolean verboseLogging = false;
    private AdRepository requestManager = null;
    Handler mainHandler = null;
    /**
     * Counts pollTask runs; the fifth run logs and stops without checking again.
     */
    private int retryCount = 0;
    /**
     * Holds 1 for test mode and 0 otherwise, as set by getInstance(Context, boolean) or setMode;
     * the single-argument getInstance creates the instance with -1. Initialization reads this
     * field, so a setMode call made before then changes the mode used.
     */
    private int mode = 0;
    private ClientKey clientKey = null;
    public Map<String, ImpressionTracker> placementStates = new HashMap<String, ImpressionTracker>();
    private Callback2 eventQueue = null;
    private FrequencyCapper placementRegistry = null;
    /**
     * Caches the DeviceChecker result for isAvailable: 0 means not yet checked, 1 means the check
     * passed and 2 means it failed.
     */
    private int networkStatus = 0;
    /**
     * Soft references, so a collected listener is skipped during resume and pause notification.
     */
    public Set<SoftReference<ActivityStatusListener>> activityListeners = null;
    private UserDataStore preferenceStore = null;

    // Retries initialization every two minutes until the retry limit is reached
    private Runnable pollTask = new Runnable() {
        @Override
        public final void run() {
            try {
                // Pre-increment means runs one to four check the requirements and the fifth gives
                // up, so at most four retries follow the constructor's first attempt.
                ++retryCount;

                if (retryCount >= 5) {
                    Logger.warn("over count " + retryCount);

                    return;
                }

                // Runs on the main thread through mainHandler, unlike the constructor's first
                // attempt, which runs on its own thread; initialize receives the current mode
                // field.
                if (checkRequirements()) {
                    initialize(mode);

                    return;
                }

                // Reposts itself only after a failed check. A successful initialize, or an
                // exception caught below, ends the chain.
                if (mainHandler != null) {
                    mainHandler.postDelayed(AdSdk.this.pollTask, 120000L);
                }
            }
            catch (Throwable t) {
                Logger.error(t);
            }
        }
    };

    /**
     * Lists the only event types this class handles in onEvent; getEventTypes returns them.
     */
    private final EventDispatcher.EventType[] subscribedEvents = new EventDispatcher.EventType[]{
        EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED,
        EventDispatcher.EventType.SDK_ERROR,
        EventDispatcher.EventType.SDK_SHUT_DOWN,
    };

    /**
     * Private so instances come only from getInstance. It keeps the application context rather
     * than the one passed in, so an Activity handed in is not retained. The check, and possibly
     * the whole initialization, run on a new thread, so the constructor returns before initialized
     * is true.
     */
    private AdSdk(final Context context, final int mode) {
        Logger.setTag("I2WAPI");

        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(context.getMainLooper());
        this.deviceInfo = new AppInfo();
        this.pendingTasks = new ArrayList<Task2>();
        this.mode = mode;

        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (checkRequirements()) {
                        initialize(AdSdk.this.mode);

                        return;
                    }

                    // Writes the integration error to the system log only in test mode (mode 1),
                    // and only when the integration check itself failed rather than storage or the
                    // API level.
                    if (!integrationValid && AdSdk.this.mode == 1) {
                        Log.e(Logger.TAG, deviceInfo.getErrorMessage());
                        Logger.info("I2WAPI", deviceInfo.getErrorMessage(), new Object[0]);
                    }

                    // A failed first check hands over to pollTask after a two-minute delay.
                    mainHandler.postDelayed(pollTask, 120000L);
                }
                catch (Throwable t) {
                    Logger.error(t);
                }
            }
        }).start();
    }

    /**
     * Stores in enabled, and returns, whether the SDK can run. It checks four things in order: API
     * level 14 or higher, a non-null application context, a valid integration according to
     * AppInfo, and available file storage. Once one check fails, the later ones are skipped.
     */
    private boolean checkRequirements() {
        // Requires API level 14 or later
        if (Build.VERSION.SDK_INT >= 14) {
            Context context = appContext;

            if (context != null) {
                enabled = deviceInfo.isIntegrationValid(context);

                if (enabled) {
                    enabled = FileStorage.getInstance(appContext).available;

                    if (!enabled) {
                        Logger.warn("the Storage is not available");
                    }
                }
                else {
                    Logger.warn("the integrate setting is not valid");
                    integrationValid = false;
                }
            }
            else {
                enabled = false;
            }
        }
        else {
            enabled = false;
        }

        return enabled;
    }

    private void initialize(int mode) {
        // The environment is set up before any component is constructed.
        SdkEnvironment.init(appContext);

        dispatcher = new EventDispatcher();
        loader = new VideoPlayer(appContext, new ImageCache());
        eventQueue = new NoOpCallback();

        // The id read here seeds the ClientKey passed into the configuration session.
        String clientCode = AppInfo.getCrystalId(appContext);

        clientKey = new ClientKey(clientCode);
        preferenceStore = new UserDataStore(appContext);
        sdkConfig = new CoreSession(appContext, dispatcher, mode, clientKey, preferenceStore);
        // The repository shares the session's file cache, which is also kept in fileCache below.
        requestManager = new AdRepository(sdkConfig, dispatcher, sdkConfig.fileCache);

        fileCache = sdkConfig.fileCache;

        int bitmapCacheSize = sdkConfig.getBitmapCacheSize();

        bitmapCache = new BitmapCache(bitmapCacheSize);
        deviceId = sdkConfig.deviceId;
        DatabaseUpgrader databaseUpgrader = new DatabaseUpgrader(sdkConfig, requestManager);

        // Apply every schema upgrade between the stored version and version 8
        try {
            int upgradedVersion = Integer.parseInt(databaseUpgrader.store.getVersion());

            // For example, a stored version of "5" runs upgradeTo6, upgradeTo7 and upgradeTo8 in
            // that order and then stores "8". Version 3 has no case and is passed over. A stored
            // version above 8 runs no step but is still rewritten as "8". A non-numeric version
            // throws at parseInt, is logged, and leaves the stored version as it was.
            if (upgradedVersion != 8) {
                for (int version = upgradedVersion + 1; version <= 8; ++version) {
                    switch (version) {
                    case 1:
                        databaseUpgrader.upgradeTo1();
                        break;
                    case 2:
                        databaseUpgrader.upgradeTo2();
                        break;
                    case 4:
                        databaseUpgrader.upgradeTo4();
                        break;
                    case 5:
                        databaseUpgrader.upgradeTo5();
                        break;
                    case 6:
                        databaseUpgrader.upgradeTo6();
                        break;
                    case 7:
                        databaseUpgrader.upgradeTo7();
                        break;
                    case 8:
                        databaseUpgrader.upgradeTo8();
                        break;
                    }
                }

                databaseUpgrader.store.setVersion("8");
            }
        }
        catch (Exception e) {
            Logger.error(e);
        }

        placementRegistry = new FrequencyCapper(appContext, sdkConfig);

        AssetFilter assetFilter = new AssetFilter();
        // Twice the core count: on a 4-core device processors is 8, giving 9 core threads and a
        // maximum of 17.
        int processors = Runtime.getRuntime().availableProcessors() * 2;
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(processors + 1, processors * 2 + 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // Lets idle core threads exit after the 60-second keep-alive, so an idle pool can shrink
        // to no threads.
        threadPool.allowCoreThreadTimeOut(true);

        HttpExecutor httpExecutor = new HttpExecutor(threadPool, sdkConfig);
        EventReporter eventReporter = new EventReporter();
        PrefetchTimer viewabilityTimer = new PrefetchTimer();
        // The develop flag controls debug output here and for the depth, loop, fetch, planner and
        // prefetch components below.
        viewabilityTimer.debug = SdkConfig.developEnabled;

        long storageCapacity;
        long minStorageSize;

        // Without an app config, the download manager gets 300 MiB and 50 MiB in the positions the
        // config's preserved space and maximum storage usage would take.
        if (sdkConfig.getAppConfig() != null) {
            storageCapacity = sdkConfig.getAppConfig().preservedSpaceBytes;
            minStorageSize = sdkConfig.getAppConfig().maxStorageUsage;
        }
        else {
            storageCapacity = 300L * 1024 * 1024;
            minStorageSize = 50L * 1024 * 1024;
        }

        // Downloads run one at a time on a dedicated single-thread executor.
        ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
        DownloadManager downloadManager = new DownloadManager(appContext, storageCapacity, minStorageSize, sdkConfig, downloadExecutor);
        RequestState requestState = new RequestState(dispatcher);
        // Given to both the config updater and the prefetch scheduler. It turns each traffic
        // report that moved data into an SDK_DOWNLOAD_TRAFFIC event carrying the details as JSON
        // props.
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public final void onDownloadTraffic(DownloadEntry downloadEntry, long downloadSize, int errorCode) {
                try {
                    Logger.debug("Download traffic, file [%s], traffic [%d], error [%d]",
                            new Object[]{downloadEntry.getFileName(), Long.valueOf(downloadSize), Integer.valueOf(errorCode)});

                    // A report with zero or negative size produces no event, even when errorCode
                    // is set.
                    if (downloadSize > 0L) {
                        JSONObject jsonObject = new JSONObject();

                        JsonHelper.put(jsonObject, EventField.FILE_NAME, downloadEntry.getFileName());
                        JsonHelper.put(jsonObject, EventField.URL_PATH, downloadEntry.url);
                        JsonHelper.put(jsonObject, EventField.TOTAL_FILE_SIZE, downloadEntry.totalBytes);
                        JsonHelper.put(jsonObject, EventField.DOWNLOADED_SIZE, downloadEntry.downloadedBytes);
                        JsonHelper.put(jsonObject, EventField.DATA_USAGE, downloadSize);
                        // The try count is derived from the entry priority: a priority of 1 is
                        // reported as 2 and a priority of 3 as 0.
                        JsonHelper.put(jsonObject, EventField.TRY_COUNT, 3 - downloadEntry.priority);
                        JsonHelper.put(jsonObject, EventField.ERROR_CODE, errorCode);

                        Bundle bundle = new Bundle();

                        // Event bundles carry the EventType ordinal under "type", and onEvent
                        // decodes it with values()[...], so sender and receiver rely on the same
                        // enum order.
                        bundle.putInt("type", EventDispatcher.EventType.SDK_DOWNLOAD_TRAFFIC.ordinal());
                        bundle.putLong("download_traffic", downloadSize);
                        bundle.putString("props", jsonObject.toString());

                        dispatcher.dispatch(bundle);
                    }
                }
                catch (Exception e) {
                    Logger.error(e);
                }
            }
        };
        ConfigUpdater configUpdater = new ConfigUpdater(sdkConfig, downloadListener);
        DepthResolver depthResolver = new DepthResolver(SdkConfig.developEnabled);
        LoopResolver loopResolver = new LoopResolver(SdkConfig.developEnabled);

        // The fetch scheduler gets the same prefetch timer that the prefetch scheduler uses as its
        // decision timer below.
        adRequester = new FetchScheduler(SdkConfig.developEnabled, appContext, downloadManager, requestManager, dispatcher, depthResolver, loopResolver);
        adRequester.prefetchTimer = viewabilityTimer;
        viewabilityChecker = new FetchPlanner(SdkConfig.developEnabled, sdkConfig.getAppConfig(), requestManager.getFrequencyCache(), requestManager);
        // The prefetch scheduler is assembled field by field with the dispatcher, repository,
        // filter, timer, downloader, request state, traffic listener, planner and fetch scheduler
        // before the engine takes it.
        requestContext = new PrefetchScheduler();
        requestContext.logEnabled = SdkConfig.developEnabled;
        requestContext.context = appContext;
        requestContext.mediaCache = dispatcher;
        requestContext.repository = requestManager;
        requestContext.constraints = assetFilter;
        requestContext.decisionTimer = viewabilityTimer;
        requestContext.downloader = downloadManager;
        requestContext.config = requestState;
        requestContext.downloadListener = downloadListener;
        requestContext.sectionHolder = viewabilityChecker;
        requestContext.consumer = adRequester;
        // The engine receives the shared dispatcher, session, repository, prefetch scheduler,
        // config updater, thread pool, reporter, HTTP executor, downloader and request state.
        adEngine = new EventDispatcher2(appContext, dispatcher, sdkConfig, requestManager, requestContext, configUpdater, threadPool, eventReporter, httpExecutor, downloadManager, requestState);
        // These back-references are set only after the engine exists, because its constructor
        // needs the config updater and repository first.
        configUpdater.sdkContext = adEngine;
        requestManager.sdkConfig = adEngine;
        requestManager.sessionInfo = adEngine.callbacks;
        requestManager.networkFetcher = eventReporter;
        requestManager.adCache = httpExecutor;

        // Start the repository worker thread
        requestManager.handlerThread.start();

        // getLooper on a HandlerThread waits for that thread's looper, so the start just above
        // must come first; on an unstarted thread it returns null.
        Looper repositoryLooper = requestManager.handlerThread.getLooper();

        requestManager.handler = new RepositoryHandler(requestManager, repositoryLooper);

        // In test mode, the session's preview ad is added once to the repository's ad list and
        // marked as needing its creative. previewLoaded keeps a second pass from adding it again.
        if (requestManager.sessionInfo != null && requestManager.sessionInfo.isTestMode() && !requestManager.previewLoaded) {
            final AdModel newProfile = sdkConfig.previewAd;
            if (newProfile != null) {
                requestManager.adList.add(newProfile);

                final AdDatabase.CachedAd cachedAd = new AdDatabase.CachedAd();

                cachedAd.campaignId = newProfile.campaignId;
                cachedAd.state = AdModel.AdState.NEED_CREATIVE.ordinal();
                requestManager.campaignStatus.put(newProfile.campaignId, cachedAd);
            }

            requestManager.previewLoaded = true;
        }

        // Start the engine worker thread and wire the prefetch components to it
        adEngine.handlerThread.start();

        // Uses the same start-then-getLooper ordering as the repository thread.
        Looper engineLooper = adEngine.handlerThread.getLooper();

        adEngine.handler = new DispatchHandler(adEngine, engineLooper);

        AppConfig engineConfig = adEngine.adConfig.getAppConfig();
        // getDir with mode 0 gives a private app directory, creating it if absent; it is handed to
        // the task manager along with the engine handler and config.
        File eventDir = adEngine.context.getDir("I2WEVENTS", 0);

        if (adEngine.taskManager != null) {
            adEngine.taskManager.init(adEngine.handler, engineConfig, eventDir, adEngine.settings, adEngine.adConfig.testMode);
        }

        PrefetchScheduler prefetchScheduler = adEngine.dataStore;

        // The engine callbacks become the shared object for the prefetch scheduler, its planner
        // and its fetch consumer, so all three see the same instance.
        prefetchScheduler.dtPvid = adEngine.callbacks;
        prefetchScheduler.sectionHolder.config = prefetchScheduler.dtPvid;
        prefetchScheduler.consumer.requestContext = prefetchScheduler.dtPvid;
        // The callback is attached before reload().
        adEngine.dataStore.listener = new ProfileReadyCallback(adEngine);
        adEngine.dataStore.reload();

        PrefetchScheduler startedScheduler = adEngine.dataStore;
        Handler engineHandler = adEngine.handler;

        // The fetch consumer and decision timer post to the engine thread, and the timer's loader
        // is built on the same started scheduler.
        startedScheduler.consumer.handler = engineHandler;
        startedScheduler.decisionTimer.handler = engineHandler;
        startedScheduler.decisionTimer.loader = new DecisionTimeoutRefetcher(startedScheduler);

        // The ad server starts with an empty group map, then dispatches the ad list and the asset
        // config.
        adManager = new AdServer(adEngine, sdkConfig, bitmapCache);
        adManager.setGroups(new HashMap<String, AdQueue>());
        adManager.dispatchAdList();
        adManager.dispatchAssetConfig();
        impressionHandler = new TaskScheduler(adEngine.handler);
        clickHandler = new TaskScheduler(adEngine.handler);
        eventTracker = new TriggerThrottle(sdkConfig, dispatcher);

        // The throttle interval comes from the tracking guard time when a config exists; onEvent
        // updates it again on DATA_SERVING_CFG_CHANGED.
        if (sdkConfig.getAppConfig() != null) {
            eventTracker.minIntervalMillis = sdkConfig.getAppConfig().trackingGuardTime;
        }

        // Both engine-thread schedulers are handed to the ad server only when it reports enabled;
        // a disabled server gets neither from here.
        if (adManager.enabled) {
            adManager.taskScheduler = impressionHandler;
        }

        if (adManager.enabled) {
            adManager.timeoutScheduler = clickHandler;
        }

        // Register event listeners
        dispatcher.addListener(sdkConfig);
        // Registering this instance is what lets onEvent receive its three subscribed types.
        dispatcher.addListener(this);
        dispatcher.addListener(adEngine);
        dispatcher.addListener(adManager);

        networkMonitor = new AdScheduler(appContext);
        // Viewability defaults to on without a config; onEvent updates it when the serving config
        // changes.
        networkMonitor.enabled = sdkConfig.getAppConfig() != null ? sdkConfig.getAppConfig().viewabilityEnabled : true;

        dispatcher.addListener(networkMonitor);

        try {
            int networkType = NetworkHelper.getNetworkType(appContext);

            Logger.debug("Update network status [%s]", new Object[]{NetworkHelper.getNetworkName(networkType)});

            // A network type of 0 dispatches nothing. Any exception here is ignored, and
            // initialization continues.
            if (networkType != 0) {
                Bundle bundleNetChanged = new Bundle();
                bundleNetChanged.putInt("type", EventDispatcher.EventType.NETWORK_CHANGED.ordinal());
                bundleNetChanged.putInt("network_type", networkType);
                dispatcher.dispatch(bundleNetChanged);
            }
        }
        catch (Exception e) {
        }

        // Session tracking uses a main-thread handler. This class's onResume and onPause drive the
        // timer, which calls back into these four methods.
        activityMonitor = new ViewTimer(new Handler(appContext.getMainLooper()), new ViewTimer.TimerListener() {
            @Override
            public final void onStart() {
                try {
                    // A new session clears the engine counters and re-initialises the device id
                    // before SESSION_START is dispatched.
                    adEngine.clearCounters();
                    adEngine.initDeviceId();

                    Bundle bundle = new Bundle();
                    bundle.putInt("type", EventDispatcher.EventType.SESSION_START.ordinal());
                    dispatcher.dispatch(bundle);
                }
                catch (Throwable t) {
                    Logger.error(t);
                }
            }

            @Override
            public final void onStop(final int visibleTime) {
                try {
                    Bundle bundleSessionEnd = new Bundle();
                    bundleSessionEnd.putInt("type", EventDispatcher.EventType.SESSION_END.ordinal());
                    // The visible time the timer passes in is sent as the session duration.
                    bundleSessionEnd.putInt("duration", visibleTime);
                    dispatcher.dispatch(bundleSessionEnd);
                }
                catch (Throwable t) {
                    Logger.error(t);

                    if (adEngine != null) {
                        // If dispatching the session end throws, the engine state is set to 2.
                        adEngine.sdkState = 2;
                    }
                }
            }

            @Override
            public final void onResume() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", EventDispatcher.EventType.ACTIVITY_RESUME.ordinal());
                    dispatcher.dispatch(bundle);

                    // Publisher listeners hear the resume after the SDK event has been dispatched;
                    // collected references are skipped.
                    if (activityListeners != null) {
                        for (SoftReference<ActivityStatusListener> listenerWrapper : activityListeners) {
                            ActivityStatusListener listener = listenerWrapper.get();

                            if (listener != null) {
                                listener.onActivityResume();
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    Logger.error(t);
                }
            }

            @Override
            public final void onPause() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", EventDispatcher.EventType.ACTIVITY_PAUSE.ordinal());
                    dispatcher.dispatch(bundle);

                    if (activityListeners != null) {
                        for (SoftReference<ActivityStatusListener> listenerWrapper : activityListeners) {
                            ActivityStatusListener listener = listenerWrapper.get();

                            if (listener != null) {
                                listener.onActivityPause();
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    Logger.error(t);
                }
            }
        });

        // SDK_INIT is sent only after every listener above has been registered with the
        // dispatcher.
        Bundle bundle = new Bundle();
        bundle.putInt("type", EventDispatcher.EventType.SDK_INIT.ordinal());
        dispatcher.dispatch(bundle);

        executor = Executors.newSingleThreadExecutor();
        deepLinkHandler = new DeepLinkHandler(appContext);
        deepLinkHandler.init(appContext, sdkConfig, dispatcher);

        // Tracks campaigns whose ad views are attached; sendAttachState keeps it updated.
        activeCampaignIds = new HashSet<String>();

        // In test mode, an ad list change is announced right away.
        if (sdkConfig.testMode) {
            Bundle bundleAppListChanged = new Bundle();
            bundleAppListChanged.putInt("type", EventDispatcher.EventType.DATA_ADLIST_CHANGED.ordinal());
            dispatcher.dispatch(bundleAppListChanged);
        }

        // Constructing the receiver registers it for connectivity broadcasts.
        connectivityReceiver = new ConnectivityReceiver();
        // Set after every component above exists; the flush posted next replays calls queued while
        // initialization ran.
        initialized = true;

        // Posted so that queued tasks run on the main thread, even when initialize ran on the
        // constructor's background thread.
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                flushPendingTasks();
            }
        });
    }

    /**
     * Creates the instance on the first call, with mode 1 for test mode or 0 otherwise. Later
     * calls keep the existing instance, ignore the passed context and only switch its mode through
     * setMode.
     */
    public static synchronized AdSdk getInstance(Context ctx, boolean testMode) {
        if (instance == null) {
            instance = new AdSdk(ctx, testMode ? 1 : 0);
        }
        else {
            instance.setMode(testMode);
        }

        return instance;
    }

    /**
     * Creates the instance with mode -1 if none exists; an existing instance is returned
     * unchanged, whatever its mode.
     */
    public static synchronized AdSdk getInstance(Context ctx) {
        if (instance == null) {
            instance = new AdSdk(ctx, -1);
        }

        return instance;
    }

    /**
     * Returns true when the session reports blocked or the device check failed. It returns false
     * otherwise, before the session exists, or on any error. The device check result is cached in
     * networkStatus once it completes, so later calls skip it.
     */
    public final boolean isAvailable() {
        try {
            if (sdkConfig == null) {
                return false;
            }

            if (networkStatus == 0) {
                if (DeviceChecker.check(appContext)) {
                    networkStatus = 1;
                }
                else {
                    networkStatus = 2;
                }
            }

            return sdkConfig.isBlocked() || networkStatus == 2;
        }
        catch (Throwable t) {
            Logger.error(t);
        }

        return false;
    }

    /**
     * A task added before initialization waits, because the flush posted here returns early until
     * initialized is true and initialize posts another flush when it finishes. After
     * initialization, the task runs on a later main-thread message.
     */
    public final void postTask(Task2 task) {
        synchronized (this) {
            pendingTasks.add(task);
        }

        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                flushPendingTasks();
            }
        });
    }

    /**
     * Always records the mode, so it also applies to an initialization that has not run yet; the
     * session's test mode changes only once the SDK is enabled and initialized.
     */
    private synchronized void setMode(boolean testMode) {
        mode = testMode ? 1 : 0;

        if (!enabled || !initialized) {
            return;
        }

        if (sdkConfig != null) {
            sdkConfig.setTestMode(testMode);
        }
    }

    /**
     * Returns 0 until the SDK is ready; otherwise, milliseconds since boot, a clock that keeps
     * counting through deep sleep.
     */
    public final long getElapsedTime() {
        if (!enabled || !initialized) {
            return 0L;
        }

        return SystemClock.elapsedRealtime();
    }

    public final void setActivePlacement(String placementId) {
        if (!enabled || !initialized) {
            return;
        }

        if (placementId == null) {
            return;
        }

        sendActivePlacements(new String[]{placementId});
    }

    /**
     * Dispatches an ACTIVE_PLACEMENT event with the ids as a string array; setActivePlacement
     * wraps a single non-null id into it.
     */
    private void sendActivePlacements(final String[] placementIds) {
        if (!enabled || !initialized) {
            return;
        }

        Logger.info(SdkConfig.sdkName, "Set active placements: %s", new Object[]{Arrays.toString(placementIds)});

        Bundle bundle = new Bundle();
        bundle.putInt("type", EventDispatcher.EventType.ACTIVE_PLACEMENT.ordinal());
        bundle.putStringArray("placement", placementIds);
        dispatcher.dispatch(bundle);
    }

    /**
     * Must be paired with onPause. Calls made before initialization are queued and replayed in
     * order once it completes. activeCount is not clamped, so an extra onPause leaves it below
     * zero and the next resume does not count as the first.
     */
    public final void onResume() {
        if (!enabled) {
            return;
        }

        if (!initialized) {
            postTask(new Task2() {
                @Override
                public final void execute() {
                    AdSdk.this.onResume();
                }
            });

            return;
        }

        ViewTimer timer = activityMonitor;

        // The first resumed activity starts the session
        if (timer.activeCount++ == 0) {
            // The count is tested before it is incremented, so only a move from 0 to 1 notifies
            // the timer listener of the resume.
            if (timer.listener != null) {
                timer.listener.onResume();
            }

            // Only a zero start time calls onStart, cancels any queued report and stamps a new
            // start time. A non-zero start time skips all three, so no SESSION_START is
            // dispatched.
            if (timer.startTime == 0L) {
                if (timer.listener != null) {
                    timer.listener.onStart();
                }

                timer.handler.removeCallbacks(timer.reportRunnable);
                timer.startTime = System.currentTimeMillis();
            }
        }

        Logger.info("APP_STATE", "ActivityResume - count: %s", new Object[]{String.valueOf(timer.activeCount)});
    }

    public final void onPause() {
        if (!enabled) {
            return;
        }

        if (!initialized) {
            postTask(new Task2() {
                @Override
                public final void execute() {
                    AdSdk.this.onPause();
                }
            });

            return;
        }

        ViewTimer timer = activityMonitor;

        // The last paused activity schedules the session end
        if (--timer.activeCount == 0) {
            if (timer.listener != null) {
                timer.listener.onPause();
            }

            // The previous report is removed before reposting, so repeated last pauses leave a
            // single report due 2000 ms after the latest one.
            timer.handler.removeCallbacks(timer.reportRunnable);
            timer.handler.postDelayed(timer.reportRunnable, 2000L);
        }

        Logger.info("APP_STATE", "ActivityPause - count: %s", new Object[]{String.valueOf(timer.activeCount)});
    }

    /**
     * Looks up the placement info, which may be null, and lets the app config choose the unit
     * config from it and the id. Returns null before initialization or without a config.
     */
    public final AdBreakResolver.ActionListener getPlacementConfig(String placementId) {
        if (!enabled || !initialized) {
            return null;
        }

        PlacementInfo settings = getPlacementInfo(placementId);

        if (sdkConfig == null || sdkConfig.getAppConfig() == null) {
            return null;
        }

        return sdkConfig.getAppConfig().findUnitConfig(settings, placementId);
    }

    /**
     * Returns the chosen unit's ad breaks. Returns null when there is no unit, no ad-break info,
     * or the SDK is not ready.
     */
    public final List<CEAdBreak> getAdBreaks(String placementId) {
        if (!enabled || !initialized) {
            return null;
        }

        AdBreakResolver.ActionListener unit = getPlacementConfig(placementId);

        if (unit != null && unit.adBreakInfo != null) {
            return unit.adBreakInfo.adBreaks;
        }

        return null;
    }

    /**
     * Passes on only intents whose data URI host is one of the two hosts checked below; other
     * links, missing data or a null activity are ignored.
     */
    public final void handleDeepLink(Activity activity) {
        if (!enabled) {
            return;
        }

        if (activity == null) {
            return;
        }

        DeepLinkHandler handler = deepLinkHandler;
        Intent intent = activity.getIntent();

        if (intent != null && intent.getData() != null) {
            String host = intent.getData().getHost();

            if (host != null && (host.equals("adpreview") || host.equals("crystalexpress"))) {
                handler.handle(intent.getData(), activity, sdkConfig, dispatcher);
            }
        }
    }

    /** Ends a preview whose download failed. */
    public final void cancelPreview() {
        if (sdkConfig != null) {
            sdkConfig.previewEnabled = false;
        }
    }

    /** The publisher's listener of every ad's impression and click; held weakly. */
    public final void setEventListener(ADEventListener listener) {
        eventListener = new WeakReference<ADEventListener>(listener);
    }

    /**
     * Only IMPRESSION and CLICK reach the publisher, and nothing is sent when no listener was set
     * or it has been collected. Callbacks run on the single-thread executor, so they leave the
     * caller's thread and arrive in submission order.
     */
    private void notifyListener(int adId, TrackingEvent event, TriggerResponse param) {
        ADEventListener listener = null;

        if (eventListener != null) {
            listener = eventListener.get();
        }

        if (listener == null) {
            return;
        }

        switch (event) {
        case IMPRESSION:
            executor.execute(new ImpressionRunnable(listener, adId));
            break;
        case CLICK:
            String clickData = null;

            if (param != null) {
                // Click data comes from the trigger response when there is one; otherwise the
                // click carries null data.
                clickData = param.getData();
            }

            executor.execute(new ClickRunnable(listener, adId, clickData));
            break;
        default:
            break;
        }
    }

    /**
     * Fills in the audiences, hands the request to the throttle, then notifies the publisher with
     * the ad id and the trigger response for the request's unit and format. The notification does
     * not depend on what the throttle did with the request.
     */
    public final void trackEvent(final String placementId, final TriggerThrottle.TriggerRequest triggerRequest) {
        if (!enabled || !initialized) {
            return;
        }

        if (sdkConfig != null) {
            triggerRequest.excludedIds = sdkConfig.getAudiences();
        }

        eventTracker.dispatchTrigger(placementId, triggerRequest);

        notifyListener(triggerRequest.adFormatInfo.getAdId(), triggerRequest.formatType, triggerRequest.adFormatInfo.getTriggerResponse(triggerRequest.adUnitId, triggerRequest.formatType));
    }

    /**
     * Builds the event bundle from every argument through EventBundleFactory and dispatches it;
     * nothing happens before initialization.
     */
    public final void sendAdEvent(String sdkName, String version, boolean fullSdk, AdModel model,
            int messageType, int messageData, int displayWitdh, int displayHeight, long startTime,
            int fps, int track, long impTimestamp, long modelId,
            int loadingTime, long clickTimestamp, InternalRequestInfo requestInfo) {
        if (!enabled || !initialized) {
            return;
        }

        Bundle bundle = EventBundleFactory.create(sdkName, version, fullSdk, model, messageType, messageData, displayWitdh, displayHeight, startTime, fps, track, impTimestamp, modelId, loadingTime, clickTimestamp, requestInfo);

        dispatcher.dispatch(bundle);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Needs only enabled and the dispatcher, which exists from the start of initialize, so it can
     * report while initialization is still running. The token is returned unchanged in every case.
     */
    public final String sendAdRequest(String token, final String placementId, final int requestResult, int rawResponseSize,
            long requestToReadyDuration, int resultAdCount, String appSessionId, long appRequestToken, int errorCode, int sequenceNumber, long adBreakSequence,
            final InternalRequestInfo requestInfo) {
        if (!enabled || dispatcher == null) {
            return token;
        }

        Bundle bundleAdRequest = new Bundle();

        bundleAdRequest.putInt("type", EventDispatcher.EventType.AD_REQUEST.ordinal());
        bundleAdRequest.putString("placement", placementId);
        bundleAdRequest.putInt("place", requestResult);
        bundleAdRequest.putString("token", token);
        bundleAdRequest.putInt("result", rawResponseSize);
        // The duration argument is treated as an elapsedRealtime timestamp: taken at 48,500 ms
        // with the clock now at 50,000 ms, elapsed_time is 1,500 ms.
        bundleAdRequest.putLong("elapsed_time", SystemClock.elapsedRealtime() - requestToReadyDuration);
        bundleAdRequest.putInt("serial_no", resultAdCount);
        bundleAdRequest.putString("app_session", appSessionId);
        bundleAdRequest.putLong("app_req_token", appRequestToken);
        bundleAdRequest.putInt("seq_no", errorCode);
        bundleAdRequest.putInt("ad_break_type", sequenceNumber);
        bundleAdRequest.putLong("ad_break_value", adBreakSequence);
        bundleAdRequest.putParcelable("request_info", requestInfo);
        dispatcher.dispatch(bundleAdRequest);

        return token;
    }

    /**
     * Checks only that the dispatcher exists, not enabled or initialized.
     */
    public final void sendAppRequest(long sessionTimestamp, String appSessionId, String echoedAppSession, long requestDuration, int imageId, InternalRequestInfo requestInfo) {
        if (dispatcher == null) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putInt("type", EventDispatcher.EventType.APP_REQUEST.ordinal());
        bundle.putLong("app_req_token", sessionTimestamp);
        bundle.putString("placement", appSessionId);
        bundle.putString("ad_breaks", echoedAppSession);
        bundle.putLong("ctd", requestDuration);
        bundle.putInt("code", imageId);
        bundle.putParcelable("request_info", requestInfo);

        dispatcher.dispatch(bundle);
    }

    /**
     * Dispatches a TASK_BACKGROUND_FETCH event with no other data.
     */
    public final void sendBackgroundFetch() {
        if (!enabled || !initialized) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putInt("type", EventDispatcher.EventType.TASK_BACKGROUND_FETCH.ordinal());
        dispatcher.dispatch(bundle);
    }

    /**
     * Returns null for a null id or before initialization; otherwise, the session's info for the
     * id, which may itself be null.
     */
    public final PlacementInfo getPlacementInfo(String placementId) {
        if (!enabled || !initialized) {
            return null;
        }

        if (placementId == null) {
            return null;
        }

        PlacementInfo info = sdkConfig.getPlacementInfo(placementId);

        return info;
    }

    /**
     * Resets the engine's fetcher; does nothing until initialized.
     */
    public final void refreshConfig() {
        if (!enabled || !initialized) {
            return;
        }

        adEngine.resetFetcher();
    }

    public final boolean isTestMode() {
        if (!enabled || !initialized) {
            return false;
        }

        return sdkConfig.testMode;
    }

    @Override
    public final void onEvent(Bundle bundle) {
        try {
            if (!enabled || !initialized) {
                return;
            }

            // The ordinal is mapped back through values(); a value outside the enum range throws
            // and is logged by the outer catch.
            EventDispatcher.EventType event = EventDispatcher.EventType.values()[bundle.getInt("type")];

            // Re-reads the config so the tracking throttle interval and the viewability flag
            // follow the new serving config; a null config leaves both unchanged.
            if (event == EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED) {
                AppConfig cfg = getConfig();

                if (cfg != null) {
                    eventTracker.minIntervalMillis = cfg.trackingGuardTime;
                    networkMonitor.enabled = cfg.viewabilityEnabled;
                }
            }
            else if (event == EventDispatcher.EventType.SDK_ERROR) {
                if (sdkConfig == null || sdkConfig.getAppConfig() == null) {
                    return;
                }

                // Only a sampled share of errors is reported
                if (new Random().nextDouble() * 1.0 + 0.0 < sdkConfig.getAppConfig().errorReportRatio) {
                    // nextDouble lies in [0, 1), so a ratio of 0.1 reports about one error in ten,
                    // a ratio of 1 or more reports all of them, and 0 or less reports none. A
                    // missing message or reason becomes an empty string.
                    String errorMsg = bundle.getString("error_message", "");
                    String errorReason = bundle.getString("error_reason", "");
                    ArrayList<String> stackTrace = bundle.getStringArrayList("error_stack");
                    EventReporter reporter = adEngine.taskManager;

                    try {
                        reporter.send(reporter.createEvent(TrackingEvent.ERROR, EventSource.APP)
                                .put(EventField.ERROR_REASON, errorReason)
                                .put(EventField.ERROR_MESSAGE, errorMsg)
                                .put(EventField.ERROR_STACK, new JSONArray(stackTrace)));
                    }
                    catch (JSONException e) {
                        Logger.error(e);
                    }
                }
            }
            else if (event == EventDispatcher.EventType.SDK_SHUT_DOWN) {
                // Clearing enabled first makes later public calls and later onEvent deliveries
                // return early. The engine is then flagged, and its prefetch scheduler is shut
                // down.
                enabled = false;
                adEngine.isShutDown = true;
                adEngine.dataStore.shutDown();
            }
        }
        catch (Throwable t) {
            Logger.error(t);
        }
    }

    @Override
    public final List<EventDispatcher.EventType> getEventTypes() {
        return Arrays.asList(subscribedEvents);
    }

    /**
     * Treats the id as allowed whenever the SDK is disabled or the capper or session is missing;
     * otherwise it is allowed only if the frequency capper says it is not capped.
     */
    public final boolean isPlacementAllowed(String unitOrPlacementId) {
        if (!enabled || placementRegistry == null || sdkConfig == null) {
            return true;
        }

        return !placementRegistry.isCapped(unitOrPlacementId);
    }

    /**
     * Records a showing time under up to two frequency keys. For example, with a non-zero
     * impression delay for placement P of unit U, the key made from U and P gets the time. With a
     * non-zero impression window for U, the key made from U and a null placement gets it too. A
     * limit of 0 skips its key.
     */
    public final void refreshPlacement(String placementId, long currentTimeMillis) {
        if (!enabled || placementRegistry == null) {
            return;
        }

        // The unit id comes from the capper's placement info. An unknown placement, an empty id or
        // a missing tracker config stops here without recording anything.
        PlacementInfo placementInfo = placementRegistry.getAdInfo(placementId);
        String adUnitId = null;

        if (placementInfo != null) {
            adUnitId = placementInfo.unitId;
        }

        if (placementRegistry.trackerConfig == null || StringUtils.isEmpty(adUnitId) || StringUtils.isEmpty(placementId)) {
            return;
        }

        // Reads the current app config through the singleton, which, once created, returns the
        // existing instance.
        AppConfig config = AdSdk.getInstance(placementRegistry.context).getConfig();

        if (config == null || config.adServingConfig == null) {
            return;
        }

        long limit = config.getImpressionDelay(placementId);

        if (limit != 0L) {
            String key = FrequencyCapper.makeKey(adUnitId, placementId);

            placementRegistry.recordShown(key, currentTimeMillis);
        }

        limit = config.getImpressionWindow(adUnitId);

        if (limit != 0L) {
            String key = FrequencyCapper.makeKey(adUnitId, null);

            placementRegistry.recordShown(key, currentTimeMillis);
        }
    }

    public final String getAppId() {
        if (!enabled || !initialized) {
            return null;
        }

        AppConfig config = getConfig();

        if (config != null && config.adServingConfig != null) {
            return config.adServingConfig.appId;
        }

        return null;
    }

    /**
     * Returns null when disabled or before the session exists; unlike most getters, it does not
     * require initialized.
     */
    public final AppConfig getConfig() {
        if (!enabled || sdkConfig == null) {
            return null;
        }

        return sdkConfig.getAppConfig();
    }

    /**
     * Returns early when the size already matches, so the session is written and the cache resized
     * only on a real change, with the session updated first.
     */
    public final void setBitmapCacheSize(int maxSize) {
        if (!enabled) {
            return;
        }

        if ((long) bitmapCache.memoryCache.maxSize() == maxSize) {
            return;
        }

        sdkConfig.setBitmapCacheSize(maxSize);
        bitmapCache.resize(maxSize);
        Logger.info(SdkConfig.sdkName, "Maximum bitmap cache size: %s", new Object[]{String.valueOf(maxSize)});
    }

    public final boolean isDisabled() {
        return !enabled;
    }

    /**
     * Audiences are stored in the session even when null or empty; only the log line differs.
     */
    public final void setAudience(List<String> audiences) {
        if (!enabled) {
            return;
        }

        if (sdkConfig == null) {
            return;
        }

        sdkConfig.setAudiences(audiences);

        if (audiences == null || audiences.size() == 0) {
            Logger.info(SdkConfig.sdkName, "Audience targeting is empty", new Object[0]);

            return;
        }

        StringBuilder audienceMessage = new StringBuilder();

        for (String audience : audiences) {
            audienceMessage.append(audience).append(",");
        }

        // Drops the trailing comma, so ["a", "b"] builds "a,b," and becomes "a,b". The empty case
        // has already returned, so the length is at least 2 here.
        audienceMessage.setLength(audienceMessage.length() - 1);

        String message = String.format("AudienceTargeting : set [%s]", audienceMessage.toString());

        Logger.info(SdkConfig.sdkName, message, new Object[0]);
    }

    /**
     * Returns false when disabled or before the engine exists; otherwise, the engine decides for
     * the id and interface type.
     */
    public final boolean canLoad(String placementOrAdUnitId, String interfaceType) {
        if (!enabled || adEngine == null) {
            return false;
        }

        return adEngine.canShowAd(placementOrAdUnitId, interfaceType);
    }

    /**
     * Clears the previous weak reference before replacing it; passing null only clears it.
     */
    public final void setViewContext(Object context) {
        if (!enabled) {
            return;
        }

        if (adEngine.activityRef != null) {
            adEngine.activityRef.clear();
        }

        if (context != null) {
            adEngine.activityRef = new WeakReference<Object>(context);
        }
    }

    /**
     * Before initialization, the attach state is queued as a task and replayed on the main thread
     * afterwards, holding on to the model until then.
     */
    public final void setAdAttached(final boolean isAttach, final AdModel model) {
        if (!enabled) {
            return;
        }

        if (!initialized) {
            postTask(new Task2() {
                @Override
                public final void execute() {
                    sendAttachState(isAttach, model);
                }
            });

            return;
        }

        sendAttachState(isAttach, model);
    }

    /**
     * Dispatches the attach state as 1 or 0, then updates activeCampaignIds. The set holds each
     * campaign id once, so one detach removes the id even if another view of that campaign is
     * still attached.
     */
    private void sendAttachState(boolean isAttach, AdModel model) {
        Bundle bundle = new Bundle();

        bundle.putInt("type", EventDispatcher.EventType.AD_VIEW_ATTACHED_TO_WINDOW_STATE.ordinal());
        bundle.putInt("adid", model.getAdId());
        bundle.putString("campaign_id", model.campaignId);
        bundle.putInt("result", isAttach ? 1 : 0);
        dispatcher.dispatch(bundle);

        if (isAttach) {
            activeCampaignIds.add(model.campaignId);
        }
        else {
            activeCampaignIds.remove(model.campaignId);
        }
    }

    /**
     * Returns an empty object when disabled. The device id is added only once the session exists,
     * and a failing put leaves the keys written before it.
     */
    public final JSONObject getSdkInfo() {
        JSONObject responseData = new JSONObject();

        if (!enabled) {
            return responseData;
        }

        try {
            responseData.put("sdk_version", AppInfo.getSdkVersion());
            responseData.put("os_version", AppInfo.getOsVersion());

            if (sdkConfig != null) {
                responseData.put("device_id", sdkConfig.deviceId);
            }
        }
        catch (Exception e) {
            Logger.error(e);
        }

        return responseData;
    }

    /**
     * Wraps only the first request, with the current audiences and a preload count of 1, and
     * dispatches it with is_internal set to 0.
     */
    public final void preload(RequestInfo[] allRequests) {
        if (!enabled) {
            return;
        }

        InternalRequestInfo[] batchRequests = new InternalRequestInfo[1];

        // Only the first request is preloaded
        for (int requestIndex = 0; requestIndex <= 0; ++requestIndex) {
            batchRequests[0] = new InternalRequestInfo(allRequests[0].getPlacement(), getAudience(), allRequests[0]);
            batchRequests[0].setPreloadCount(1);
        }

        sendPreload(batchRequests, 0);
    }

    /**
     * Sends the requests as a parcelable array, with the type stored under "is_internal".
     */
    public final void sendPreload(InternalRequestInfo[] requests, int type) {
        if (!enabled) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putInt("type", EventDispatcher.EventType.PRELOAD.ordinal());
        bundle.putParcelableArray("request_info", requests);
        bundle.putInt("is_internal", type);
        dispatcher.dispatch(bundle);
    }

    /**
     * Returns false when disabled or before the session exists; otherwise, the session decides.
     */
    public final boolean isSdkReady() {
        if (!enabled || sdkConfig == null) {
            return false;
        }

        return sdkConfig.isReady();
    }

    /**
     * Uses the same clear-then-replace rule as setViewContext, applied to the engine's listener
     * reference.
     */
    public final void setOverlayContext(Object context) {
        if (!enabled) {
            return;
        }

        if (adEngine.listenerRef != null) {
            adEngine.listenerRef.clear();
        }

        if (context != null) {
            adEngine.listenerRef = new WeakReference<Object>(context);
        }
    }

    /**
     * Needs only initialization and the session; unlike the other getters, it does not check
     * enabled.
     */
    public final List<String> getAudience() {
        if (!initialized || sdkConfig == null) {
            return null;
        }

        return sdkConfig.getAudiences();
    }

    /**
     * Returns a fresh random ten-character string on every call.
     */
    public static String generateToken() {
        return StringUtils.randomString(10);
    }

    /**
     * Takes the whole queue under the lock and replaces it, so tasks added meanwhile go into the
     * new list and are handled by their own flush. Each task becomes its own main-thread message
     * in queue order, and a throwing task is logged without stopping the rest.
     */
    private void flushPendingTasks() {
        try {
            // Returns early until initialized, leaving the queue in place for the flush that
            // initialize posts.
            if (!initialized) {
                return;
            }

            List<Task2> tasks;

            synchronized (this) {
                tasks = pendingTasks;
                pendingTasks = new ArrayList<Task2>();
            }

            // An empty queue returns here without logging.
            if (tasks.size() == 0) {
                return;
            }

            if (SdkConfig.developEnabled) {
                Logger.warn("flush " + tasks.size());
            }

            for (final Task2 task : tasks) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            task.execute();
                        }
                        catch (Throwable t) {
                            Logger.error(t);
                        }
                    }
                });
            }
        }
        catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Delivers a click to the publisher listener with the ad id as a string; anything the listener
     * throws is swallowed.
     */
    final class ClickRunnable implements Runnable {
        final ADEventListener listener;
        final int adId;
        final String clickData;

        public ClickRunnable(ADEventListener listener, int adId, String clickData) {
            this.listener = listener;
            this.adId = adId;
            this.clickData = clickData;
        }

        @Override
        public final void run() {
            try {
                listener.onAdClick(String.valueOf(adId), clickData);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Delivers an impression the same way, with the ad id as a string; exceptions from the
     * listener are swallowed.
     */
    final class ImpressionRunnable implements Runnable {
        final ADEventListener listener;
        final int adId;

        public ImpressionRunnable(ADEventListener listener, int adId) {
            this.listener = listener;
            this.adId = adId;
        }

        @Override
        public final void run() {
            try {
                listener.onAdImpression(String.valueOf(adId));
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Registers itself with the application context when constructed; if registration throws, the
     * error is ignored and no connectivity events follow.
     */
    final class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityReceiver() {
            try {
                IntentFilter connectivityFilter = new IntentFilter();

                connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                appContext.registerReceiver(this, connectivityFilter);
            }
            catch (Exception e) {
            }
        }

        @Override
        public final void onReceive(Context ctx, Intent intent) {
            try {
                // Turns only CONNECTIVITY_CHANGE into a CONNECTIVITY_ACTION event, with no network
                // details; a null action throws and is logged.
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    Bundle bundle = new Bundle();

                    bundle.putInt("type", EventDispatcher.EventType.CONNECTIVITY_ACTION.ordinal());
                    dispatcher.dispatch(bundle);
                }
            }
            catch (Exception e) {
                Logger.error(e);
            }
        }
    }
}
