/*
 * Turns one JSON object into a fresh config, falling back to defaults for missing keys (600000 ms
 * check interval, 15000 ms timeout, one ad per break). Each unit object is parsed once by
 * ActionListener.fromJson, and that one instance is stored under its unit_id and its
 * placement_unit_id, so both maps share it. Trigger lookups go from ActionListener.resolve to
 * Actions.find, which scans the unit's raw JSON array on every call. Rules, impression windows and
 * delays, and per-key timeouts are flat maps keyed by the config's own JSON keys.
 */
package com.elderix.sdk.config;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.format.TriggerType;
import com.torrobex.sdk.CEAdBreak;
import com.torrobex.sdk.CECuePoint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The ad serving config ("ad_serving_config" of the serving config): whether serving is on, its
 * check interval and timeouts, the per-unit settings (ad breaks and trigger actions), per-group
 * rules and the per-unit impression windows and delays.
 */
public final class AdBreakResolver {

    /** A duration in ms from the config. */
    public static final class TimeValue {
        private final long value;

        TimeValue(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /** What a trigger does: kind (DISMISS) after delay ms (-1: not timed). */
    public static final class ActionResult {
        public AdModel.AdEventType kind;
        public long delay = -1L;
    }

    /** The unit's trigger actions as the config gives them. */
    public static final class Actions {
        private final JSONArray json;

        Actions(JSONArray json) {
            this.json = json;
        }

        public String toJsonString() {
            return json.toString();
        }

        /** The first action for the trigger ({"trigger", "action", "delay"}), or null. */
        ActionResult find(TriggerType trigger) {
            // A linear scan on each call: the first entry whose trigger matches the enum name,
            // ignoring case, wins, and later entries for the same trigger are never reached.
            for (int i = 0; i < json.length(); i++) {
                JSONObject a = json.optJSONObject(i);
                if (a == null || !trigger.name().equalsIgnoreCase(a.optString("trigger"))) continue;
                ActionResult result = new ActionResult();
                try {
                    // Locale.ROOT keeps the upper-casing the same on every device locale, so
                    // "dismiss" maps to DISMISS. A missing action becomes "" and, like an unknown
                    // name, makes valueOf throw.
                    result.kind = AdModel.AdEventType.valueOf(a.optString("action", "").toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    // The result is still returned with its delay, so callers must handle a null
                    // kind.
                    result.kind = null;
                }
                result.delay = a.optLong("delay", -1L);
                return result;
            }
            return null;
        }
    }

    /** The ad breaks of a unit. */
    public static final class AdBreakInfo {
        public final List<CEAdBreak> adBreaks = new ArrayList<>();
    }

    /** The settings of one unit. */
    public static final class ActionListener {
        public AdBreakInfo adBreakInfo;
        public Actions actions;

        public ActionResult resolve(TriggerType trigger) {
            // A unit without "actions", or a null trigger, yields null rather than an empty
            // result.
            return actions == null || trigger == null ? null : actions.find(trigger);
        }

        static ActionListener fromJson(JSONObject json) {
            ActionListener unit = new ActionListener();
            JSONArray actions = json.optJSONArray("actions");
            if (actions != null) unit.actions = new Actions(actions);
            JSONArray breaks = json.optJSONArray("ad_breaks");
            // Without "ad_breaks", adBreakInfo stays null. An empty array gives a non-null info
            // with an empty list.
            if (breaks != null) {
                unit.adBreakInfo = new AdBreakInfo();
                for (int i = 0; i < breaks.length(); i++) {
                    JSONObject b = breaks.optJSONObject(i);
                    if (b == null) continue;
                    CECuePoint cuePoint = null;
                    JSONObject cp = b.optJSONObject("cue_point");
                    if (cp != null) {
                        List<Long> mid = new ArrayList<>();
                        JSONArray params = cp.optJSONArray("mid_params");
                        // optLong turns a non-numeric entry into 0, so bad mid params become 0
                        // instead of being dropped.
                        if (params != null) for (int j = 0; j < params.length(); j++) mid.add(params.optLong(j));
                        cuePoint = new CECuePoint(cp.optInt("type"), mid);
                    }
                    // Without max_ad a break serves one ad. Type, value and duration default to 0.
                    CEAdBreak adBreak = new CEAdBreak(b.optInt("type"), b.optLong("value"), cuePoint,
                            b.optInt("max_ad", 1), b.optLong("duration"));
                    adBreak.setDefaultNonSkippableTime(b.optLong("non_skippable_time", 0L));
                    unit.adBreakInfo.adBreaks.add(adBreak);
                }
            }
            return unit;
        }
    }

    /** A placement group's rule: a dismiss time for the listed formats ("VIDEO", "IMAGE"). */
    public static final class Rule {
        private long dismissTime;
        private String[] formats = new String[0];

        public long getDismissTime() {
            return dismissTime;
        }

        public String[] getFormats() {
            return formats;
        }
    }

    public boolean enabled;
    public long defaultCheckInterval = 600000L;
    public long timeout = 15000L;
    public String appId;
    /**
     * Also keyed by unit id. A later unit with the same id replaces the earlier one.
     */
    public final Map<String, ActionListener> unitsById = new HashMap<>();
    /**
     * A unit with neither id is parsed but kept in neither map.
     */
    public final Map<String, ActionListener> unitsByPlacement = new HashMap<>();
    public final Map<String, Rule> rules = new HashMap<>();
    public final Map<String, TimeValue> impressionWindows = new HashMap<>();
    public final Map<String, TimeValue> impressionDelays = new HashMap<>();
    /**
     * Read only through getTimeout, which falls back to the default timeout.
     */
    private final Map<String, Long> timeouts = new HashMap<>();

    /** Null without a config. */
    public static AdBreakResolver fromJson(JSONObject json) {
        if (json == null) return null;
        AdBreakResolver config = new AdBreakResolver();
        config.enabled = json.optBoolean("enabled", false);
        config.defaultCheckInterval = json.optLong("check_interval", 600000L);
        config.timeout = json.optLong("timeout", 15000L);
        // An absent app_id leaves appId null.
        config.appId = json.optString("app_id", null);
        JSONArray units = json.optJSONArray("units");
        if (units != null) {
            for (int i = 0; i < units.length(); i++) {
                JSONObject u = units.optJSONObject(i);
                if (u == null) continue;
                ActionListener unit = ActionListener.fromJson(u);
                String id = u.optString("unit_id", null);
                if (id != null) config.unitsById.put(id, unit);
                String placementUnit = u.optString("placement_unit_id", null);
                if (placementUnit != null) config.unitsByPlacement.put(placementUnit, unit);
            }
        }
        JSONObject rules = json.optJSONObject("rules");
        if (rules != null) {
            for (Iterator<String> it = rules.keys(); it.hasNext(); ) {
                String group = it.next();
                JSONObject r = rules.optJSONObject(group);
                // Group entries whose value is not an object get no Rule.
                if (r == null) continue;
                Rule rule = new Rule();
                // Without dismiss_time the rule's dismiss time is 0.
                rule.dismissTime = r.optLong("dismiss_time", 0L);
                JSONArray formats = r.optJSONArray("formats");
                if (formats != null) {
                    // The array is sized to the JSON array, so each listed format keeps its index.
                    // Without "formats" the rule keeps its empty array.
                    rule.formats = new String[formats.length()];
                    for (int j = 0; j < formats.length(); j++) rule.formats[j] = formats.optString(j);
                }
                config.rules.put(group, rule);
            }
        }
        readTimes(json.optJSONObject("impression_windows"), config.impressionWindows);
        readTimes(json.optJSONObject("impression_delays"), config.impressionDelays);
        JSONObject timeouts = json.optJSONObject("timeouts");
        if (timeouts != null) {
            for (Iterator<String> it = timeouts.keys(); it.hasNext(); ) {
                String key = it.next();
                // A present but non-numeric value is stored as 0, and getTimeout then returns 0
                // for that key, not the default.
                config.timeouts.put(key, timeouts.optLong(key));
            }
        }
        return config;
    }

    private static void readTimes(JSONObject json, Map<String, TimeValue> into) {
        if (json == null) return;
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // Non-numeric values become a TimeValue of 0.
            into.put(key, new TimeValue(json.optLong(key)));
        }
    }

    /** The request timeout for the key, else the config's default. */
    public long getTimeout(String key) {
        // For example, with timeouts {"banner":5000} and timeout 15000, "banner" gives 5000, while
        // "video" or a null key gives 15000.
        Long t = key != null ? timeouts.get(key) : null;
        return t != null ? t : timeout;
    }
}
