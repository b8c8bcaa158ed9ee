package com.torrobex.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Options of one ad request as the publisher sets them: the placement, a timeout in ms (negative
 * means none was set), the cue point time and targeting conditions by key.
 */
public class RequestInfo {
    private String placement = null;
    private long timeout = -1;
    private long cuePointTime = -1;
    private Map<String, CETargeting> targeting = null;

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getCuePointTime() {
        return cuePointTime;
    }

    public void setCuePointTime(long cuePointTime) {
        this.cuePointTime = cuePointTime;
    }

    /**
     * Null until the first addTargeting.
     */
    public Map<String, CETargeting> getTargeting() {
        return targeting;
    }

    public void addTargeting(String key, CETargeting condition) {
        if (targeting == null) {
            targeting = new HashMap<String, CETargeting>();
        }
        targeting.put(key, condition);
    }
}
