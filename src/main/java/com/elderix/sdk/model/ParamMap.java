package com.elderix.sdk.model;

import java.util.concurrent.ConcurrentHashMap;

/** The user data parameters (macro values) the SDK may send: ids, location, region, tags. */
public class ParamMap extends ConcurrentHashMap<String, String> {

    @Override
    public String put(String key, String value) {
        if (value == null) return remove(key);
        return super.put(key, value);
    }

    /** The value, or "" when absent. */
    public String getString(String key) {
        String v = get(key);
        return v != null ? v : "";
    }

    public void setAdvertisingId(String id) {
        put("IDFA", id);
    }

    public void putRegion(String region) {
        put("REGION", region);
    }

    public void putArea(String area) {
        put("AREA", area);
    }
}
