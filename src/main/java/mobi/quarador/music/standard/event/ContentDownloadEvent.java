/*
 * Bundles eight strings about a song download plus a validity flag. Four of the strings are
 * private and can be read only through toString.
 */
package mobi.quarador.music.standard.event;

public final class ContentDownloadEvent {
    /**
     * Neither constructor sets it, so it stays false until a caller assigns the public field.
     */
    public boolean contentValid = false;

	private String contentAlbum;
	private String songName;
	private String songIndex;
	private String songPath;
	public String filePath;
	public String songId;
	public String lyricFilePath;
	public String serverModifyVersion;

    /**
     * Leaves every string null.
     */
    public ContentDownloadEvent() {

    }

    /**
     * Stores all eight strings as given, in parameter order, without checks.
     */
    public ContentDownloadEvent(String contentAlbum,
                                String songName,
                                String songIndex,
                                String songPath,
                                String filePath,
                                String songId,
                                String lyricFilePath,
                                String serverModifyVersion) {
        this.contentAlbum = contentAlbum;
        this.songName = songName;
        this.songIndex = songIndex;
        this.songPath = songPath;
        this.filePath = filePath;
        this.songId = songId;
        this.lyricFilePath = lyricFilePath;
        this.serverModifyVersion = serverModifyVersion;
    }

	@Override
	public final String toString() {
		// Null fields print as null inside the quotes, for example songName='null'.
		return "ServerContentDownloadEvent{" +
				"contentAlbum='" + contentAlbum + '\'' +
				", songName='" + songName + '\'' +
				", songIndex='" + songIndex + '\'' +
				", songPath='" + songPath + '\'' +
				", filePath='" + filePath + '\'' +
				", songId='" + songId + '\'' +
				", lyricFilePath='" + lyricFilePath + '\'' +
				", serverModifyVersion='" + serverModifyVersion + '\'' +
				", contentValid=" + contentValid +
				'}';
	}
}
