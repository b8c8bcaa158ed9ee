/*
 * Mutable record for one playlist entry: display text, local and server locations, ids, version
 * strings and playback flags. The two constructors set only the basic fields; the rest are
 * assigned directly, and toString prints the location and state fields as a multi-line string.
 */
package mobi.quarador.music.playlist2;

public final class PlaylistItem {
    public String songTitle;
    public String artistName;
    public String songUri;
    public String albumName;
    public boolean isLocal;
    boolean isFromAlbum;
    int playOrder;
    String coverUri;
    String lyricUri;

    public String filePath;
    public String serverLyricPath;
    String lyricPath;
    int songId;
    int lyricId;
    public int serverSongId;
    public String songServerIndex;
    public String genre;

    public enum ItemType {
        TYPE_ID,
        TYPE_MY_MUSIC,
        TYPE_IN_STREAM,
        TYPE_MYMUSIC_TO_ALBUM,
        TYPE_NO_DEFINE,
        TYPE_FROM_REWARD
    }

    ItemType itemType;

    public String contentType;
    public String ownerName;
    boolean isServerAdded;
    /**
     * Both version strings start as "0" rather than null.
     */
    public String modifyVersion = "0";
    boolean isFromMyMusic = false;
    boolean isHidden = false;
    public String serverModifyVersion = "0";
    public boolean isPlaying;
    boolean playFailed;

    /**
     * Sets the album origin and play order as well; every other field keeps its default of null, 0
     * or false, so itemType stays null.
     */
    public PlaylistItem(String songTitle, String artistName, String albumName,
                        boolean isLocal, boolean isFromAlbum, int playOrder, String songUri) {
        this.songTitle = songTitle;
        this.artistName = artistName;
        this.albumName = albumName;
        this.isLocal = isLocal;
        this.isFromAlbum = isFromAlbum;
        this.playOrder = playOrder;
        this.songUri = songUri;
    }

    /**
     * Always marks the item as local; playOrder stays 0 and isFromAlbum false.
     */
    public PlaylistItem(String songName, String artistName, String albumName, String songUri) {
        this.songTitle = songName;
        this.artistName = artistName;
        this.albumName = albumName;
        isLocal = true;
        this.songUri = songUri;
    }

    @Override
    public String toString() {
        // A playing item's text starts with "===> PlaylistItem{"; title, artist and album name are
        // not printed.
        return (isPlaying ? "===> " : "") + "PlaylistItem{\n" +
                " songUri='" + songUri + '\'' +
                ",\n filePath='" + filePath + '\'' +
                ",\n serverLyricPath='" + serverLyricPath + '\'' +
                ",\n songId=" + songId +
                ", lyricId=" + lyricId +
                ", serverSongId=" + serverSongId +
                ", songServerIndex='" + songServerIndex + '\'' +
                ", isFromMyMusic='" + isFromMyMusic + '\'' +
                ", itemType=" + itemType +
                ", contentType='" + contentType + '\'' +
                ", serverAdd=" + isServerAdded +
                ", modifyVersion='" + modifyVersion + '\'' +
                ", serverModifyVersion='" + serverModifyVersion + '\'' +
                ", isPlaying=" + isPlaying +
                ", playFailed=" + playFailed +
                '}';
    }
}
