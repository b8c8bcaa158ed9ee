/*
 * Matches ad requests from placements with ads chosen by an AdEngine. A request is either answered
 * at once or parked as a waiting holder (AdEntry) in an AdQueue, under a group key in the shared
 * groups map. Requests flow from requestAdSync or requestAdWithCallback through scheduleRequest
 * into doRequest, sometimes via a DelayedRequestTask. When the host reports PROFILE_READY, serveAd
 * hands the ready ad to waiting holders, and cancel tasks retry or drop holders whose deadline
 * passes. Each served ad is a per-placement JSON copy whose images AssetLoader fetches through the
 * BitmapCache. Preload placeholders, session and shutdown events arrive through onEvent.
 */
package com.elderix.sdk.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;

import com.elderix.sdk.cache.BitmapCache;
import com.elderix.sdk.config.AdBreakResolver;
import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.config.UnitCache;
import com.elderix.sdk.contract.AdCollection;
import com.elderix.sdk.contract.AdProfileListener;
import com.elderix.sdk.contract.RequestOptions;
import com.elderix.sdk.contract.ScheduledTask;
import com.elderix.sdk.contract.ServeResultCallback;
import com.elderix.sdk.asset.AdDeliveryHelper;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.model.AdEntry;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.DisplayState;
import com.elderix.sdk.model.HierarchyConfig;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.model.PlacementType;
import com.elderix.sdk.model.PricingModel;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.model.format.DisplayMode;
import com.elderix.sdk.model.property.PropertyKey;
import com.elderix.sdk.util.AdUtils;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.InternalRequestInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class AdServer implements EventDispatcher.EventListener, AdProfileListener, AdCollection {

    private CoreSession     sdkContext      = null;
    private AdEngine        adDispatcher    = null;

    /**
     * Shared hub: supplies the Android context, pending count, request limiter and profile cache,
     * and receives every event this class posts through onEvent.
     */
    EventDispatcher2 host                   = null;
    BitmapCache assetCache                  = null;

    /**
     * Runs deadline tasks: holder cancel tasks keyed by holder id and re-serve tasks keyed by
     * campaign id; where it is null those tasks are simply not posted.
     */
    TaskScheduler timeoutScheduler   = null;
    /**
     * Holds deferred requests and preload batches while the host's request limiter is updating;
     * scheduleRequest and the PRELOAD case run the work at once when it is null.
     */
    TaskScheduler taskScheduler      = null;

    /**
     * Campaign ids whose assets have already been checked this session; cleared on SESSION_END so
     * doRequest checks them again.
     */
    private Set<String>             pendingCampaignIds  = new HashSet<String>();

    /**
     * Group key to queue of waiting holders; null until setGroups, and the object itself is the
     * lock guarding every holder change.
     */
    Map<String, AdQueue> groups                         = null;

    /**
     * Cleared on SDK_SHUT_DOWN and never set back in this class; while false, requests fail with
     * code 8 and onEvent ignores every message.
     */
    boolean enabled                         = true;
    /**
     * Result slot written by the callback built in requestAdSync and read back right after the
     * request call returns.
     */
    AdModel servedAd                        = null;

    public AdServer(EventDispatcher2 host, CoreSession ctx, BitmapCache assetCache) {
        this.host = host;
        this.sdkContext = ctx;

        adDispatcher        = new AdEngine();
        this.assetCache     = assetCache;

        // Registering here makes the host deliver profile events to onProfileEvent and read the
        // holder map through this class's AdCollection methods.
        host.profileListener    = this;
        host.adListStore        = this;
    }

    public final synchronized void setGroups(HashMap<String, AdQueue> units) {
        groups = units;
    }

    /**
     * Returns the given key when the map already holds it. Otherwise it returns the first group,
     * in map iteration order, whose audience tags AdDeliveryHelper.matchesTargetGroups accepts for
     * the ad's targets. It returns null when neither applies, and needs groups to be non-null.
     */
    private String findGroupKey(final AdModel ad, final String key) {
        String matchedKey = null;

        if (key != null
            && groups.containsKey(key)) {
            matchedKey = key;
        } else {
            for (String iterating : groups.keySet()) {
                // Group keys that yield no audience tags are skipped rather than treated as
                // matching everything.
                List<String> groupTags = InternalRequestInfo.retrieveAudienceTags(iterating);

                if (groupTags == null) continue;

                // The tags are copied into a set because matchesTargetGroups takes a Set, while
                // the key yields a List.
                Set<String> tags = new HashSet<>();
                tags.addAll(groupTags);

                if (AdDeliveryHelper.matchesTargetGroups(ad.targets, tags)) {
                    matchedKey = iterating;
                    break;
                }
            }
        }

        return matchedKey;
    }

    /**
     * Hands a freshly ready ad to waiting holders. Nothing happens unless the ad is inside its
     * schedule and eligible for the current hour and the host's pending count. CPD and CPH ads go
     * to every holder of each listed placement; other ads go to the head holder of one chosen
     * group.
     */
    final void serveAd(AdModel adModel, String key) {
        if (sdkContext == null ||
            assetCache == null ||
            groups == null ||
            adModel == null ||
            adModel.getPlacements() == null) {
            return;
        }

        // One timestamp serves both the schedule check and the served time set further down.
        long now = sdkContext.clock.now();
        boolean dateMatch = AdDeliveryHelper.isWithinSchedule(adModel, now);
        boolean sessionMatch = AdDeliveryHelper.isEligibleForDisplay(adModel, this.sdkContext.getCurrentHour(), host.pendingCount);

        if (!dateMatch || !sessionMatch) return;

        synchronized (groups) {
            PricingModel pricingModel = adModel.getPricingModel();
            String[] candidates = adModel.getPlacements();

            // for CPD and CPH ads, a copy of the ad goes to every waiting holder of all units
            if (pricingModel == PricingModel.CPD
                || pricingModel == PricingModel.CPH) {
                // Each unit gets its own copy from copyAdForGroup, which clears reusable on the
                // source unless it is timed and persistent. So after a successful first copy of
                // such an ad, the second unit's copy is null and the return below ends the whole
                // loop.
                for (String unitKey : candidates) {
                    AdQueue group = groups.get(unitKey);
                    if (group == null) continue;

                    PlacementInfo placementInfo = this.sdkContext.getPlacementInfo(unitKey);
                    PlacementType placementType = null;

                    if (placementInfo != null) {
                        placementType = placementInfo.placementType;
                    }

                    AdModel toServe = null;
                    toServe = copyAdForGroup(placementInfo, adModel);

                    // A null copy returns from serveAd altogether, so units later in the placement
                    // list keep their holders.
                    if (toServe == null) return;

                    // Every holder in the unit receives the same copy; for STREAM placements the
                    // engine records one serve per holder, not one per unit.
                    for (AdEntry entry : group.entries) {
                        if (entry.callback instanceof ServeResultCallback)
                            ((ServeResultCallback) entry.callback).onServed(entry.id, toServe);

                        if (placementType != null
                            && placementType == PlacementType.STREAM) {
                            adDispatcher.recordServe(
                                this.sdkContext.clock.now(),
                                adModel
                            );
                        }
                    }

                    // The queue is emptied but left in the map; only the single-holder path below
                    // removes empty groups.
                    group.entries.clear();

                }
            } else {
                String servedAdUnitKey = null;
                AdQueue servedAdGroup = null;

                // prefer the group picked by key or audience tags
                String matchedKey = findGroupKey(adModel, key);
                servedAdUnitKey = matchedKey;

                if (servedAdUnitKey != null) {
                    servedAdGroup = groups.get(servedAdUnitKey);
                } else {
                    // Without a matched key, the candidate group whose head holder has the
                    // earliest deadline wins. For example, heads due at 5000 and 3000 pick the
                    // group due at 3000; empty or unknown units are ignored.
                    for (String unitKey : candidates) {
                        AdQueue group = groups.get(unitKey);

                        // skip units without waiting holders
                        if (group == null || group.entries.size() == 0) continue;

                        if (servedAdGroup == null ||
                            servedAdGroup.entries.get(0).deadline > group.entries.get(0).deadline) {
                            servedAdUnitKey = unitKey;
                            servedAdGroup = group;
                        }
                    }
                }

                // no group to serve the ad to
                if (servedAdGroup == null
                    || servedAdGroup.size() == 0) {
                    if (SdkConfig.developEnabled) {
                        Logger.debug("No group to serve with ["
                            + (adModel.getAdId() != -1 ? adModel.getAdId() : adModel.getUnitId()) + "]");
                    }
                    return;
                }

                // only fictitious holder, no model to serve
                boolean onlyFictitious = servedAdGroup.entries.size() > 0 && servedAdGroup.entries.get(0).fictitious;
                // A preload placeholder at the head blocks this ad for the group; placeholders
                // leave through their cancel task, cancelHolder or shutdown.
                if (onlyFictitious) {
                    if (SdkConfig.developEnabled) {
                        Logger.debug(servedAdUnitKey + " only has fictitious holder");
                    }
                    return;
                }

                AdEntry servedEntry = servedAdGroup.entries.get(0);
                if (servedEntry == null) {
                    if (SdkConfig.developEnabled) {
                        Logger.debug(servedAdUnitKey + " no match holder");
                    }
                    return;
                }

                // Serving timeout for the chosen unit, 0 when there is no app config; it sets how
                // long after now the re-serve task below fires.
                long timeout = 0;
                if (sdkContext.getAppConfig() != null) {
                    AppConfig appConfig = sdkContext.getAppConfig();
                    timeout = appConfig.getAdServingTimeout(servedAdUnitKey);
                }

                PlacementInfo placementInfo = sdkContext.getPlacementInfo(servedAdUnitKey);
                // A null copy means the source ad is no longer reusable, so the holder stays
                // queued for a later ad.
                AdModel groupAd = copyAdForGroup(placementInfo, adModel);

                if (groupAd == null) return;

                // for non-preload holders, schedule a re-serve check after the serving timeout
                if (servedEntry.count == -1) {
                    // Holders created by doRequest carry count -1 and get a re-serve task; preload
                    // counts mark placeholders. The served time is stamped on the source ad. The
                    // task uses the campaign id as its key and matchedKey, possibly null, as the
                    // group key for the later serveAd.
                    adModel.setServedTime(now);

                    if (this.timeoutScheduler != null) {
                        this.timeoutScheduler.post(
                            this.createServeTask(adModel,
                                SystemClock.elapsedRealtime() + timeout,
                                matchedKey
                            )
                        );
                    }
                }

                //notify client
                if (servedEntry.callback instanceof ServeResultCallback) {
                    ((ServeResultCallback) servedEntry.callback).onServed(servedEntry.id, groupAd);

                    // When the ad's owner names this unit, the owner link is dropped once the ad
                    // is served there.
                    if (adModel.owner != null
                        && adModel.owner.groupName.equals(servedAdUnitKey)) {
                        if (SdkConfig.developEnabled) {
                            Logger.debug("    [" + servedAdUnitKey + "][" + adModel.getUnitId() + "] Prefetch serve owner " + adModel.owner.toString());
                        }

                        adModel.owner = null;
                    }
                }

                // The served holder leaves the queue, and an emptied group is removed from the map
                // so a later request recreates it.
                servedAdGroup.remove(servedEntry);

                if (servedAdGroup.entries.size() == 0) {
                    groups.remove(servedAdUnitKey);
                    if (SdkConfig.developEnabled) {
                        Logger.debug("group[" + servedAdUnitKey + "] is empty");
                    }
                }
            }
        }
    }

    /**
     * Only PROFILE_READY triggers serving; every other event type is ignored here.
     */
    @Override
    public final void onProfileEvent(
        final AdModel adModel,
        final EventDispatcher2.EventType eventType,
        final String key) {

        switch (eventType) {
            case PROFILE_READY:
                serveAd(adModel, key);
                break;
        }
    }

    /**
     * Result code for requestAdSync: it starts at 2, becomes 1 on a serve, or takes the error code
     * on failure.
     */
    public static final class RequestStatus {
        public int code = 2;
    }

    /**
     * Requests with delay 0, so scheduleRequest runs doRequest at once, and each exit of doRequest
     * calls the callback before returning. servedAd is therefore set by this request before it is
     * read. The served ad's images are started through an AssetLoader with no listener, so nothing
     * waits for them.
     */
    public final synchronized AdModel requestAdSync(
            final String key,
            final String groupName,
            final int adIndex,
            final RequestStatus status,
            final InternalRequestInfo requestInfo) {

        scheduleRequest(key, groupName, adIndex, new ServeResultCallback() {
            @Override
            public void onServed(String key, AdModel ad) {
                new AssetLoader(key, ad, null, requestInfo);
                servedAd = ad;

                if (status != null)
                    status.code = 1;
            }

            @Override
            public void onError(Object trace, int errorCode) {
                servedAd = null;

                if (status != null)
                    status.code = errorCode;
            }
        }, 0, requestInfo);

        AdModel ad = servedAd;
        return ad;
    }

    /**
     * Asynchronous variant. The listener gets onReady only after every queued image of the served
     * ad has loaded. It gets onError(2) when an asset is missing, after the campaign is marked as
     * needing creative; otherwise it gets the request's own error code.
     */
    public final void requestAdWithCallback(
            final String cacheKey,
            final String groupName,
            final int adIndex,
            final ServeListener listener,
            final long requestDelay,
            InternalRequestInfo requestInfo) {

        synchronized (this) {
            // A null or empty cache key falls back to groupName_adIndex, e.g. "banner_3" for group
            // "banner" and index 3. This key also names the holder and any scheduled task for the
            // request.
            final String localKey = (cacheKey == null || cacheKey.equals(""))
                    ? String.format(Locale.ROOT, "%s_%d", groupName, adIndex)
                    : cacheKey;

            // Without caller request info, one is built from the group name and the session's
            // audiences.
            final InternalRequestInfo localRequest = requestInfo == null
                    ? new InternalRequestInfo(groupName, sdkContext.getAudiences(), null)
                    : requestInfo;

            scheduleRequest(localKey, groupName, adIndex, new ServeResultCallback() {
                @Override
                public void onServed(String key, AdModel ad) {
                    new AssetLoader(key, ad, new ServeCallback() {
                        @Override
                        public void onServed(String key, AdModel ad) {
                            if (listener != null) {
                                listener.onReady(ad);
                            }
                        }

                        @Override
                        public void onAssetInvalid(AdModel ad) {
                            removeAd(ad.campaignId);

                            if (listener != null) {
                                listener.onError(2);
                            }
                        }
                    }, localRequest);
                }

                @Override
                public void onError(Object trace, int errorCode) {
                    if (listener != null) {
                        listener.onError(errorCode);
                    }
                }
            }, requestDelay, localRequest);
        }
    }

    /**
     * Runs doRequest now unless the host's request limiter is updating, the delay is positive and
     * a task scheduler exists. In that case a DelayedRequestTask is posted with the start time and
     * a deadline of now plus the delay; it later re-runs doRequest with whatever delay remains.
     */
    private void scheduleRequest(
            String cacheKey,
            String groupName,
            int adIndex,
            ServeResultCallback callback,
            long requestDelay,
            InternalRequestInfo requestInfo) {

        if (!enabled) {
            callback.onError(null, 8);
            return;
        }

        if (!host.requestLimiter.isUpdating()
            || requestDelay <= 0
            || this.taskScheduler == null) {
            // When the host allows a request its fetcher is reset before the immediate request
            // runs; in the deferred branch the reset follows the posting.
            if (host.canRequestAd()) host.resetFetcher();

            doRequest(
                cacheKey,
                groupName,
                adIndex,
                callback,
                null,
                requestDelay,
                requestInfo,
                false,
                false
            );
        } else {
            long taskTime = SystemClock.elapsedRealtime();
            long taskDeadline = SystemClock.elapsedRealtime() + requestDelay;

            taskScheduler.post(new DelayedRequestTask(
                    this,
                    taskTime,
                    requestDelay,
                    cacheKey,
                    groupName,
                    adIndex,
                    callback,
                    requestInfo,
                    taskDeadline
            ));

            if (host.canRequestAd()) host.resetFetcher();
        }
    }

    /**
     * Core request path. Each guard reports its own code: 8, 12, 11, 4, 5, 6, or 13 for the
     * storage check. It then tries to serve an engine-selected ready ad straight away. Failing
     * that, it reports 2 (9 when expired), or with a positive delay and flying not blocked it
     * parks a holder until the deadline. forceFlying suppresses the AD_FLYING_REQUEST event.
     */
    final void doRequest(
            final String key,
            final String groupName,
            final int adIndex,
            final ServeResultCallback callback,
            RequestOptions options,
            final long requestDelay,
            InternalRequestInfo requestInfo,
            final boolean forceFlying,
            final boolean expired) {

        if (!enabled) {
            callback.onError(null, 8);
            return;
        }

        AppConfig appConfig = sdkContext.getAppConfig();
        if (appConfig == null) {
            callback.onError(null, 12);
            return;
        }

        if (!appConfig.isAdServingEnabled()) {
            callback.onError(null, 11);
            return;
        }

        if (!sdkContext.isOnline()) {
            callback.onError(null, 4);
            return;
        }

        HierarchyConfig hierarchy = sdkContext.hierarchy;

        if (hierarchy == null) {
            callback.onError(null, 5);
            return;
        }

        PlacementInfo placementInfo = sdkContext.getPlacementInfo(groupName);

        if (placementInfo == null
            || placementInfo.groupName == null) {
            callback.onError(null, 6);
            return;
        }

        // Code 13 is returned only when storage is short of the preserved bytes and the engine
        // also blocks the placement group; either condition alone still lets the request through.
        if (FileStorage.hasEnoughSpace(this.getContext(), appConfig.preservedSpaceBytes)
            || !adDispatcher.isBlocked(placementInfo.groupName)) {
            final String placementGroupName     = placementInfo.groupName;
            final UnitCache prefetchConfig      = appConfig.prefetchConfig;
            final int totalPending              = host.pendingCount;

            RequestOptions      currentOptions      = options;
            long currentRequestDelay                = requestDelay;
            InternalRequestInfo currentRequestInfo  = requestInfo;

            // The request info is changed in place, and order matters: the group name is generated
            // after the placement group name is set. It then serves as the holder's group key
            // below and as the re-serve key in scheduleTimeout.
            requestInfo.setPlacementGroupName(placementGroupName);
            requestInfo.setGroupName(InternalRequestInfo.generateGroupName(requestInfo));
            requestInfo.setPlacement(groupName);

            // Keeps asking the engine until it returns no ready ad or one is copied for this
            // placement. A candidate with missing assets, or whose copy is null because it is no
            // longer reusable, sends the loop back for another pick.
            while (true) {
                AdModel adModel = adDispatcher.selectAd(
                        sdkContext.clock.now(),
                        groupName,
                        totalPending,
                        currentRequestInfo.getTagList()
                );

                if (adModel == null
                    || adModel.getState() != AdModel.AdState.READY) {
                    break;
                }

                // assets are checked once per campaign and session
                if (!pendingCampaignIds.contains(adModel.campaignId)) {
                    pendingCampaignIds.add(adModel.campaignId);

                    // Missing assets mark the campaign as needing creative through removeAd before
                    // the next pick.
                    if (!AdUtils.hasAllAssets(host.context, adModel.getAssets())) {
                        markAssetInvalid(adModel.campaignId);
                        continue;
                    }
                }

                // On success a re-serve timeout is scheduled under the request's group name. The
                // source ad then gets its served time, and the caller receives the per-placement
                // copy.
                AdModel groupAd = resolveAd(groupName, adModel);
                if (groupAd != null) {
                    scheduleTimeout(groupName, adModel, requestInfo.getGroupName());
                    adModel.setServedTime(sdkContext.clock.now());
                    callback.onServed(key, groupAd);
                    return;
                }
            }

            // No ad is available now. Without a positive delay, or when flying is blocked, the
            // request ends in an error. The event asking for a flying fetch is sent only when
            // flying is not blocked and not suppressed.
            if (placementInfo.flyingBlocked || requestDelay <= 0) {
                if (!placementInfo.flyingBlocked
                    && !forceFlying) {
                    Bundle msg = new Bundle();
                    msg.putInt(
                        "type",
                        EventDispatcher.EventType.AD_FLYING_REQUEST.ordinal()
                    );

                    msg.putParcelableArray(
                        "request_info",
                        new InternalRequestInfo[] {
                            requestInfo
                        }
                    );

                    host.onEvent(msg);
                }

                // Callers that pass expired after their waiting time ran out get 9; all others get
                // the plain 2.
                if (expired) {
                    callback.onError(null, 9);
                } else {
                    callback.onError(null, 2);
                }
            } else {
                // With time left, the flying event is sent unless suppressed, and the caller waits
                // as a holder until serveAd or the cancel task answers it.
                if (!forceFlying) {
                    Bundle msg = new Bundle();
                    msg.putInt(
                        "type",
                        EventDispatcher.EventType.AD_FLYING_REQUEST.ordinal()
                    );

                    msg.putParcelableArray(
                        "request_info",
                        new InternalRequestInfo[] {
                            requestInfo
                        }
                    );

                    host.onEvent(msg);
                }

                synchronized(groups) {
                    String localGroupName = requestInfo.getGroupName();

                    if (!groups.containsKey(localGroupName)) {
                        groups.put(localGroupName, new AdQueue());
                    }

                    long expiredAt = SystemClock.elapsedRealtime() + requestDelay;
                    AdQueue adGroup = groups.get(localGroupName);

                    AdEntry entry = new AdEntry();
                    entry.id = key;
                    entry.callback = callback;
                    entry.request = requestInfo;
                    entry.options = options;
                    entry.placement = groupName;
                    entry.adType = adIndex;
                    // Count -1 marks a regular holder that gets a re-serve task when served; the
                    // deadline is what serveAd compares when picking the earliest head.
                    entry.count = -1;
                    entry.fictitious = false;
                    entry.deadline = expiredAt;

                    adGroup.add(entry);

                    // The cancel task shares the holder id as its key, so cancelHolder can cancel
                    // it, and at the deadline it retries once and drops the holder.
                    if (timeoutScheduler != null) {
                        ScheduledTask cancelTask = createCancelTask(localGroupName, entry.id, expiredAt);
                        timeoutScheduler.post(cancelTask);
                    }
                }

            }
        } else {
            callback.onError(null, 13);
        }
    }

    /**
     * Cancels any delayed request and cancel task keyed by holderKey. It then removes holders with
     * that id from the queue stored under the placement's group name. If a real removal leaves
     * that queue empty, the host clears its profile for the group; an unknown placement or group
     * stops early.
     */
    public final void cancelHolder(final String groupName, final String holderKey) {
        synchronized (groups) {
            taskScheduler.cancel(holderKey);
            timeoutScheduler.cancel(holderKey);

            PlacementInfo placementInfo = this.sdkContext.getPlacementInfo(groupName);
            if (placementInfo == null) return;

            String localGroupName = placementInfo.groupName;

            if (!groups.containsKey(localGroupName)) return;

            AdQueue adGroup = groups.get(localGroupName);

            if (adGroup.size() > 0) {
                boolean toRemove = adGroup.removeById(holderKey);

                if (SdkConfig.developEnabled) {
                    Logger.debug("cancel holder[" + toRemove + "" + holderKey + "] remain[" + adGroup.size() + "]");
                }

                if (adGroup.size() == 0 && toRemove) {
                    host.clearAdProfile(localGroupName);
                }
            }
        }
    }

    /**
     * Outcome of an AssetLoader: onServed after every queued image has loaded, or at once when
     * none was queued; onAssetInvalid when the cache reports a file missing.
     */
    interface ServeCallback {
        void onServed(String key, AdModel adModel);
        void onAssetInvalid(AdModel adModel);
    }

    /**
     * Public result of requestAdWithCallback: the ready ad, or the error code from the request or
     * asset check.
     */
    public interface ServeListener {
        void onReady(AdModel adModel);
        void onError(int errorCode);
    }

    /**
     * Loading starts in the constructor, so creating an instance is the whole call; the listener
     * may be null, in which case images still load but nobody is told.
     */
    final class AssetLoader {

        public String key;
        public AdModel ad;
        public ServeCallback listener;
        public InternalRequestInfo requestInfo;
        /**
         * Requests queued during construction; the missing-file path cancels all of them.
         */
        ArrayList<BitmapCache.BitmapRequest> pendingAssets;

        /**
         * Counts down as each queued request finishes loading; zero means the ad is ready.
         */
        public int pendingCount = 0;

        public AssetLoader(final String key, AdModel ad, ServeCallback listener, InternalRequestInfo requestInfo) {
            this.key = key;
            this.ad = ad;
            this.listener = listener;
            this.requestInfo = requestInfo;
            pendingAssets = new ArrayList<BitmapCache.BitmapRequest>();

            // Untimed ads always use DEFAULT, and display modes other than DEFAULT and PANORAMIC
            // queue nothing, so they are reported served at once.
            final DisplayMode displayMode = ad.timed ? ad.displayMode : DisplayMode.DEFAULT;
            switch (displayMode) {
                case DEFAULT:
                    Map<String, AdAsset> assets = ad.getAssets();
                    for (AdAsset asset : assets.values()) {
                        if (asset.kind == AdAsset.AssetKind.IMAGE) {
                            addAssetFor(this.ad, (ImageAsset) asset);
                        }
                    }
                    break;
                case PANORAMIC:
                    // action button
                    ImageAsset actionButton = (ImageAsset) ad.getAsset(AssetType.ACTION_BUTTON);
                    if (actionButton != null) {
                        this.addAssetFor(this.ad, actionButton);
                    }

                    // preload the local cover file if it exists
                    String layerFileName    = AdDeliveryHelper.buildCoverFileName(this.ad, false);
                    // Cache keys are campaignId_fileName, e.g. "c7_cover.jpg" for campaign c7 and
                    // file cover.jpg, so different campaigns using one file name stay separate in
                    // the cache.
                    String layerAssetKey    = this.ad.campaignId + "_" + layerFileName;
                    String layerLocalFilePath   = FileStorage
                            .getInstance(AdServer.this.host.context)
                            .rootDir + layerFileName;

                    if (new File(layerLocalFilePath).exists()) {
                        addAssetListener(this.ad, layerAssetKey, layerLocalFilePath);
                    }

                    break;
            }

            // The count is fixed before any load starts, so a load that finishes inside load()
            // still counts down from the full total instead of reaching zero early.
            pendingCount = pendingAssets.size();
            if (pendingCount == 0) {
                if (this.listener != null) {
                    this.listener.onServed(this.key, this.ad);
                }
            } else {
                for (BitmapCache.BitmapRequest bitmapRequest : pendingAssets) {
                    AdServer.this.assetCache.load(bitmapRequest);
                }
            }
        }

        private void addAssetListener(final AdModel ad,
                                      final String key,
                                      final String path) {
            pendingAssets.add(new BitmapCache.BitmapRequest() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLoaded(Bitmap bitmap) {
                    // The load that brings the count to zero notifies the listener with the
                    // loader's key and ad.
                    if (--pendingCount == 0) {
                        if (listener != null) {
                            listener.onServed(AssetLoader.this.key, AssetLoader.this.ad);
                        }
                    }
                }

                @Override
                public String getKey() {
                    return key;
                }

                @Override
                public String getPath() {
                    return path;
                }

                @Override
                public void onMissing(String name) {
                    if (SdkConfig.developEnabled) {
                        Logger.debugFormat(String.format("Campaign(%s) Asset not valid mark NEED_CREATIVE %s",
                                AssetLoader.this.ad.campaignId,
                                (name != null ? ("name(" + name + ")") : "")
                        ));
                    }

                    // One missing file cancels every request of this ad before the ad is reported
                    // invalid.
                    for (BitmapCache.BitmapRequest bitmapRequest : pendingAssets) {
                        assetCache.cancel(bitmapRequest);
                    }

                    if (listener != null) {
                        listener.onAssetInvalid(ad);
                    }
                }
            });
        }

        private void addAssetFor(final AdModel ad, final ImageAsset asset) {
            final String fileName = asset.fileName;
            final String key = ad.campaignId + "_" + fileName;
            // Without a context the path is null, so the cache is given only the key.
            final String local = AdServer.this.getContext() != null
                                    ? FileStorage.getInstance(AdServer.this.getContext()).rootDir + fileName
                                    : null;
            addAssetListener(ad, key, local);
        }

    }

    final Context getContext() {
        return host != null ? host.context : null;
    }

    /**
     * Logs in develop mode, then hands the campaign to removeAd so the profile cache marks it as
     * needing creative.
     */
    final void markAssetInvalid(final String campaignId) {
        if (SdkConfig.developEnabled) {
            Logger.debugFormat(String.format("Campaign(%s) Asset not valid mark NEED_CREATIVE %s",
                    campaignId,
                    ""
            ));
        }

        removeAd(campaignId);
    }

    /**
     * Looks the campaign up in the host's profile cache and, when found, clears its profile state
     * and marks it as needing creative; unknown ids change nothing.
     */
    final void removeAd(final String campaignId) {
        if (this.sdkContext != null) {
            AdModel ad = host.adProfileCache.findAd(campaignId);

            if (ad != null) {
                host.clearProfileState(ad);
                host.adProfileCache.markNeedCreative(ad);
            }
        }
    }

    // on timeout, request once more for the pending holders and drop them from their group
    private ScheduledTask createCancelTask(final String groupName, final String id, final long expiredAt) {
        ScheduledTask task = new ScheduledTask() {
            @Override
            public String getKey() {
                return id;
            }

            @Override
            public long getDeadline() {
                return expiredAt;
            }

            @Override
            public boolean isExpired(long now) {
                // Subtracting before comparing keeps the test correct even if the long values wrap
                // around.
                return now - expiredAt >= 0;
            }

            @Override
            public void run() {
                if (groups == null) return;

                synchronized (groups) {
                    AdQueue adGroup = groups.get(groupName);
                    if (adGroup == null) return;

                    // Matching holders are gathered first and removed afterwards, so the queue is
                    // not changed while it is being iterated.
                    List<AdEntry> toRemove = new ArrayList<AdEntry>();

                    for (AdEntry entry : adGroup.entries) {
                        if (entry.id.equals(id)) {
                            toRemove.add(entry);
                        }
                    }

                    for (AdEntry entry : toRemove) {
                        // Regular holders get one last immediate try. Delay 0 means no new holder
                        // is queued, forceFlying skips the flying event, and expired turns a
                        // no-fill into 9. GroupServeCallback loads assets before answering;
                        // preload placeholders are just dropped.
                        if (entry.callback instanceof ServeResultCallback &&
                            !entry.fictitious) {
                            doRequest(
                                    id,
                                    entry.placement,
                                    entry.adType,
                                    new GroupServeCallback(
                                            AdServer.this,
                                            (ServeResultCallback)entry.callback,
                                            entry
                                    ),
                                    entry.options,
                                    0,
                                    entry.request,
                                    true,
                                    true
                            );
                        }

                        adGroup.remove(entry);
                    }

                    if (adGroup.size() == 0) {
                        groups.remove(groupName);
                    }
                }
            }
        };

        return task;
    }

    /**
     * Deferred re-serve keyed by campaign id. At the deadline the ad is fetched fresh from the
     * profile cache and its assets are rechecked. serveAd then tries to place it again under
     * groupKey; an ad no longer in the cache is skipped.
     */
    private ScheduledTask createServeTask(final AdModel adModel, final long expiredAt,final String groupKey) {
        ScheduledTask task = new ScheduledTask() {
            @Override
            public String getKey() {
                return adModel.campaignId;
            }

            @Override
            public long getDeadline() {
                return expiredAt;
            }

            @Override
            public boolean isExpired(long now) {
                return now - expiredAt >= 0;
            }

            @Override
            public void run() {
                AdModel ad = host.adProfileCache.findAd(adModel.campaignId);
                if (ad == null) return;

                if (!AdUtils.hasAllAssets(getContext(), ad.getAssets())) {
                    markAssetInvalid(ad.campaignId);
                    return;
                }

                serveAd(ad, groupKey);
            }
        };

        return task;
    }

    /**
     * Posts a re-serve task after doRequest serves a non-CPD or CPH ad. The delay is 15000 ms when
     * there is no placement info or config, and the config value otherwise; a value of 0 schedules
     * nothing.
     */
    private void scheduleTimeout(String groupName, AdModel adModel, String key) {
        // schedule a re-serve check after the serving timeout
        PlacementInfo placementInfo = AdSdk.getInstance(this.getContext()).getPlacementInfo(groupName);

        if (timeoutScheduler == null || sdkContext == null) return;

        AdModel ad = adModel;
        PricingModel pricingModel = ad.getPricingModel();

        // CPD and CPH ads get no timeout task
        if (pricingModel == PricingModel.CPD
            || pricingModel == PricingModel.CPH) {
            return;
        }

        long timeout = 15000;

        if (placementInfo != null) {
            AppConfig appConfig = sdkContext.getAppConfig();

            if (appConfig != null) {
                timeout = appConfig.getAdServingTimeout(placementInfo.groupName);
            }
        }

        if (timeout != 0) {
            long expiredAt = SystemClock.elapsedRealtime() + timeout;
            timeoutScheduler.post(createServeTask(ad, expiredAt, key));
        }
    }

    /**
     * Looks up placement info through the AdSdk singleton and returns the per-placement copy,
     * which is null once the source ad is no longer reusable.
     */
    private AdModel resolveAd(String groupName, AdModel ad) {
        PlacementInfo placementInfo = AdSdk.getInstance(this.getContext()).getPlacementInfo(groupName);
        AdModel resolvedAd = this.copyAdForGroup(placementInfo, ad);

        return resolvedAd;
    }

    /**
     * Builds an independent copy by round-tripping the ad's JSON, locked on the source ad so
     * concurrent copies see one reusable flag. After a copy the source stops being reusable unless
     * it is both timed and persistent. A non-reusable source yields null.
     */
    private AdModel copyAdForGroup(PlacementInfo placementInfo, AdModel ad) {
        if (ad == null) return null;

        AdModel copyedAd = ad;

        synchronized(copyedAd) {
            if (!copyedAd.reusable) return null;

            long fillTime = System.currentTimeMillis();

            try {
                // Parsing the serialized JSON gives a fresh tree, so the dismiss-time edit below
                // never touches the source ad's JSON.
                JSONObject rawData = new JSONObject(ad.getJson().toString());

                if (!AdFormat.isVpaid(ad.getFormat())
                    && placementInfo != null) {
                    AppConfig config = AdSdk.getInstance(this.getContext()).getConfig();

                    if (config != null) {
                        String customGroupId = placementInfo.groupName;
                        AdBreakResolver ruleSet = null;
                        AdBreakResolver.Rule rule = null;

                        if (config.adServingConfig != null
                            && config.adServingConfig.rules.containsKey(customGroupId)) {
                            ruleSet = config.adServingConfig;
                            rule = ruleSet.rules.get(customGroupId);
                        }

                        // A serving rule for the placement group overrides the dismiss time when
                        // its formats include VIDEO for a video ad, or IMAGE for any other ad; the
                        // first matching format ends the scan.
                        if (rule != null) {
                            long dismissTime = rule.getDismissTime();
                            String[] formats = rule.getFormats();
                            boolean isVideo = AdFormat.isVideo(ad.getFormat());

                            for (String format : formats) {
                                if ((format.equals("VIDEO") && isVideo)
                                    || (format.equals("IMAGE") && !isVideo)) {
                                    try {
                                        // A missing effect_setting object makes this call throw;
                                        // the catch swallows it, leaving the copy without the
                                        // override.
                                        rawData.optJSONObject("effect_setting").put(
                                                PropertyKey.DISMISS_TIME.toString().toLowerCase(Locale.ROOT),
                                                dismissTime
                                        );
                                    } catch (Exception ignored) {
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                copyedAd = AdModel.fromJson(rawData);
                // Timed copies record the wall-clock fill time both on the object and in its extra
                // data.
                if (copyedAd.timed) {
                    copyedAd.fillTime = fillTime;

                    try {
                        copyedAd.extra.put("fill_time", copyedAd.fillTime);
                    } catch (Exception ignored) {
                    }
                }
                // These fields are carried over from the source object directly rather than
                // through the JSON.
                copyedAd.customEvent = ad.customEvent;
                copyedAd.sequence = ad.sequence;

                if (!ad.timed || !ad.persistent) {
                    ad.reusable = false;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }

            // If fromJson gave null the source itself is served; an exception before the copy was
            // made also leaves the source in place, still marked reusable.
            if (copyedAd == null) {
                copyedAd = ad;
            }
        }

        return copyedAd;
    }

    private void flushTasks() {
        if (taskScheduler != null)
            taskScheduler.flush();
    }

    /**
     * Parks a preload placeholder for each request info that has a placement, after the same
     * checks doRequest makes; failures are only logged by the local callback. Placeholders are
     * fictitious, so serveAd never hands them an ad, and their cancel tasks drop them without
     * retrying. One PRELOAD_PROCESS event then carries the whole array, skipped entries included.
     */
    final void preloadPlacements(
        final InternalRequestInfo[] requestInfos,
        final long requestDelay,
        final int isInternal) {

        for (int i = 0 ; i < requestInfos.length ; i++) {
            final InternalRequestInfo requestInfo = requestInfos[i];
            final String placement  = requestInfo.getPlacement();
            if (placement == null
                || placement.equals("")) {
                continue;
            }

            // The preload count is stored as the holder's count, which getAdItems reports as the
            // group's largest.
            final int adType        = requestInfo.getPreloadCount();
            final String key        = "" + placement;

            ServeResultCallback callback = new ServeResultCallback() {
                @Override
                public void onServed(String key, AdModel ad) {
                    Logger.debugFormat(
                        "Preload success - key [%s], ad id [%d], campaign id [%s], unit id [%d]",
                        key,
                        ad.getAdId(),
                        ad.campaignId,
                        ad.getUnitId()
                    );
                }

                @Override
                public void onError(Object key, int errorCode) {
                    Logger.debugFormat("Preload failed - error [%d]", errorCode);
                }
            };

            if (!enabled) {
                callback.onError(null, 8);
                continue;
            }

            AppConfig appConfig = sdkContext.getAppConfig();
            if (appConfig == null) {
                callback.onError(null, 12);
                continue;
            }

            if (!appConfig.isAdServingEnabled()) {
                callback.onError(null, 11);
                continue;
            }

            if (!sdkContext.isOnline()) {
                callback.onError(null, 4);
                continue;
            }

            HierarchyConfig hierarchy = sdkContext.hierarchy;

            if (hierarchy == null) {
                callback.onError(null, 5);
                continue;
            }

            PlacementInfo placementInfo = sdkContext.getPlacementInfo(placement);

            if (placementInfo == null
                || placementInfo.groupName == null) {
                callback.onError(null, 6);
                continue;
            }

            requestInfo.setPlacementGroupName(placementInfo.groupName);

            // In-stream video preloads not flagged internal get a preroll cue-point tag added
            // once, with a tag list created when there is none.
            if (placementInfo.placementType == PlacementType.INSTREAM_VIDEO &&
                isInternal == 0) {
                List<String> tagList = requestInfo.getTagList();

                if (tagList == null) {
                    tagList = new ArrayList<String>();
                    tagList.add("CE_CUE_POINT:PREROLL");
                    requestInfo.setTagList(tagList);
                } else if (!tagList.contains("CE_CUE_POINT:PREROLL")) {
                    tagList.add("CE_CUE_POINT:PREROLL");
                }
            }

            // Generated after the tag change, from the updated request info, so it becomes this
            // placeholder's group key.
            requestInfo.setGroupName(InternalRequestInfo.generateGroupName(requestInfo));

            // Same storage rule as doRequest: refused only when space is short and the group is
            // blocked.
            if (!FileStorage.hasEnoughSpace(this.getContext(), appConfig.preservedSpaceBytes) &&
                adDispatcher.isBlocked(placementInfo.groupName)) {
                callback.onError(null, 13);
                continue;
            }

            synchronized(groups) {
                String localGroupName = requestInfo.getGroupName();

                if (!groups.containsKey(localGroupName)) {
                    groups.put(localGroupName, new AdQueue());
                }

                long expiredAt = SystemClock.elapsedRealtime() + requestDelay;
                AdQueue adGroup = groups.get(localGroupName);

                AdEntry entry = new AdEntry();
                entry.id        = "" + key;
                entry.callback  = callback;
                entry.placement = placement;
                entry.count     = adType;
                entry.fictitious = true;
                entry.request   = requestInfo;
                entry.deadline  = expiredAt;

                adGroup.add(entry);

                if (this.timeoutScheduler != null) {
                    ScheduledTask cancelTask = this.createCancelTask(localGroupName, entry.id, expiredAt);
                    this.timeoutScheduler.post(cancelTask);
                }

            }
        }

        Bundle msg = new Bundle();
        msg.putInt(
            "type",
            EventDispatcher.EventType.PRELOAD_PROCESS.ordinal()
        );

        msg.putParcelableArray(
            "request_info",
            requestInfos
        );

        msg.putInt("is_internal", isInternal);
        host.onEvent(msg);
    }

    /**
     * Asks the engine for a cache key for this request at the current time and the host's pending
     * count.
     */
    public final CacheKey2 checkRequest(InternalRequestInfo req) {
        return adDispatcher.buildCacheKey(
            req,
            this.sdkContext.clock.now(),
            host.pendingCount
        );
    }

    /**
     * Pushes the profile cache's ad units and the hierarchy into the engine, only when the
     * hierarchy, app config and its serving config all exist.
     */
    final void dispatchAdList() {

        List<AdModel> adProfile = host.adProfileCache.getAdUnits();
        HierarchyConfig hierarchy = sdkContext.hierarchy;
        AppConfig appConfig = sdkContext.getAppConfig();

        if (hierarchy == null || appConfig == null
            || appConfig.adServingConfig == null) {
            return;
        }

        adDispatcher.updateAdList(
            adProfile,
            hierarchy
        );
    }

    final void dispatchAssetConfig() {
        // Refreshes the engine's asset config from the network types in the profile cache.
        adDispatcher.updateAssetConfig(host.adProfileCache.getNetworkTypes());
    }

    /**
     * Event types the host delivers to onEvent; SESSION_START is subscribed but handled as a
     * no-op.
     */
    private final EventDispatcher.EventType[] subscribedEvents = {
        EventDispatcher.EventType.SESSION_START,
        EventDispatcher.EventType.SESSION_END,
        EventDispatcher.EventType.DATA_PH_CFG_CHANGED,
        EventDispatcher.EventType.DATA_ADLIST_CHANGED,
        EventDispatcher.EventType.DATA_AD_SOURCE_CONFIG_CHANGED,
        EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED,
        EventDispatcher.EventType.SDK_SHUT_DOWN,
        EventDispatcher.EventType.CONFIG_UPDATE_FINISH,
        EventDispatcher.EventType.PRELOAD
    };

    @Override
    public void onEvent(final Bundle msg) {
        if (!enabled) return;

        // The event type travels as an ordinal under the bundle's "type" entry.
        EventDispatcher.EventType eventType = EventDispatcher.EventType.values()[msg.getInt("type")];

        switch(eventType) {
            case SESSION_START:

                break;
            case SESSION_END:
                // Clearing these ids makes doRequest recheck campaign assets in the next session;
                // pending bitmap loads are cleared too.
                pendingCampaignIds.clear();
                BitmapCache.clearPending();
                break;
            case DATA_PH_CFG_CHANGED:
            case DATA_ADLIST_CHANGED:
            case DATA_SERVING_CFG_CHANGED:
                dispatchAdList();
                break;
            case DATA_AD_SOURCE_CONFIG_CHANGED:
                dispatchAssetConfig();
                break;
            case SDK_SHUT_DOWN:
                // Shutdown is one-way: the flag goes off, scheduled work is flushed, every holder
                // with a result callback fails with 7, and the map is emptied.
                enabled = false;

                flushTasks();

                // clear all holders
                if (groups != null) {
                    synchronized (groups) {
                        for (String groupKey : groups.keySet()) {
                            AdQueue g = groups.get(groupKey);

                            if (g == null) continue;

                            // Entries are copied first because g.remove changes the list being
                            // walked.
                            List<AdEntry> toRemove = new ArrayList<AdEntry>();

                            for (AdEntry entry : g.entries) {
                                toRemove.add(entry);
                            }

                            for (AdEntry entry : toRemove) {
                                if (entry.callback instanceof ServeResultCallback) {
                                    ((ServeResultCallback) entry.callback).onError(
                                            null,
                                            7
                                    );
                                }

                                g.remove(entry);
                            }
                        }

                        groups.clear();
                    }
                }

                break;
            case CONFIG_UPDATE_FINISH:
                flushTasks();
                break;
            case PRELOAD: {
                InternalRequestInfo[] requestInfos
                            = (InternalRequestInfo[]) msg.getParcelableArray("request_info");
                int isInternal = msg.getInt("is_internal");

                // Preloads run now unless the limiter is updating and a scheduler exists. Deferred
                // batches get a 60000 ms window, and PreloadTask passes whatever remains of it as
                // the placeholder delay.
                if (!host.requestLimiter.isUpdating() || this.taskScheduler == null) {
                    preloadPlacements(requestInfos, 60000L, isInternal);
                } else {
                    long taskTime = SystemClock.elapsedRealtime();
                    long taskDeadline = SystemClock.elapsedRealtime() + 60000L;

                    taskScheduler.post(new PreloadTask(
                            this,
                            taskTime,
                            requestInfos,
                            isInternal,
                            taskDeadline
                    ));

                    if (host.canRequestAd()) host.resetFetcher();
                }
            } break;
        }

    }

    @Override
    public List<EventDispatcher.EventType> getEventTypes() {
        return Arrays.asList(subscribedEvents);
    }

    @Override
    public Map<String, AdQueue> getAdUnitMap() {
        // Returns the live map, not a copy; callers changing it should hold the map's lock as this
        // class does.
        return groups;
    }

    /**
     * Summarizes each non-empty group. expiryTime is the earliest holder deadline, with that
     * holder's placement as token, and count is the largest holder count floored at 0. Tags come
     * from the last holder with request info. Example: holders (9000, a, -1) and (7000, b, 3) give
     * expiryTime 7000, token b, count 3.
     */
    @Override
    public ArrayList<DisplayState> getAdItems() {
        ArrayList<DisplayState> items = new ArrayList<>();

        if (groups != null) {
            synchronized(groups) {
                for (String key : groups.keySet()) {
                    AdQueue g = groups.get(key);

                    List<AdEntry> entries = g.entries;

                    if (entries == null || entries.size() <= 0) continue;

                    long expiryTime = Long.MAX_VALUE;
                    int totalCount = 0;

                    DisplayState item = new DisplayState();
                    item.key = key;

                    item.label = InternalRequestInfo.retrievePlacementGroupName(key);

                    for (AdEntry entry : entries) {
                        if (entry.deadline < expiryTime) {
                            expiryTime = entry.deadline;
                            item.token = entry.placement;
                        }

                        if (entry.count > totalCount)
                            totalCount = entry.count;

                        if (entry.request != null) {
                            item.tags = entry.request.getTagList();
                        }
                    }

                    item.expiryTime = expiryTime;
                    item.count      = totalCount;

                    items.add(item);
                }
            }
        }

        return items;
    }

}
