/*
 * Opens the SQLite database named "album_database" through AlbumDbHelper and inserts song rows
 * into album_table. open() must run before insertSong, because database is assigned only there.
 */
package mobi.quarador.music.data.album;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public final class AlbumDatabase {
    private final AlbumDbHelper dbHelper;
    public SQLiteDatabase database;
    private final Context context;

    public AlbumDatabase(Context context) {
        this.context = context;
        dbHelper = new AlbumDbHelper(this.context, "album_database");
    }

    /**
     * If a writable database cannot be opened, a readable one is used instead, and inserts into it
     * then report failure.
     */
    public final void open() throws SQLiteException {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            Log.e("AlbumDB", ex.getMessage());
            database = dbHelper.getReadableDatabase();
        }

    }

    /**
     * Returns the new row id, or -1 when the insert fails or throws SQLiteException.
     */
    public final long insertSong(String albumName, String songName, String songUri, int albumSongId, int albumLyricId) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("album_name", albumName);
            contentValues.put("album_song_name", songName);
            contentValues.put("album_song_path", songUri);
            // Rows inserted here always mark album_is_from_my_music as false.
            contentValues.put("album_is_from_my_music", false);
            contentValues.put("album_song_id", albumSongId);
            contentValues.put("album_lyric_id", albumLyricId);
            return database.insert("album_table", null, contentValues);
        } catch (SQLiteException ex) {
            Log.e("AlbumDB", ex.getMessage());
            return -1;
        }

    }
}
