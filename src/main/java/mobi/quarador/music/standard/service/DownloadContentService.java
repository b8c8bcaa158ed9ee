/*
 * Downloads a song file and an optional lyric file into a playlist directory under the app's files
 * dir, then posts a ContentDownloadEvent through the default EventBus. onStartCommand resets the
 * per-request state and starts the work. completedCount must reach 2, one slot for the song and
 * one for the lyric, before isDownloadComplete posts a valid event. Each download callback checks
 * requestGeneration, so late results from an earlier request leave the current one alone. Failures
 * go through postDownloadFailEvent, which posts at most once per request.
 */
package mobi.quarador.music.standard.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.event.ContentDownloadEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * A service that downloads a song file and its lyric file into the playlist directory
 * and posts the result as a {@link ContentDownloadEvent}.
 */
public class DownloadContentService extends Service {

    private File playlistDir;

    /**
     * Counts finished parts of the current request. The song counts when it already exists, is
     * downloaded, or is a plain URL; the lyric counts when it is downloaded or when no lyric path
     * was given.
     */
    private int completedCount;
    /**
     * Set after a failure event is posted, so later failures in the same request post nothing
     * more; each new request resets it.
     */
    private boolean failPosted;
    /**
     * Identifies the current request so callbacks from an earlier one are ignored.
     */
    private int requestGeneration;

    /**
     * Local targets of the current request, null when that part is not stored locally;
     * postSuccessEvent sends an empty path for a null file.
     */
    private File songFile;
    private File lyricFile;

    private String songAlbum;
    private String songName;
    private String songIndex;
    private String songPath;
    private String songId;
    private String lyricPath;
    private String contentType;
    private String serverModifyVersion;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getAction().equals("mobi.quarador.music.standard.DOWNLOAD")) {
            songAlbum = intent.getStringExtra("CONTENT_SONG_ALBUM");
            songName = intent.getStringExtra("CONTENT_SONG_NAME");
            songIndex = intent.getStringExtra("CONTENT_SONG_INDEX");
            songPath = intent.getStringExtra("CONTENT_SONG_PATH");
            songId = intent.getStringExtra("CONTENT_SONG_ID");
            lyricPath = intent.getStringExtra("CONTENT_LYRIC_PATH");
            serverModifyVersion = intent.getStringExtra("CONTENT_SERVER_MODIFY_VERSION");
            contentType = intent.getStringExtra("CONTENT_TYPE");

            // Requests without a song name or song path are ignored.
            if (!TextUtils.isEmpty(songName) && !TextUtils.isEmpty(songPath)) {
                // just URL file
                boolean justUrl = "3".equals(contentType);
                StringBuilder sb = new StringBuilder("songName: ");
                sb.append(songName).append(", songDownloadPath: ").append(songPath).append(", lyricDownloadPath: ")
                    .append(lyricPath).append(", serverModifyVersion: ").append(serverModifyVersion)
                    .append(", justUrl: ").append(justUrl);

                // State is reset and the generation bumped before any download starts, so
                // callbacks already in flight see a different generation and return early.
                lyricFile = null;
                songFile = null;
                completedCount = 0;
                failPosted = false;
                ++requestGeneration;
                // Content type "3" is treated as a plain URL, so the song slot is counted without
                // a local file. With no lyric path either, the count reaches 2 here and success is
                // posted at once with both file paths empty.
                if (justUrl) {
                    ++completedCount;
                    if (TextUtils.isEmpty(lyricPath)) {
                        lyricFile = null;
                        ++completedCount;
                    }
                    if (isDownloadComplete()) {
                        return START_NOT_STICKY;
                    }
                }

                ///////////////////////////////////////////////////////////////////////////////////////////
                // download file here
                try {
                    if (!justUrl) {
                        // With no lyric, the lyric slot is counted up front. For example, a song
                        // file already present plus no lyric gives 0+1+1 = 2, so the
                        // isDownloadComplete call below posts success without any download.
                        if (TextUtils.isEmpty(lyricPath)) {
                            ++completedCount;
                        }

                        // 獲取本地存儲文件
                        songFile = localFileFor(songPath, songId);
                        StringBuilder sb3 = new StringBuilder("doDownloadTask - songFile: ");
                        sb3.append(songFile);

                        if (songFile.exists()) {
                            ++completedCount;
                            StringBuilder sb4 = new StringBuilder("doDownloadTask - songFileExist - songFile: ");
                            sb4.append(songFile);
                        } else {
                            // 下載
                            downloadFile(songFile.getCanonicalPath(), songPath);
                        }
                        // Posts success only when both slots were filled without a download;
                        // otherwise the download callbacks finish the count.
                        isDownloadComplete();
                    }

                    if (!TextUtils.isEmpty(lyricPath)) {
                        // 獲取本地存儲文件
                        lyricFile = localFileFor(lyricPath, songId);
                        downloadFile(lyricFile.getCanonicalPath(), lyricPath);
                    }

                } catch (IOException e) {
                    // getCanonicalPath can throw here, and the failure event is then posted
                    // directly rather than through postDownloadFailEvent.
                    Log.e("DownloadContentService", "doDownloadTask - Exception - ex: ".concat(String.valueOf(e)));
                    EventBus.getDefault().post(new ContentDownloadEvent());
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the playlist directory on first use and caches it.
     */
    private File getPlaylistDir() {
        if (playlistDir == null) {
            playlistDir = new File(getFilesDir(), "/playlist");
            playlistDir.mkdirs();
        }
        return playlistDir;
    }

    /**
     * Names the local file after the last segment of the URL's path, falling back to the raw
     * string when Uri gives no path, then appends an underscore and the id. For example, path
     * /a/b/song.mp3 with query ?x=1 and id 42 gives song.mp3_42, so the same URL under different
     * ids uses separate files.
     */
    private File localFileFor(final String url, String reactionId) {
        String tempPath = Uri.parse(url).getPath();
        String archivePath = !TextUtils.isEmpty(tempPath) ? tempPath : url;
        String escapedFilename = new File(archivePath).getName();

        return new File(getPlaylistDir(), escapedFilename + "_" + reactionId);
    }

    private void downloadFile(final String storeFilePath, final String url) {
        // Captures the generation at call time; the callbacks compare it with the current value
        // and do nothing if another request has started since.
        final int generation = requestGeneration;
        EscapeXApi.downloadFile(url, new File(storeFilePath), new ApiCallback() {

            @Override
            public void onSuccess(Object o) {
                Boolean success = (Boolean) o;
                StringBuilder sb = new StringBuilder("downloadFile - onSuccess - result: ")
                    .append(success).append(", storeFilePath: ").append(storeFilePath)
                    .append(", url: ").append(url);

                if (generation != requestGeneration) {
                    return;
                }
                // Each successful download fills one slot, and the one that brings the count to 2
                // triggers the success event.
                completedCount++;
                isDownloadComplete();
            }

            @Override
            public void onFailure(Object o) {
                if (generation != requestGeneration) {
                    return;
                }
                postDownloadFailEvent();
            }

        });
    }

    private boolean isDownloadComplete() {
        // Returns whether success was posted; each call that finds the count at 2 or more posts
        // another success event.
        if (completedCount >= 2) {
            postSuccessEvent();
            return true;
        }
        return false;
    }

    private void postSuccessEvent() {
        String songFilePath = songFile != null ? songFile.getPath() : "";
        String lyricFilePath = lyricFile != null ? lyricFile.getPath() : "";

        ContentDownloadEvent event = new ContentDownloadEvent(songAlbum, songName, songIndex, songPath,
            songFilePath, songId, lyricFilePath, serverModifyVersion);
        event.contentValid = true;
        EventBus.getDefault().post(event);
    }

    private void postDownloadFailEvent() {
        StringBuilder sb = new StringBuilder("postDownloadFailEvent - alreadyPostFail: ");
        sb.append(failPosted);

        // Existing files of this request are deleted before posting, so a later request downloads
        // them again instead of counting the song file as present.
        if (!failPosted) {
            if (songFile != null && songFile.exists()) {
                songFile.delete();
            }
            if (lyricFile != null && lyricFile.exists()) {
                lyricFile.delete();
            }

            EventBus.getDefault().post(new ContentDownloadEvent());
            failPosted = true;
        }
    }
}
