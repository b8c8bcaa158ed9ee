/*
 * Plain holder for an album's name, artist and song names; the constructor keeps the given list
 * itself.
 */
package mobi.quarador.music.data.album;

import java.util.List;

public final class AlbumEntry {
    public String albumName;
    public String albumArtist;
    public List<String> songNames;

    public AlbumEntry(String albumName, String albumArtist, List<String> songNames) {
        this.albumName = albumName;
        this.albumArtist = albumArtist;
        this.songNames = songNames;
    }
}
