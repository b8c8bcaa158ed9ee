/*
 * Keeps string values per provider and key in ce_status.db, one row per (provider_id, key) pair.
 * getValue returns the stored value, or the given default when no row matches. putValue replaces
 * any earlier value for the pair. The methods are synchronized, and flush closes the connection so
 * the next call reopens it.
 */
package com.elderix.sdk.repository.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Values the ad providers' scripts keep (script map, update time, script's own values), per provider. */
public final class StatusDatabase extends SQLiteOpenHelper {

    public StatusDatabase(Context context) {
        super(context, "ce_status.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE provider_values (provider_id INTEGER, key TEXT, value TEXT, PRIMARY KEY (provider_id, key))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized String getValue(int providerId, String key, String defaultValue) {
        Cursor c = getReadableDatabase().query("provider_values", new String[]{"value"}, "provider_id = ? AND key = ?",
                new String[]{String.valueOf(providerId), key}, null, null, null);
        try {
            // When a row exists but its value is SQL NULL, getString returns null rather than the
            // default, because the default is used only when no row matched.
            return c.moveToFirst() ? c.getString(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    public synchronized void putValue(int providerId, String key, String value) {
        ContentValues v = new ContentValues();
        v.put("provider_id", providerId);
        v.put("key", key);
        v.put("value", value);
        getWritableDatabase().insertWithOnConflict("provider_values", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Closes the database, so pending writes reach the file; the next call reopens it. */
    public synchronized void flush() {
        close();
    }
}
