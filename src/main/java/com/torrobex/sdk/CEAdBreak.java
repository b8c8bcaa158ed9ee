package com.torrobex.sdk;

/**
 * One ad break of a placement: its type and value, the cue point it plays at, how many ads and
 * how long (ms) it may last, and the non-skippable times (ms, negative when not set).
 */
public class CEAdBreak {
    private int type;
    private long value = -1;
    private CECuePoint cuePoint;
    private int maxAd;
    private long duration;
    private long defaultNonSkippableTime = -1;
    private long latestNonSkippableTime = -1;

    public CEAdBreak() {
    }

    public CEAdBreak(int type, long value, CECuePoint cuePoint, int maxAd, long duration) {
        this.type = type;
        this.value = value;
        this.cuePoint = cuePoint;
        this.maxAd = maxAd;
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getValue() {
        return value;
    }

    public CECuePoint getCuePoint() {
        return cuePoint;
    }

    public int getMaxAd() {
        return maxAd;
    }

    public long getDuration() {
        return duration;
    }

    public long getDefaultNonSkippableTime() {
        return defaultNonSkippableTime;
    }

    public void setDefaultNonSkippableTime(long defaultNonSkippableTime) {
        this.defaultNonSkippableTime = defaultNonSkippableTime;
    }

    public long getLatestNonSkippableTime() {
        return latestNonSkippableTime;
    }

    public void setLatestNonSkippableTime(long latestNonSkippableTime) {
        this.latestNonSkippableTime = latestNonSkippableTime;
    }
}
