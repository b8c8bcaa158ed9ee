/*
 * Parses the placement hierarchy into an ordered list of groups plus a name index of all their
 * placements, which findPlacement and findGroup then search. Each placement is parsed with its
 * group's name, so it can be traced back to that group.
 */
package com.elderix.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The placement hierarchy (.ph_cfg): {"placement_groups":[{"name", "placements":[{"id", "name",
 * "unit_id", "type", "flying_blocked"}], "audience_targets":[{"campaign_id"}]}]}.
 */
public class HierarchyConfig {
    public final List<PlacementInfo> placementGroups = new ArrayList<>();
    private final Map<String, PlacementInfo> placements = new HashMap<>();

    public static HierarchyConfig fromJson(JSONObject json) throws JSONException {
        HierarchyConfig config = new HierarchyConfig();
        // getJSONArray throws when placement_groups is missing, so fromJson fails instead of
        // returning an empty hierarchy.
        JSONArray groups = json.getJSONArray("placement_groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            PlacementInfo group = PlacementInfo.fromJson(g, null);
            config.placementGroups.add(group);
            JSONArray list = g.optJSONArray("placements");
            if (list == null) continue;
            for (int j = 0; j < list.length(); j++) {
                PlacementInfo p = PlacementInfo.fromJson(list.getJSONObject(j), group.name);
                // The name is the map key: a placement without a name is dropped, and a later
                // placement with the same name, even in another group, replaces the earlier one.
                if (p.name != null) config.placements.put(p.name, p);
            }
        }
        return config;
    }

    public PlacementInfo findPlacement(String name) {
        return name == null ? null : placements.get(name);
    }

    public PlacementInfo findGroup(String name) {
        for (PlacementInfo g : placementGroups) {
            // Groups are scanned in list order and the first with that name wins; a null name
            // never matches.
            if (g.name != null && g.name.equals(name)) return g;
        }
        return null;
    }
}
