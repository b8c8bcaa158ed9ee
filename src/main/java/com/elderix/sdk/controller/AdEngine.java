package com.elderix.sdk.controller;

import com.elderix.sdk.asset.AdDeliveryHelper;
import com.elderix.sdk.config2.AdSourceSettings;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.HierarchyConfig;
import com.elderix.sdk.model.PlacementInfo;
import com.torrobex.sdk.InternalRequestInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks the ad to serve for a placement from the current ad list (AdServer): an ad of the
 * placement or its group that is ready, not yet used up (reusable), eligible now on this network,
 * in schedule and matching the request's audience tags; the highest layer wins, then the highest
 * priority, then the one served longest ago.
 */
final class AdEngine {

    private List<AdModel> ads = new ArrayList<>();
    private HierarchyConfig hierarchy;
    private final Set<String> disabledUnits = new HashSet<>();
    private final Map<String, Long> lastServed = new HashMap<>();

    synchronized void updateAdList(List<AdModel> adList, HierarchyConfig hierarchy) {
        this.ads = adList != null ? new ArrayList<>(adList) : new ArrayList<AdModel>();
        this.hierarchy = hierarchy;
    }

    /** The ad source units that are switched off; their ads are not served. */
    synchronized void updateAssetConfig(List<AdSourceSettings> units) {
        disabledUnits.clear();
        if (units == null) return;
        for (AdSourceSettings unit : units) {
            if (!unit.enabled && unit.adUnitId != null) disabledUnits.add(unit.adUnitId);
        }
    }

    synchronized void recordServe(long now, AdModel ad) {
        lastServed.put(ad.campaignId, now);
    }

    /** No ad of the placement group is on the device ready to show. */
    synchronized boolean isBlocked(String groupName) {
        for (AdModel ad : ads) {
            if (ad.getState() == AdModel.AdState.READY && serves(ad, groupName)) return false;
        }
        return true;
    }

    synchronized AdModel selectAd(long now, String placement, int networkType, List<String> tags) {
        int hour = hourOf(now);
        AdModel best = null;
        for (AdModel ad : ads) {
            if (!isCandidate(ad, placement, hour, networkType, tags, now)) continue;
            if (best == null || isBetter(ad, best)) best = ad;
        }
        return best;
    }

    synchronized CacheKey2 buildCacheKey(InternalRequestInfo request, long now, int networkType) {
        CacheKey2 key = new CacheKey2();
        int hour = hourOf(now);
        for (AdModel ad : ads) {
            if (!serves(ad, request.getPlacement())) continue;
            if (isCandidate(ad, request.getPlacement(), hour, networkType, request.getTagList(), now)) {
                key.cachedCount++;
            } else if (ad.getState() == AdModel.AdState.NEED_CREATIVE && AdDeliveryHelper.isWithinSchedule(ad, now)) {
                key.pendingCount++;
            }
        }
        return key;
    }

    private boolean isCandidate(AdModel ad, String placement, int hour, int networkType, List<String> tags, long now) {
        return ad.getState() == AdModel.AdState.READY && ad.reusable && serves(ad, placement)
                && !disabledUnits.contains(String.valueOf(ad.getUnitId()))
                && AdDeliveryHelper.isEligibleForDisplay(ad, hour, networkType)
                && AdDeliveryHelper.isWithinSchedule(ad, now)
                && (tags == null || AdDeliveryHelper.matchesTargetGroups(ad.targets, new HashSet<>(tags)));
    }

    /** The ad lists the placement, or the placement's group (or the name is a group it lists). */
    private boolean serves(AdModel ad, String placement) {
        if (placement == null) return false;
        if (Arrays.asList(ad.getPlacements()).contains(placement)) return true;
        PlacementInfo info = hierarchy != null ? hierarchy.findPlacement(placement) : null;
        String group = info != null ? info.groupName : placement;
        return Arrays.asList(ad.getPlacementGroups()).contains(group);
    }

    private boolean isBetter(AdModel ad, AdModel best) {
        if (ad.getLayer() != best.getLayer()) return ad.getLayer() > best.getLayer();
        if (ad.getPriority() != best.getPriority()) return ad.getPriority() > best.getPriority();
        Long adTime = lastServed.get(ad.campaignId);
        Long bestTime = lastServed.get(best.campaignId);
        return (adTime != null ? adTime : 0L) < (bestTime != null ? bestTime : 0L);
    }

    private static int hourOf(long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
}
