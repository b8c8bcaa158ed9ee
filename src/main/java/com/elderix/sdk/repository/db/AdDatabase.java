/*
 * Persists the SDK's data in the SQLite file ce_ads.db. Ad JSON rows are keyed by an autoincrement
 * id, campaign statuses by campaign id, daily stats by unit and day, and frequency records by
 * token and cap. Every save except insertAd uses replace on conflict, so saving an existing key
 * overwrites the whole row. Every method is synchronized on the helper, so calls from different
 * threads run one at a time. flush() closes the connection, and the next get...Database call
 * reopens it.
 */
package com.elderix.sdk.repository.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.elderix.sdk.model.ImpressionRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's SQLite store: stored ad profiles (rows of JSON), campaign statuses of
 * frequency-controlled campaigns, per-unit daily request stats and per-unit values.
 */
public final class AdDatabase extends SQLiteOpenHelper {

    /** A campaign's status (state is an AdModel.AdState ordinal; remainingCount -1: no quota). */
    public static final class CachedAd {
        public String campaignId;
        public int state;
        public int reuseCount;
        public long totalFileSize;
        public long lastShownTime;
        public int impressionCount;
        public int clickCount;
        public int remainingCount;
        /**
         * This is not a column: loadCachedAds sets it to true for every row it reads back.
         */
        public boolean frequencyControlled;
    }

    /** One unit's requests and successes on one UTC day (day: its start in ms). */
    public static final class DailyStat {
        public int unitId;
        public long day;
        public int requests;
        public int successes;
    }

    public AdDatabase(Context context) {
        // The tables are created only in onCreate, when the file is first made. onUpgrade does
        // nothing, so a higher version number alone would not change the tables of an existing
        // file.
        super(context, "ce_ads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ads (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
        db.execSQL("CREATE TABLE campaigns (campaign_id TEXT PRIMARY KEY, state INTEGER, reuse_count INTEGER, total_file_size INTEGER, last_shown INTEGER, impressions INTEGER, clicks INTEGER, remaining INTEGER)");
        db.execSQL("CREATE TABLE daily_stats (unit_id INTEGER, day INTEGER, requests INTEGER, successes INTEGER, PRIMARY KEY (unit_id, day))");
        // The key (token, cap_id) allows one stored record per cap per token; saving the same pair
        // again replaces it.
        db.execSQL("CREATE TABLE freq_records (token TEXT, cap_id INTEGER, ad_id INTEGER, period_start INTEGER, count INTEGER, cap_limit INTEGER, PRIMARY KEY (token, cap_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id, which later calls use to delete or update the row.
     * SQLiteDatabase.insert returns -1 when the row could not be stored.
     */
    public synchronized int insertAd(String json) {
        ContentValues v = new ContentValues();
        v.put("json", json);
        return (int) getWritableDatabase().insert("ads", null, v);
    }

    /**
     * An id with no row deletes nothing.
     */
    public synchronized void deleteAd(int rowId) {
        getWritableDatabase().delete("ads", "id = ?", new String[]{String.valueOf(rowId)});
    }

    public synchronized SparseArray<String> loadAdJsons() {
        SparseArray<String> ads = new SparseArray<String>();
        // Ordering by the autoincrement id gives the ads in the order they were inserted. The
        // SparseArray is keyed by that row id.
        Cursor c = getReadableDatabase().query("ads", new String[]{"id", "json"}, null, null, null, null, "id");
        try {
            while (c.moveToNext()) ads.put(c.getInt(0), c.getString(1));
        } finally {
            c.close();
        }
        return ads;
    }

    public synchronized void saveCampaignStatus(String campaignId, int state, int reuseCount, long totalFileSize,
                                                long lastShownTime, int impressionCount, int clickCount, int remainingCount) {
        ContentValues v = new ContentValues();
        v.put("campaign_id", campaignId);
        v.put("state", state);
        v.put("reuse_count", reuseCount);
        v.put("total_file_size", totalFileSize);
        v.put("last_shown", lastShownTime);
        v.put("impressions", impressionCount);
        v.put("clicks", clickCount);
        v.put("remaining", remainingCount);
        // CONFLICT_REPLACE removes the old row for the campaign id and inserts this one, so every
        // column takes the values passed here.
        getWritableDatabase().insertWithOnConflict("campaigns", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized List<CachedAd> loadCachedAds() {
        List<CachedAd> list = new ArrayList<CachedAd>();
        // The column order in this list fixes the cursor indexes 0 to 7 read below, so the two
        // must stay in step.
        Cursor c = getReadableDatabase().query("campaigns", new String[]{"campaign_id", "state", "reuse_count",
                "total_file_size", "last_shown", "impressions", "clicks", "remaining"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                CachedAd ad = new CachedAd();
                ad.campaignId = c.getString(0);
                ad.state = c.getInt(1);
                ad.reuseCount = c.getInt(2);
                ad.totalFileSize = c.getLong(3);
                ad.lastShownTime = c.getLong(4);
                ad.impressionCount = c.getInt(5);
                ad.clickCount = c.getInt(6);
                ad.remainingCount = c.getInt(7);
                ad.frequencyControlled = true;
                list.add(ad);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Replaces the row for (unitId, day), so callers pass running totals, not increments. Saving 5
     * requests and then 3 for the same unit and day leaves 3.
     */
    public synchronized void saveDailyStat(int unitId, long day, int requests, int successes) {
        ContentValues v = new ContentValues();
        v.put("unit_id", unitId);
        v.put("day", day);
        v.put("requests", requests);
        v.put("successes", successes);
        getWritableDatabase().insertWithOnConflict("daily_stats", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized List<DailyStat> loadDailyStats() {
        List<DailyStat> list = new ArrayList<DailyStat>();
        Cursor c = getReadableDatabase().query("daily_stats", new String[]{"unit_id", "day", "requests", "successes"},
                null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                DailyStat s = new DailyStat();
                s.unitId = c.getInt(0);
                s.day = c.getLong(1);
                s.requests = c.getInt(2);
                s.successes = c.getInt(3);
                list.add(s);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Drops the daily stats of days before day. */
    public synchronized void deleteOlderThan(long day) {
        // The comparison is strict, so the row for day itself is kept: deleteOlderThan(D) removes
        // only days earlier than D.
        getWritableDatabase().delete("daily_stats", "day < ?", new String[]{String.valueOf(day)});
    }

    /** Replaces the stored json of the ad in row rowId. */
    public synchronized void setValue(int rowId, String json) {
        ContentValues v = new ContentValues();
        v.put("json", json);
        getWritableDatabase().update("ads", v, "id = ?", new String[]{String.valueOf(rowId)});
    }

    /**
     * Each record is a separate replacing insert, with no enclosing transaction. An empty list
     * writes nothing.
     */
    public synchronized void saveFrequencyRecords(String token, List<ImpressionRecord> records) {
        SQLiteDatabase db = getWritableDatabase();
        for (ImpressionRecord r : records) {
            ContentValues v = new ContentValues();
            v.put("token", token);
            v.put("cap_id", r.capId);
            v.put("ad_id", r.adId);
            v.put("period_start", r.periodStart);
            v.put("count", r.count);
            v.put("cap_limit", r.limit);
            db.insertWithOnConflict("freq_records", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The stored frequency records, each with its token. */
    public synchronized List<Object[]> loadFrequencyRecords() {
        List<Object[]> list = new ArrayList<Object[]>();
        // ad_id is read before cap_id, and this index order is what the ImpressionRecord
        // constructor below receives. Each list item is a two-element array: the token String,
        // then the record.
        Cursor c = getReadableDatabase().query("freq_records", new String[]{"token", "ad_id", "cap_id", "period_start",
                "count", "cap_limit"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                list.add(new Object[]{c.getString(0), new ImpressionRecord(c.getInt(1), c.getInt(2), c.getLong(3), c.getInt(4), c.getInt(5))});
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Reclaims the space of deleted rows. */
    public synchronized void compact() {
        // SQLite's VACUUM rebuilds the whole file and cannot run inside an open transaction.
        getWritableDatabase().execSQL("VACUUM");
    }

    /** Closes the database, so pending writes reach the file; the next call reopens it. */
    public synchronized void flush() {
        close();
    }
}
