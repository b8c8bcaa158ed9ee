package com.elderix.sdk.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The prefetch config ("prefetch_config" of the serving config): background fetch switches and
 * timing, and per placement group the preload depth and fill records
 * ({"groups": {name: {"max_preload", "fill": [{"count", "level"}]}}, "default_group": {...}}).
 */
public final class UnitCache {

    /** How many creatives to fetch (count) and at which level, for a preload depth. */
    public static final class FillRecord {
        public int count;
        public int level;
    }

    /** The prefetch settings of one placement group. */
    public static final class GroupSetting {
        public int maxPreload = 1;
        private final List<FillRecord> records = new ArrayList<>();

        /** The record for the depth (0-based), the last one past the end, null when there is none. */
        public FillRecord getRecord(int depth) {
            if (records.isEmpty() || depth < 0) return null;
            return records.get(Math.min(depth, records.size() - 1));
        }

        static GroupSetting fromJson(JSONObject json) {
            GroupSetting g = new GroupSetting();
            if (json == null) return g;
            g.maxPreload = json.optInt("max_preload", 1);
            JSONArray fill = json.optJSONArray("fill");
            if (fill != null) {
                for (int i = 0; i < fill.length(); i++) {
                    JSONObject f = fill.optJSONObject(i);
                    if (f == null) continue;
                    FillRecord r = new FillRecord();
                    r.count = f.optInt("count", 0);
                    r.level = f.optInt("level", 0);
                    g.records.add(r);
                }
            }
            return g;
        }
    }

    public boolean disabled;
    public boolean throttleEnc;
    public long prefetchInterval = 60L * 60L * 1000L;
    public boolean disablePredictivePrefetch;
    public long predictiveLookahead;
    public long decisionDelay = 3000L;
    private GroupSetting defaultGroup = new GroupSetting();
    private final Map<String, GroupSetting> groups = new HashMap<>();

    /** Without a config the defaults hold. */
    public static UnitCache fromJson(JSONObject json) {
        UnitCache config = new UnitCache();
        if (json == null) return config;
        config.disabled = json.optBoolean("disabled", false);
        config.throttleEnc = json.optBoolean("throttle_enc", false);
        config.prefetchInterval = json.optLong("prefetch_interval", config.prefetchInterval);
        config.disablePredictivePrefetch = json.optBoolean("disable_predictive_prefetch", false);
        config.predictiveLookahead = json.optLong("predictive_lookahead", 0L);
        config.decisionDelay = json.optLong("decision_delay", config.decisionDelay);
        config.defaultGroup = GroupSetting.fromJson(json.optJSONObject("default_group"));
        JSONObject groups = json.optJSONObject("groups");
        if (groups != null) {
            for (java.util.Iterator<String> it = groups.keys(); it.hasNext(); ) {
                String name = it.next();
                config.groups.put(name, GroupSetting.fromJson(groups.optJSONObject(name)));
            }
        }
        return config;
    }

    /** The group's settings, else the default ones. */
    public GroupSetting forGroup(String group) {
        GroupSetting g = group != null ? groups.get(group) : null;
        return g != null ? g : defaultGroup;
    }
}
