/*
 * Plans prefetching in two stages. selectPlacementGroups turns a select type and a list of
 * DisplayState entries into an ordered map of groups, each with a computed depth. For each group,
 * addProfiles and addUnits then push eligible AdModel profiles and AdSourceSettings units as
 * AdSlot entries into a priority queue the caller supplies. The asw map records which group keys
 * have claimed each unit id: isProfileEligible writes it through markProfileUsed and
 * isUnitEligible reads it. isUnitEligible also scans the queue for resolved dynamic units, so
 * queuing profiles before units lets those checks see them.
 */
package com.elderix.sdk.prefetch;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.UnitCache;
import com.elderix.sdk.contract.AdRequestStore;
import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.asset.AdDeliveryHelper;
import com.elderix.sdk.asset.AdStorage;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdSlot;
import com.elderix.sdk.model.DisplayState;
import com.elderix.sdk.model.ProfileOwner;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.config2.AdSourceSettings;
import com.elderix.sdk.util.AssetFilter;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.InternalRequestInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Selects prefetchable profiles from candidate groups, using the
 * type-specific selection methods to configure the fetching priority of each
 * group, as well as choosing the ads that can be fetched from these
 * groups.
 */
public final class FetchPlanner {
    //CHECKSTYLE:OFF DeclarationOrder
    private boolean          debugEnabled    = false;
    /**
     * Starts at 0 and is package-visible; it is passed to profileSource.interpolate both for the
     * minimum fill-rate check and for each unit's score.
     */
    double             fillRate        = 0;
    AppConfig          adCache         = null;
    private AdRequestStore      profileSource   = null;
    /**
     * The constructor never sets this field, and the planning methods dereference it once they
     * pass their early returns, so it must be assigned before such calls.
     */
    public SdkContext            config          = null;
    private AdStorage       freqCapStore    = null;
    //CHECKSTYLE:ON

    private UnitOrderComparator priorityComparator = new UnitOrderComparator();

    /**
     * Public constructor.
     */
    public FetchPlanner(boolean debug, AppConfig adCache, AdStorage freqCapStore, AdRequestStore asd) {
        debugEnabled = debug;
        this.adCache = adCache;
        this.freqCapStore = freqCapStore;
        profileSource = asd;
    }

    /**
     * Returns an empty map when mr is null or the type is unknown; otherwise it returns one entry
     * per kept candidate key, in comparator order.
     */
    final LinkedHashMap<String, DisplayState> selectPlacementGroups(String group, ArrayList<DisplayState> mr, int type) {
        LinkedHashMap<String, DisplayState> response = new LinkedHashMap<String, DisplayState>();
        PriorityQueue<DisplayState> pq = new PriorityQueue<DisplayState>(1, priorityComparator);
        // Only type 0 resets the expiry of every kept group, to Long.MIN_VALUE.
        boolean clean = (type == 0);
        if (mr == null) {
            if (debugEnabled) {
                Logger.warn("requested group is null");
            }
            return response;
        }

        HashSet<String> candidate = null;
        switch (type) {
            case 0:
            case 4:
            case 5:
                // Types 0, 4 and 5 consider only the given group, and a null group leaves the set
                // empty so an empty map comes back.
                candidate = new LinkedHashSet<String>();
                if (group != null) {
                    candidate.add(group);
                } else {
                    if (debugEnabled) {
                        Logger.warn("use specify type [" + type + "] but group is null");
                    }
                }
                break;
            case 1:
            case 2:
                // Types 1 and 2 take every key in mr, and the LinkedHashSet drops repeated keys.
                candidate = new LinkedHashSet<String>();
                for (DisplayState sp : mr) {
                    candidate.add(sp.key);
                }
                break;
            case 3:
                // Type 3 iterates the context's own set, which this loop only reads.
                candidate = config.getNetworkTypes();
                break;
            default:
                if (debugEnabled) {
                    Logger.warn("invalid select group type");
                }
                return response;
        }

        // For types 0, 1 and 4, a group with no fill record or a zero count still counts as one
        // creative, so it is not dropped.
        boolean v = (type == 0 || type == 1 || type == 4);
        for (String s : candidate) {
            String group2 = InternalRequestInfo.retrievePlacementGroupName(s);
            int preloadNum = config.getMaxPreload(group2);
            int maxPreceed = config.getAdCount(group2);
            // The record is looked up by preload plus ad count; a preload of 2 and an ad count of
            // 3 look up record 5.
            UnitCache.FillRecord fr = adCache.prefetchConfig.forGroup(group2).getRecord(preloadNum + maxPreceed);
            int covertedFr = (fr == null) ? 0 : fr.count;
            if (v && (covertedFr == 0)) {
                covertedFr = 1;
            }
            DisplayState ac = new DisplayState();
            ac.key = s;
            ac.label = group2;
            ac.priority = (fr == null) ? 0 : fr.level;
            ac = copyGroupState(ac, mr, covertedFr);
            // The depth becomes the largest of fill count, copied depth and copied count; fill 1,
            // depth 0 and count 3 give 3. A group whose fill count is zero and which has no entry
            // in mr reaches 0 and is dropped, which can only happen for types 2, 3 and 5.
            int creatives = Math.max(Math.max(covertedFr, ac.depth), ac.count);
            if (creatives != 0) {
                ac.depth = creatives;
                // The count is set to -1 once depth carries the total.
                ac.count = -1;
                if (clean) {
                    ac.expiryTime = Long.MIN_VALUE;
                }
                pq.add(ac);
            }
        }

        // Polling the queue to empty and inserting into a LinkedHashMap keeps comparator order,
        // and unique candidate keys mean no entry is overwritten.
        while (pq.size() > 0) {
            DisplayState ac = pq.poll();
            response.put(ac.key, ac);
        }

        return response;
    }

    /**
     * Copies state from every source entry with the same key, so the last match wins. Tags are
     * copied only when non-null, and depth is forced to 1 only when a match exists and chainLevel
     * is 0.
     */
    private static DisplayState copyGroupState(DisplayState dest, ArrayList<DisplayState> source, int chainLevel) {
        for (DisplayState sp : source) {
            if (sp.key.equals(dest.key)) {
                dest.expiryTime = sp.expiryTime;
                dest.count = sp.count;
                dest.token = sp.token;
                if (chainLevel == 0) {
                    dest.depth = 1;
                }
                if (sp.tags != null) {
                    dest.tags = sp.tags;
                }
            }
        }
        return dest;
    }

    /**
     * Any null argument returns without queuing anything. Otherwise each profile that passes
     * isProfileEligible becomes one AdSlot scored by its weight and tagged with the group's token.
     */
    final void addProfiles(int type, DisplayState spdurations, InternalRequestInfo ar, HashMap<Integer, HashSet<String>> asw, AssetFilter assetFilter, List<AdAsset.AssetKind> assetKinds, PriorityQueue<AdSlot> pq) {
        if (spdurations == null || asw == null || assetFilter == null || assetKinds == null || pq == null || ar == null) {
            if (debugEnabled) {
                Logger.debug("    invalid arguments");
            }
            return;
        }

        String group = spdurations.key;
        HashSet<String> tags = buildTagSet(ar);
        List<AdModel> profiles = profileSource.getAdUnits();
        long now = ar.getNow();

        if (profiles == null || profiles.size() == 0) {
            if (debugEnabled) {
                Logger.debug("    [" + group + "] no profile to fetch");
            }
            return;
        }

        // With limited ad tracking, only the first profile is queued, with no eligibility checks,
        // and the group's depth is forced to 1.
        if (config.isLimitAdTracking()) {
            spdurations.depth = 1;
            AdModel profile = profiles.get(0);
            AdSlot fi = new AdSlot(profile);
            fi.tag = spdurations.token;
            fi.state = spdurations;
            fi.score = profile.getWeight();
            pq.add(fi);
            if (debugEnabled) {
                Logger.debug("    [" + group + "][" + profile.getProfileId() + "] profile added");
            }
            return;
        }

        for (AdModel profile : profiles) {
            // This id is used only in the log: the profile id, or the unit id when the profile id
            // is -1.
            int sp = profile.getProfileId() != -1 ? profile.getProfileId() : profile.getUnitId();
            if (isProfileEligible(type, spdurations, profile, now, ar.getLookahead(), assetKinds, tags, asw)) {
                // For types 1 and 3, a profile with a unit id is locked to this group key until an
                // expire time that profileSource keeps for that key.
                if (hasSlot(profile) && (type == 3 || type == 1)) {
                    ProfileOwner n = new ProfileOwner();
                    n.groupName = spdurations.key;
                    n.expireTime = profileSource.getLongValue(spdurations.key);
                    profile.owner = n;
                }
                AdSlot fi = new AdSlot(profile);
                fi.tag = spdurations.token;
                fi.state = spdurations;
                // Type 3 skips the schedule check in isProfileEligible, so out-of-schedule
                // profiles can reach here and are flagged as forecasts rather than rejected.
                fi.isForecast = profile.getStartTime() > now || !AdDeliveryHelper.isWithinSchedule(profile, now);
                fi.score = profile.getWeight();
                pq.add(fi);
                if (debugEnabled) {
                    Logger.debug("    [" + group + "][" + sp + "] profile added" + (fi.isForecast ? " isForecast" : "") + (profile.getOwner() != null ? " owner " + profile.getOwner().toString() : ""));
                }
            }
        }
    }

    private static boolean hasSlot(AdModel profile) {
        return profile.getUnitId() != -1;
    }

    /**
     * Runs its checks in order and returns false at the first failure. It can also change state:
     * it records unit claims in asw and clears an expired foreign owner. The infinity argument is
     * the request lookahead, so a profile starting before it passes the date check.
     */
    private boolean isProfileEligible(int type, DisplayState spdurations, AdModel m, long now, long infinity, List<AdAsset.AssetKind> assetKinds, HashSet<String> tags, HashMap<Integer, HashSet<String>> asw) {
        // An ad used up by a serve (AdServer.copyAdForGroup) is no longer served, so it neither
        // fills a preload slot nor is fetched again.
        if (!m.isActive() || !m.reusable) {
            return false;
        }
        String group = spdurations.label;
        boolean skip = false;
        // The profile must list the group's label, not its key, among its placement groups.
        for (String s : m.getPlacementGroups()) {
            if (s.equals(group)) {
                skip = true;
                break;
            }
        }
        if (!skip) {
            return false;
        }

        int sp = m.getProfileId() != -1 ? m.getProfileId() : m.getUnitId();

        if (m.getState() == AdModel.AdState.MARK_DELETED) {
            if (debugEnabled) {
                Logger.debug("    [" + spdurations.key + "][" + sp + "] profile deleted");
            }
            return false;
        } else if (m.getState() == AdModel.AdState.NEED_CREATIVE && m.isFetchStopped()) {
            if (hasSlot(m)) {
                markProfileUsed(asw, m.getUnitId(), spdurations.key);
            }
            if (debugEnabled) {
                Logger.debug("    [" + spdurations.key + "][" + sp + "] profile stop fetch");
            }
            return false;
        }

        // Foreground asset filtering applies only when density is 1.
        boolean p = (config.getDensity() == 1);
        if (p && AssetFilter.isForegroundFiltered(assetKinds, m)) {
            if (debugEnabled) {
                Logger.debug("    [" + spdurations.key + "][" + sp + "] profile foreground filtered");
            }
            return false;
        }

        if (!AdDeliveryHelper.matchesTargetGroups(m.targets, tags)) {
            if (debugEnabled) {
                Logger.debug("    [" + spdurations.key + "][" + sp + "] profile tag not matched");
            }
            return false;
        }
        if (m.getStartTime() > infinity || m.getEndTime() < now) {
            if (debugEnabled) {
                Logger.debug("    [" + spdurations.key + "][" + sp + "] profile not in valid date");
            }
            return false;
        }

        // Only profiles without a unit id get the group's serving timeout; others pass 0.
        boolean c = (m.getUnitId() == -1);
        if (AdDeliveryHelper.isBlockedForDisplay(m, now, c ? adCache.getAdServingTimeout(spdurations.label) : 0L, this.config.getCurrentHour(), freqCapStore, this.config.getOrientation())) {
            if (debugEnabled) {
                Logger.debug("    [" + spdurations.key + "][" + sp + "] profile not deliverable");
            }
            return false;
        }

        // Predictive fetches (type 3) skip the schedule check.
        if (type != 3 && !AdDeliveryHelper.isWithinSchedule(m, now)) {
            if (debugEnabled) {
                Logger.debug("    [" + spdurations.key + "][" + sp + "] profile not in time slot");
            }
            return false;
        }

        if (hasSlot(m)) {
            String cs = spdurations.key;
            // Lock expiry is measured against the context start time, not the request's now.
            long now2 = config.getStartTime();
            ProfileOwner dstMp = m.getOwner();
            // An expired lock held by another group is released.
            if (dstMp != null && !dstMp.groupName.equals(cs) && now2 >= dstMp.expireTime) {
                if (debugEnabled) {
                    Logger.debug("    [" + cs + "][" + m.getUnitId() + "] is unlocked from [" + m.getOwner().toString() + "]");
                }
                m.owner = null;
                dstMp = null;
            }

            // A lock held by another group rejects the profile. With no owner, or with this group
            // as owner, the unit id is claimed for this group key.
            if (dstMp != null && !dstMp.groupName.equals(cs)) {
                if (debugEnabled) {
                    Logger.debug("    [" + spdurations.key + "][" + sp + "] has other owner " + m.getOwner());
                }
                return false;
            } else {
                markProfileUsed(asw, m.getUnitId(), spdurations.key);
            }
        }

        return true;
    }

    /**
     * Returns without queuing when any argument is null or ad tracking is limited. An eligible
     * unit's score is its ratio times the interpolated fill rate; a ratio of 0.5 and a rate of 0.4
     * give 0.2.
     */
    final void addUnits(DisplayState spdurations, InternalRequestInfo ar, HashMap<Integer, HashSet<String>> asw, UnitCache asm, AssetFilter assetFilter, PriorityQueue<AdSlot> pq) {
        if (spdurations == null || asw == null || assetFilter == null || asm == null || pq == null || ar == null) {
            if (debugEnabled) {
                Logger.debug("    invalid arguments");
            }
            return;
        }

        if (config.isLimitAdTracking()) {
            return;
        }

        String group = spdurations.key;
        List<AdSourceSettings> units = profileSource.getNetworkTypes();

        if (units == null || units.size() == 0) {
            if (debugEnabled) {
                Logger.debug("    [" + group + "] no units for fetch");
            }
            return;
        }

        for (AdSourceSettings unit : units) {
            if (isUnitEligible(ar, unit, asw, pq, asm)) {
                AdSlot fi = new AdSlot(unit, this.config.getLatitude());
                fi.state = spdurations;
                fi.score = unit.ratio * profileSource.interpolate(this.fillRate, unit, this.config.getLatitude());
                pq.add(fi);
                if (debugEnabled) {
                    Logger.debug("    [" + spdurations.key + "][" + unit.width + "] unit added");
                }
            }
        }
    }

    /**
     * The unit id here is unit.width, and claims are looked up under the request's group name. The
     * checks run in order and the first failure returns false.
     */
    private boolean isUnitEligible(InternalRequestInfo ar, AdSourceSettings unit, HashMap<Integer, HashSet<String>> asw, PriorityQueue<AdSlot> pq, UnitCache asm) {
        String group = ar.getGroupName();
        long now = ar.getNow();
        int sp = unit.width;
        String group2 = ar.getPlacementGroupName();

        boolean skip = false;
        // The unit's tags must include the request's placement group name.
        for (String s : unit.tags) {
            if (s.equals(group2)) {
                skip = true;
                break;
            }
        }
        if (!skip) {
            return false;
        }

        if (profileSource.isNetworkEnabled(sp)) {
            if (debugEnabled) {
                Logger.debug("    [" + group + "][" + sp + "] unit is invalid");
            }
            return false;
        }

        if (asw.containsKey(sp) && asw.get(sp).contains(group)) {
            if (debugEnabled) {
                Logger.debug("    [" + group + "][" + sp + "] unit is used by " + asw.get(sp));
            }
            return false;
        }

        // Dynamic unit ids are offset by 100000000 from the id they resolve to.
        if (unit.width > 100000000) {
            // A unit of 100000042 resolves to 42 and is rejected if any queued slot already holds
            // an item with unit id 42; exactly 100000000 is not treated as dynamic.
            int dbid = unit.width - 100000000;
            boolean exist = false;
            for (AdSlot fi : pq) {
                if (fi.item != null && fi.item.getUnitId() == dbid) {
                    exist = true;
                    if (debugEnabled) {
                        Logger.debug("    [" + group + "][" + sp + "] vast dynamic unit is resolved");
                    }
                    break;
                }
            }
            if (exist) {
                return false;
            }
        }
        if (config.getDensity() == 1) {
            if (unit.enabled && AssetFilter.getFilteredAssets(asm, config.getOrientation()).contains(AdAsset.AssetKind.VIDEO)) {
                if (debugEnabled) {
                    Logger.debug("    [" + group + "][" + sp + "] unit asset filter to fetch");
                }
                return false;
            }
        }

        // A non-negative gap means the unit's time has not yet passed: lastUpdated 5000 at now
        // 4000 waits 1000, and equal values also wait.
        long gu = (unit.lastUpdated - now);

        if (gu >= 0) {
            if (debugEnabled) {
                Logger.debug("    [" + group + "][" + sp + "] unit waiting get up for [" + gu + "]");
            }
            return false;
        }

        if (!AdDeliveryHelper.matchesTargetGroups(unit.adType, buildTagSet(ar))) {
            if (debugEnabled) {
                Logger.debug("    [" + group + "][" + sp + "] unit tag not matched");
            }
            return false;
        }

        if (AdDeliveryHelper.matchesTriggerHistory(unit.adFormat, now, freqCapStore)) {
            if (debugEnabled) {
                Logger.debug("    [" + group + "][" + sp + "] unit is in freq cap");
            }
            return false;
        }

        // The guard key is built from the group name and unit id, and the unit is rejected when
        // that key exists and setTimestamp returns true.
        String guardTimeKey = profileSource.getStringValue(group, unit.width);
        if (profileSource.hasKey(guardTimeKey) && profileSource.setTimestamp(guardTimeKey, unit.startTime)) {
            if (debugEnabled) {
                Logger.debug("    [" + group + "][" + sp + "] unit in guard time ");
            }
            return false;
        }

        // The same interpolated rate used for scoring must reach the context's minimum fill rate.
        double fr = this.profileSource.interpolate(this.fillRate, unit, config.getLatitude());
        if (fr < this.config.getMinimumFillRate()) {
            if (debugEnabled) {
                Logger.debug("    [" + group + "][" + sp + "] unit fillRate[" + fr + "] < min[" + this.config.getMinimumFillRate() + "]");
            }
            return false;
        }

        return true;
    }

    /**
     * Creates the set for a unit id on first use; id -1 is ignored, and a repeated group collapses
     * in the set.
     */
    static void markProfileUsed(HashMap<Integer, HashSet<String>> uc, int sp, String group) {
        if (sp == -1) {
            return;
        }

        HashSet<String> ccgids = null;
        if (uc.containsKey(sp)) {
            ccgids = uc.get(sp);
        } else {
            ccgids = new HashSet<String>();
            uc.put(sp, ccgids);
        }

        ccgids.add(group);
    }

    /**
     * Always returns a new set, which is empty when the request carries no tags.
     */
    private static HashSet<String> buildTagSet(InternalRequestInfo ar) {
        HashSet<String> tags = new HashSet<String>();
        List<String> artags = ar.getTagList();
        if (artags != null && artags.size() > 0) {
            tags.addAll(artags);
        }
        return tags;
    }

    /**
     * Gives a log label for the select type codes used in selectPlacementGroups; any other code
     * yields "none".
     */
    public static String describeType(int i) {
        switch (i) {
            case 0:
                return "dynamic";
            case 1:
                return "reschedule dynamic";
            case 2:
                return "preload";
            case 3:
                return "predictive";
            case 4:
                return "consume resolved unit";
            case 5:
                return "decision timeout";
            default:
                return "none";
        }
    }
}
