/*
 * Parses one unit entry in which provider_id, unit_id, weights and props are required. Any failure
 * is logged and null is returned, and AdSourceConfig then skips the entry.
 */
package com.elderix.sdk.config2;

import com.elderix.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Unit {
    public int providerId;
    public int unitId;
    public JSONObject source;
    public JSONObject props;
    public JSONArray weights;

    public static Unit fromJson(JSONObject json) {
        try{
            Unit unit = new Unit();
            // The whole input object is kept, so keys that are not copied into fields can still be
            // read later.
            unit.source = json;
            unit.providerId = json.getInt("provider_id");
            unit.unitId = json.getInt("unit_id");
            unit.weights = json.getJSONArray("weights");
            unit.props = json.getJSONObject("props");
            return unit;
        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }
}
