/*
 * A single SQLite helper over the "event_queue" database. It holds a first-in, first-out queue of
 * JSON event strings and a small table that maps keys to long values. insertEvent adds events to
 * the end. getEvents reads a batch, and each event's event_id lets the caller remove just the
 * events it handled with deleteEventsUpTo, so events added in the meantime are kept. All public
 * methods are synchronized on the one instance, so these calls do not overlap within the process.
 */
package mobi.quarador.music.standard.event2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the queued engagement events (table events: id, event) and of a few long values
 * (table long_store: key, value). Events come back in id order with their id under "event_id".
 */
public final class EventStore extends SQLiteOpenHelper {
    /**
     * Created once, on first use, from the application context, so it never holds on to an
     * activity.
     */
    private static EventStore instance;

    private EventStore(Context context) {
        super(context, "event_queue", null, 1);
    }

    public static synchronized EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses them, even after deletes. Reading and
        // deleting "up to an id" depend on this.
        db.execSQL("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS long_store (key TEXT PRIMARY KEY NOT NULL, value INTEGER)");
    }

    /**
     * The schema has only version 1, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized long insertEvent(String event) {
        ContentValues values = new ContentValues();
        values.put("event", event);
        // insert returns the new row id, or -1 on failure.
        return getWritableDatabase().insert("events", null, values);
    }

    public synchronized long getEventCount() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events", null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * The events with an id up to upToId (all of them for a negative upToId), oldest first, at
     * most limit of them (no limit for a negative one).
     */
    public synchronized List<JSONObject> getEvents(long upToId, long limit) {
        List<JSONObject> events = new ArrayList<>();
        // For example, upToId 50 with limit 20 returns the 20 oldest events with ids of 50 or
        // less.
        Cursor cursor = getReadableDatabase().query("events", new String[]{"id", "event"},
                upToId >= 0 ? "id <= ?" : null, upToId >= 0 ? new String[]{String.valueOf(upToId)} : null,
                null, null, "id ASC", limit >= 0 ? String.valueOf(limit) : null);
        try {
            while (cursor.moveToNext()) {
                // A row that is not valid JSON is logged and skipped, but it stays in the table
                // until a delete covers its id.
                try {
                    JSONObject obj = new JSONObject(cursor.getString(1));
                    obj.put("event_id", cursor.getLong(0));
                    events.add(obj);
                } catch (JSONException e) {
                    Log.e("EventStore", e.toString());
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    public synchronized void deleteEventsUpTo(long maxId) {
        getWritableDatabase().delete("events", "id <= ?", new String[]{String.valueOf(maxId)});
    }

    public synchronized void putLong(String key, long value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Replacing on a primary-key conflict makes putLong insert a new key or overwrite an
        // existing one.
        getWritableDatabase().insertWithOnConflict("long_store", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized Long getLong(String key) {
        Cursor cursor = getReadableDatabase().query("long_store", new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null);
        try {
            // A missing key gives null rather than 0, so callers can tell "absent" from "zero".
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
