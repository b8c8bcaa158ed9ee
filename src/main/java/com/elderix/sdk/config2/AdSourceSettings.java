/*
 * Mutable holder of one ad source's settings with public fields and no parsing or validation.
 * clone() is Object's shallow copy, so the copy shares the same tags array and extras JSONObject
 * as the original.
 */
package com.elderix.sdk.config2;

import com.elderix.sdk.model.AdModel;

import org.json.JSONObject;

public final class AdSourceSettings implements Cloneable {
    public AdModel.AdFrequency adFormat;
    public AdModel.AdType adType;
    public String adUnitId;
    public int timeout;
    public int priority;
    public int refreshInterval;
    public JSONObject extras;
    public double ratio;
    public double bidFloor;
    public int width;
    public int height;
    public long startTime;
    public long endTime;
    public boolean autoplay;
    public String title;
    public String[] tags;
    public boolean enabled;
    public long lastUpdated;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
