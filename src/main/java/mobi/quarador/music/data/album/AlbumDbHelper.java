/*
 * Schema helper for album_table at version 2. onCreate makes the table, and any upgrade drops it
 * and builds it again, discarding every row.
 */
package mobi.quarador.music.data.album;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class AlbumDbHelper extends SQLiteOpenHelper {

    public AlbumDbHelper(Context context, String name) {
        // The last argument is the schema version; opening a file with a lower stored version runs
        // onUpgrade.
        super(context, name, null, 2);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            // album_song_name, album_lyric_id and album_song_path are not null and have no
            // default, so every insert must supply them.
            db.execSQL("create table album_table (album_id integer primary key autoincrement, album_name int not null default 0, album_song_id int not null default 0, album_song_name text not null, album_lyric_id text not null, album_is_from_my_music boolean not null default 0, album_song_path text not null);");
        } catch (SQLiteException ex) {
            Log.e("AlbumDBHelper", ex.getMessage());
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String arg = "onUpgrade from version " + oldVersion + " to " + newVersion;
        db.execSQL("drop table if exists album_table");
        this.onCreate(db);
    }

}
