package com.elderix.sdk.model;

/** A frequency cap's count as stored: ad, cap id, period start, impressions so far and limit. */
public final class ImpressionRecord {
    public final int adId;
    public final int capId;
    public final long periodStart;
    public final int count;
    public final int limit;

    public ImpressionRecord(int adId, int capId, long periodStart, int count, int limit) {
        this.adId = adId;
        this.capId = capId;
        this.periodStart = periodStart;
        this.count = count;
        this.limit = limit;
    }
}
