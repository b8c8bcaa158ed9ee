package com.elderix.sdk.asset;

import com.elderix.sdk.model.ImpressionRecord;
import com.elderix.sdk.repository.db.AdDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Frequency-cap counters by cap token: for each token, its cap entries by cap id (how many
 * impressions since periodStart, within period ms, against limit). The counts are kept in
 * database (AdRepository saves them on each impression).
 */
public class AdStorage {

    public static class CapEntry {
        public int capId;
        public long periodStart;
        public long period;
        public int count;
        public int limit;
    }

    public final AdDatabase database;
    private final Map<String, Map<Integer, CapEntry>> entries = new HashMap<>();
    private final Map<String, Map<Integer, ImpressionRecord>> stored = new HashMap<>();

    public AdStorage(AdDatabase database) {
        this.database = database;
    }

    /** The token's entries (Map of cap id to CapEntry), or null. */
    public synchronized Object get(String token) {
        return entries.get(token);
    }

    /** Drops the entries and rereads the stored counts, which register then applies. */
    public synchronized void reset() {
        entries.clear();
        stored.clear();
        for (Object[] row : database.loadFrequencyRecords()) {
            ImpressionRecord r = (ImpressionRecord) row[1];
            Map<Integer, ImpressionRecord> byCap = stored.get((String) row[0]);
            if (byCap == null) stored.put((String) row[0], byCap = new HashMap<>());
            byCap.put(r.capId, r);
        }
    }

    /** Adds the token's caps that are not known yet, with their stored count if any. */
    public synchronized void register(String token, Iterable<CapEntry> caps) {
        Map<Integer, CapEntry> byCap = entries.get(token);
        if (byCap == null) entries.put(token, byCap = new HashMap<>());
        Map<Integer, ImpressionRecord> saved = stored.get(token);
        for (CapEntry cap : caps) {
            if (byCap.containsKey(cap.capId)) continue;
            CapEntry e = new CapEntry();
            e.capId = cap.capId;
            e.period = cap.period;
            e.limit = cap.limit;
            ImpressionRecord r = saved != null ? saved.get(cap.capId) : null;
            if (r != null) {
                e.periodStart = r.periodStart;
                e.count = r.count;
            }
            byCap.put(e.capId, e);
        }
    }
}
