/*
 * Refreshes the SDK's remote configuration in stages. A jdeferred promise chain passes one shared
 * FlowTracker through geo info, ad serving config and placement hierarchy in turn. It then starts
 * four branches together: the asset zip download, the ad source fetch followed by either hotpatch
 * or script prepare, tag settings, and audience tags. Each step records its start, end and result
 * in the tracker and reports failure by resolving with a FAILED mark rather than rejecting. The
 * `updating` flag, guarded by the instance lock, allows one run at a time, and sdkContext must be
 * assigned before updateConfig because the handler, network client and repository all come from
 * it.
 */
package com.elderix.sdk.layout;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.elderix.script.engine.ScriptEngine;
import org.jdeferred.DoneCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.Environment2;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.contract.DownloadListener;
import com.elderix.sdk.controller.EventDispatcher.EventType;
import com.elderix.sdk.controller.EventDispatcher2;
import com.elderix.sdk.download.DownloadEntry;
import com.elderix.sdk.download.DownloadManager;
import com.elderix.sdk.download.HttpExecutor.JsonCallback;
import com.elderix.sdk.tracking.NetworkHelper;
import com.elderix.sdk.util.AppInfo;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;
import com.elderix.sdk.repository.AdRepository;
import com.elderix.sdk.repository.RefreshUnitsTask;
import com.elderix.sdk.repository.ReloadAdSourceTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigUpdater
{
    /**
     * Timeout in milliseconds (30000 = 30 s), used both as the first delay of timeoutTask and as
     * the interval at which it re-posts itself.
     */
    private final int timeoutMillis = 30000;

    /**
     * Left null by the constructor and assigned from outside; updateConfig, shouldSkipUpdate and
     * every step dereference it.
     */
    public EventDispatcher2 sdkContext;
    CoreSession config;
    DownloadListener downloader;
    /**
     * True while a run is in progress; every read and write happens under the lock on this
     * instance, so the check-and-set in updateConfig is atomic.
     */
    boolean updating;
    /**
     * Taken from sdkContext on the first updateConfig call and kept afterwards; timeoutTask and
     * the debug toasts post to it.
     */
    Handler handler;
    /**
     * Value of SystemClock.elapsedRealtime() in ms at the end of the last run that finished while
     * the network was connected. Stays 0 until then.
     */
    public long lastUpdateTime;

    /**
     * Stores the session and the download traffic listener; sdkContext, and through it the
     * handler, must be supplied before the first update.
     */
    public ConfigUpdater(CoreSession config, DownloadListener downloader)
    {
        this.sdkContext = null;
        this.config = null;
        this.downloader = null;
        this.updating = false;
        this.handler = null;
        this.lastUpdateTime = 0;

        this.config = config;
        this.downloader = downloader;
    }

    /**
     * Starts one update run unless one is already running. The chain is built on an unresolved
     * Deferred and only begins when cp.resolve(tracker) is called, after the timeout has been
     * armed.
     */
    public final void updateConfig()
    {
        try
        {
            // Check and set happen in one locked block, so of two concurrent callers only one
            // starts a run; the other returns at once without broadcasting anything.
            synchronized (this)
            {
                if (this.updating)
                {
                    return;
                }

                this.updating = true;
            }

            if (SdkConfig.developEnabled)
                Logger.log("Update config begin");

            if(null == handler)
                handler = this.sdkContext.handler;

            // This one tracker instance is handed to every step, including the four parallel
            // branches, and it collects all of their results.
            final FlowTracker tracker = new FlowTracker();

            final Deferred<FlowTracker, Object, Object> cp = new DeferredObject<FlowTracker, Object, Object>();
            // Each then with a DonePipe waits for the promise the pipe returns. For example,
            // adServingStep only runs after fetchGeoInfo's task has resolved.
            cp.promise()
                    .then(geoInfoStep())
                    .then(adServingStep())
                    .then(placementStep())
                    .then(parallelStep())
                    .then(new DoneCallback<org.jdeferred.multiple.MultipleResults>() {
                        @Override
                        public void onDone(org.jdeferred.multiple.MultipleResults cfgRst) {
                            // Stops the repeating timeout broadcast. Without this, timeoutTask
                            // would keep dispatching CONFIG_UPDATE_FINISH every 30 s.
                            handler.removeCallbacks(timeoutTask);

                            Bundle bundleBroadcast = new Bundle();
                            {
                                bundleBroadcast.putInt("type", EventType.CONFIG_UPDATE_FINISH.ordinal());
                            }
                            sdkContext.eventBus.dispatch(bundleBroadcast);

                            // Index 0 of the MultipleResults is the first promise given to when,
                            // the assets branch, and its result is the shared tracker, so this
                            // logs every step's timing.
                            if (SdkConfig.developEnabled)
                                Logger.log("Update config result: \n%s", cfgRst.get(0).getResult().toString());

                            // The timestamp is only advanced when the network is connected, so a
                            // run made while offline does not count as a fresh update.
                            if(NetworkHelper.isConnected(sdkContext.pendingCount))
                            {
                                lastUpdateTime = SystemClock.elapsedRealtime();
                            }

                            // The flag must be cleared before forceUpdate below, or its call to
                            // updateConfig would return at the guard and no rerun would start.
                            synchronized (ConfigUpdater.this) {
                                updating = false;
                            }

                            // When the session asks for another pass, forceUpdate marks the main
                            // steps as needed again and starts a new run from inside this
                            // callback.
                            if(config.needsAnotherUpdate()) {
                                forceUpdate();
                            }

                            // This initialisation is only done when the context is an Application,
                            // because the cast requires that type.
                            if (sdkContext.context instanceof Application)
                                BaseAdView.initMoat((Application)sdkContext.context);
                        }
                    });

            // The timeout is armed before the chain is started with the tracker.
            handler.postDelayed(timeoutTask, timeoutMillis);

            cp.resolve(tracker);
        }
        catch (Throwable err)
        {
            // Any throw while setting up the chain ends up here. The flag is reset so a later call
            // can start again.
            Logger.error(err);

            synchronized (this) {
                this.updating = false;
            }

            // Without an event bus the finish broadcast cannot be sent. This covers a sdkContext
            // that was never assigned, which is also what makes the dereference of
            // sdkContext.handler throw.
            if (null == sdkContext || null == sdkContext.eventBus)
                return;

            Bundle bundleBroadcast = new Bundle();
            {
                bundleBroadcast.putInt("type", EventType.CONFIG_UPDATE_FINISH.ordinal());
            }
            sdkContext.eventBus.dispatch(bundleBroadcast);
        }
    }

    /**
     * Synchronized so the value read matches the locked writes in updateConfig and its callbacks.
     */
    public synchronized final boolean isUpdating()
    {
        return this.updating;
    }

    /**
     * Returns true as soon as a run is in progress or any source reports that it needs refreshing.
     * It returns false only when every check passes, or when a check throws.
     */
    public final boolean shouldSkipUpdate()
    {
        try
        {
            synchronized (this)
            {
                if (this.updating)
                {
                    return true;
                }
            }

            if(this.config.needsGeoUpdate())
                return true;

            if(this.config.needsAdServingUpdate())
                return true;

            // Inverted compared with its neighbours: assets that are not up to date make this
            // return true.
            if(!this.config.isAssetsUpToDate())
                return true;

            if(this.config.needsPlacementUpdate())
                return true;

            if(this.sdkContext.adProfileCache.shouldRefresh())
                return true;

            if(this.config.needsTagUpdate())
                return true;

            if(this.config.needsAudienceUpdate())
                return true;

            if(this.sdkContext.adProfileCache.hasStaleAdList())
                return true;

            // A repository that has not finished loading also yields true.
            if(!this.sdkContext.adProfileCache.ready)
                return true;
        }
        catch (Throwable err)
        {
            // Any exception from the session or repository is logged and yields false, the same
            // answer as when everything is current.
            Logger.error(err);
            return false;
        }

        return false;
    }

    /**
     * Marks geo, ad serving and placement as needed, flushes both repository databases, sets the
     * tag step as not needed, and then starts a run. If a run is already in progress, updateConfig
     * returns at its guard.
     */
    public final void forceUpdate()
    {
        this.config.setGeoNeeded(true);
        this.config.setAdServingNeeded(true);
        this.config.setPlacementNeeded(true);
        this.sdkContext.adProfileCache.flushAdDatabase();
        this.sdkContext.adProfileCache.flushStatusDatabase();
        this.config.setTagNeeded(false);

        this.updateConfig();
    }

    /**
     * Keys of the FlowTracker map; NONE is only the default value of a freshly built FlowEntry.
     */
    enum UpdateStep
    {
        NONE,
        GEO_INFO,
        AD_SERVING_CONFIG,
        ASSETS,
        PLACEMENT_HIERARCHY,
        AD_SOURCE_CONFIG,
        HOTPATCH,
        PREPARE,
        TAG_SETTING,
        AUDIENCE_USER_TAG
    }

    /**
     * NONE remains until markFinished runs. DOES_NOT_NEED_UPDATE marks a step that exited early
     * without fetching anything.
     */
    enum StepResult
    {
        NONE,
        SUCCESS,
        FAILED,
        DOES_NOT_NEED_UPDATE,
    }

    /**
     * Timing record for one step, using wall-clock ms from System.currentTimeMillis. For example,
     * start 1000 and end 1250 print total[250 ms]. A step that never finished keeps end 0, so its
     * total comes out negative.
     */
    final class FlowEntry
    {
        UpdateStep step;
        StepResult result;
        long startTime;
        long endTime;

        FlowEntry()
        {
            this.step = UpdateStep.NONE;
            this.result = StepResult.NONE;
            this.startTime = 0;
            this.endTime = 0;
        }

        @Override
        public String toString()
        {
            return "Flow[" + this.step.toString()
                    + "] State[" + this.result
                    + "] start[" + this.startTime
                    + "] end[" + this.endTime
                    + "] total[" + (this.endTime - this.startTime) + " ms]";
        }
    }

    /**
     * Per-run map from step to its entry. Every public method is synchronized, so marks coming
     * from different network callbacks and parallel branches do not interleave.
     */
    final class FlowTracker extends HashMap<UpdateStep, FlowEntry>
    {
        public synchronized final void markStarted(final UpdateStep step)
        {
            // The first start wins; calling markStarted again for the same step keeps the original
            // entry and its start time.
            if (false == this.containsKey(step))
            {
                FlowEntry entry = new FlowEntry();
                entry.step = step;
                entry.startTime = System.currentTimeMillis();

                this.put(step, entry);
            }
        }

        public synchronized final void markFinished(final UpdateStep step, StepResult result)
        {
            // A finish for a step that was never started is ignored, so the step gets no entry and
            // no result.
            if (this.containsKey(step))
            {
                this.get(step).result = result;
                this.get(step).endTime = System.currentTimeMillis();

                // In development builds each successful step shows a short toast, posted through
                // the handler so that it runs on the handler's thread.
                if(SdkConfig.developEnabled && result == StepResult.SUCCESS) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(sdkContext.context, "Update config: " + step.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }

        /**
         * A step that is missing, unfinished, failed or skipped all count as not succeeded.
         */
        public synchronized final boolean isSucceeded(final UpdateStep step)
        {
            return (this.containsKey(step) && this.get(step).result == StepResult.SUCCESS);
        }

        /**
         * Lists the entries in HashMap iteration order, not in step order, and sums their
         * individual durations. Parallel branches overlap, so two 200 ms branches running side by
         * side add up to 400 ms. An empty tracker gives an empty string.
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            if(this.size() > 0)
            {
                long totalMs = 0;

                Collection<FlowEntry> entries = values();
                Iterator<FlowEntry> i = entries.iterator();
                while (i.hasNext())
                {
                    FlowEntry entry = i.next();
                    sb.append(entry);
                    sb.append("\n");

                    totalMs += entry.endTime - entry.startTime;
                }

                sb.append("Total Time[");
                sb.append(totalMs);
                sb.append(" ms]\n");
            }

            return sb.toString();
        }
    }

    /**
     * Fires 30 s after a run starts and then re-posts itself every 30 s, broadcasting
     * CONFIG_UPDATE_FINISH each time. It never clears `updating`; only the chain's done callback
     * removes it.
     */
    Runnable timeoutTask = new Runnable()
    {
        @Override
        public void run() {
            Bundle bundleBroadcast = new Bundle();
            {
                bundleBroadcast.putInt("type", EventType.CONFIG_UPDATE_FINISH.ordinal());
            }
            sdkContext.eventBus.dispatch(bundleBroadcast);

            handler.postDelayed(this, timeoutMillis);
        }
    };

    /**
     * This wrapper, like adServingStep and placementStep below, adapts one step method to a
     * DonePipe so that its returned promise becomes the next link of the chain.
     */
    private DonePipe<FlowTracker, FlowTracker, Object, Object> geoInfoStep()
    {
        return new DonePipe<FlowTracker, FlowTracker, Object, Object>()
        {
            @Override
            public Promise<FlowTracker, Object, Object> pipeDone(FlowTracker tracker)
            {
                return fetchGeoInfo(tracker);
            }
        };
    }

    private DonePipe<FlowTracker, FlowTracker, Object, Object> adServingStep()
    {
        return new DonePipe<FlowTracker, FlowTracker, Object, Object>()
        {
            @Override
            public Promise<FlowTracker, Object, Object> pipeDone(FlowTracker tracker)
            {
                return fetchAdServingConfig(tracker);
            }
        };
    }

    private DonePipe<FlowTracker, FlowTracker, Object, Object> placementStep()
    {
        return new DonePipe<FlowTracker, FlowTracker, Object, Object>()
        {
            @Override
            public Promise<FlowTracker, Object, Object> pipeDone(FlowTracker tracker)
            {
                return fetchPlacementHierarchy(tracker);
            }
        };
    }

    /**
     * All four branch methods are called before cp.when, so their requests are issued together. Each
     * branch marks its own step in the shared tracker.
     */
    private DonePipe<FlowTracker, org.jdeferred.multiple.MultipleResults, org.jdeferred.multiple.OneReject, org.jdeferred.multiple.MasterProgress> parallelStep()
    {
        return new DonePipe<FlowTracker, org.jdeferred.multiple.MultipleResults, org.jdeferred.multiple.OneReject, org.jdeferred.multiple.MasterProgress>()
        {
            @Override
            public Promise<org.jdeferred.multiple.MultipleResults, org.jdeferred.multiple.OneReject, org.jdeferred.multiple.MasterProgress> pipeDone(FlowTracker tracker)
            {
                // A new manager is created for each run. when combines the four branch promises,
                // which are already running by the time it is called.
                org.jdeferred.impl.DefaultDeferredManager cp = new org.jdeferred.impl.DefaultDeferredManager();

                Promise<FlowTracker, Object, Object> branchAssets = downloadAssets(tracker);
                Promise<FlowTracker, Object, Object> branchAdSourceAndPrepare = runAdSourceStep(tracker);
                Promise<FlowTracker, Object, Object> branchTag = fetchTagSetting(tracker);
                Promise<FlowTracker, Object, Object> branchAudience = fetchAudienceTags(tracker);

                // The MultipleResults lists the results in argument order: index 0 assets, 1 ad
                // source with hotpatch or prepare, 2 tags, 3 audience. The branches signal failure
                // by resolving, so the combined promise waits for all four.
                return cp.when(branchAssets, branchAdSourceAndPrepare, branchTag, branchAudience);
            }
        };
    }

    /**
     * Every exit, whether immediate or inside a callback, marks GEO_INFO finished and calls
     * task.resolve(tracker).
     */
    final Promise<FlowTracker, Object, Object> fetchGeoInfo(final FlowTracker tracker)
    {
        final DeferredObject<FlowTracker, Object, Object> task = new DeferredObject();
        try
        {
            tracker.markStarted(UpdateStep.GEO_INFO);

            // When the session reports geo data as current, the step resolves at once without
            // contacting the network.
            if (false == this.config.needsGeoUpdate())
            {
                tracker.markFinished(UpdateStep.GEO_INFO, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            EventDispatcher2 context = this.sdkContext;
            CoreSession session = this.config;
            String url;
            // A missing context or session leaves url null, which takes the empty-geo branch
            // below.
            if (null != context && null != context.context && null != session)
            {
                url = session.getAppConfig() != null ? session.getAppConfig().geographicEndpoint : null;
                if (null != url)
                {
                    // append the stored location when both coordinates are known
                    UserDataStore userData = session.userDataStore;
                    // Location is collected before its parameters are read, so the coordinates
                    // reflect the latest known values.
                    userData.collectLocation();
                    String latitude = userData.getParam("LATITUDE");
                    String longitude = userData.getParam("LONGITUDE");
                    // Coordinates are only appended when both are non-blank. For example, endpoint
                    // E with lat 12.5 and long 3.1 becomes "E?lat=12.5&long=3.1"; if only one
                    // coordinate is set, the bare endpoint is used.
                    if (!StringUtils.isBlank(latitude) && !StringUtils.isBlank(longitude))
                    {
                        url = String.format("%s?lat=%s&long=%s", url, latitude, longitude);
                    }

                    if (SdkConfig.developEnabled)
                        Logger.log(String.format("GeoEndpoint = %s", url));
                }
            }
            else
            {
                url = null;
            }

            if(null == url)
            {
                // Having no endpoint is not treated as a failure: an empty geo list is stored and
                // the step is marked as not needing an update.
                this.config.setGeoInfo(new ArrayList());
                tracker.markFinished(UpdateStep.GEO_INFO, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            sdkContext.connectivity.getJson(url, null, new JsonCallback()
            {
                @Override
                public void onSuccess(JSONObject result)
                {
                    try
                    {
                        // The finally block makes sure task.resolve runs even when storing throws.
                        if (true == config.storeGeoInfo(result))
                        {
                            tracker.markFinished(UpdateStep.GEO_INFO, StepResult.SUCCESS);
                        }
                        else
                        {
                            tracker.markFinished(UpdateStep.GEO_INFO, StepResult.FAILED);
                        }
                    }
                    catch (Throwable err)
                    {
                        tracker.markFinished(UpdateStep.GEO_INFO, StepResult.FAILED);
                        ErrorReporter.report(sdkContext.eventBus, err);
                    }
                    finally { task.resolve(tracker); }
                }

                @Override
                public void onFailure(int status)
                {
                    // status is whatever code the network client passes on failure; the step is
                    // marked FAILED and the chain continues.
                    Logger.warn("Update geogrphic info failed: %d", status);
                    tracker.markFinished(UpdateStep.GEO_INFO, StepResult.FAILED);
                    task.resolve(tracker);
                }
            });
        }
        catch (Throwable err)
        {
            Logger.error(err);
            tracker.markFinished(UpdateStep.GEO_INFO, StepResult.FAILED);
            task.resolve(tracker);
        }

        return task;
    }

    final Promise<FlowTracker, Object, Object> fetchAdServingConfig(final FlowTracker tracker)
    {
        final DeferredObject<FlowTracker, Object, Object> task = new DeferredObject();
        try
        {
            tracker.markStarted(UpdateStep.AD_SERVING_CONFIG);

            // Skipped steps resolve synchronously, so the next link of the chain runs right away.
            if(false == this.config.needsAdServingUpdate())
            {
                tracker.markFinished(UpdateStep.AD_SERVING_CONFIG, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            // Every value is formatted with %s, so a null crystalId or userGroup appears as the
            // text "null". Test mode is sent as test=1 and normal mode as test=0.
            String url = String.format("%s?crystalId=%s&av=%s&sv=%s&gid=%s&test=%s&ug=%s",
                    SdkConfig.cdnUrl,
                    this.config.crystalId,
                    AppInfo.getVersionCode(this.sdkContext.context),
                    String.valueOf(Environment2.versionCode),
                    String.valueOf(this.config.getGeoGroupId()),
                    String.valueOf(this.config.isTestMode() ? 1 : 0),
                    this.config.userGroup);

            sdkContext.connectivity.getJson(url, null, new JsonCallback()
            {
                @Override
                public void onSuccess(JSONObject result)
                {
                    try {
                        if (true == config.storeAdServingConfig(result)) {
                            AppConfig appCfg = config.getAppConfig();
                            AdRepository adCache = sdkContext.adProfileCache;

                            long newVersion = appCfg.assetUpdatedTime;
                            // The stored value is parsed as a long, defaulting to "0". A
                            // non-numeric value throws NumberFormatException, which the catch
                            // below turns into FAILED.
                            long oldVersion = Long.parseLong(config.getValue(5, "0"));
                            // The ad serving cache is only cleared when the new assetUpdatedTime
                            // is strictly greater. For example, new 1700 against stored 1600
                            // clears it, while 1600 against 1600 does not.
                            if (newVersion > oldVersion) {
                                config.clearAdServingCache();
                            }

                            // Passes the refreshed check intervals and ad source base URL on to
                            // the repository, so that its own refresh schedule follows the new
                            // config.
                            adCache.updateConfig(
                                    appCfg.getAdServingCheckInterval(),
                                    appCfg.adSourceCheckInterval,
                                    appCfg.adSourceBaseUrl);

                            tracker.markFinished(UpdateStep.AD_SERVING_CONFIG, StepResult.SUCCESS);
                        } else {
                            tracker.markFinished(UpdateStep.AD_SERVING_CONFIG, StepResult.FAILED);
                        }
                    }
                    catch (Throwable err)
                    {
                        tracker.markFinished(UpdateStep.AD_SERVING_CONFIG, StepResult.FAILED);
                        ErrorReporter.report(sdkContext.eventBus, err);
                    }
                    finally { task.resolve(tracker); }
                }

                @Override
                public void onFailure(int status) {
                    Logger.warn("Update ad serving config failed : %d", status);
                    tracker.markFinished(UpdateStep.AD_SERVING_CONFIG, StepResult.FAILED);
                    task.resolve(tracker);
                }
            });
        }
        catch (Throwable err)
        {
            Logger.error(err);
            tracker.markFinished(UpdateStep.AD_SERVING_CONFIG, StepResult.FAILED);
            task.resolve(tracker);
        }

        return task;
    }

    final Promise<FlowTracker, Object, Object> downloadAssets(final FlowTracker tracker)
    {
        final DeferredObject<FlowTracker, Object, Object> task = new DeferredObject();
        try
        {
            tracker.markStarted(UpdateStep.ASSETS);

            // Four early exits all mark the step as not needed: no app config, ad serving
            // disabled, an assetUpdatedTime of 0, or assets already current.
            if(null == this.config.getAppConfig()) {
                tracker.markFinished(UpdateStep.ASSETS, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            if(false == this.config.getAppConfig().isAdServingEnabled()) {
                tracker.markFinished(UpdateStep.ASSETS, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            if(0 == this.config.getAppConfig().assetUpdatedTime) {
                tracker.markFinished(UpdateStep.ASSETS, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            if (this.config.isAssetsUpToDate()) {
                tracker.markFinished(UpdateStep.ASSETS, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            final long start = System.currentTimeMillis();

            final String assetUrl = this.config.getAppConfig().assetUrl;
            // Any leftover zip from an earlier attempt is deleted, so the download starts with no
            // existing file at that path.
            File zipFile = new File(FileStorage.getInstance(this.sdkContext.context).rootDir + "_assets.zip");
            if (zipFile.exists()) {
                zipFile.delete();
            }

            DownloadEntry e = new DownloadEntry();
            e.status = DownloadManager.DownloadFlags.DEFAULT_FLAGS;
            e.url = assetUrl;
            e.path = FileStorage.getInstance(this.sdkContext.context).rootDir + "_assets.zip";
            // The task resolves only from onStateChanged or onCompleted; enqueueing alone does not
            // resolve it.
            e.source = new DownloadManager.DownloadListener() {
                @Override
                public void onStateChanged(DownloadEntry entry, int state, long userData) {
                    // Every call to onStateChanged is handled as a failed download, whatever the
                    // state value, and that state is then passed on to the traffic listener.
                    Logger.warn("Assets Download Faild %s (%d ms)", assetUrl, (System.currentTimeMillis() - start));
                    tracker.markFinished(UpdateStep.ASSETS, StepResult.FAILED);
                    task.resolve(tracker);

                    ConfigUpdater.this.downloader.onDownloadTraffic(entry, userData, state);
                }

                @Override
                public void onCompleted(DownloadEntry entry, long userData) {
                    // The asset version is recorded under "Y" only after the archive extracts
                    // without error; a failed extraction leaves the stored version unchanged.
                    if (false == unzip(entry.path)) {
                        Logger.warn("Assets unzip failed ... (%d ms)", (System.currentTimeMillis() - start));
                        tracker.markFinished(UpdateStep.ASSETS, StepResult.FAILED);
                    } else {
                        long version = config.getAppConfig().assetUpdatedTime;
                        config.putVersion("Y", version);
                        tracker.markFinished(UpdateStep.ASSETS, StepResult.SUCCESS);
                    }

                    task.resolve(tracker);

                    // Completed downloads are reported to the traffic listener with state -1.
                    ConfigUpdater.this.downloader.onDownloadTraffic(entry, userData, -1);
                }

                @Override
                public boolean onPrepare(DownloadEntry entry) {
                    return true;
                }
            };

            // The entry is queued on the download manager held in sdkContext.settings; the promise
            // stays pending until one of the listener callbacks above runs.
            ConfigUpdater.this.sdkContext.settings.enqueue(e);
        }
        catch (Throwable err)
        {
            Logger.error(err);
            tracker.markFinished(UpdateStep.ASSETS, StepResult.FAILED);
            task.resolve(tracker);
        }


        return task;
    }

    final Promise<FlowTracker, Object, Object> fetchPlacementHierarchy(final FlowTracker tracker)
    {
        final DeferredObject<FlowTracker, Object, Object> task = new DeferredObject();
        try
        {
            tracker.markStarted(UpdateStep.PLACEMENT_HIERARCHY);
            if(false == this.config.needsPlacementUpdate())
            {
                tracker.markFinished(UpdateStep.PLACEMENT_HIERARCHY, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            // If getAppConfig() returns null here, the NullPointerException is caught by the outer
            // catch and the step is marked FAILED.
            String url = this.config.getAppConfig().placementHierarchyUrl;
            sdkContext.connectivity.getJson(url, null, new JsonCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if (true == config.storePlacementHierarchy(result)) {
                            tracker.markFinished(UpdateStep.PLACEMENT_HIERARCHY, StepResult.SUCCESS);
                        } else {
                            tracker.markFinished(UpdateStep.PLACEMENT_HIERARCHY, StepResult.FAILED);
                        }
                    }
                    catch (Throwable err)
                    {
                        tracker.markFinished(UpdateStep.PLACEMENT_HIERARCHY, StepResult.FAILED);
                        ErrorReporter.report(sdkContext.eventBus, err);
                    }
                    finally { task.resolve(tracker); }
                }

                @Override
                public void onFailure(int status)
                {
                    Logger.warn("Update placement hierarchy failed: %d", status);
                    tracker.markFinished(UpdateStep.PLACEMENT_HIERARCHY, StepResult.FAILED);
                    task.resolve(tracker);
                }
            });
        }
        catch (Throwable err)
        {
            Logger.error(err);
            tracker.markFinished(UpdateStep.PLACEMENT_HIERARCHY, StepResult.FAILED);
            task.resolve(tracker);
        }

        return task;
    }

    private Promise<FlowTracker, Object, Object> fetchAdSourceConfig(final FlowTracker tracker)
    {
        final DeferredObject<FlowTracker, Object, Object> task = new DeferredObject();
        try
        {
            tracker.markStarted(UpdateStep.AD_SOURCE_CONFIG);

            // The fetch only happens when the repository says its ad source data is due for a
            // refresh.
            if(false == this.sdkContext.adProfileCache.shouldRefresh())
            {
                tracker.markFinished(UpdateStep.AD_SOURCE_CONFIG, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            String baseAdSourceUrl = this.config.getAppConfig().adSourceBaseUrl;
            String crystalId = this.config.crystalId;
            String devkey = this.config.deviceId;
            // The URL is built by joining with slashes. For example, base B, crystalId c1 and
            // device d9 give "B/c1/d9".
            String url = String.format("%s/%s/%s", baseAdSourceUrl, crystalId, devkey);
            this.sdkContext.connectivity.getJson(url, null, new JsonCallback()
            {
                @Override
                public void onSuccess(JSONObject result)
                {
                    try
                    {
                        // This inner block only logs the full response when "providers" is missing
                        // or empty (optString returns "" then). Its own errors are logged and do
                        // not affect the step result.
                        try {
                            String providers = result.optString("providers");
                            if (providers.isEmpty()) {
                                Logger.log(result.toString());
                            }
                        }
                        catch (Exception e) {
                            Logger.error(e);
                        }

                        // The repository decides whether the response is usable; a false return
                        // marks the step FAILED without reporting an error.
                        if (true == sdkContext.adProfileCache.updateAdSource(result))
                        {
                            tracker.markFinished(UpdateStep.AD_SOURCE_CONFIG, StepResult.SUCCESS);
                        }
                        else
                        {
                            tracker.markFinished(UpdateStep.AD_SOURCE_CONFIG, StepResult.FAILED);
                        }
                    }
                    catch (Throwable err)
                    {
                        tracker.markFinished(UpdateStep.AD_SOURCE_CONFIG, StepResult.FAILED);
                        ErrorReporter.report(sdkContext.eventBus, err);
                    }
                    finally { task.resolve(tracker); }
                }

                @Override
                public void onFailure(int status)
                {
                    Logger.warn("Update ad source config failed : %d", status);
                    tracker.markFinished(UpdateStep.AD_SOURCE_CONFIG, StepResult.FAILED);
                    task.resolve(tracker);
                }
            });
        }
        catch (Throwable err)
        {
            Logger.error(err);
            tracker.markFinished(UpdateStep.AD_SOURCE_CONFIG, StepResult.FAILED);
            task.resolve(tracker);
        }

        return task;
    }

    /**
     * Runs the ad source fetch, then either hotpatch or prepare, and resolves chain only after
     * that second step resolves. The branch therefore waits on the repository's completion
     * callback.
     */
    final Promise<FlowTracker, Object, Object> runAdSourceStep(final FlowTracker tracker) {
        final DeferredObject<FlowTracker, Object, Object> chain = new DeferredObject();

        try {
            final Promise<FlowTracker, Object, Object> task = fetchAdSourceConfig(tracker);
            task.done(new DoneCallback<FlowTracker>() {
                @Override
                public void onDone(FlowTracker rst) {
                    FlowTracker tracker = (FlowTracker) rst;
                    // hotpatch after a hierarchy or ad source change, otherwise only prepare
                    boolean hotpatch = tracker.isSucceeded(UpdateStep.PLACEMENT_HIERARCHY)
                            || (tracker.isSucceeded(UpdateStep.AD_SOURCE_CONFIG) && sdkContext.adProfileCache.isRefreshing());
                    if (hotpatch) {
                        updateHotpatch(tracker).done(new DoneCallback<FlowTracker>() {
                            @Override
                            public void onDone(FlowTracker rst) {
                                FlowTracker tracker = (FlowTracker) rst;
                                chain.resolve(tracker);
                            }
                        });
                    } else {
                        prepareScript(tracker).done(new DoneCallback<FlowTracker>() {
                            @Override
                            public void onDone(FlowTracker rst) {
                                FlowTracker tracker = (FlowTracker) rst;
                                chain.resolve(tracker);
                            }
                        });
                    }
                }
            });
        } catch (Throwable err) {
            // Setup errors are charged to AD_SOURCE_CONFIG, and neither hotpatch nor prepare runs
            // in this case.
            Logger.error(err);
            tracker.markFinished(UpdateStep.AD_SOURCE_CONFIG, StepResult.FAILED);
            chain.resolve(tracker);
        }

        return chain;
    }

    final Promise<FlowTracker, Object, Object> updateHotpatch(final FlowTracker tracker)
    {
        final DeferredObject<FlowTracker, Object, Object> task = new DeferredObject();
        try
        {
            tracker.markStarted(UpdateStep.HOTPATCH);

            // Hotpatch is skipped when there is no app config, ad serving is disabled, or the
            // session has updates turned off.
            if(null == this.config.getAppConfig() || !this.config.getAppConfig().isAdServingEnabled())
            {
                tracker.markFinished(UpdateStep.HOTPATCH, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            if(this.config.updateDisabled) {
                tracker.markFinished(UpdateStep.HOTPATCH, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            AdRepository cache = this.sdkContext.adProfileCache;
            // The repository has one listener slot, and this replaces whatever listener
            // was there. task reaches task.resolve only when the repository calls onComplete.
            cache.listener = new AdRepository.CompletionCallback() {
                @Override
                public void onComplete(boolean success) {
                    tracker.markFinished(UpdateStep.HOTPATCH, success ? StepResult.SUCCESS : StepResult.FAILED);

                    task.resolve(tracker);
                }
            };
            // The script reference is cleared before reloading, unlike prepareScript, which points
            // it at the stored script file.
            ScriptEngine.script = null;
            // A repository that is not ready does a full loadAds. Otherwise its scheduled cleanup
            // is cancelled and a ReloadAdSourceTask is run on the repository's own thread.
            if (!cache.ready) {
                cache.loadAds();
            } else {
                cache.cancelScheduled(cache.cleanupTask);
                cache.runOnRepositoryThread(new ReloadAdSourceTask(cache));
            }
        }
        catch (Throwable err)
        {
            Logger.error(err);
            tracker.markFinished(UpdateStep.HOTPATCH, StepResult.FAILED);
            task.resolve(tracker);
        }

        return task;
    }

    final Promise<FlowTracker, Object, Object> prepareScript(final FlowTracker tracker)
    {
        final DeferredObject<FlowTracker, Object, Object> task = new DeferredObject();
        try
        {
            tracker.markStarted(UpdateStep.PREPARE);

            if(null == this.config.getAppConfig() || !this.config.getAppConfig().isAdServingEnabled())
            {
                tracker.markFinished(UpdateStep.PREPARE, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            if(this.config.updateDisabled) {
                tracker.markFinished(UpdateStep.PREPARE, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            // Preparation only runs when the repository reports a pending load; otherwise the step
            // is marked as not needed.
            boolean isAdProfileOutdated = this.sdkContext.adProfileCache.hasPendingLoad();
            if(false == isAdProfileOutdated)
            {
                tracker.markFinished(UpdateStep.PREPARE, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            AdRepository c = this.sdkContext.adProfileCache;
            // Like the hotpatch listener, this one replaces whatever callback the repository held.
            // The task resolves only when onComplete is called.
            c.listener = new AdRepository.CompletionCallback(){
                @Override
                public void onComplete(boolean success) {
                    tracker.markFinished(UpdateStep.PREPARE, success ? StepResult.SUCCESS : StepResult.FAILED);

                    task.resolve(tracker);
                }
            };
            // The script path comes from the repository's storage, so that the engine uses the
            // stored script file during the refresh.
            ScriptEngine.script = c.storage.networkPath(0, ".script");
            // A repository that is not ready does a full load; otherwise only a RefreshUnitsTask
            // is run on its thread.
            if (!c.ready) {
                c.loadAds();
            } else {
                c.runOnRepositoryThread(new RefreshUnitsTask(c));
            }
        }
        catch (Throwable err)
        {
            Logger.error(err);
            tracker.markFinished(UpdateStep.PREPARE, StepResult.FAILED);
            task.resolve(tracker);
        }

        return task;
    }

    final Promise<FlowTracker, Object, Object> fetchTagSetting(final FlowTracker tracker)
    {
        final DeferredObject<FlowTracker, Object, Object> task = new DeferredObject();
        try {
            tracker.markStarted(UpdateStep.TAG_SETTING);

            if(false == this.config.needsTagUpdate())
            {
                tracker.markFinished(UpdateStep.TAG_SETTING, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            // A null app config makes this line throw, which the outer catch turns into FAILED.
            String url = this.config.getAppConfig().tagSettingUrl;
            sdkContext.connectivity.getJson(url, null, new JsonCallback()
            {
                @Override
                public void onSuccess(JSONObject result)
                {
                    try {
                        if (true == config.storeTagSetting(result))
                        {
                            tracker.markFinished(UpdateStep.TAG_SETTING, StepResult.SUCCESS);
                        }
                        else
                        {
                            tracker.markFinished(UpdateStep.TAG_SETTING, StepResult.FAILED);
                        }
                    }
                    catch (Throwable err)
                    {
                        tracker.markFinished(UpdateStep.TAG_SETTING, StepResult.FAILED);
                        ErrorReporter.report(sdkContext.eventBus, err);
                    }
                    finally { task.resolve(tracker); }
                }

                @Override
                public void onFailure(int status)
                {
                    Logger.warn("Update tag setting failed : %d", status);
                    tracker.markFinished(UpdateStep.TAG_SETTING, StepResult.FAILED);
                    task.resolve(tracker);
                }
            });
        }
        catch (Throwable err)
        {
            Logger.error(err);
            tracker.markFinished(UpdateStep.TAG_SETTING, StepResult.FAILED);
            task.resolve(tracker);
        }

        return task;
    }

    final Promise<FlowTracker, Object, Object> fetchAudienceTags(final FlowTracker tracker)
    {
        final DeferredObject<FlowTracker, Object, Object> task = new DeferredObject();
        try
        {
            tracker.markStarted(UpdateStep.AUDIENCE_USER_TAG);

            if(false == this.config.needsAudienceUpdate())
            {
                tracker.markFinished(UpdateStep.AUDIENCE_USER_TAG, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            // A missing app config or blank endpoint stores an empty tag list, clearing the user
            // tags, and the step is marked as not needed rather than failed.
            if(null == this.config.getAppConfig() || StringUtils.isBlank(this.config.getAppConfig().dmpEndpoint))
            {
                this.config.storeUserTags(new ArrayList());
                tracker.markFinished(UpdateStep.AUDIENCE_USER_TAG, StepResult.DOES_NOT_NEED_UPDATE);
                return task.resolve(tracker);
            }

            // With org.json, putting a null value removes the key, so identifiers that are absent
            // from the store are simply left out of the request body.
            JSONObject params = new JSONObject();
            {
                UserDataStore userData = this.config.userDataStore;
                params.put("device_id", this.config.deviceId);
                params.put("idfa", userData.getParam("IDFA"));
                params.put("idfa_md5", userData.getParam("IDFA_MD5"));
                params.put("idfa_sha1", userData.getParam("IDFA_SHA1"));
                params.put("android_id_md5", userData.getParam("ANDROID_ID_MD5"));
            }

            // Unlike the other fetches, this step sends a POST with the identifier JSON as its
            // body.
            this.sdkContext.connectivity.postJson(this.config.getAppConfig().dmpEndpoint, params, new JsonCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        List<String> tag = new ArrayList<String>();
                        // A response without a "tags" array stores an empty list, which can still
                        // count as SUCCESS if storing returns true.
                        JSONArray tags = result.optJSONArray("tags");
                        if (tags != null) {
                            for (int i = 0; i < tags.length(); i++) {
                                try {
                                    // Empty strings are dropped, and any element that fails
                                    // getString is logged and skipped on its own. For example,
                                    // ["a","","b"] stores [a, b].
                                    String t = tags.getString(i);
                                    if (t.length() > 0) {
                                        tag.add(t);
                                    }
                                }
                                catch (JSONException err) {
                                    Logger.error(err);
                                }
                            }
                        }

                        if (config.storeUserTags(tag)) {
                            tracker.markFinished(UpdateStep.AUDIENCE_USER_TAG, StepResult.SUCCESS);
                        } else {
                            tracker.markFinished(UpdateStep.AUDIENCE_USER_TAG, StepResult.FAILED);
                        }
                    }
                    catch (Throwable err)
                    {
                        tracker.markFinished(UpdateStep.AUDIENCE_USER_TAG, StepResult.FAILED);
                        ErrorReporter.report(sdkContext.eventBus, err);
                    }
                    finally { task.resolve(tracker); }
                }

                @Override
                public void onFailure(int error) {
                    Logger.warn("Update audience user tag failed : %d", error);
                    tracker.markFinished(UpdateStep.AUDIENCE_USER_TAG, StepResult.FAILED);
                    task.resolve(tracker);
                }
            });
        }
        catch (Throwable err)
        {
            Logger.error(err);
            tracker.markFinished(UpdateStep.AUDIENCE_USER_TAG, StepResult.FAILED);
            task.resolve(tracker);
        }

        return task;
    }

    /**
     * Extracts every zip entry into the storage root directory and deletes the archive. It returns
     * true only when the whole archive was read and written without an exception.
     */
    final boolean unzip(String filepath)
    {
        boolean result = false;
        FileInputStream input = null;
        ZipInputStream zipinput =  null;
        try
        {
            input = new FileInputStream(filepath);
            zipinput = new ZipInputStream(new BufferedInputStream(input));

            ZipEntry zipentry = null;
            // One 1 KB buffer is reused for every entry.
            byte[] buffer = new byte[1024];
            while ((zipentry = zipinput.getNextEntry()) != null)
            {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                String filename = zipentry.getName();
                String rootDir = FileStorage.getInstance(this.sdkContext.context).rootDir;
                File file = new File(rootDir + filename);
                // skip entries that would be written outside the storage directory
                if (!file.getCanonicalPath().startsWith(new File(rootDir).getCanonicalPath()))
                {
                    zipinput.closeEntry();
                    continue;
                }
                // Directory entries only create the directory; no data is read for them.
                if (zipentry.isDirectory())
                {
                    file.mkdirs();
                    zipinput.closeEntry();
                    continue;
                }
                // Parent directories are created first, because zip files may list a file before
                // its directory entry, or leave the directory out entirely.
                file.getParentFile().mkdirs();
                FileOutputStream outStream = new FileOutputStream(file);
                try
                {
                int bytesRead = -1;
                // Each chunk passes through the ByteArrayOutputStream and is written out
                // immediately; reset empties it, so a chunk is never written twice.
                while ((bytesRead = zipinput.read(buffer)) != -1)
                {
                    output.write(buffer, 0, bytesRead);
                    byte[] bytes = output.toByteArray();
                    outStream.write(bytes);
                    output.reset();
                }
                }
                finally
                {
                    // The output file is closed even when reading the entry throws; the outer
                    // catch then reports the error.
                    outStream.close();
                }

                zipinput.closeEntry();
            }

            // Streams are closed and set to null here, so the finally block below does not close
            // them a second time.
            zipinput.close();
            input.close();
            zipinput = null;
            input = null;

            // The archive is deleted only after a complete extraction; on failure it stays on disk
            // until downloadAssets deletes it before the next download.
            File zipFile = new File(filepath);
            if (zipFile.exists()) {
                zipFile.delete();
            }

            result = true;
        }
        catch (Throwable err)
        {
            // Any error is reported to the event bus and leaves result false, so downloadAssets
            // marks ASSETS as FAILED.
            ErrorReporter.report(this.sdkContext.eventBus, err);
        }
        finally
        {
            // Cleanup for the error path; exceptions thrown while closing are ignored so they
            // cannot replace the original error.
            if(null != zipinput)
            {
                try { zipinput.close(); } catch (Exception closeErr) {}
            }

            if(null != input)
            {
                try { input.close(); } catch (Exception closeErr) {}
            }
        }

        return result;
    }
}
