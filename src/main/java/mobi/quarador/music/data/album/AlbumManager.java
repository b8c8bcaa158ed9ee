/*
 * Public album-related fields, including a static instance slot; nothing here assigns them.
 */
package mobi.quarador.music.data.album;

import android.content.Context;

public final class AlbumManager {

    public static AlbumManager instance;

    public AlbumDatabase albumDatabase;
    public Context context;
    public AlbumEntry albumInfo;
}
