package com.elderix.sdk.asset;

import java.util.HashMap;
import java.util.Map;

/**
 * Frequency-cap counters by cap token: for each token, its cap entries by cap id (how many
 * impressions since periodStart, within period ms, against limit).
 */
public class AdStorage {

    public static class CapEntry {
        public int capId;
        public long periodStart;
        public long period;
        public int count;
        public int limit;
    }

    private final Map<String, Map<Integer, CapEntry>> entries = new HashMap<>();

    /** The token's entries (Map of cap id to CapEntry), or null. */
    public synchronized Object get(String token) {
        return entries.get(token);
    }
}
