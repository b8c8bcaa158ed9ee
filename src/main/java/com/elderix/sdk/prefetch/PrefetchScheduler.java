/*
 * Plans and starts ad asset prefetches for placement groups. The public entry points fetchAll,
 * fetchNow, fetchByUnit and reschedule stamp each request with a time, a lookahead and a fetch
 * type. processRequest or reschedule then picks the placement groups through FetchPlanner, and
 * dispatch fills a priority queue of candidate slots, which FetchScheduler collects and runs.
 * Every entry point first calls isBlocked, which needs every dependency wired and reload to have
 * set serving and prefetchConfig. The download listener built in dispatch records the asset being
 * downloaded in currentAsset/currentTask under this object's monitor, and later dispatches read
 * that state.
 */
package com.elderix.sdk.prefetch;

import android.content.Context;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.UnitCache;
import com.elderix.sdk.contract.AdEventListener;
import com.elderix.sdk.contract.AdRequestStore;
import com.elderix.sdk.contract.DownloadListener;
import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.contract.UnitFillListener;
import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.controller.RequestState;
import com.elderix.sdk.download.DownloadEntry;
import com.elderix.sdk.download.DownloadManager;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdSlot;
import com.elderix.sdk.model.DisplayState;
import com.elderix.sdk.model.FetchRequest;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.util.AssetFilter;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.InternalRequestInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Core prefetch engine — coordinates section planning, ad consumption, and
 * download execution. Acts as the mediator between fetch requests and the
 * download pipeline.
 */
public final class PrefetchScheduler {

    // --- Identity & Configuration ---
    public Context context = null;
    /**
     * Gates every debug and error log line in this class.
     */
    public boolean logEnabled = false;
    /**
     * Set only by reload from the serving config's ad-serving flag; false makes isInvalidState
     * block every fetch.
     */
    private boolean serving = false;
    /**
     * Stays null until reload finds a serving config; isBlocked refuses to fetch while it is null.
     */
    private UnitCache prefetchConfig = null;
    /**
     * Refreshed by reload from dtPvid.isConnected(); false blocks fetches.
     */
    public boolean assetEnabled = false;
    /**
     * Set only by shutDown and never cleared here, so after shutdown every public fetch returns
     * early.
     */
    private boolean shutdown = false;

    // --- Runtime State ---
    AdModel currentAsset = null;
    DownloadEntry currentTask = null;

    // --- Dependencies ---
    public DownloadManager downloader = null;
    public RequestState config = null;
    public AssetFilter constraints = null;
    public FetchPlanner sectionHolder = null;
    public FetchScheduler consumer = null;
    public SdkContext dtPvid = null;
    /**
     * Computed by refreshAllowTypes; a null or empty list blocks fetches unless limit-ad-tracking
     * is on.
     */
    private List<AdAsset.AssetKind> allowTypes = null;
    public EventDispatcher mediaCache = null;
    public DownloadListener downloadListener = null;
    public UnitFillListener listener = null;
    public PrefetchTimer decisionTimer = null;
    public AdRequestStore repository = null;

    /**
     * Starts the initial fetch for each of the given requests.
     */
    public final synchronized void fetchAll(InternalRequestInfo[] requestInfos) throws IOException {
        if (this.isBlocked() || requestInfos == null) {
            return;
        }
        // All requests in the batch share one timestamp, so each one is planned from the same
        // instant.
        long currentTime = this.dtPvid.getStartTime();
        for (InternalRequestInfo requestInfo : requestInfos) {
            requestInfo.setNow(currentTime);
            requestInfo.setLookahead(currentTime);
            requestInfo.setFetchName(FetchPlanner.describeType(0));
            // processRequest copies this into the group's expiryTime, so fetchAll and fetchNow
            // always leave it at Long.MIN_VALUE.
            requestInfo.setAddedTime(Long.MIN_VALUE);
            requestInfo.setFetchType(0);
            // Fetch type 0 means dispatch adds units as well as profiles.
            this.processRequest(requestInfo);
        }
    }

    /**
     * Runs a fetch for the placement group named by the request.
     */
    void processRequest(InternalRequestInfo requestInfo) throws IOException {
        String placementGroupName = requestInfo.getPlacementGroupName();
        // The fetch name is used only in log messages.
        String taskName = requestInfo.getFetchName();
        String token = requestInfo.getPlacement();
        String groupName = requestInfo.getGroupName();
        int selectType = requestInfo.getFetchType();

        // An unknown placement group ends the call before the download queue is touched.
        if (this.dtPvid.getPlacementGroup(placementGroupName) == null) {
            if (this.logEnabled) {
                Logger.debug("invalid placement group[" + groupName + "] to " + taskName);
            }
            return;
        }

        if (this.logEnabled) {
            Logger.debug("start to " + taskName + " [" + groupName + "] [" + token + "]");
        }

        // Resumes a queue that isBlocked may have paused on an earlier, constraint-blocked call.
        this.downloader.resumeQueue();

        // Fresh per request, so nothing recorded here carries over to other requests, unlike
        // reschedule's shared set.
        HashMap<Integer, HashSet<String>> accumulate = new HashMap<Integer, HashSet<String>>();
        HashSet<String> uniqueName = new HashSet<String>();
        LinkedHashMap<String, DisplayState> placementGroups =
                this.sectionHolder.selectPlacementGroups(groupName, this.dtPvid.getAdBreaks(), selectType);
        // selectType filters the ad breaks; an empty result means there is nothing to fetch for
        // this request type.
        if (placementGroups.size() == 0) {
            if (this.logEnabled) {
                Logger.debug("no need to process " + taskName);
            }
            return;
        }

        // The selection must contain the request's own group key, not just any group.
        DisplayState group = placementGroups.get(groupName);
        if (group == null) {
            if (this.logEnabled) {
                Logger.debug("no group name " + groupName);
            }
            return;
        }

        // fetchByUnit does not reset addedTime, so the caller's value reaches expiryTime on that
        // path only.
        group.expiryTime = requestInfo.getAddedTime();
        group.token = token;
        Comparator<AdSlot> comparator = new CandidateComparator();
        // Capacity 5 is only an initial size; the queue order comes from CandidateComparator.
        PriorityQueue<AdSlot> waterFall = new PriorityQueue<AdSlot>(5, comparator);
        this.dispatch(requestInfo, group, accumulate, uniqueName, waterFall);
    }

    /**
     * Fetches for the request's unit. When the repository reports the unit,
     * a pending decision timer for its group is cancelled instead.
     */
    public final synchronized void fetchByUnit(InternalRequestInfo requestInfo) throws IOException {
        if (this.isBlocked()) {
            return;
        }
        int realUnitId = requestInfo.getUnitId();
        String groupName = requestInfo.getGroupName();
        // A unit the repository reports does not trigger a fetch; the only effect is cancelling a
        // pending decision timer for its group.
        if (this.repository.isNetworkEnabled(realUnitId)) {
            if (this.decisionTimer.isScheduled(groupName)) {
                if (this.logEnabled) {
                    Logger.debug("    [" + groupName + "] stop by invalid unit");
                }
                this.decisionTimer.cancel(requestInfo);
            }
            return;
        }
        long currentTime = this.dtPvid.getStartTime();
        requestInfo.setNow(currentTime);
        requestInfo.setLookahead(currentTime);
        // Type 4 gets no units in dispatch; the name carries the unit, e.g. unit 12 logs as
        // describeType(4) + "[12]".
        requestInfo.setFetchType(4);
        requestInfo.setFetchName(FetchPlanner.describeType(4) + "[" + realUnitId + "]");
        this.processRequest(requestInfo);
    }

    /**
     * Starts an immediate fetch for the given request.
     */
    public final synchronized void fetchNow(InternalRequestInfo requestInfo) throws IOException {
        if (this.isBlocked()) {
            return;
        }
        // Same stamping as fetchAll, but for one request, which must be non-null because it is
        // dereferenced right away.
        long serverTimeNow = this.dtPvid.getStartTime();
        requestInfo.setNow(serverTimeNow);
        requestInfo.setLookahead(serverTimeNow);
        requestInfo.setFetchName(FetchPlanner.describeType(2));
        requestInfo.setAddedTime(Long.MIN_VALUE);
        requestInfo.setFetchType(2);
        this.processRequest(requestInfo);
    }

    /**
     * Re-runs the fetch for the placement groups: the predictive-prefetch
     * groups, or the regular pool when predictive prefetch is disabled.
     *
     * @param event what kind of event triggered this reschedule
     */
    public final synchronized void reschedule(EventDispatcher.EventType event) throws IOException {
        if (this.isBlocked()) {
            return;
        }
        // Repository entries are cleared before any group is replanned.
        this.repository.clearAll();
        boolean disablePredictive = this.prefetchConfig.disablePredictivePrefetch;
        long currentTime = this.dtPvid.getStartTime();
        HashMap<Integer, HashSet<String>> accumulate = new HashMap<Integer, HashSet<String>>();
        HashSet<String> uniqueName = new HashSet<String>();
        ArrayList<DisplayState> globalGroup = this.dtPvid.getAdBreaks();
        // The type-1 pool is always computed; on the predictive path it is used only for its size
        // in the log line.
        LinkedHashMap<String, DisplayState> originalGroup =
                this.sectionHolder.selectPlacementGroups(null, globalGroup, 1);
        if (this.logEnabled) {
            Logger.debug("start to reschedule [" + event.toString() + "]" +
                    ", pool size[" + originalGroup.size() + "]" +
                    ", isDisablePredictivePrefetch[" + disablePredictive + "]");
        }
        if (disablePredictive) {
            if (originalGroup.size() > 0) {
                // Queued downloads other than the current one are dropped, and the queue is
                // resumed before requeueing.
                this.downloader.cancelAllExceptCurrent();
                this.downloader.resumeQueue();
                for (Map.Entry<String, DisplayState> item : originalGroup.entrySet()) {
                    DisplayState group = item.getValue();
                    // This path builds requests from each group's own tags, while the predictive
                    // path uses dtPvid's tags.
                    InternalRequestInfo requestInfo = new InternalRequestInfo(null, group.tags, null);
                    requestInfo.setFetchType(1);
                    requestInfo.setNow(currentTime);
                    requestInfo.setLookahead(currentTime);
                    requestInfo.setPlacementGroupName(group.label);
                    requestInfo.setGroupName(group.key);
                    Comparator<AdSlot> comparator = new CandidateComparator();
                    PriorityQueue<AdSlot> waterFall = new PriorityQueue<AdSlot>(5, comparator);
                    // accumulate and uniqueName are shared across all groups in this branch, so
                    // what earlier groups record is visible to later ones.
                    this.dispatch(requestInfo, group, accumulate, uniqueName, waterFall);
                }
            }
        } else {
            LinkedHashMap<String, DisplayState> predictGroup =
                    this.sectionHolder.selectPlacementGroups(null, globalGroup, 3);
            if (predictGroup.size() > 0) {
                this.downloader.cancelAllExceptCurrent();
                this.downloader.resumeQueue();
                // Predictive requests look ahead of now, e.g. now 1000 with predictiveLookahead
                // 300 gives 1300; every other path uses lookahead equal to now.
                long lookahead = currentTime + this.prefetchConfig.predictiveLookahead;
                for (Map.Entry<String, DisplayState> item : predictGroup.entrySet()) {
                    // Here accumulate is reset for each group, while uniqueName stays shared
                    // across the loop.
                    accumulate = new HashMap<Integer, HashSet<String>>();
                    DisplayState group = item.getValue();
                    InternalRequestInfo requestInfo = new InternalRequestInfo(null, this.dtPvid.getTags(), null);
                    requestInfo.setFetchType(3);
                    requestInfo.setNow(currentTime);
                    requestInfo.setLookahead(lookahead);
                    requestInfo.setPlacementGroupName(group.label);
                    requestInfo.setGroupName(group.key);
                    Comparator<AdSlot> comparator = new CandidateComparator();
                    PriorityQueue<AdSlot> waterFall = new PriorityQueue<AdSlot>(5, comparator);
                    this.dispatch(requestInfo, group, accumulate, uniqueName, waterFall);
                }
            }
        }
    }

    /**
     * Builds the candidate queue for one placement group and hands it to
     * {@link FetchScheduler}. Fetch types 0, 2 and 3 also add units.
     */
    private void dispatch(InternalRequestInfo info, DisplayState group,
            HashMap<Integer, HashSet<String>> previousUidHash,
            HashSet<String> previousSet, PriorityQueue<AdSlot> waterFall) throws IOException {
        // The fetch type decides whether units are added alongside profiles.
        int groupState = info.getFetchType();
        boolean hasSdkSlots;
        switch (groupState) {
            case 0:
            case 2:
            case 3:
                hasSdkSlots = true;;
                break;
            case 1:
            case 4:
            case 5:
                hasSdkSlots = false;
                break;
            // An unknown type is logged and handled like types 1, 4 and 5: profiles only.
            default:
                if (this.logEnabled) {
                    Logger.error("invalid select group type");
                }
                hasSdkSlots = false;
        }
        Set<String> downloadSet = this.downloader.getQueuedAssetIds();
        // Reentrant for synchronized callers; the lock matters because listener callbacks write
        // currentAsset under the same monitor.
        synchronized (this) {
            if (this.currentAsset != null) {
                // The asset in progress joins the queued ids, and its profile is marked used for
                // this group before addProfiles reads previousUidHash.
                downloadSet.add(this.currentAsset.uid);
                FetchPlanner.markProfileUsed(previousUidHash, this.currentAsset.getProfileId(), group.key);
            }
        }
        this.sectionHolder.addProfiles(groupState, group, info, previousUidHash, this.constraints, this.allowTypes, waterFall);
        if (hasSdkSlots) {
            this.sectionHolder.addUnits(group, info, previousUidHash, this.prefetchConfig, this.constraints, waterFall);
        }
        // With an empty queue nothing reaches FetchScheduler; only a log line is written.
        if (waterFall.size() > 0) {
            // collectCandidates packages the queue, the skip sets and this listener;
            // consumer.dispatch then runs it.
            FetchRequest collectCandidatesParams =
                    this.consumer.collectCandidates(info, group, downloadSet, previousSet, waterFall, new AdEventListener() {

                        @Override
                        public final void onUnitFilled(AdModel model, boolean success, String errorMessage) {
                            // The unit-fill listener is optional and may be null.
                            if (PrefetchScheduler.this.listener != null) {
                                PrefetchScheduler.this.listener.onUnitFilled(model, success, errorMessage);
                            }
                        }

                        @Override
                        public final void onResponseReceived(AdSlot slot) {
                            if (PrefetchScheduler.this.logEnabled) {
                                Logger.debug("    " + slot.toString() + " consumed");
                            }
                        }

                        @Override
                        public final void onResponseError(AdSlot slot, String message) {
                            if (PrefetchScheduler.this.logEnabled) {
                                Logger.debug("    " + slot.toString() + " abandoned " + message);
                            }
                        }

                        @Override
                        public final boolean shouldShowUnit(AdModel model, DownloadEntry cacheKey) {
                            // Records the model and entry as current and always returns true, so
                            // no candidate is vetoed here.
                            synchronized (PrefetchScheduler.this) {
                                PrefetchScheduler.this.currentAsset = model;
                                PrefetchScheduler.this.currentTask = cacheKey;
                            }
                            if (PrefetchScheduler.this.logEnabled) {
                                Logger.debug(new StringBuilder("    [").append(cacheKey.type).append("][").append(cacheKey.getLength()).append("]").append(" layer[").append(cacheKey.asset != null ? cacheKey.asset.getLayer() : 0).append("]").append(" weight[").append(cacheKey.asset != null ? cacheKey.asset.getWeight() : 0).append("]").append(" start to download [").append(cacheKey.getFile().getName()).append("]").toString());
                            }
                            return true;
                        }

                        @Override
                        public final void onSlotTimeout(DownloadEntry cacheKey, long referenceTime) {
                            // Reports the timeout as traffic with reason -1; any throwable goes to
                            // ErrorReporter.
                            try {
                                if (PrefetchScheduler.this.downloadListener != null) {
                                    PrefetchScheduler.this.downloadListener.onDownloadTraffic(cacheKey, referenceTime, -1);
                                }
                            } catch (Throwable t) {
                                ErrorReporter.report(PrefetchScheduler.this.mediaCache, t);
                            } finally {
                                // The finally block clears the current asset even when the
                                // listener throws.
                                synchronized (PrefetchScheduler.this) {
                                    PrefetchScheduler.this.currentAsset = null;
                                    PrefetchScheduler.this.currentTask = null;
                                }
                            }
                        }

                        @Override
                        public final void onSlotRetry(DownloadEntry entry, int reason, long elapsed) {
                            synchronized (PrefetchScheduler.this) {
                                // Only a retry for the asset now recorded clears it; a failure for
                                // another asset leaves current state alone.
                                if (PrefetchScheduler.this.currentAsset != null && entry.assetId.equals(PrefetchScheduler.this.currentAsset.uid)) {
                                    PrefetchScheduler.this.currentAsset = null;
                                    PrefetchScheduler.this.currentTask = null;
                                }
                            }
                            if (PrefetchScheduler.this.downloadListener != null) {
                                PrefetchScheduler.this.downloadListener.onDownloadTraffic(entry, elapsed, reason);
                            }
                            if (!PrefetchScheduler.this.logEnabled) {
                                return;
                            }
                            // Reason 5 is a cancel and is not logged as a failure.
                            if (reason == 5) {

                                // A canceled download is not a failure; it is not logged.
                            } else {
                                // Maps reason codes to labels; any code without a mapping prints
                                // as UNKNOWN.
                                Logger.debugFormat("    [" + entry.type + "][" + entry.getLength() + "]" + " Failed to download asset[%s] for error[%s]", entry.path, reason == 0 ? "SOCKET ERROR" : reason == 2 ? "MALFORMED URL" : reason == 3 ? "NOT AVAILABLE SPACE" : reason == 1 ? "FILE NOT FOUND" : reason == 6 ? "CHECKSUM MISMATCH" : reason == 5 ? "CANCELED" : reason == 7 ? "IO ERROR" : reason == 8 ? "NETWORK CHANGE" : "UNKNOWN");
                            }
                        }
                    });
            this.consumer.dispatch(collectCandidatesParams);
        } else if (this.logEnabled) {
            Logger.debug("    [" + group.key + "] no candidate to fetch");
        }
    }

    /**
     * Re-reads the serving and prefetch settings from the current
     * {@link AppConfig}.
     */
    public final synchronized void reload() {
        // Connectivity is re-read on every reload, before the serving config is checked.
        this.assetEnabled = this.dtPvid.isConnected();
        AppConfig serving = this.dtPvid.getServingConfig();
        // Without a serving config, fetching stays blocked, and allowTypes keeps its previous
        // value because the method returns before refreshing it.
        if (serving == null) {
            this.serving = false;
            this.prefetchConfig = null;
            return;
        } else {
            this.serving = serving.isAdServingEnabled();
            this.prefetchConfig = serving.prefetchConfig;
            // Pushes fill-rate weights to the planner and timeout and fill-rate targets to the
            // scheduler.
            this.sectionHolder.adCache = serving;
            if (this.sectionHolder.adCache != null) {
                this.sectionHolder.fillRate = serving.globalFillRateWeight;
            } else {
                this.sectionHolder.fillRate = 0.0;
            }
            FetchScheduler dispatcher = this.consumer;
            if (serving != null) {
                if (serving.adServingConfig != null) {
                    // The timeout is copied only when an ad-serving config exists; otherwise the
                    // scheduler keeps its previous value.
                    dispatcher.timeoutMs = serving.adServingConfig.timeout;
                }
                dispatcher.globalFr = serving.globalFillRateWeight;
                dispatcher.targetFr = serving.targetFillRate;
            }
            this.decisionTimer.delayMs = this.prefetchConfig.decisionDelay;
        }
        this.refreshAllowTypes();
    }

    /**
     * Refreshes the allowed asset types and cancels the currently active
     * download, if any.
     */
    public final synchronized void cancelDownload() {
        // Marks the current entry paused rather than clearing it; currentTask stays set until a
        // timeout or retry callback clears it.
        this.refreshAllowTypes();
        if (this.currentTask != null) {
            this.currentTask.paused = true;
        }
    }

    /**
     * Recomputes the allowed asset types from the current prefetch config
     * and orientation.
     */
    private void refreshAllowTypes() {
        // If any input is missing, the previous list is kept unchanged.
        if (this.constraints != null && this.prefetchConfig != null && this.dtPvid != null) {
            this.allowTypes = AssetFilter.getAllowedTypes(this.prefetchConfig, this.dtPvid.getOrientation());
        }
    }

    /**
     * Returns true when the scheduler is in any state where new
     * fetches should be skipped — either an unrecoverable config gap
     * (sanity check) or a feature-not-allowed condition (constraints).
     * Logs once per call when blocked.
     */
    private boolean isBlocked() {
        // A missing dependency blocks without pausing the queue; only a constraint failure pauses
        // it.
        if (this.isInvalidState()) {
            if (this.logEnabled) {
                Logger.debug(this + " sanity check not pass");
            }
            return true;
        }
        if (this.isConstraintBlocked()) {
            this.downloader.pauseQueue();
            if (this.logEnabled) {
                Logger.debug(this + " fetch constraints not pass");
            }
            return true;
        }
        return false;
    }

    private boolean isInvalidState() {
        // downloadListener and listener are not required here, since every use of them is
        // null-checked.
        return this.shutdown || !this.serving || !this.assetEnabled || this.downloader == null || this.config == null
                || this.prefetchConfig == null || this.context == null || this.constraints == null || this.dtPvid == null
                || this.sectionHolder == null || this.consumer == null || this.repository == null || this.decisionTimer == null
                || this.mediaCache == null;
    }

    private boolean isConstraintBlocked() {
        // No download strategy (offline) always blocks.
        if (this.config.strategy == RequestState.STRATEGY_NONE) {
            return true;
        }
        // With limit-ad-tracking on, only the no-strategy case blocks; the restriction check and
        // the allowed-types check are skipped.
        if (!this.dtPvid.isLimitAdTracking() && AssetFilter.isRestricted(this.dtPvid.getDensity(), this.dtPvid.getOrientation(), this.context, this.prefetchConfig)) {
            return true;
        }
        return !this.dtPvid.isLimitAdTracking() && (this.allowTypes == null || this.allowTypes.size() == 0);
    }

    public final synchronized void shutDown() {
        // Once set, the flag blocks every later fetch; the download is then paused and queued work
        // cancelled.
        this.shutdown = true;
        if (this.currentTask != null) {
            this.currentTask.paused = true;
        }
        // downloader is null-checked because shutDown may run before the dependencies are wired.
        if (this.downloader != null) {
            this.downloader.cancelAll();
        }
        if (this.logEnabled) {
            Logger.debug(this + " shut down");
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // After the first three fields, each flag prints true when its dependency is missing, e.g.
        // ctx[true] means no context.
        sb.append("shutdown[").append(this.shutdown).append("]");
        sb.append("serving[").append(this.serving).append("]");
        sb.append("asset[").append(this.assetEnabled).append("]");
        // Prints true when either the downloader or the request state is missing.
        sb.append("download[").append(this.downloader == null || this.config == null).append("]");
        sb.append("ctx[").append(this.context == null).append("]");
        sb.append("DtPvid[").append(this.dtPvid == null).append("]");
        sb.append("sect[").append(this.sectionHolder == null).append("]");
        sb.append("repo[").append(this.repository == null).append("]");
        sb.append("dt[").append(this.decisionTimer == null).append("]");
        sb.append("mc[").append(this.mediaCache == null).append("]");
        sb.append("consume[").append(this.consumer == null).append("]");
        // Prints true when the allowed types are null or empty, the case that blocks fetches.
        sb.append("allowTypes[").append(this.allowTypes == null || this.allowTypes.size() == 0).append("]");
        sb.append("prefetch[").append(this.prefetchConfig == null).append("]");
        return sb.toString();
    }
}
