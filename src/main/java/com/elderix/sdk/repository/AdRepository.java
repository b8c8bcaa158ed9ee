/*
 * Keeps the SDK's in-memory ad list, per-campaign status and per-unit source settings in step with
 * local databases and cached JSON files, and runs the script providers that supply ads. loadAds
 * restores state on a background handler thread and starts one ScriptProvider per configured
 * provider. Providers answer through handleServerMessage, which updates ads, unit settings and
 * daily request counts. A unit being resolved is held in lockedUnits under a "group unitId" key
 * with a 60 second timeout, and once none remain a delayed task clears script globals. Display
 * checks and impression counting share the campaign status map, and dispatcher events drive
 * session-end cleanup.
 */
package com.elderix.sdk.repository;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.SparseArray;

import com.elderix.script.engine.ScriptEngine;
import com.elderix.sdk.ad.render.CardFactoryRegistry;
import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.contract.AdRequestStore;
import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.controller.EventDispatcher2;
import com.elderix.sdk.asset.AdDeliveryHelper;
import com.elderix.sdk.asset.AdStorage;
import com.elderix.sdk.download.HttpExecutor;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.layout.FileCache;
import com.elderix.sdk.model.AdList;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AudienceTarget;
import com.elderix.sdk.model.ImpressionRecord;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.model.ProfileOwner;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AdParamAsset;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.StringParameter;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.config2.AdSourceConfig;
import com.elderix.sdk.config2.AdSourceSettings;
import com.elderix.sdk.config2.Provider;
import com.elderix.sdk.customevent.CustomEventAdapter;
import com.elderix.sdk.repository.db.AdDatabase;
import com.elderix.sdk.repository.db.StatusDatabase;
import com.elderix.sdk.tracking.EventBundleFactory;
import com.elderix.sdk.tracking.EventField;
import com.elderix.sdk.tracking.EventReporter;
import com.elderix.sdk.triggerresponse.TriggerResponseFactory;
import com.elderix.sdk.util.AdUtils;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.SdkEnvironment;
import com.elderix.sdk.util.StringUtils;
import com.torrobex.sdk.InternalRequestInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered with the event dispatcher in the constructor, and it hears only the three event types
 * that getEventTypes lists.
 */
public final class AdRepository implements EventDispatcher.EventListener, AdRequestStore {

    /**
     * One-shot callback held in listener: notifyListener calls it once with whether loading or
     * refreshing finished without error, then drops it.
     */
    public interface CompletionCallback {
        void onComplete(boolean healthy);
    }

    /**
     * Plain view of one ad for a unit, built by getAdItems; priority carries the ad's row id and
     * status the ordinal of its AdState.
     */
    public static final class UnitSnapshot {
        public int unitId;
        public String adId;
        public String campaignName;
        public int priority;
        public int status;
    }

    /**
     * Handle for a unit whose resolution is in flight. release is called when the unit resolves
     * with no usable ad or the ad source is reloaded, and cancel is called when a new ad arrives
     * for it.
     */
    public interface UnitHandle {
        AdSourceSettings getSettings();
        void release();
        void cancel();
    }

    // Config
    public CoreSession context;
    public SdkContext sessionInfo;
    public EventDispatcher eventDispatcher;
    public EventDispatcher2 sdkConfig;
    public FileCache storage;
    public EventReporter networkFetcher;
    public HttpExecutor adCache;

    // Worker thread
    public Handler handler = null;
    /**
     * handler runs every posted repository task. runOnRepositoryThread compares the current thread
     * with handlerThread's id to decide whether to run a task inline.
     */
    public HandlerThread handlerThread = null;

    // State
    public SparseArray<ScriptProvider> units;
    /**
     * loadAds and onNewAdProfile replace this list with a new one, while UPDATE_AD_LIST edits it
     * in place, so a reference taken earlier may no longer be the live list.
     */
    public List<AdModel> adList;
    /**
     * Set once loadAds has restored state and started the providers; while it is false,
     * hasPendingLoad reports pending work.
     */
    public boolean ready;
    /**
     * Set by SDK_SHUT_DOWN, after which onEvent ignores every event.
     */
    private boolean shutDown = false;
    /**
     * True only while the loadAds worker task is running.
     */
    public boolean loading;
    /** The preview ad was queued (AdSdk.initialize). */
    public boolean previewLoaded;
    /**
     * Set by updateAdSource when a newly stored config carries a different updatedTime, and
     * cleared by notifyListener.
     */
    private boolean refreshing = false;
    /**
     * Cleared after its first call, so each caller that sets it is answered at most once.
     */
    public CompletionCallback listener = null;

    // Settings
    public AdSourceConfig adSource;
    /**
     * Per-unit settings from UPDATE_AD_UNIT. width holds the unit id, height the provider id and
     * timeout the layer, while refreshInterval and priority count requests and successes.
     */
    public List<AdSourceSettings> providerList;
    /**
     * Units being resolved, keyed by getStringValue ("group unitId", or just the unit id when the
     * group is empty). Every access locks on the map itself.
     */
    public final HashMap<String, UnitHandle> lockedUnits;
    /**
     * Per-unit, per-day request and success counts, loaded in loadAds and extended by onAdRequest;
     * updateUnitConfig sums them back into the settings.
     */
    public List<AdDatabase.DailyStat> dailyStats;

    // Status
    public AdDatabase adDatabase;
    public StatusDatabase statusDatabase;
    /**
     * Campaign ids whose ad view is attached to a window; session-end cleanup keeps these ads even
     * when they are expired or deleted.
     */
    public Set<String> activeCampaignIds;
    /**
     * Persistent counters and state per campaign id. An ad whose campaign is missing here is
     * treated as deleted on load and at session end.
     */
    public Map<String, AdDatabase.CachedAd> campaignStatus;
    /**
     * Age in ms after which a cached ad list counts as stale in hasStaleAdList. 10 * 60 * 1000 is
     * 600000 ms; the constructor and updateConfig replace it.
     */
    private long ttl = 10 * 60 * 1000;
    /**
     * Minimum age in ms of the cached ad source before shouldRefresh asks for a new one: 60000 ms
     * unless app config supplies another value.
     */
    private long refreshInterval = 60 * 1000;
    /**
     * Ad source base URL. shouldRefresh returns false while it is null, and updateConfig raises
     * the config-changed flag when it differs.
     */
    private String configKey = null;
    /**
     * Frequency cap entries per token. loadAds resets it, and ad lists and profiles fill it from
     * each ad's frequencyCaps.
     */
    AdStorage frequencyCache = null;
    /**
     * Time in ms at which each lock key was last dispatched, read by setTimestamp.
     */
    private HashMap<String, Long> lastShownTimes = null;

    // Internal mutable
    private int nextTempUnitId = 99999;
    /**
     * Timeout runnable per lock key. An entry is always removed together with its handler
     * callback, so a removed key can no longer fire.
     */
    final HashMap<String, Runnable> pendingTimeouts = new HashMap<>();
    /**
     * Unit ids whose resolution timed out after 60 seconds; isNetworkEnabled reports whether an id
     * is in this set.
     */
    HashSet<Integer> lockedProviders = new HashSet<>();

    // Cleanup
    public Runnable cleanupTask = new Runnable() {
        // Clears the shared script globals and lets each provider's engine collect garbage. It is
        // posted scriptHoldTime ms after the last locked unit is released, and loadAds and
        // dispatchRequest remove it with cancelScheduled. That removal works because this same
        // instance is posted.
        @Override
        public final void run() {
            try {
                // units stays null until loadAds builds the provider map keyed by provider id.
                if (units == null) {
                    return;
                }
                ScriptEngine.globalVars.getAll().clear();
                for (int i = 0; i < units.size(); i++) {
                    ScriptProvider unit = units.valueAt(i);
                    if (unit.scriptEngine != null) {
                        unit.scriptEngine.collectGarbage();
                    }
                }
            } catch (Throwable t) {
                Logger.logError(t);
            }
        }
    };

    /**
     * Wires the collaborators and opens both databases. The handler thread is created but not
     * started here and handler stays null, so both need to be in place before any method that
     * posts work.
     */
    public AdRepository(CoreSession contextIn, EventDispatcher dispatcherIn, FileCache storageIn) {
        context = contextIn;
        eventDispatcher = dispatcherIn;
        storage = storageIn;
        adDatabase = new AdDatabase(context.appContext);
        statusDatabase = new StatusDatabase(context.appContext);
        lastShownTimes = new HashMap<>();
        handlerThread = new HandlerThread("RepositoryThread", Process.THREAD_PRIORITY_BACKGROUND);
        adList = new LinkedList<>();
        providerList = new LinkedList<>();
        lockedUnits = new HashMap<>();
        dailyStats = new LinkedList<>();
        activeCampaignIds = new HashSet<>();
        campaignStatus = new HashMap<>();
        // Without app config, the defaults of ten minutes, one minute and no base URL apply.
        ttl = context.getAppConfig() != null ? context.getAppConfig().getAdServingCheckInterval() : 10 * 60 * 1000;
        refreshInterval = context.getAppConfig() != null ? context.getAppConfig().adSourceCheckInterval : 60 * 1000;
        configKey = context.getAppConfig() != null ? context.getAppConfig().adSourceBaseUrl : null;
        // Frequency cap records are written through the ad database.
        frequencyCache = new AdStorage(adDatabase);
        // Once registered, onEvent can be called as soon as the dispatcher delivers a matching
        // event.
        eventDispatcher.addListener(this);
    }

    /**
     * Returns the live list itself, so callers see later in-place edits but not later
     * replacements.
     */
    @Override
    public final synchronized List<AdModel> getAdUnits() {
        return this.adList;
    }

    /**
     * Linear scan that returns the first ad with the campaign id, or null when none matches.
     */
    public final AdModel findAd(String campaignId) {
        synchronized (this) {
            for (AdModel ad : adList) {
                if (ad.campaignId.equals(campaignId)) {
                    return ad;
                }
            }
        }
        return null;
    }

    @Override
    public final synchronized List<AdSourceSettings> getNetworkTypes() {
        return this.providerList;
    }

    /**
     * True only for unit ids that were added when their 60 second resolution timeout fired.
     */
    @Override
    public final boolean isNetworkEnabled(int unitId) {
        synchronized (lockedProviders) {
            return lockedProviders.contains(unitId);
        }
    }

    /**
     * Decides whether an ad may be stored for a placement while units of that group are resolving.
     * It returns false when any locked unit of the group has a higher layer (settings.timeout)
     * than the ad, or the same layer and a score above the ad's weight. Otherwise it returns true,
     * including when nothing is locked. The score is interpolate over the unit's counts,
     * multiplied by its ratio.
     */
    @Override
    public final boolean storeAdUnit(String placementName, AdModel ad) {
        int layer = ad.getLayer();
        synchronized (lockedUnits) {
            for (String key : lockedUnits.keySet()) {
                // getProviderName yields the group part of the lock key, so this compares the
                // placement name with the group, ignoring case.
                if (getProviderName(key).equalsIgnoreCase(placementName)) {
                    UnitHandle handle = lockedUnits.get(key);
                    AdSourceSettings settings = handle.getSettings();
                    double globalFillRateWeight = context.getAppConfig().globalFillRateWeight;
                    double globalFillRate = context.getAppConfig().fillRateOffset;
                    // Example: 3 successes, 9 requests and an offset of 1 give (3+1)/(9+1) = 0.4.
                    // With weight 0.25 and bidFloor 1.0 the blend is 0.75*0.4 + 0.25*1.0 = 0.55,
                    // which is then multiplied by ratio.
                    double priority = interpolate(globalFillRateWeight, settings, globalFillRate) * settings.ratio;
                    // A layer-2 unit blocks a layer-1 ad outright. At equal layers, an ad of
                    // weight 0.5 loses to a score of 0.55.
                    if (settings.timeout > layer ||
                        (settings.timeout == layer && priority > ad.getWeight())
                    ) {
                        if (SdkConfig.developEnabled) {
                            Logger.log(
                                new StringBuilder()
                                .append("    [").append(placementName).append("]")
                                .append("[").append(ad.getAdId() != -1 ? ad.getAdId() : ad.getCampaignName()).append("] locked by")
                                .append("[").append(settings.width).append("]")
                                .append(settings.timeout > layer ? " layer[" + ad.getLayer() + "] < [" + settings.timeout + "]" : " weight[" + ad.getWeight() + "] < [" + priority + "]")
                                .append(" in Prefetch")
                                .toString()
                            );
                        }
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Counts locked units whose key starts with the placement name, ignoring case.
     */
    @Override
    public final int getIntValue(String placementName) {
        int value = 0;
        synchronized (lockedUnits) {
            for (String key : lockedUnits.keySet()) {
                if (getProviderName(key).equalsIgnoreCase(placementName)) {
                    ++value;
                }
            }
            return value;
        }
    }

    @Override
    public final boolean hasKey(String key) {
        synchronized (lockedUnits) {
            return lockedUnits.containsKey(key);
        }
    }

    /**
     * True when the key was dispatched less than timeout ms ago. Example: dispatched at 1000, now
     * 1500 and timeout 1000 give 500 < 1000, so true. An entry that has aged out is dropped, so
     * later calls answer false without comparing times.
     */
    @Override
    public final boolean setTimestamp(String key, long timeout) {
        synchronized (lastShownTimes) {
            boolean exist = lastShownTimes.containsKey(key);
            if (exist) {
                long last = lastShownTimes.get(key);
                exist = System.currentTimeMillis() - last < timeout;
                if (!exist) {
                    lastShownTimes.remove(key);
                }
            }

            return exist;
        }
    }

    /**
     * Blends the unit's smoothed fill rate, (successes + fillrate) / (requests + fillrate), with
     * its bidFloor by weight. With zero requests and any positive offset, the rate is exactly 1.
     */
    @Override
    public final double interpolate(double weight, AdSourceSettings settings, double fillrate) {
        double globalFillrate = ( (double)settings.priority + fillrate ) / ( (double)settings.refreshInterval + fillrate);
        return (1 - weight) * globalFillrate + weight * settings.bidFloor;
    }

    @Override
    public final void setValue(int rowId, String value) {
        adDatabase.setValue(rowId, value);
    }

    /**
     * Builds the lock key: "feed 12" for group feed and unit 12, or "12" when the group is empty
     * or null. getProviderName and getPlacementGroup split it back on the space.
     */
    @Override
    public final String getStringValue(String placementName, int unitId) {
        if (StringUtils.isEmpty(placementName)) {
            return String.valueOf(unitId);
        } else {
            return placementName + " " + unitId;
        }
    }

    /**
     * Removes the first pending timeout whose key equals the given key or whose unit part equals
     * it, so a bare "12" also matches "feed 12". The break means at most one entry is removed per
     * call.
     */
    final void cancelPending(String key) {
        Iterator<String> iterator = pendingTimeouts.keySet().iterator();
        while(iterator.hasNext()) {
            String pending = iterator.next();
            if (pending.equals(key) || getPlacementGroup(pending).equals(key)) {
                handler.removeCallbacks(pendingTimeouts.get(pending));
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Drops every pending timeout. It is used when a reply carries no request info that could tie
     * it to a single key.
     */
    private void cancelAllPending() {
        Iterator<String> iterator = pendingTimeouts.keySet().iterator();
        while(iterator.hasNext()) {
            String pending = iterator.next();
            handler.removeCallbacks(pendingTimeouts.get(pending));
            iterator.remove();
        }
    }

    /**
     * Ends a unit that produced a new ad: its timeout is removed and its handle cancelled rather
     * than released.
     */
    private void finishUnit(String key) {
        cancelPending(key);

        UnitHandle handle = removeUnit(key);
        if (handle != null) {
            handle.cancel();
        }

        // Once the last locked unit is gone, the script globals are cleared after scriptHoldTime
        // ms unless new work cancels the task first.
        if (lockedUnits.isEmpty()) {
            scheduleDelayed(cleanupTask, context.getAppConfig().scriptHoldTime);
        }
    }

    /**
     * Ends a unit that produced no usable ad (timeout, no-ad reply or rejected profile). It
     * removes the timeout, releases the handle and, when the group is non-empty, dispatches
     * DATA_UNIT_RESOLVE_COMPLETE.
     */
    private void onUnitResolved(String prefix, int unitId, String key, InternalRequestInfo requestInfo) {
        cancelPending(key);

        UnitHandle handle = removeUnit(key);
        if (handle != null) {
            handle.release();
        }

        if (eventDispatcher != null && !StringUtils.isEmpty(prefix)) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", EventDispatcher.EventType.DATA_UNIT_RESOLVE_COMPLETE.ordinal());
            putRequestInfo(bundle, prefix, unitId, requestInfo);
            eventDispatcher.dispatch(bundle);
        }

        if (lockedUnits.isEmpty()) {
            scheduleDelayed(cleanupTask, context.getAppConfig().scriptHoldTime);
        }
    }

    /**
     * Attaches the reply's request info. When the reply had none, it attaches a new one built from
     * the session tags, with the group as both group and placement group name, the unit id, and an
     * added time of Long.MAX_VALUE.
     */
    private void putRequestInfo(Bundle bundle, String placementGroup, int unitId, InternalRequestInfo requestInfo) {
        if (requestInfo == null) {
            requestInfo = new InternalRequestInfo(null, sessionInfo.getTags(), null);
            requestInfo.setGroupName(placementGroup);
            requestInfo.setPlacementGroupName(placementGroup);
            requestInfo.setUnitId(unitId);
            requestInfo.setAddedTime(Long.MAX_VALUE);
        }

        bundle.putParcelable("request_info", requestInfo);
    }

    /**
     * Removes and returns the handle for a key. A key with a space is looked up exactly, while a
     * bare unit id removes the first entry whose unit part matches, in any group. Returns null for
     * a null key or when nothing matches.
     */
    private UnitHandle removeUnit(String key) {
        if (key == null) {
            return null;
        }
        synchronized (lockedUnits) {
            if (key.indexOf(" ") != -1) {
                UnitHandle handle = lockedUnits.get(key);
                if (handle != null) {
                    lockedUnits.remove(key);
                }
                return handle;
            }

            for (String k : lockedUnits.keySet()) {
                if (getPlacementGroup(k).equals(key)) {
                    UnitHandle handle = lockedUnits.get(k);
                    if (handle != null) {
                        // Returning right after the removal ends the key-set loop, so the iterator
                        // is never advanced over a changed map.
                        lockedUnits.remove(k);
                        return handle;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Starts resolving one unit. It finds the provider by settings.height, locks the unit under
     * its key and stamps the dispatch time. Then, on the repository thread, it arms a 60 second
     * timeout and calls resolveUnit. If the timeout fires while the key is still locked, the unit
     * id goes into lockedProviders and the unit resolves as empty. With no provider loaded for
     * that id, it returns before locking anything.
     */
    @Override
    public final void dispatchRequest(final AdSourceSettings settings, UnitHandle handle, final JSONObject props, final InternalRequestInfo requestInfo) {
        final String placementGroup = requestInfo.getPlacementGroupName();
        final String groupName = requestInfo.getGroupName();

        // Keeps the scheduled script cleanup from clearing globals while this unit resolves.
        cancelScheduled(cleanupTask);

        ScriptProvider provider = units.get(settings.height);
        if (provider == null) {
            return;
        }

        final String key = getStringValue(groupName, settings.width);
        synchronized (lockedUnits) {
            lockedUnits.put(key, handle);
        }

        // endTime on the settings and the lastShownTimes entry both record this dispatch;
        // setTimestamp compares against the latter.
        settings.endTime = System.currentTimeMillis();
        synchronized (lastShownTimes) {
            lastShownTimes.put(key, System.currentTimeMillis());
        }

        runOnRepositoryThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Removes any earlier timeout for the same key, so only the newest dispatch
                    // can time out.
                    cancelPending(key);
                    Runnable timeout = new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                synchronized (lockedUnits) {
                                    // A key that is already gone means a reply arrived first, so
                                    // the timeout does nothing.
                                    if (!lockedUnits.containsKey(key)) {
                                        return;
                                    }
                                }

                                synchronized (lockedProviders) {
                                    if (SdkConfig.developEnabled) {
                                        Logger.log("    [" + groupName + "]" + "[" + settings.width + "] is not valid for resolving");
                                    }
                                    lockedProviders.add(settings.width);
                                }

                                onUnitResolved(placementGroup, settings.width, key, requestInfo);
                            } catch (Exception e) {
                                Logger.logError(e);
                            }
                        }
                    };
                    // Stored before resolveUnit runs, so a reply handled during or after that call
                    // can find and remove it through cancelPending.
                    pendingTimeouts.put(key, timeout);
                    handler.postDelayed(timeout, 60 * 1000);
                    provider.resolveUnit(settings, props);
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        });
    }

    /**
     * Runs the task inline when already on the handler thread, and otherwise posts it; either way,
     * exceptions are logged rather than thrown. getThreadId is -1 until the thread has started, so
     * every call posts before then.
     */
    public final void runOnRepositoryThread(Runnable runnable) {
        final long threadId = handlerThread.getThreadId();
        final long currentThreadId = Thread.currentThread().getId();
        if (threadId == currentThreadId) {
            runSafely(runnable);
        } else {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    runSafely(runnable);
                }
            });
        }
    }

    /**
     * Wraps the task in runSafely before posting it, so cancelScheduled on the original runnable
     * cannot remove it.
     */
    public final void postOnRepositoryThread(final Runnable runnable, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                runSafely(runnable);
            }
        }, delay);
    }

    /**
     * Posts the runnable itself without a wrapper, so cancelScheduled can remove it by identity,
     * as is done for cleanupTask.
     */
    public final void scheduleDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /**
     * Catches every Throwable so that one failing task does not propagate out of the handler
     * thread's loop.
     */
    static void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }

    public final void cancelScheduled(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * Handles messages from a script provider, switching on the "type" field. Nothing runs while
     * the context is disabled, and errors are reported instead of thrown. customEventResults
     * carries custom event objects for NEW_AD_PROFILE, and entries used there are removed from it.
     */
    public final void handleServerMessage(int providerId, JSONObject message, HashMap<String, ScriptProvider.Result> customEventResults) {
        try {
            if (context.disabled) {
                return;
            }

            String type = message.getString("type");
            // Merges a full ad list for this provider. New ads are added as NEED_CREATIVE, and
            // known ads (same provider and ad id) are replaced while keeping their counters. Ads
            // of this provider that dropped out of the list are marked deleted.
            if (type.equals("UPDATE_AD_LIST")) {
                // Update ad list
                JSONObject adListJson = message.getJSONObject("adlist");
                try {
                    AdList newList = AdList.fromJson(adListJson);

                    // filterUnused by supported format
                    List<AdModel> filterUnused = new LinkedList<>();
                    Iterator<AdModel> iterator = newList.ads.iterator();
                    while (iterator.hasNext()) {
                        AdModel ad = iterator.next();
                        // Ineligible formats never enter the list; an existing ad that has become
                        // ineligible is then handled as dropped below.
                        if (isAdEligible(ad)) {
                            filterUnused.add(ad);
                        }
                    }

                    for (AdModel newAd : filterUnused) {
                        AdModel oldAd = null;
                        for (AdModel model : adList) {
                            // Ads are matched by provider id and ad id, not by campaign id.
                            if (model.getUnitId() == providerId && newAd.getAdId() == model.getAdId()) {
                                oldAd = model;
                                break;
                            }
                        }

                        // A campaign status is created only if none exists, because
                        // addCampaignStatus leaves an existing one untouched.
                        if (oldAd == null) {
                            addCampaignStatus(newAd.campaignId, AdModel.AdState.NEED_CREATIVE.ordinal(), newAd.getRemainingQuota(), newAd.isFrequencyControlled());
                            newAd.setState(AdModel.AdState.NEED_CREATIVE);
                            adList.add(newAd);

                            sdkConfig.clearProfileState(newAd);
                        } else {
                            // All assets present with video preparation succeeding gives READY,
                            // and a preparation failure gives NEED_CREATIVE. Missing assets move
                            // an ad that is not already NEED_CREATIVE to NEED_CREATIVE.
                            if (AdUtils.hasAllAssets(sdkConfig.context, newAd.getAssets())) {
                                if (!AdDeliveryHelper.prepareVideoAssets(sdkConfig.context, newAd, -1L)) {
                                    sdkConfig.clearProfileState(oldAd);
                                    updateCampaignStatusType(newAd.campaignId, AdModel.AdState.NEED_CREATIVE.ordinal());

                                    Logger.log("Post processing error");
                                } else {
                                    updateCampaignStatusType(newAd.campaignId, AdModel.AdState.READY.ordinal());
                                }
                            } else if (oldAd.getState() != AdModel.AdState.NEED_CREATIVE) {
                                sdkConfig.clearProfileState(oldAd);
                                updateCampaignStatusType(newAd.campaignId, AdModel.AdState.NEED_CREATIVE.ordinal());
                            }

                            // Counters carry over from the old object first. Then the stored
                            // status, when present, overrides them, including the state just
                            // written above.
                            newAd.setImpressionCount(oldAd.getImpressionCount());
                            AdDatabase.CachedAd storedStatus = campaignStatus.get(newAd.campaignId);
                            if (storedStatus != null) {
                                newAd.setState(AdModel.AdState.values()[storedStatus.state]);
                                newAd.setLastShown(storedStatus.lastShownTime);
                                newAd.setImpressionCount(storedStatus.impressionCount);
                                newAd.setImpressionCount(storedStatus.impressionCount);
                                newAd.setClickCount(storedStatus.clickCount);

                                // A server quota of -1 leaves the stored remaining count alone;
                                // any other value that differs overwrites it and is persisted.
                                if (newAd.getRemainingQuota() != -1 && newAd.getRemainingQuota() != storedStatus.remainingCount) {
                                    storedStatus.remainingCount = newAd.getRemainingQuota();
                                    updateCampaignStatusType(newAd.campaignId, newAd.getState().ordinal());
                                }
                            }
                            // Because the old ad is removed and the new one appended, the
                            // replacement moves to the end of the list.
                            adList.remove(oldAd);
                            adList.add(newAd);
                        }

                        // Each ad's caps are registered again, whether or not the ad was new.
                        for (String token : newAd.frequencyCaps.getKeys()) {
                            frequencyCache.register(token, newAd.frequencyCaps.getValues(token));
                        }
                    }

                    // Only this provider's ads with a negative row id are swept. A missing match
                    // marks an ad MARK_DELETED once; its actual removal waits for session end or
                    // the next load.
                    for (AdModel oldAd : adList) {
                        if (oldAd.getUnitId() == providerId && oldAd.getRowId() < 0) {
                            boolean found = false;
                            for (AdModel newAd : filterUnused) {
                                if (oldAd.getUnitId() == providerId && oldAd.getAdId() == newAd.getAdId()) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                if (oldAd.getState() != AdModel.AdState.MARK_DELETED) {
                                    updateCampaignStatusType(oldAd.campaignId, AdModel.AdState.MARK_DELETED.ordinal());
                                    oldAd.setState(AdModel.AdState.MARK_DELETED);
                                    sdkConfig.clearProfileState(oldAd);
                                }
                            }
                        }
                    }

                    // The raw list is cached per provider, and hasStaleAdList ages this file's
                    // timestamp against ttl.
                    String path = storage.networkPath(providerId, ".ad_list");
                    storage.putIfChanged(path, adListJson.toString());

                    // Recomputes every ad's expiry, including ads of other providers, and
                    // announces the change.
                    applyAdList(adList);
                } catch (Throwable t) {
                    ErrorReporter.report(eventDispatcher, t);
                }
            } else if (type.equals("UPDATE_AD_UNIT")) {
                // Replaces this provider's unit settings with the listed units.
                updateUnitConfig(providerId, message.getJSONArray("units"));
            } else if (type.equals("NEW_AD_PROFILE")) {
                message.optString("placement");
                // ext may carry a request_info object that names the request this profile answers.
                onNewAdProfile(
                    message.getInt("unit_id"),
                    message.optString("placement_group"),
                    message.getJSONObject("profile"),
                    message.optJSONObject("ext"),
                    customEventResults);
            } else if (type.equals("NO_AD_PROFILE")) {
                int unitId = message.getInt("unit_id");
                String placementGroup = message.optString("placement_group");
                JSONObject extra = message.optJSONObject("ext");
                Logger.log("onNoAdProfile for provider (%d) : \n%d, %s", providerId, unitId, placementGroup);
                try {
                    // Without request info, the no-ad reply cannot be tied to one key, so every
                    // pending timeout is dropped and the placement group is used as the group.
                    InternalRequestInfo requestInfo = parseRequestInfo(extra);
                    String groupName;
                    if (requestInfo != null) {
                        requestInfo.setUnitId(unitId);
                        groupName = requestInfo.getGroupName();
                    } else {
                        cancelAllPending();
                        groupName = placementGroup;
                    }

                    String key = getStringValue(groupName, unitId);

                    onUnitResolved(placementGroup, unitId, key, requestInfo);
                } catch (Throwable t) {
                    ErrorReporter.report(eventDispatcher, t);
                }
            } else if (type.equals("ADREQ")) {
                // Records the outcome of one network request in the unit's daily statistics.
                onAdRequest(providerId, message.getJSONObject("props"));
            } else if (type.equals("SLEEP")) {
                // get_up_time is stored in lastUpdated on the matching unit settings.
                updateUnitTimeout(providerId, message.getInt("unit_id"), message.getLong("get_up_time"));
            } else if (type.equals("READY")) {
                // Loading completes only when every provider has emitted READY; each READY message
                // re-checks all of them.
                boolean ready = true;
                for (int i = 0; i < units.size(); ++i) {
                    ready &= units.valueAt(i).readyEmitted;
                }
                if (ready) {
                    notifyListener(true);
                    runOnRepositoryThread(new Runnable() {
                        @Override
                        public final void run() {
                            // The path for provider id 0 holds the saved script globals.
                            String path = storage.networkPath(0, ".script");
                            storage.putIfChanged(path, new JSONObject(ScriptEngine.globalVars.getAll()).toString());
                        }
                    });

                    // After scriptHoldTime ms the globals are cleared unless new work cancels the
                    // task first.
                    scheduleDelayed(cleanupTask, context.getAppConfig().scriptHoldTime);
                }
            } else if (type.equals("TRIGGER_EVENT")) {
                // Dispatch to context
                Bundle bundle = new Bundle();

                // Only the optional macro mapping is forwarded as tracking_source, under
                // ce_macro_mapping.
                JSONObject trackingSource = new JSONObject();

                bundle.putParcelable("response", TriggerResponseFactory.create(message.getJSONObject("trigger")));
                JSONObject macros = message.optJSONObject("macro_mapping");
                if (macros != null) {
                    trackingSource.put("ce_macro_mapping", macros);
                }

                bundle.putInt("type", EventDispatcher.EventType.TRIGGER_EVENT.ordinal());
                bundle.putString("tracking_source", trackingSource.toString());
                eventDispatcher.dispatch(bundle);
            } else {
                Logger.log("Receive unknown event(%s) from network(%d) : %s", type, providerId, message.toString());
            }
        } catch (Throwable t) {
            ErrorReporter.report(eventDispatcher, t);
        }
    }

    /**
     * Sets lastUpdated on the first settings entry for this provider and unit; when nothing
     * matches, the call does nothing.
     */
    private void updateUnitTimeout(int providerId, int unitId, long guardTime) {
        for (AdSourceSettings unit : providerList) {
            if (unit.height == providerId && unit.width == unitId) {
                unit.lastUpdated = guardTime;
                return;
            }
        }
    }

    /**
     * Creates zeroed counters for an unseen campaign and persists them through saveStatus. An
     * existing status is kept as it is, so a returning campaign keeps its counts.
     */
    private void addCampaignStatus(String campaignId, int status, int remainingCount, boolean frequencyControlled) {
        AdDatabase.CachedAd cachedAd = campaignStatus.get(campaignId);
        if (cachedAd != null) {
            return;
        }

        AdDatabase.CachedAd saved = new AdDatabase.CachedAd();
        saved.campaignId = campaignId;
        saved.lastShownTime = 0;
        saved.reuseCount = 0;
        saved.totalFileSize = 0;
        saved.state = status;
        saved.impressionCount = 0;
        saved.clickCount = 0;
        saved.remainingCount = remainingCount;
        saved.frequencyControlled = frequencyControlled;
        campaignStatus.put(campaignId, saved);

        saveStatus(campaignId, saved);
    }

    /**
     * Changes only the state of a known campaign; unknown ids are ignored rather than created.
     */
    private void updateCampaignStatusType(String campaignId, int status) {
        AdDatabase.CachedAd cachedAd = campaignStatus.get(campaignId);
        if (cachedAd == null) {
            return;
        }

        cachedAd.state = status;
        saveStatus(campaignId, cachedAd);
    }

    public final synchronized void flushAdDatabase() {
        this.adDatabase.flush();
    }

    public final synchronized void flushStatusDatabase() {
        this.statusDatabase.flush();
    }

    /**
     * Counts one impression. It stamps the show time, increments impressions, spends one unit of
     * quota, mirrors the result onto the first matching ad and persists it. -1 means no quota and
     * is left alone: 1 becomes 0 and the campaign is deleted, while -1 stays -1.
     */
    public final void onAdShown(String campaignId) {
        synchronized (this) {
            AdDatabase.CachedAd cachedAd = campaignStatus.get(campaignId);
            if (cachedAd == null) {
                return;
            }

            cachedAd.lastShownTime = context.clock.now();
            ++cachedAd.impressionCount;

            if (cachedAd.remainingCount != -1 && cachedAd.remainingCount > 0) {
                --cachedAd.remainingCount;
            }

            // A quota that was already 0 also lands here and marks the campaign deleted.
            if (cachedAd.remainingCount == 0) {
                cachedAd.state = AdModel.AdState.MARK_DELETED.ordinal();
            }

            long now = System.currentTimeMillis();
            for (AdModel ad : adList) {
                if (ad.campaignId.equals(campaignId)) {
                    // Frequency counters advance only for frequency-controlled ads: once per cap
                    // entry of each of the ad's tokens.
                    if (ad.isFrequencyControlled()) {
                        AdStorage cache = frequencyCache;
                        int adId = ad.getAdId();
                        for (String token : ad.frequencyCaps.getKeys()) {
                            Map<Integer, AdStorage.CapEntry> entries = (Map<Integer, AdStorage.CapEntry>) cache.get(token);
                            if (entries != null) {
                                List<ImpressionRecord> records = new ArrayList<>();
                                for (AdStorage.CapEntry entry : entries.values()) {
                                    // Example: with period 3600000 ms, start 0 and now 4000000,
                                    // 4000000 > 3600000, so the count restarts and this impression
                                    // makes it 1. A period of 0 never restarts.
                                    long periodStart = entry.periodStart;
                                    long period = entry.period;
                                    // Start a new counting period once the current one has elapsed
                                    if (period != 0L && Math.abs(now - periodStart) > period) {
                                        entry.count = 0;
                                        entry.periodStart = now;
                                    }
                                    // Each record carries the count after this impression, along
                                    // with the entry's limit.
                                    records.add(new ImpressionRecord(adId, entry.capId, entry.periodStart, ++entry.count, entry.limit));
                                }
                                cache.database.saveFrequencyRecords(token, records);
                            }
                        }
                    }

                    ad.setState(AdModel.AdState.values()[cachedAd.state]);
                    ad.setLastShown(cachedAd.lastShownTime);
                    ad.setImpressionCount(cachedAd.impressionCount);
                    ad.setRemainingQuota(cachedAd.remainingCount);
                    break;
                }
            }

            saveStatus(campaignId, cachedAd);
        }
    }

    /**
     * Increments the campaign's click count, copies it to the first matching ad and persists it;
     * unknown campaigns are ignored.
     */
    public final void onAdClicked(String campaignId) {
        synchronized (this) {
            AdDatabase.CachedAd cachedAd = campaignStatus.get(campaignId);
            if (cachedAd == null) {
                return;
            }

            ++cachedAd.clickCount;

            for (AdModel ad : adList) {
                if (ad.campaignId.equals(campaignId)) {
                    ad.setClickCount(cachedAd.clickCount);
                    break;
                }
            }

            saveStatus(campaignId, cachedAd);
        }
    }

    /**
     * Moves every listed ad of the campaign, and the given object itself, to NEED_CREATIVE. The
     * given object is updated even when it is not in the list.
     */
    public final void markNeedCreative(AdModel ad) {
        List<AdModel> ads = this.adList;
        if (ads != null && ads.size() > 0) {
            for (AdModel model : this.adList) {
                if (model.campaignId.equals(ad.campaignId)) {
                    model.setState(AdModel.AdState.NEED_CREATIVE);
                    updateCampaignStatusType(ad.campaignId, AdModel.AdState.NEED_CREATIVE.ordinal());
                }
            }
        }
        ad.setState(AdModel.AdState.NEED_CREATIVE);
    }

    /**
     * Sets each ad's expiry before publishing the list and dispatching DATA_ADLIST_CHANGED.
     */
    private void applyAdList(List<AdModel> ads) {
        long defaultTtl = context.getAppConfig().minimumTtl;
        for (AdModel ad : ads) {
            applyDefaultTtl(ad, defaultTtl);
        }
        adList = ads;
        if (eventDispatcher != null) {
            Bundle dataChanged = new Bundle();
            dataChanged.putInt("type", EventDispatcher.EventType.DATA_ADLIST_CHANGED.ordinal());
            eventDispatcher.dispatch(dataChanged);
        }
    }

    /**
     * Rebuilds all state from disk on the repository thread and starts the providers. It fails
     * fast with notifyListener(false) when setup is incomplete, there is no network, or no ad
     * source has been stored. On success, the listener is told true here only when there are no
     * providers; otherwise the READY messages tell it.
     */
    public final void loadAds() {
        // Nothing is inited
        if (context == null ||
            context.getAppConfig() == null ||
            context.deviceId == null ||
            context.getCurrentHour() == -1 ||
            context.fileCache == null
        ) {
            notifyListener(false);
            return;
        }

        // Network disconnected
        if (SdkEnvironment.getNetworkType() == -1) {
            notifyListener(false);
            return;
        }

        if (storage.exists(".ad_source") == false) {
            notifyListener(false);
            return;
        }

        cancelScheduled(cleanupTask);

        runOnRepositoryThread(new Runnable() {
            @Override
            public final void run() {
                loading = true;
                boolean failed = false;
                try {
                    for (AdDatabase.CachedAd status : adDatabase.loadCachedAds()) {
                        campaignStatus.put(status.campaignId, status);
                    }
                    adDatabase.compact();

                    long now = System.currentTimeMillis();
                    // Start of the current UTC day. Example: now = 90,000,000 leaves a remainder
                    // of 3,600,000, giving 86,400,000.
                    long today = now - (now % 86400000L);
                    // Daily stats older than unitStatDuration before today are deleted before the
                    // rest are loaded.
                    adDatabase.deleteOlderThan(today - context.getAppConfig().unitStatDuration);
                    dailyStats = adDatabase.loadDailyStats();

                    // Saved ad JSON keyed by row id. Rows that fail to parse or have no campaign
                    // status are deleted.
                    SparseArray<String> liveResponses = adDatabase.loadAdJsons();
                    List<AdModel> allAds = new LinkedList<>();
                    for (int i = 0; i < liveResponses.size(); ++i) {
                        AdModel ad = AdModel.fromJson(new JSONObject(liveResponses.valueAt(i)));
                        if (ad != null) {
                            ad.setRowId(liveResponses.keyAt(i));
                            if (campaignStatus.containsKey(ad.campaignId) == false) {
                                adDatabase.deleteAd(ad.getRowId());
                                continue;
                            }
                            allAds.add(ad);
                        } else {
                            Logger.log("Get response from DB that is not a valid profile : %s", liveResponses.valueAt(i));
                            adDatabase.deleteAd(liveResponses.keyAt(i));
                        }
                    }

                    units = new SparseArray<>();
                    // An ad source already set by updateAdSource is reused; otherwise the cached
                    // file is read.
                    if (adSource == null) {
                        JSONObject jsonString = storage.readJson(".ad_source");
                        if (jsonString != null) {
                            adSource = AdSourceConfig.fromJson(jsonString);
                        }
                    }

                    if (adSource != null) {
                        sdkConfig.setAppId(adSource.app);
                        for (int i = 0; i < adSource.providers.size(); ++i) {
                            Provider provider = adSource.providers.valueAt(i);
                            // Each provider's cached ad list is merged into allAds before the
                            // provider is created.
                            loadStoredAdList(provider, allAds);
                            ScriptProvider scriptProvider = new ScriptProvider(
                                    AdRepository.this,
                                    adSource.app,
                                    adSource.inventories,
                                    provider,
                                    adSource.units.get(provider.providerId));
                            units.put(provider.providerId, scriptProvider);
                        }
                    }

                    // Caps are cleared here, and they come back only as ad lists and profiles
                    // arrive.
                    frequencyCache.reset();
                    // Expiry is checked against the context clock, while the file ages below use
                    // System.currentTimeMillis.
                    now = context.clock.now();
                    Map<String, Boolean> assetNames = new HashMap<>();
                    Iterator<AdModel> it = allAds.iterator();
                    while (it.hasNext()) {
                        AdModel ad = it.next();
                        String campaignId = ad.campaignId;
                        AdDatabase.CachedAd saved = campaignStatus.get(campaignId);
                        if (saved != null) {
                            ad.setState(AdModel.AdState.values()[saved.state]);
                            ad.setLastShown(saved.lastShownTime);
                            ad.setImpressionCount(saved.impressionCount);
                            ad.setImpressionCount(saved.impressionCount);
                            ad.setClickCount(saved.clickCount);
                            ad.setRemainingQuota(saved.remainingCount);
                        } else {
                            Logger.log("Something wrong with campaign status!");
                            ad.setState(AdModel.AdState.MARK_DELETED);
                        }

                        // Kept ads contribute their asset file names, so the file sweep below
                        // spares them. Expired or deleted ads leave the list and lose their
                        // status.
                        if (ad.getState() != AdModel.AdState.MARK_DELETED &&
                                ad.getExpireTime() >= now
                        ) {
                            // GC
                            for (AdAsset asset : ad.getAssets().values()) {
                                switch (asset.kind) {
                                    case IMAGE:
                                        assetNames.put(((ImageAsset) asset).fileName, true);
                                        break;
                                    case VIDEO:
                                        assetNames.put(((VideoAsset) asset).fileName, true);
                                        break;
                                    case TEXT_FILE:
                                        assetNames.put(((AdParamAsset) asset).fileName, true);
                                        break;
                                    case REMOTE_FILE:
                                        assetNames.put(((StringParameter) asset).fileName, true);
                                        break;
                                }
                            }
                        } else {
                            if (saved != null) {
                                // With a database row, the row is deleted and, if files were
                                // cached, an event with size, reuse and impressions is submitted.
                                // Without one (-1), the same figures go out through
                                // submitImpression.
                                if (ad.getRowId() != -1) {
                                    adDatabase.deleteAd(ad.getRowId());
                                    if (saved.totalFileSize > 0) {
                                        JSONObject event = EventBundleFactory.buildAdJson(ad);
                                        EventBundleFactory.put(event, EventField.TOTAL_FILE_SIZE, saved.totalFileSize);
                                        EventBundleFactory.put(event, EventField.REUSE, saved.reuseCount);
                                        EventBundleFactory.put(event, EventField.IMPRESSIONS, saved.impressionCount);
                                        sdkConfig.taskManager.submitEvent(event);
                                    }
                                } else if (saved.totalFileSize > 0){
                                    sdkConfig.taskManager.submitImpression(ad.getAdId(), saved.impressionCount, saved.totalFileSize, ad.getCampaignName(), ad.getTrackingKey());
                                }
                                // Once the status is dropped, a later sighting of the campaign
                                // starts from zero counters.
                                campaignStatus.remove(ad.campaignId);
                            }
                            it.remove();
                        }
                    }

                    try {
                        /* Delete Staled files */
                        long cacheTime = context.getAppConfig().creativeCacheTime;
                        long currentTime = System.currentTimeMillis();

                        String primPath = FileStorage.getInstance(context.appContext).primaryDir;
                        String seconPath = FileStorage.getInstance(context.appContext).fallbackDir;

                        if (FileStorage.isExternalStorageReady()) {
                            try {
                                File directory = new File(primPath);
                                if (directory.exists()) {
                                    for (File file : directory.listFiles()) {
                                        String name = file.getName();
                                        // Only names that split into exactly two parts on
                                        // underscore are considered: "12_ab" gives 2, "ab" gives 1
                                        // and "1_2_3" gives 3.
                                        int filter = name.split("_").length;
                                        if (filter != 2) {
                                            continue;
                                        }

                                        try {
                                            // A file is deleted only when no kept ad uses it and
                                            // its age exceeds creativeCacheTime. Because of abs,
                                            // timestamps far in the future also count as old.
                                            if (!assetNames.containsKey(name) && Math.abs(currentTime - file.lastModified()) > cacheTime) {
                                                file.delete();
                                                if (SdkConfig.developEnabled) {
                                                    Logger.log("delete " + file.getName());
                                                }
                                            }
                                        } catch (Throwable t) {
                                            ErrorReporter.report(eventDispatcher, t);
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                ErrorReporter.report(eventDispatcher, t);
                            }
                        }

                        // The fallback directory is swept too, unless it is the same path, and
                        // this sweep does not depend on external storage being ready.
                        if (!primPath.equals(seconPath)) {
                            try {
                                File directory = new File(seconPath);
                                if (directory.exists()) {
                                    for (File file : directory.listFiles()) {
                                        String name = file.getName();
                                        int filter = name.split("_").length;
                                        if (filter != 2) {
                                            continue;
                                        }

                                        try {
                                            if (!assetNames.containsKey(name) && Math.abs(currentTime - file.lastModified()) > cacheTime) {
                                                file.delete();
                                                if (SdkConfig.developEnabled) {
                                                    Logger.log("delete " + file.getName());
                                                }
                                            }
                                        } catch (Throwable t) {
                                            ErrorReporter.report(eventDispatcher, t);
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                ErrorReporter.report(eventDispatcher, t);
                            }
                        }
                    } catch (Throwable t) {
                        ErrorReporter.report(eventDispatcher, t);
                    }
                    // ~ GC

                    ScriptEngine.globalVars.getAll().clear();
                    // Providers start only after the shared globals have been cleared, so every
                    // script sees empty shared state.
                    for (int i = 0; i < units.size(); ++i) {
                        ScriptProvider unit = units.valueAt(i);
                        unit.start();
                    }

                    // ready is set before the restored list is published.
                    ready = true;
                    applyAdList(allAds);
                } catch (Throwable t) {
                    ErrorReporter.report(eventDispatcher, t);
                    failed = true;
                } finally {
                    loading = false;
                    if (failed) {
                        notifyListener(false);
                    } else if (units.size() == 0) {
                        notifyListener(true);
                    }
                }
            }
        });
    }

    /**
     * For ADLIST providers, adds every ad from the cached list. Ads whose assets are all present
     * are set to READY or NEED_CREATIVE by video preparation; others keep their stored state. A
     * bad file is reported and skipped.
     */
    private void loadStoredAdList(Provider provider, List<AdModel> ads) {
        if (provider.type.equals("ADLIST")) {
            try {
                JSONObject json = getAdListJson(provider.providerId);
                if (json != null) {
                    for (AdModel ad : AdList.fromJson(json).ads) {
                        if (AdUtils.hasAllAssets(sdkConfig.context, ad.getAssets())) {
                            if (!AdDeliveryHelper.prepareVideoAssets(sdkConfig.context, ad, -1L)) {
                                updateCampaignStatusType(ad.campaignId, AdModel.AdState.NEED_CREATIVE.ordinal());
                                Logger.log("Post processing error");
                            } else {
                                updateCampaignStatusType(ad.campaignId, AdModel.AdState.READY.ordinal());
                            }
                        }
                        ads.add(ad);
                    }
                }
            } catch (Throwable t) {
                ErrorReporter.report(eventDispatcher, t);
            }
        }
    }

    /**
     * Deletes files in path that split into two parts on underscore, are not named in assetNames
     * and are older than cacheTime ms. Example: with cacheTime 86400000, a file modified 90000000
     * ms ago goes. Each failure is reported and the sweep goes on.
     */
    static void deleteStaleFiles(AdRepository repository, String path, Map<String, Boolean> assetNames, long currentTime, long cacheTime) {
        try {
            File directory = new File(path);
            if (directory.exists()) {
                for (File file : directory.listFiles()) {
                    String name = file.getName();
                    if (name.split("_").length == 2) {
                        try {
                            if (!assetNames.containsKey(name) && Math.abs(currentTime - file.lastModified()) > cacheTime) {
                                file.delete();
                                if (SdkConfig.developEnabled) {
                                    Logger.log("delete " + file.getName());
                                }
                            }
                        } catch (Throwable t) {
                            ErrorReporter.report(repository.eventDispatcher, t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ErrorReporter.report(repository.eventDispatcher, t);
        }
    }

    /**
     * True while the first load has not finished. It is also true when a live provider with an
     * engine still has work: an ADLIST provider while any ad list is stale, or an internal
     * provider that has not requested its ad units.
     */
    public final boolean hasPendingLoad() {
        synchronized (this) {
            if (ready == false) {
                return true;
            }

            // Staleness is computed once and shared by all providers.
            boolean stale = hasStaleAdList();
            for (int i = 0; i < units.size(); ++i) {
                ScriptProvider scriptProvider = units.valueAt(i);
                if (scriptProvider.destroyed ||
                        scriptProvider.scriptEngine == null ||
                        !(
                                (scriptProvider.providerConfig.type.equals("ADLIST") && stale) ||
                                        (scriptProvider.providerConfig.isInternal() && scriptProvider.adUnitsRequested == false)
                        )
                ) {
                    continue;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Handles the three subscribed event types: session-end cleanup, tracking of attached ad
     * views, and shutdown.
     */
    @Override
    public final void onEvent(Bundle data) {
        try {
            if (shutDown) {
                return;
            }

            EventDispatcher.EventType type = EventDispatcher.EventType.values()[data.getInt("type")];
            if (type == EventDispatcher.EventType.SESSION_END) {
                // SESSION_END cleanup runs on the repository thread over copies of the list and
                // the active ids. The ad objects are shared, so state and customEvent changes land
                // on the live ads.
                runOnRepositoryThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            // Nothing runs until the list, the id sets, the status map and the
                            // config all exist.
                            if (adList == null || activeCampaignIds == null || campaignStatus == null || context.getAppConfig() == null) {
                                return;
                            }

                            List<AdModel> cloned = new LinkedList<>();
                            cloned.addAll(adList);
                            Set<String> shownCampaignIds = new HashSet<>();
                            shownCampaignIds.addAll(activeCampaignIds);
                            long cacheTime = context.getAppConfig().creativeCacheTime;
                            long currentTime = System.currentTimeMillis();
                            // now, from the context clock, decides expiry, while currentTime
                            // decides file age.
                            long now = context.clock.now();

                            Map<String, Boolean> assetNames = new HashMap<>();
                            Iterator<AdModel> it = cloned.iterator();
                            while (it.hasNext()) {
                                AdModel ad = it.next();
                                String campaignId = ad.campaignId;
                                AdDatabase.CachedAd saved = campaignStatus.get(campaignId);
                                // An ad with no campaign status is treated as deleted.
                                if (saved == null) {
                                    if (ad.getState() != AdModel.AdState.MARK_DELETED) {
                                        if (SdkConfig.developEnabled) {
                                            Logger.log("Something wrong with campaign [" + campaignId + "] status " + ad.getState());
                                        }
                                        ad.setState(AdModel.AdState.MARK_DELETED);
                                    }
                                }

                                // The custom event is dropped once the ad no longer has custom
                                // events enabled.
                                if (!ad.isCustomEventEnabled() && ad.customEvent != null) {
                                    ad.customEvent = null;
                                }

                                // Ads still attached to a window are kept even when deleted or
                                // expired. The rest are dropped along with their status and, when
                                // files were cached, reported.
                                if (shownCampaignIds.contains(campaignId) == false &&
                                        (ad.getState() == AdModel.AdState.MARK_DELETED ||
                                          ad.getExpireTime() < now)
                                ) {
                                    if (saved != null) {
                                        if (ad.getRowId() != -1) {
                                            // Only frequency-controlled ads were inserted into the
                                            // database in onNewAdProfile, so only their rows are
                                            // deleted.
                                            if (ad.isFrequencyControlled()) {
                                                adDatabase.deleteAd(ad.getRowId());
                                            }
                                            if (saved.totalFileSize > 0) {
                                                JSONObject event = EventBundleFactory.buildAdJson(ad);
                                                EventBundleFactory.put(event, EventField.TOTAL_FILE_SIZE, saved.totalFileSize);
                                                EventBundleFactory.put(event, EventField.REUSE, saved.reuseCount);
                                                EventBundleFactory.put(event, EventField.IMPRESSIONS, saved.impressionCount);
                                                sdkConfig.taskManager.submitEvent(event);
                                            }
                                        } else if (saved.totalFileSize > 0){
                                            sdkConfig.taskManager.submitImpression(ad.getAdId(), saved.impressionCount, saved.totalFileSize, ad.getCampaignName(), ad.getTrackingKey());
                                        }
                                        campaignStatus.remove(ad.campaignId);
                                    }
                                    // This removes the ad from the copy only, so only its asset
                                    // names are left out of the kept set.
                                    it.remove();
                                    continue;
                                }

                                // GC
                                for (AdAsset asset : ad.getAssets().values()) {
                                    switch (asset.kind) {
                                        case IMAGE:
                                            assetNames.put(((ImageAsset) asset).fileName, true);
                                            break;
                                        case VIDEO:
                                            assetNames.put(((VideoAsset) asset).fileName, true);
                                            break;
                                        case TEXT_FILE:
                                            assetNames.put(((AdParamAsset) asset).fileName, true);
                                            break;
                                        case REMOTE_FILE:
                                            assetNames.put(((StringParameter) asset).fileName, true);
                                            break;
                                    }
                                }

                                // Cover file names of kept ads are protected as well.
                                AdDeliveryHelper.collectCoverFileNames(ad, assetNames);
                            }

                            String primPath = FileStorage.getInstance(context.appContext).primaryDir;
                            String seconPath = FileStorage.getInstance(context.appContext).fallbackDir;

                            if (FileStorage.isExternalStorageReady()) {
                                deleteStaleFiles(AdRepository.this, primPath, assetNames, currentTime, cacheTime);
                            }

                            if (!primPath.equals(seconPath)) {
                                deleteStaleFiles(AdRepository.this, seconPath, assetNames, currentTime, cacheTime);
                            }
                        } catch (Throwable t) {
                            ErrorReporter.report(eventDispatcher, t);
                        }
                    }
                });
            } else if (type == EventDispatcher.EventType.AD_VIEW_ATTACHED_TO_WINDOW_STATE) {
                // A result of 1 means attached; any other value detaches the campaign.
                boolean attach = data.getInt("result") == 1;
                String campaignId = data.getString("campaign_id");
                if (attach) {
                    activeCampaignIds.add(campaignId);
                } else {
                    activeCampaignIds.remove(campaignId);
                }
            } else if (type == EventDispatcher.EventType.SDK_SHUT_DOWN) {
                shutDown = true;
            }
        } catch (Throwable t) {
            ErrorReporter.report(eventDispatcher, t);
        }
    }

    @Override
    public final List<EventDispatcher.EventType> getEventTypes() {
        return Arrays.asList(
                EventDispatcher.EventType.SESSION_END,
                EventDispatcher.EventType.AD_VIEW_ATTACHED_TO_WINDOW_STATE,
                EventDispatcher.EventType.SDK_SHUT_DOWN);
    }

    /**
     * Only ALLOWED_DELIVERY is answered, with "Y" or "N"; any other key, including null, gives an
     * empty string.
     */
    public final Object getSetting(String key, JSONObject params) {
        try {
            if (key != null && key.equals("ALLOWED_DELIVERY")) {
                return checkDeliverySetting(params);
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
        return "";
    }

    /**
     * Returns "N" when the schedule excludes the current clock time or the current hour. A missing
     * or unparseable setting allows delivery.
     */
    private String checkDeliverySetting(JSONObject setting) {
        try {
            if (setting != null && setting.has("delivery_setting")) {
                AdModel.Schedule deliverySetting
                        = AdModel.Schedule.fromJson(setting.getJSONObject("delivery_setting"));
                if (!AdDeliveryHelper.isWithinScheduleAt(deliverySetting, context.clock.now())) {
                    return "N";
                }

                if (!AdDeliveryHelper.matchesIncludedValues(deliverySetting, context.getCurrentHour())) {
                    return "N";
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }

        return "Y";
    }

    /**
     * True when serving is enabled, the context is active and a base URL is known, and either a
     * refresh is forced or the cached ad source is older than refreshInterval. Example: an
     * interval of 60000 and a file stamped 90000 ms ago give true.
     */
    public final synchronized boolean shouldRefresh() {
        if (context.getAppConfig() == null || !context.getAppConfig().isAdServingEnabled()) {
            return false;
        }

        if (context.disabled) {
            return false;
        }

        long interval = refreshInterval;
        String baseUrl = configKey;
        long last = storage.getTimestamp(".ad_source");
        return baseUrl != null && (context.isForceRefresh() || Math.abs(System.currentTimeMillis() - last) > interval);
    }

    public final synchronized boolean isRefreshing() {
        return refreshing;
    }

    /**
     * True when any ADLIST provider's cached list is older than ttl. False when there is no
     * source, serving is off or the context is disabled.
     */
    public final boolean hasStaleAdList() {
        synchronized (this) {
            if (adSource == null || context.getAppConfig() == null || context.getAppConfig().isAdServingEnabled() == false) {
                return false;
            }

            if (context.disabled) {
                return false;
            }

            for (int i = 0; i < adSource.providers.size(); i++) {
                Provider provider = adSource.providers.valueAt(i);
                if (provider.type.equals("ADLIST")) {
                    String path = storage.networkPath(provider.providerId, ".ad_list");
                    long timestamp = storage.loadTimestamp(path);
                    if (Math.abs(System.currentTimeMillis() - timestamp) > ttl) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Parses and stores a new ad source, returning true only when it parses and updateCachedValue
     * returns true. refreshing turns on when updatedTime differs from the previous value, which is
     * 0 when none was loaded.
     */
    public final synchronized boolean updateAdSource(JSONObject json) {
        try {
            AdSourceConfig newConfig = AdSourceConfig.fromJson(json);
            if (newConfig != null) {
                // The config-changed flag is cleared as soon as a parsable config arrives, even if
                // storing it then fails.
                context.setConfigChanged(false);
                if (storage.updateCachedValue(".ad_source", json.toString())) {
                    long lastUpdated = this.adSource != null ? this.adSource.updatedTime : 0;
                    this.adSource = newConfig;
                    this.refreshing = this.adSource.updatedTime != lastUpdated;
                    return true;
                }
            }
        } catch (Throwable t) {
            ErrorReporter.report(eventDispatcher, t);
        }

        return false;
    }

    /**
     * Replaces both intervals and the base URL. A change of URL in either direction, including to
     * or from null, raises the context's config-changed flag, which updateAdSource clears.
     */
    public final synchronized void updateConfig(long cacheTime, long sourceCheckInterval, String baseUrl) {
        ttl = cacheTime;
        refreshInterval = sourceCheckInterval;
        if (configKey == null ? baseUrl != null : !configKey.equals(baseUrl)) {
            context.setConfigChanged(true);
        }
        configKey = baseUrl;
    }

    /**
     * Calls the pending callback at most once, clearing it afterwards, and always ends the
     * refreshing state.
     */
    final void notifyListener(boolean result) {
        CompletionCallback callback = listener;
        if (callback != null) {
            callback.onComplete(result);
            listener = null;
        }

        refreshing = false;
    }

    public final synchronized AdStorage getFrequencyCache() {
        return frequencyCache;
    }

    /**
     * On the repository thread, clears the owner of every ad held by that group.
     */
    public final void releaseOwner(final String placementName) {
        runOnRepositoryThread(new Runnable() {
            @Override
            public final void run() {
                try{
                    for (AdModel ad : adList) {
                        if (ad.getOwner() != null && ad.getOwner().groupName.equals(placementName)) {
                            ad.owner = null;

                            if (SdkConfig.developEnabled) {
                                Logger.log("    [" + placementName + "]" + "[" + ad.getCampaignName() + "] Prefetch release owner " + placementName);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        });
    }

    /**
     * Clears every ad's owner, locking on whichever list object is current at the call.
     */
    @Override
    public final void clearAll() {
        synchronized (adList) {
            for (AdModel ad : adList) {
                ad.owner = null;
            }
        }

        if (SdkConfig.developEnabled) {
            Logger.log("    reset All Prefetch owner ");
        }
    }

    /**
     * Owner expiry for a group: the session's cache time for the key or, when that is 0, the last
     * update time plus 600000 ms.
     */
    @Override
    public final long getLongValue(String key) {
        long value = sessionInfo.getCacheTime(key);
        if (value == 0) {
            value = sessionInfo.getLastUpdate() + 10 * 60 * 1000;
        }

        return value;
    }

    /**
     * Text before the first space: "feed" for "feed 12", or the whole key when it has no space.
     */
    private static String getProviderName(String key) {
        return key.split(" ")[0];
    }

    /**
     * Text after the first space: "12" for "feed 12", or an empty string for a bare id.
     */
    private static String getPlacementGroup(String key) {
        String[] parts = key.split(" ");
        return parts.length > 1 ? parts[1] : "";
    }

    /**
     * Turns one profile reply into a new ad. The ad is published, with change events, only if it
     * parses, has its required custom event and is eligible; the unit then finishes with a cancel.
     * Every other outcome, including early returns and exceptions, resolves the unit as empty in
     * the finally block.
     */
    private void onNewAdProfile(
            int unitId,
            String placementGroup,
            JSONObject adProfile,
            JSONObject extra,
            HashMap<String, ScriptProvider.Result> customEvents
    ) {
        String key = null;
        LinkedList<AdModel> newAds = null;
        boolean newAdLoaded = false;
        InternalRequestInfo requestInfo = null;
        try {
            AdModel newAd = null;
            requestInfo = parseRequestInfo(extra);
            String groupName;
            if (requestInfo != null) {
                requestInfo.setUnitId(unitId);
                groupName = requestInfo.getGroupName();
            } else {
                cancelAllPending();
                groupName = placementGroup;
            }
            key = getStringValue(groupName, unitId);

            newAd = AdModel.fromJson(adProfile);
            if (newAd != null) {
                String customEventKey = !newAd.hasCustomEvent ? null : newAd.customEventKey;
                if (customEventKey != null) {
                    // A profile that needs a custom event is dropped unless a matching adapter
                    // result is present.
                    if (customEvents == null || !customEvents.containsKey(customEventKey)) {
                        return;
                    }

                    Object customEvent = customEvents.get(customEventKey).get();
                    if (!(customEvent instanceof CustomEventAdapter)) {
                        return;
                    }

                    newAd.customEvent = (CustomEventAdapter) customEvent;

                    // The result is consumed, so it cannot be attached to another ad.
                    customEvents.remove(customEventKey);
                }

                int newAdId;
                // Frequency-controlled ads are saved to the database and use its row id. Others
                // take ids from nextTempUnitId: 99999, then 100000, and so on.
                if (newAd.isFrequencyControlled()) {
                    newAdId = adDatabase.insertAd(adProfile.toString());
                } else {
                    newAdId = nextTempUnitId;
                    ++nextTempUnitId;
                }
                newAd.setRowId(newAdId);

                if (!StringUtils.isEmpty(groupName)) {
                    ProfileOwner owner = new ProfileOwner();
                    owner.groupName = groupName;
                    // The owner's expiry comes from getLongValue for the group.
                    owner.expireTime = getLongValue(groupName);
                    newAd.owner = owner;

                    if (SdkConfig.developEnabled) {
                        Logger.log("    [" + groupName + "]" + "[" + newAd.getCampaignName() + "] Prefetch add owner " + owner.toString());
                    }
                }

                if (isAdEligible(newAd)) {
                    applyDefaultTtl(newAd, context.getAppConfig().minimumTtl);

                    // A copy is built and swapped in below, so the live list is not modified while
                    // the profile is processed.
                    newAds = new LinkedList<>();
                    newAds.addAll(adList);
                    newAds.add(newAd);

                    addCampaignStatus(newAd.campaignId, newAd.getState().ordinal(), newAd.getRemainingQuota(), newAd.isFrequencyControlled());

                    if (newAd.isFrequencyControlled()) {
                        for (String token : newAd.frequencyCaps.getKeys()) {
                            frequencyCache.register(token, newAd.frequencyCaps.getValues(token));
                        }
                    }
                    newAdLoaded = true;
                }
            }

            if (newAdLoaded) {
                adList = newAds;

                if (eventDispatcher != null) {
                    Bundle dataChanged = new Bundle();
                    dataChanged.putInt("type", EventDispatcher.EventType.DATA_ADLIST_CHANGED.ordinal());
                    // Marks this change as coming from a resolved unit, and the request info
                    // travels with it.
                    dataChanged.putInt("is_unit_resolved", 1);
                    putRequestInfo(dataChanged, placementGroup, unitId, requestInfo);
                    eventDispatcher.dispatch(dataChanged);
                    if (!StringUtils.isEmpty(placementGroup)) {
                        Bundle dataResolved = new Bundle();
                        dataResolved.putInt("type", EventDispatcher.EventType.DATA_UNIT_RESOLVE_COMPLETE.ordinal());
                        putRequestInfo(dataResolved, placementGroup, unitId, requestInfo);
                        eventDispatcher.dispatch(dataResolved);
                    }
                }

                finishUnit(key);
            }
        } catch (Throwable t) {
            ErrorReporter.report(eventDispatcher, t);
        } finally {
            // Units that did not get a usable profile are still resolved
            if (!newAdLoaded) {
                try {
                    onUnitResolved(placementGroup, unitId, key, requestInfo);
                } catch (Throwable t) {
                    ErrorReporter.report(eventDispatcher, t);
                }
            }
        }
    }

    /**
     * Returns null when props lack request_info or it fails to parse; callers then treat the reply
     * as not tied to one request.
     */
    private static InternalRequestInfo parseRequestInfo(JSONObject props) {
        if (props != null && props.has("request_info")) {
            try {
                return InternalRequestInfo.parse(props.getJSONObject("request_info"));
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        return null;
    }

    /**
     * Records one network request. It dispatches AD_NETWORK_REQUEST with the props tagged by
     * provider id and bumps today's (UTC) request count, plus the success count when result is 1.
     * It persists the day and mirrors both counts into the live settings that interpolate reads.
     */
    private void onAdRequest(int unitId, JSONObject props) {
        try {
            EventBundleFactory.put(props, EventField.PROVIDER_ID, unitId);
            if (eventDispatcher != null) {
                Bundle requestEvent = new Bundle();
                requestEvent.putString("props", props.toString());
                requestEvent.putInt("type", EventDispatcher.EventType.AD_NETWORK_REQUEST.ordinal());
                eventDispatcher.dispatch(requestEvent);
            }

            long now = System.currentTimeMillis();
            long today = now - (now % 86400000L);
            int actionUnitId = props.getInt("unit_id");
            int noAd = props.getInt("result");

            AdDatabase.DailyStat stat = null;
            // A new entry is created for a unit's first request on a new day.
            for (AdDatabase.DailyStat dailyStats : dailyStats) {
                if (dailyStats.unitId == actionUnitId && dailyStats.day == today) {
                    stat = dailyStats;
                    break;
                }
            }

            if (stat == null) {
                stat = new AdDatabase.DailyStat();
                stat.unitId = actionUnitId;
                stat.day = today;
                stat.requests = 0;
                stat.successes = 0;
                dailyStats.add(stat);
            }

            ++stat.requests;
            if (noAd == 1) {
                ++stat.successes;
            }

            adDatabase.saveDailyStat(stat.unitId, stat.day, stat.requests, stat.successes);

            // Only the first settings entry for the unit is updated.
            for (AdSourceSettings settings : providerList) {
                if (settings.width == stat.unitId) {
                    ++settings.refreshInterval;
                    if (noAd == 1) {
                        ++settings.priority;
                    }
                    break;
                }
            }
        } catch (Throwable t) {
            ErrorReporter.report(eventDispatcher, t);
        }
    }

    public final List<UnitSnapshot> getAdItems(int unitId) {
        List<UnitSnapshot> snapshots =  new LinkedList<>();
        for (AdModel ad : adList) {
            if (ad.getUnitId() == unitId) {
                UnitSnapshot snapshot = new UnitSnapshot();
                snapshot.unitId = unitId;
                snapshot.adId = String.valueOf(ad.getAdId());
                snapshot.campaignName = ad.getCampaignName();
                // priority is filled with the row id.
                snapshot.priority = ad.getRowId();
                snapshot.status = ad.getState().ordinal();
                snapshots.add(snapshot);
            }
        }

        return snapshots;
    }

    /**
     * Reads the ad list cached under this id by UPDATE_AD_LIST, or returns null when none is
     * stored.
     */
    public final JSONObject getAdListJson(int unitId) {
        return storage.readNetworkJson(unitId, ".ad_list");
    }

    /**
     * An ad is eligible when its format is not video (outside development), not blocked in app
     * config, and enabled in the card factory registry by format ordinal.
     */
    private boolean isAdEligible(AdModel ad) {
        if (!SdkEnvironment.isDevelopment()) {
            if (AdFormat.isVideo(ad.getFormat())) {
                return false;
            }
        }

        if (context.getAppConfig() != null && context.getAppConfig().isBlockedFormat(ad.getFormat())) {
            return false;
        }

        return CardFactoryRegistry.getEnabledTypes().get(ad.getFormat().ordinal());
    }

    /**
     * Rebuilds the unit settings. Copies for other providers are kept with their counters zeroed,
     * this provider's units are parsed fresh, and every entry then gets its totals back from
     * dailyStats. Zeroing first avoids counting twice, since onAdRequest updates both the settings
     * and dailyStats. The list is swapped under the object lock.
     */
    private void updateUnitConfig(int unitId, JSONArray config) {
        List<AdSourceSettings> newSettings = new LinkedList<>();
        for (AdSourceSettings orig : providerList) {
            // Entries of the provider being updated are dropped, because the incoming config
            // replaces them.
            if (orig.height == unitId) {
                continue;
            }

            try {
                AdSourceSettings cloned = (AdSourceSettings)orig.clone();
                cloned.refreshInterval = 0;
                cloned.priority = 0;
                cloned.lastUpdated = 0;
                newSettings.add(cloned);
            } catch (CloneNotSupportedException e) {
                Logger.logError(e);
            }
        }

        // Entries are parsed from last to first, and a malformed entry is reported and skipped
        // without failing the rest.
        for (int i = config.length() - 1; i >= 0; --i) {
            JSONObject json = config.optJSONObject(i);
            if (json == null) {
                continue;
            }

            try {
                AdSourceSettings settings = new AdSourceSettings();
                settings.width = json.getInt("unit_id");
                settings.height = json.getInt("provider_id");

                JSONArray tags = json.getJSONArray("placement_groups");
                String[] groups = new String[tags.length()];
                for (int j = tags.length() - 1; j >= 0; --j) {
                    groups[j] = tags.getString(j);
                }
                settings.tags = groups;

                settings.ratio = json.getDouble("weight");
                settings.adUnitId = json.getString("type");
                settings.title = json.getString("pkey");
                settings.extras = json.getJSONObject("props");
                settings.lastUpdated = json.optLong("get_up_time", 0);
                settings.enabled = json.optBoolean("has_video", true);
                settings.autoplay = json.optBoolean("is_dynamic_price", false);
                settings.refreshInterval = 0;
                settings.priority = 0;
                settings.startTime = json.optLong("guard_time", 0);
                settings.bidFloor = json.optDouble("global_fill_rate", 1.0);
                settings.adType = AdModel.AdType.fromJson(json.optJSONObject("audience_targeting"));
                // Defaults: layer 2, global fill rate 1.0, and has_video true when absent.
                settings.timeout = json.optInt("layer", 2);
                settings.adFormat = AdModel.AdFrequency.fromJson(json.optJSONObject("impression_setting"));

                // endTime, the last dispatch time, carries over from the old entry with the same
                // unit id.
                for (AdSourceSettings old : providerList) {
                    if (old.width == settings.width) {
                        settings.endTime = old.endTime;
                        break;
                    }
                }

                // Units with has_video are dropped outside development. In development they are
                // dropped only when neither video card format is enabled.
                boolean ignoreVideo = !SdkEnvironment.isDevelopment() && settings.enabled;
                if (settings.enabled && CardFactoryRegistry.getEnabledTypes().get(AdFormat.CARD_VIDEO_VAST.ordinal()) == false &&
                        CardFactoryRegistry.getEnabledTypes().get(AdFormat.NATIVE_VIDEO.ordinal()) == false) {
                    ignoreVideo = true;
                }
                if (!ignoreVideo) {
                    newSettings.add(settings);
                }
            } catch (Throwable t) {
                ErrorReporter.report(eventDispatcher, t);
            }
        }

        // Example: unit 7 with days of 10 requests/4 successes and 5/1 ends up with
        // refreshInterval 15 and priority 5.
        for (AdDatabase.DailyStat stat : dailyStats) {
            for (AdSourceSettings settings : newSettings) {
                if (settings.width == stat.unitId) {
                    settings.refreshInterval += stat.requests;
                    settings.priority += stat.successes;
                    break;
                }
            }
        }

        synchronized (this) {
            providerList = newSettings;
            if (eventDispatcher != null) {
                Bundle dataChanged = new Bundle();
                dataChanged.putInt("type", EventDispatcher.EventType.DATA_AD_SOURCE_CONFIG_CHANGED.ordinal());
                eventDispatcher.dispatch(dataChanged);
            }
        }
    }

    /**
     * Checks in turn that the ad exists, has all its assets, is READY, and that the placement is
     * known. Then one of the ad's placement groups must target this campaign, the schedule and
     * audience must match, config must exist, and display must not be blocked. Any failure or
     * exception gives false.
     */
    public final boolean canShowAd(String placementName, String campaignId) {
        try {
            AdModel ad = findAd(campaignId);
            if (ad == null) {
                return false;
            }

            if (!AdUtils.hasAllAssets(sdkConfig.context, ad.getAssets())) {
                return false;
            }

            if (ad.getState() != AdModel.AdState.READY) {
                return false;
            }

            PlacementInfo placement = context.getPlacementInfo(placementName);
            if (placement == null || placement.name == null) {
                return false;
            }

            boolean valid = false;
            String[] groups = ad.getPlacementGroups();
            for (String group : groups) {
                PlacementInfo info = context.getPlacementGroup(group);
                if (info == null) {
                    continue;
                }

                boolean hasAd = false;
                if (info.audienceTargets != null) {
                    for (AudienceTarget target : info.audienceTargets) {
                        if (target.campaignId.equals(campaignId)) {
                            hasAd = true;
                            break;
                        }
                    }
                }

                if (hasAd) {
                    valid = true;
                    break;
                }
            }

            if (!valid) {
                return false;
            }

            long now = context.clock.now();
            if (!AdDeliveryHelper.isWithinSchedule(ad, now)) {
                return false;
            }

            List<String> tags = context.getAudiences();
            Set<String> groups2 = new HashSet<>();
            for (String tag : tags) {
                groups2.add(tag);
            }
            if (!AdDeliveryHelper.matchesTargetGroups(ad.targets, groups2)) {
                return false;
            }

            AppConfig config = context.getAppConfig();
            if (config == null) {
                return false;
            }

            return !AdDeliveryHelper.isBlockedForDisplay(
                    ad,
                    now,
                    config.getAdServingTimeout(placement.name),
                    context.getCurrentHour(),
                    false,
                    frequencyCache,
                    sdkConfig.pendingCount
            );
        } catch (Throwable t) {
            ErrorReporter.report(eventDispatcher, t);
            return false;
        }
    }

    /**
     * Video ads expire with their video asset. Others expire defaultTtl ms from now: a minimumTtl
     * of 3600000 applied at time T gives T + 3600000.
     */
    private static void applyDefaultTtl(AdModel ad, long defaultTtl) {
        if (ad.hasAsset(AssetType.VIDEO)) {
            ad.setExpireTime(((VideoAsset) ad.getAsset(AssetType.VIDEO)).expireTime);
        } else {
            ad.setExpireTime(System.currentTimeMillis() + defaultTtl);
        }
    }

    /**
     * Persists only frequency-controlled campaigns; the counters of all others live only in
     * campaignStatus.
     */
    public final void saveStatus(String campaignId, AdDatabase.CachedAd status) {
        if (status.frequencyControlled) {
            adDatabase.saveCampaignStatus(
                    campaignId, status.state, status.reuseCount, status.totalFileSize, status.lastShownTime,
                    status.impressionCount, status.clickCount, status.remainingCount
            );
        }
    }

}
