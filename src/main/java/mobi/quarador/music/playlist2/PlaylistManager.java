package mobi.quarador.music.playlist2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The music playlist: the songs shown in the playlist drawer, which of them are selected for play
 * (isLocal), the song now playing, and the server songs that ServerContentManager downloads into
 * files/playlist.
 */
public final class PlaylistManager {
    private static final String TAG = "PlaylistManager";

    public enum SongType {
        SONG_TYPE_ID,
        SONG_TYPE_URI
    }

    private static PlaylistManager instance;

    public Context context;
    /** Set whenever the list or a selection changes. */
    public boolean dataChanged;
    /** Set when playback was asked for before any album song existed. */
    public boolean saveRequested;
    public int albumSongsCount;
    public List<PlaylistItem> songList = new ArrayList<>();
    /** The songs that came from the server's song list, in the order they were added. */
    public ArrayList<PlaylistItem> serverAddSongList = new ArrayList<>();

    /** Server songs moved out of the list while a resync runs; findAlbumMatch reuses them. */
    private final List<PlaylistItem> movedAlbumSongs = new ArrayList<>();
    private int currentIndex;

    private PlaylistManager() {
    }

    public static PlaylistManager getInstance() {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }

    public static PlaylistManager peekInstance() {
        return getInstance();
    }

    /**
     * Adds a downloaded server song, replacing an entry with the same server id.
     */
    public void addSongToQueue(PlaylistItem item) {
        item.isServerAdded = true;
        item.itemType = PlaylistItem.ItemType.TYPE_IN_STREAM;
        replaceOrAdd(songList, item);
        replaceOrAdd(serverAddSongList, item);
        movedAlbumSongs.remove(item);
        albumSongsCount = serverAddSongList.size();
    }

    private static <T extends List<PlaylistItem>> void replaceOrAdd(T list, PlaylistItem item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isServerAdded && list.get(i).serverSongId == item.serverSongId) {
                list.set(i, item);
                return;
            }
        }
        list.add(item);
    }

    /**
     * Moves the server songs aside before a resync; they come back through addSongToQueue when
     * findAlbumMatch finds them up to date, and are dropped by refreshItemTypes otherwise.
     */
    public void moveAlbumSongsAside() {
        for (PlaylistItem item : serverAddSongList) {
            if (!movedAlbumSongs.contains(item)) {
                movedAlbumSongs.add(item);
            }
        }
        songList.removeAll(serverAddSongList);
        serverAddSongList.clear();
        albumSongsCount = 0;
        findCurrentIndex();
    }

    /**
     * Returns the moved-aside copy of the same server song whose file is still there, or null.
     */
    public PlaylistItem findAlbumMatch(PlaylistItem item) {
        for (PlaylistItem moved : movedAlbumSongs) {
            if (moved.serverSongId == item.serverSongId
                    && (moved.filePath == null || new File(moved.filePath).exists())) {
                return moved;
            }
        }
        return null;
    }

    /**
     * Deletes the files in files/playlist that no playlist entry, present or moved aside, uses.
     */
    public void removeLegacyFiles() {
        File[] files = new File(context.getFilesDir(), "playlist").listFiles();
        if (files == null) {
            return;
        }
        Set<String> used = new HashSet<>();
        for (PlaylistItem item : songList) {
            used.add(item.filePath);
        }
        for (PlaylistItem item : movedAlbumSongs) {
            used.add(item.filePath);
        }
        for (File file : files) {
            if (!used.contains(file.getPath())) {
                file.delete();
            }
        }
    }

    /**
     * After a completed sync: sets each entry's type and forgets the moved-aside songs the server
     * no longer lists.
     */
    public void refreshItemTypes() {
        for (PlaylistItem item : songList) {
            if (item.isServerAdded) {
                item.itemType = PlaylistItem.ItemType.TYPE_IN_STREAM;
            } else if (item.isFromMyMusic) {
                item.itemType = PlaylistItem.ItemType.TYPE_MY_MUSIC;
            } else if (item.songId > 0) {
                item.itemType = PlaylistItem.ItemType.TYPE_ID;
            } else {
                item.itemType = PlaylistItem.ItemType.TYPE_NO_DEFINE;
            }
        }
        movedAlbumSongs.clear();
    }

    /**
     * Recounts the album songs and finds the playing entry again; fromStart moves play to the
     * first entry.
     */
    public void refreshPlaylist(boolean fromStart) {
        albumSongsCount = serverAddSongList.size();
        if (fromStart) {
            setCurrent(0);
        } else {
            findCurrentIndex();
        }
    }

    /**
     * The index of the entry marked as playing, or 0 when none is.
     */
    public int findCurrentIndex() {
        currentIndex = 0;
        for (int i = 0; i < songList.size(); i++) {
            if (songList.get(i).isPlaying) {
                currentIndex = i;
                break;
            }
        }
        return currentIndex;
    }

    /**
     * Clears the playlist and deletes the album database (on logout).
     */
    public void resetDatabases() {
        songList.clear();
        serverAddSongList.clear();
        movedAlbumSongs.clear();
        albumSongsCount = 0;
        currentIndex = 0;
        dataChanged = true;
        context.deleteDatabase("album_database");
    }

    public boolean noAlbumSongs() {
        return albumSongsCount == 0;
    }

    /**
     * Moves to the next selected entry. Returns true (stay, don't start) when no entry is
     * selected.
     */
    public boolean playNext() {
        return !step(1);
    }

    public void playPrevious() {
        step(-1);
    }

    /**
     * A tapped entry was marked as playing by the playlist screen: play goes on from it.
     */
    public void reportTrackTap() {
        findCurrentIndex();
    }

    /**
     * Keeps the current entry when it is selected, else moves to the next selected one. Returns
     * true (stay, don't start) when no entry is selected.
     */
    public boolean checkAndPlay() {
        PlaylistItem current = current();
        if (current != null && current.isLocal) {
            setCurrent(currentIndex);
            return false;
        }
        return !step(1);
    }

    private boolean step(int direction) {
        int n = songList.size();
        for (int k = 1; k <= n; k++) {
            int i = ((currentIndex + direction * k) % n + n) % n;
            if (songList.get(i).isLocal) {
                setCurrent(i);
                return true;
            }
        }
        return false;
    }

    private void setCurrent(int index) {
        for (PlaylistItem item : songList) {
            item.isPlaying = false;
        }
        currentIndex = index;
        PlaylistItem current = current();
        if (current != null) {
            current.isPlaying = true;
        }
    }

    private PlaylistItem current() {
        return currentIndex >= 0 && currentIndex < songList.size() ? songList.get(currentIndex) : null;
    }

    /** Bundled songs are raw resources (songId); all others are played from their URI. */
    public SongType getSongType() {
        PlaylistItem current = current();
        return current != null && current.songId > 0 ? SongType.SONG_TYPE_ID : SongType.SONG_TYPE_URI;
    }

    public int getCurrentSongId() {
        PlaylistItem current = current();
        return current != null && current.songId > 0 ? current.songId : -1;
    }

    /** The server's content_type: "0" a file, "3" a Spotify track. */
    public String getCurrentSongKind() {
        PlaylistItem current = current();
        return current == null ? null : current.contentType;
    }

    public String getCurrentSongUri() {
        PlaylistItem current = current();
        return current == null ? "" : current.songUri;
    }

    /** ServerContentManager keeps the song's preview URL in genre. */
    public String getCurrentSongPreview() {
        PlaylistItem current = current();
        return current == null ? null : current.genre;
    }

    public String getCurrentSongFilePath() {
        PlaylistItem current = current();
        return current == null ? null : current.filePath;
    }

    /** ServerContentManager keeps the song's photo (or album cover) URL in ownerName. */
    public String getCurrentSongPhoto() {
        PlaylistItem current = current();
        return current == null ? null : current.ownerName;
    }

    /** The song name is held in albumName (see ServerContentManager.parseSongList). */
    public String getPlayingSongName() {
        PlaylistItem current = current();
        return current == null ? null : current.albumName;
    }

    /** A string resource holding a bundled song's lyric, or 0. */
    public int getPlayingLyricId() {
        PlaylistItem current = current();
        return current == null ? 0 : current.lyricId;
    }

    /** The text of the lyric file downloaded with the song, or null. */
    public String getPlayingServerLyric() {
        PlaylistItem current = current();
        return current == null ? null : readText(current.serverLyricPath);
    }

    /** The text of the song's own lyric file, or null. */
    public String getPlayingLyric() {
        PlaylistItem current = current();
        return current == null ? null : readText(current.lyricPath);
    }

    private static String readText(String path) {
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readText - ex: " + e);
            return null;
        }
    }

    public void setCurrentFailed(boolean failed) {
        PlaylistItem current = current();
        if (current != null) {
            current.playFailed = failed;
        }
    }

    /** True when every selected server song has failed to play. */
    public boolean isAllAlbumSongsFailed() {
        for (PlaylistItem item : serverAddSongList) {
            if (item.isLocal && !item.playFailed) {
                return false;
            }
        }
        return true;
    }

    public void clearFailedFlags() {
        for (PlaylistItem item : songList) {
            item.playFailed = false;
        }
    }
}
