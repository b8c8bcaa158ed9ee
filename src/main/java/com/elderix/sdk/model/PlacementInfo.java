/*
 * Builds a PlacementInfo from one JSON object of the placement hierarchy, used for both groups and
 * placements. HierarchyConfig passes null as groupName for a group, so a group becomes its own
 * group, and passes the parent group's name for each placement.
 */
package com.elderix.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A placement group or a placement of the placement hierarchy. key is its name and value its JSON;
 * a placement also knows its group (groupName), ad unit and type.
 */
public class PlacementInfo {
    public String key;
    public JSONObject value;
    public String id;
    public String name;
    public String groupName;
    public String unitId;
    public PlacementType placementType;
    public boolean flyingBlocked;
    public List<AudienceTarget> audienceTargets;

    static PlacementInfo fromJson(JSONObject json, String groupName) {
        PlacementInfo info = new PlacementInfo();
        info.value = json;
        info.id = json.optString("id", null);
        info.name = json.optString("name", null);
        info.key = info.name;
        info.groupName = groupName != null ? groupName : info.name;
        info.unitId = json.optString("unit_id", null);
        try {
            // type is upper-cased before matching PlacementType, so "splash" becomes SPLASH; a
            // missing or unknown type makes valueOf throw, and placementType is then left null.
            info.placementType = PlacementType.valueOf(json.optString("type", "").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            info.placementType = null;
        }
        info.flyingBlocked = json.optBoolean("flying_blocked", false);
        JSONArray targets = json.optJSONArray("audience_targets");
        // audienceTargets stays null when the JSON has no such array, and entries that are not
        // JSON objects are skipped.
        if (targets != null) {
            info.audienceTargets = new ArrayList<>();
            for (int i = 0; i < targets.length(); i++) {
                JSONObject t = targets.optJSONObject(i);
                if (t != null) info.audienceTargets.add(AudienceTarget.fromJson(t));
            }
        }
        return info;
    }
}
