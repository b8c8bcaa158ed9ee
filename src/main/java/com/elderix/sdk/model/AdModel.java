package com.elderix.sdk.model;

import com.elderix.sdk.customevent.CustomEventAdapter;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AdParameters;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.model.property.AdProperties;
import com.elderix.sdk.model.property.PropertyKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** One ad profile as the ad source sends it. */
public class AdModel {
    public enum AdState {NEED_CREATIVE, READY, MARK_DELETED}

    public enum AdEventType {DISMISS}

    /** delivery_setting: when the ad may be shown. */
    public static class Schedule {
        public long startTime;
        public long endTime = Long.MAX_VALUE;
        public long expireTime = -1L;
        public float timezoneOffset;
        public boolean useLocalTime;
        public Set<Integer> includedSlots;
        public Set<Integer> excludedSlots;
        private String timeSlots;

        public static Schedule fromJson(JSONObject json) {
            Schedule s = new Schedule();
            if (json == null) return s;
            s.startTime = json.optLong("start_date", 0L) * 1000L;
            if (json.has("end_date")) s.endTime = json.optLong("end_date") * 1000L;
            s.expireTime = json.has("end_date") ? s.endTime : -1L;
            s.timezoneOffset = (float) json.optDouble("timezone", 0.0);
            s.useLocalTime = json.optBoolean("use_local_time", false);
            s.timeSlots = json.optString("time_slots", null);
            if (s.timeSlots != null && s.timeSlots.length() >= 24) {
                s.includedSlots = new HashSet<>();
                for (int h = 0; h < 24; h++) if (s.timeSlots.charAt(h) == '1') s.includedSlots.add(h);
            }
            return s;
        }

        /** time_slots holds 24 hour flags, or 7x24 (Sunday first) when it is set per day. */
        public boolean matchesDayHour(int day, int hour) {
            if (timeSlots == null) return true;
            int i = timeSlots.length() >= 168 ? (day % 7) * 24 + hour : hour;
            return i < timeSlots.length() && timeSlots.charAt(i) == '1';
        }
    }

    /** impression_setting: frequency caps. */
    public static class AdFrequency {
        public int cap = -1;
        public double pacingRatio;
        public JSONArray caps;
        private final Set<String> labels = new HashSet<>();

        public static AdFrequency fromJson(JSONObject json) {
            AdFrequency f = new AdFrequency();
            if (json == null) return f;
            f.cap = json.optInt("freq_cap", -1);
            f.pacingRatio = json.optDouble("pacing_ratio", 0.0);
            f.caps = json.optJSONArray("freq_caps");
            JSONArray labels = json.optJSONArray("labels");
            if (labels != null) for (int i = 0; i < labels.length(); i++) f.labels.add(labels.optString(i));
            return f;
        }

        /** The frequency labels this setting belongs to (one ad per label and round). */
        public Set<String> getLabels() {
            return labels;
        }

        public List<String> triggerTypes() {
            List<String> types = new ArrayList<>();
            if (caps != null) {
                for (int i = 0; i < caps.length(); i++) {
                    JSONObject c = caps.optJSONObject(i);
                    String t = c != null ? c.optString("trigger_type", null) : null;
                    if (t != null && !types.contains(t)) types.add(t);
                }
            }
            return types;
        }
    }

    /** The frequency caps by trigger type (freq_caps: {trigger_type, id, interval (s), threshold}). */
    public static class FrequencyCaps {
        private final java.util.Map<String, List<com.elderix.sdk.asset.AdStorage.CapEntry>> caps = new java.util.LinkedHashMap<>();

        static FrequencyCaps fromJson(JSONArray json) {
            FrequencyCaps f = new FrequencyCaps();
            for (int i = 0; json != null && i < json.length(); i++) {
                JSONObject c = json.optJSONObject(i);
                String token = c != null ? c.optString("trigger_type", null) : null;
                if (token == null) continue;
                com.elderix.sdk.asset.AdStorage.CapEntry e = new com.elderix.sdk.asset.AdStorage.CapEntry();
                e.capId = c.optInt("id", i);
                e.period = c.optLong("interval", 0L) * 1000L;
                e.limit = c.optInt("threshold", 0);
                if (!f.caps.containsKey(token)) f.caps.put(token, new ArrayList<com.elderix.sdk.asset.AdStorage.CapEntry>());
                f.caps.get(token).add(e);
            }
            return f;
        }

        public Set<String> getKeys() {
            return caps.keySet();
        }

        public List<com.elderix.sdk.asset.AdStorage.CapEntry> getValues(String token) {
            return caps.get(token);
        }
    }

    /** audience_targeting: groups of tags; the ad matches when every tag of one group is held. */
    public static class AdType {
        public static class TargetGroup extends ArrayList<String> {
        }

        public TargetGroup[] groups = new TargetGroup[0];

        public static AdType fromJson(JSONObject json) {
            AdType t = new AdType();
            JSONArray tags = json != null ? json.optJSONArray("tags") : null;
            if (tags == null) return t;
            List<TargetGroup> groups = new ArrayList<>();
            for (int i = 0; i < tags.length(); i++) {
                TargetGroup g = new TargetGroup();
                JSONArray inner = tags.optJSONArray(i);
                if (inner != null) {
                    for (int j = 0; j < inner.length(); j++) g.add(inner.optString(j));
                } else {
                    g.add(tags.optString(i));
                }
                groups.add(g);
            }
            t.groups = groups.toArray(new TargetGroup[0]);
            return t;
        }
    }

    private JSONObject json;
    private AdState state = AdState.NEED_CREATIVE;
    private AdParameters assets = new AdParameters();
    private AdFormat format;

    public String campaignId;
    public String adListRef;
    public String uid;
    public boolean valid = true;
    public int rank;
    public ProfileOwner owner;
    /** The mediation adapter that shows a custom-event ad. */
    public CustomEventAdapter customEvent;
    /** The key of the custom-event result the profile was built on ("cache_key"), and whether it has one. */
    public String customEventKey;
    public boolean hasCustomEvent;
    private AdProperties properties;
    private int rowId = -1;
    private long duration;
    public boolean enabled = true;
    public int impressionCount;
    private int totalImpressions;
    private long lastDisplayTime;
    private long expireTime = -1L;
    public Schedule schedule;
    public AdFrequency frequency;
    public AdType targets;
    public AdSource adSource;
    public FrequencyCaps frequencyCaps = new FrequencyCaps();
    public boolean hasAdSource;
    /** The ad's key (its uid). */
    public String adKey;
    /** The profile's "extra" object (fill_time is added to it), and whether it has one. */
    public JSONObject extra;
    public boolean hasExtra;
    /** A timed ad is shown for a limited time; a persistent one may be served again (reusable). */
    public boolean timed;
    public boolean persistent;
    public boolean reusable = true;
    public long fillTime;
    public int sequence;
    /** The layout of a timed ad ("display_mode"). */
    public com.elderix.sdk.model.format.DisplayMode displayMode = com.elderix.sdk.model.format.DisplayMode.DEFAULT;
    /** The stored ad this profile was made ready from, as it stood then (ProfileReadyCallback). */
    public AdModel snapshot;
    private int clickCount;
    private int remainingQuota = Integer.MIN_VALUE;
    private long servedTime;

    public static AdModel fromJson(JSONObject json) {
        AdModel ad = new AdModel();
        ad.json = json;
        ad.campaignId = json.optString("campaign_id", null);
        ad.enabled = json.optBoolean("enabled", true);
        ad.impressionCount = json.optInt("impression_count", 0);
        ad.totalImpressions = json.optInt("total_impressions", 0);
        ad.uid = json.optString("uid", ad.getUnitId() + "_" + ad.getId());
        ad.format = AdFormat.parse(json.optString("format", "UNKNOWN"));
        ad.schedule = Schedule.fromJson(json.optJSONObject("delivery_setting"));
        ad.frequency = AdFrequency.fromJson(json.optJSONObject("impression_setting"));
        ad.targets = AdType.fromJson(json.optJSONObject("audience_targeting"));
        ad.frequencyCaps = FrequencyCaps.fromJson(ad.frequency.caps);
        ad.adKey = ad.uid;
        ad.customEventKey = json.optString("cache_key", null);
        ad.hasCustomEvent = ad.customEventKey != null;
        ad.extra = json.optJSONObject("extra");
        ad.hasExtra = ad.extra != null;
        ad.timed = json.optBoolean("timed", false);
        ad.persistent = json.optBoolean("persistent", false);
        ad.reusable = json.optBoolean("reusable", true);
        if ("PANORAMIC".equalsIgnoreCase(json.optString("display_mode"))) ad.displayMode = com.elderix.sdk.model.format.DisplayMode.PANORAMIC;
        ad.hasAdSource = json.optJSONObject("triggers") != null;
        ad.adSource = ad.hasAdSource ? AdSource.fromJson(json.optJSONObject("triggers")) : null;
        JSONObject assets = json.optJSONObject("assets");
        if (assets != null) {
            for (Iterator<String> it = assets.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject a = assets.optJSONObject(name);
                AdAsset asset = a != null ? AdAsset.create(ad.getId(), name, a) : null;
                if (asset != null) ad.assets.put(name.toUpperCase(Locale.ROOT), asset);
            }
        }
        com.elderix.sdk.model.asset.VideoAsset video = (com.elderix.sdk.model.asset.VideoAsset) ad.getAsset(AssetType.VIDEO);
        ad.duration = video != null ? video.duration : 0L;
        ad.valid = ad.format != AdFormat.UNKNOWN;
        JSONObject effects = json.optJSONObject("effect_setting");
        ad.properties = effects != null ? AdProperties.fromJson(effects) : null;
        if (ad.properties == null) ad.properties = new AdProperties();
        return ad;
    }

    public com.elderix.sdk.model.actions.TriggerResponse getTriggerResponse(String unitKey, com.elderix.sdk.tracking.TrackingEvent event) {
        return hasAdSource ? adSource.findResponse(unitKey, event) : null;
    }

    /** Whether caps or a cap count limit the ad; only such ads and their statuses are stored. */
    public boolean isFrequencyControlled() {
        return frequency.cap >= 0 || !frequencyCaps.getKeys().isEmpty();
    }

    public JSONObject getJson() {
        return json;
    }

    public long getId() {
        return json.optLong("id", -1L);
    }

    public AdState getState() {
        return state;
    }

    public void setState(AdState state) {
        this.state = state;
    }

    public AdParameters getAssets() {
        return assets;
    }

    public AdParameters getParameters() {
        return assets;
    }

    /** The ad's remote-file parameters (the VPAID page among them) that the VPAID player passes on to its page. */
    public AdParameters getVpaidOptions() {
        AdParameters options = new AdParameters();
        for (java.util.Map.Entry<String, AdAsset> entry : assets.entrySet()) {
            if (entry.getValue() instanceof com.elderix.sdk.model.asset.StringParameter) options.put(entry.getKey(), entry.getValue());
        }
        return options;
    }

    public AdAsset getAsset(AssetType type) {
        return assets.getAsset(type);
    }

    public boolean hasAsset(AssetType type) {
        return assets.hasAsset(type);
    }

    public void setAsset(AssetType type, AdAsset asset) {
        assets.put(type.name(), asset);
    }

    public AdFormat getFormat() {
        return format;
    }

    public int getAdId() {
        return json.optInt("id", -1);
    }

    public int getUnitId() {
        return json.optInt("unit_id", -1);
    }

    public int getProfileId() {
        return json.optInt("profile_id", -1);
    }

    public int getCreativeId() {
        return json.optInt("creative_id", -1);
    }

    /** The ad's row in the local ad store, -1 when not stored. */
    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    /** The waterfall layer of the ad (lower is asked first). */
    public int getLayer() {
        return json.optInt("layer", 2);
    }

    /** The ad's weight among the ads of its list, -1 when unweighted. */
    public double getWeight() {
        return json.optDouble("weight", -1.0);
    }

    public int getPriority() {
        return json.optInt("priority", 0);
    }

    public int getDisplayOrder() {
        return json.optInt("display_order", -1);
    }

    /** The video length in ms (0 for other ads). */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** The length (s) the ad wants to be played for, -1 when it has none. */
    public int getPreferredLength() {
        return json.optInt("preferred_length", -1);
    }

    /** The length of the ad in s (its video length). */
    public int getLength() {
        return (int) (duration / 1000L);
    }

    public ProfileOwner getOwner() {
        return owner;
    }

    /** The placement groups the ad may be served in. */
    public String[] getPlacementGroups() {
        JSONArray groups = json.optJSONArray("placement_groups");
        String[] result = new String[groups != null ? groups.length() : 0];
        for (int i = 0; i < result.length; i++) result[i] = groups.optString(i);
        return result;
    }

    public String[] getOwnerTags() {
        return getPlacementGroups();
    }

    public String[] getPlacements() {
        JSONArray placements = json.optJSONArray("placements");
        String[] result = new String[placements != null ? placements.length() : 0];
        for (int i = 0; i < result.length; i++) result[i] = placements.optString(i);
        return result;
    }

    public boolean isPaused() {
        return json.optBoolean("paused", false);
    }

    /** How many impressions the ad may still get, -1 for no limit ("allowed_imps"). */
    public int getRemainingQuota() {
        return remainingQuota != Integer.MIN_VALUE ? remainingQuota : json.optInt("allowed_imps", -1);
    }

    public void setRemainingQuota(int quota) {
        this.remainingQuota = quota;
    }

    public void setClickCount(int count) {
        this.clickCount = count;
    }

    public void setServedTime(long time) {
        this.servedTime = time;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public JSONObject getExtras() {
        return extra;
    }

    /** The ad's third-party verification settings ("moat2", "ias"), or null. */
    public JSONObject getTrackingConfig() {
        return json.optJSONObject("tracking_config");
    }

    /** Macro values of the ad (upper-case keys such as AD_ID, CREATIVE_ID), or null. */
    public JSONObject getMacroData() {
        return json.optJSONObject("macro_mapping");
    }

    /** An ad with a non-skippable time can be skipped once that time has passed. */
    public boolean isSkippable() {
        return hasProperty(PropertyKey.NON_SKIPPABLE_TIME);
    }

    /** The custom event's mute flag; without one, video formats start muted. */
    public boolean isMuted() {
        return customEvent != null ? customEvent.muted : AdFormat.isVideo(getFormat());
    }

    public String getCampaignName() {
        return json.optString("campaign_name", campaignId);
    }

    public String getTrackingKey() {
        return json.optString("tracking_key", null);
    }

    public int getProviderId() {
        return json.optInt("provider_id", -1);
    }

    public boolean isRepeatable() {
        return json.optBoolean("repeatable", false);
    }

    /** Whether an event may be tracked again after its first report: for repeatable ads. */
    public boolean allowsRepeat(com.elderix.sdk.tracking.TrackingEvent event) {
        return isRepeatable();
    }

    /** The bytes of the ad's assets that are on the device. */
    public long getTotalFileSize(android.content.Context context) {
        long size = 0L;
        for (AdAsset asset : assets.values()) {
            if (com.elderix.sdk.util.AdUtils.getDownloadState(context, asset) == com.elderix.sdk.util.AdUtils.STATE_DOWNLOADED) {
                size += com.elderix.sdk.util.AdUtils.getAssetSize(asset);
            }
        }
        return size;
    }

    /** The ad's effect settings ("effect_setting"). */
    public AdProperties getProperties() {
        return properties;
    }

    public boolean hasProperty(PropertyKey key) {
        return properties.hasProperty(key);
    }

    public double getProperty(PropertyKey key) {
        return properties.getDouble(key);
    }

    /** Whether the custom-event adapter may stay with the ad after the session ("custom_event_enabled"). */
    public boolean isCustomEventEnabled() {
        return json.optBoolean("custom_event_enabled", false);
    }

    /** Whether the ad source asked to stop fetching the creative ("stop_fetch"). */
    public boolean isFetchStopped() {
        return json.optBoolean("stop_fetch", false);
    }

    /** Whether the campaign is running ("active"). */
    public boolean isActive() {
        return json.optBoolean("active", true);
    }

    public AdModel copySnapshot() {
        AdModel copy = fromJson(json);
        copy.state = state;
        copy.impressionCount = impressionCount;
        return copy;
    }

    /** The campaign's pricing model ("pricing_model"), null for the others (CPM, CPC, ..). */
    public PricingModel getPricingModel() {
        String model = json.optString("pricing_model", "").toUpperCase();
        return "CPD".equals(model) ? PricingModel.CPD : "CPH".equals(model) ? PricingModel.CPH : null;
    }

    /** The id of the ad source (provider) that sent the ad. */
    public int getSourceId() {
        return json.optInt("source_id", -1);
    }

    /** Impressions of the ad over all devices, as the ad source counts them. */
    public int getTotalImpressions() {
        return totalImpressions;
    }

    public long getLastDisplayTime() {
        return lastDisplayTime;
    }

    public void setLastShown(long time) {
        this.lastDisplayTime = time;
    }

    /** When the cached ad expires (ms since epoch), -1 for never. */
    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /** When delivery starts (ms), from delivery_setting. */
    public long getStartTime() {
        return schedule != null ? schedule.startTime : 0L;
    }

    /** When delivery ends (ms), from delivery_setting. */
    public long getEndTime() {
        return schedule != null ? schedule.endTime : Long.MAX_VALUE;
    }

    /** Impressions of the ad on this device. */
    public int getImpressionCount() {
        return impressionCount;
    }

    public void setImpressionCount(int count) {
        this.impressionCount = count;
    }
}
