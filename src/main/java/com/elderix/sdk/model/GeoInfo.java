/*
 * Reads the geo service's region, area, group id and numeric id from JSON, leaving each absent
 * string null.
 */
package com.elderix.sdk.model;

import org.json.JSONObject;

/** The device's geographic info from the geo service (.geographic_info). */
public class GeoInfo {
    public String region;
    public String area;
    public String geoGroupId;
    public long geoId = -1L;

    public static GeoInfo fromJson(JSONObject json) {
        GeoInfo geo = new GeoInfo();
        geo.region = json.optString("region", null);
        geo.area = json.optString("area", null);
        geo.geoGroupId = json.optString("geo_group_id", null);
        // -1 marks a missing or non-numeric geo_id, the same as the field's default.
        geo.geoId = json.optLong("geo_id", -1L);
        return geo;
    }
}
