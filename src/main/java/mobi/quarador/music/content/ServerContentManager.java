/*
 * Fetches a server-driven configuration, turns its song list into playlist items, stores social
 * links in shared preferences, and downloads the songs one at a time through
 * DownloadContentService. downloadDynamicConfig requests the config, and its success callback
 * passes the JSON to processServerContent. processServerContent compares the server
 * content_version with the stored client version and, when the server is newer or a manual sync is
 * pending, resets progress and starts downloadNextSong. Each ContentDownloadEvent then moves
 * serverPlaylistIndex forward and starts the next download, until checkDownloadCompleted records
 * the version. The caller must set context before register(), which loads prefs and subscribes to
 * EventBus.
 */
package mobi.quarador.music.content;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import quarador.android.a637.R;

import io.swagger.client.forum.model.ForumConfig;
import io.swagger.client.forum.model.ForumGetConfigResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.playlist.PlaylistAdapter;
import mobi.quarador.music.playlist2.PlaylistItem;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.ContentDownloadEvent;
import mobi.quarador.music.standard.event.MessageEvent;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.service.DownloadContentService;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.util.FileUtil;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton whose fields hold the progress of one sync pass (index, counters, parsed
 * song list), shared between the API callback, the EventBus handler and the download chain.
 */
@SuppressWarnings("WeakerAccess")
public final class ServerContentManager {

    /**
     * Created on the first getInstance call; peekInstance returns it without creating it, so it
     * may be null.
     */
    private static ServerContentManager instance;

    /**
     * Preference key holding the content version of the last fully finished sync;
     * isContentVersionUnset treats a missing key (read as -1) as never synced.
     */
    private static String clientVersionKey = "CLIENT_CONTENT_VERSION";
    /**
     * Preference key for the persisted manual-sync flag, which forces a full re-download and turns
     * off the modify-version skip in downloadNextSong.
     */
    private static String manualSyncKey = "PREF_MANUAL_SYNC";

    /**
     * These prefixes are used unchanged as whole preference keys by putSocialLinkPref; nothing is
     * appended to them here.
     */
    public static String twitterDataPrefix = "LOCAL_TWITTER_DATA_";
    public static String facebookDataPrefix = "LOCAL_FACEBOOK_DATA_";
    public static String instagramDataPrefix = "LOCAL_INSTAGRAM_DATA_";
    public static String youtubeDataPrefix = "LOCAL_YOUTUBE_SOCIAL_DATA_";
    public static String webLinkDataPrefix = "LOCAL_WEB_LINK_DATA_";

    /**
     * Must be assigned before register, setManualSync or any download call, because prefs,
     * services and file paths all come from it.
     */
    public Context context;
    private String userId;
    public SharedPreferences prefs;

    private String contentVersion;
    private String serverContentJson;

    /**
     * Set on every downloadDynamicConfig call, even when there is no network, so
     * checkAndDownloadPlaylist does nothing until stopAndClear sets it back to false.
     */
    public boolean playlistChecked;
    private boolean playlistReset;

    /**
     * content_version of the last processed JSON; written to prefs only when the whole list has
     * been processed.
     */
    private int serverVersion;

    /**
     * songDownloaded also counts songs given up after repeated failures; songSkipped counts songs
     * passed over because there was no network or the local copy was current.
     */
    private int songDownloaded;
    private int songSkipped;
    private int serverSongCount;
    /**
     * serverPlaylistIndex is the position in songList of the song being fetched; retryCount counts
     * failed attempts for that song only.
     */
    private int serverPlaylistIndex;
    private int retryCount;

    /**
     * Filled by parseSongList in JSON order, which is also the download order.
     */
    private List<PlaylistItem> songList = new ArrayList<>();

    /**
     * Set while a config request is pending and cleared in both callbacks; it also makes
     * processServerContent return early.
     */
    private boolean runningDynamicConfig = false;

    private ServerContentManager() {
    }

    public static ServerContentManager getInstance() {
        if (instance == null) {
            instance = new ServerContentManager();
        }

        return instance;
    }

    /**
     * Returns the current instance without creating one.
     */
    public static ServerContentManager peekInstance() {
        return instance;
    }

    /**
     * Call after context is set. Clearing songList here drops the list of any sync pass that is
     * still running.
     */
    public final void register() {
        userId = SysApplication.getInstance().getDisplayPackageName();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        songList.clear();
        playlistReset = false;

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public final void unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * forceDownload only sets the persisted manual-sync flag; the response is always handled by
     * processServerContent, which decides whether anything is downloaded.
     */
    public final void downloadDynamicConfig(final boolean forceDownload) {
        playlistChecked = true;

        if (!SysApplication.getInstance().isNetworkConnected()) {
            ToastUtil.makeToastFromResource(context, R.string.err_no_internet, Toast.LENGTH_SHORT).show();
            return;
        }

        // A second call while a request is pending is dropped, and its forceDownload value is not
        // applied.
        if (runningDynamicConfig) {
            return;
        }

        runningDynamicConfig = true;

        if (forceDownload) {
            // Saved before the request so that processServerContent later sees isManualSync() as
            // true and re-downloads every song.
            setManualSync(true);
        }

        ApiCallback callback = new ApiCallback() {
            @Override
            public final void onSuccess(Object response) {
                ForumConfig forumConfig = null;
                if (response instanceof ForumGetConfigResponse) {
                    forumConfig = ((ForumGetConfigResponse) response).getData();
                }
                Map<String, Object> object = null;
                if (forumConfig != null) {
                    object = forumConfig.getLegacyDynamicConfig();
                }

                // Must be cleared before processServerContent runs, because that method returns at
                // once while this flag is set.
                runningDynamicConfig = false;
                if (object != null) {
                    String json = new Gson().toJson(object);
                    processServerContent(json);

                    ForumConfigManager configManager = ForumConfigManager.INSTANCE;
                    // The server config is merged with the locally stored config when one exists;
                    // otherwise the server config is written as is. Either way the result replaces
                    // official_config.txt.
                    if (forumConfig != null && forumConfig.getLegacyDynamicConfig() != null) {

                        ForumConfig localForumConfig = ForumConfigManager.loadForumConfig();
                        if (localForumConfig != null) {
                            Object mergedForumConfig = ForumConfigManager.mergeObject(forumConfig, localForumConfig, ForumConfig.class);
                            String mergedConfigJson = new Gson().toJson(mergedForumConfig);
                            ForumConfigManager.writeStringToFile(mergedConfigJson, "official_config.txt");
                        } else {
                            String json2 = ForumConfigManager.gson.toJson(forumConfig);
                            ForumConfigManager.writeStringToFile(json2, "official_config.txt");
                        }
                    }
                }
            }

            @Override
            public final void onFailure(Object error) {
                runningDynamicConfig = false;
            }
        };

        ApiManager.getInstance().getInfoService().getDynamicConfig(SysApplication.forumId, callback);
    }

    /**
     * Downloads an articon ZIP file from a specified URL and writes its contents to the app's file system.
     *
     * @param context      The Context the files are to be created in.
     * @param dataUrl      The URL to retrieve the data file from.
     * @param fileName     The name of the temporary file to write the downloaded articon ZIP content to.
     */
    public static void downloadAndUnzipArticon(final Context context, String dataUrl, final String fileName) {

        // The ZIP goes into the cache directory under fileName, and that same name decides where
        // it is extracted.
        final File articonFile = new File(context.getCacheDir(), fileName);

        EscapeXApi.downloadFile(dataUrl, articonFile, new ApiCallback() {
            @Override
            public final void onSuccess(Object response) {
                if (articonFile.exists()) {
                    final String fileName = articonFile.getName();
                    // name format: <group>_<two digit id>_<01 or 02>
                    final Pattern fileNamePattern = Pattern.compile("^([a-z]\\d{3}\\w*)_(\\d{2})_(0[12])$");
                    Matcher artikonFileMatch = fileNamePattern.matcher(fileName);
                    if (artikonFileMatch.find()) {

                        String articonGroup = artikonFileMatch.group(1);
                        if (articonGroup.contains("generic")) {
                            articonGroup = "generic";
                        }

                        String articonId = artikonFileMatch.group(2);
                        String cOrF = "01".equals(artikonFileMatch.group(3)) ? "f" : "c";

                        File articonFolder = new File(context.getCacheDir(), "/stickers/" + articonGroup + "/" + articonId);
                        articonFolder.mkdirs();

                        File content = new File(articonFolder, cOrF);
                        // The ZIP is deleted only after a successful unzip; a name that does not
                        // match the pattern, or a failed unzip, leaves it in the cache. Download
                        // failures are ignored.
                        if (FileUtil.unzipFile(articonFile, content.getPath())) {
                            articonFile.delete();
                        }
                    }
                }
            }

            @Override
            public final void onFailure(Object error) {
            }
        });
    }

    /**
     * Moves past the current song without counting a download and starts the next one at once, so
     * a run of skips recurses through downloadNextSong until the list ends.
     */
    private void advanceToNextSong() {
        serverPlaylistIndex++;
        retryCount = 0;
        downloadNextSong();
    }

    /**
     * Returns true once the index has passed the last song: it refreshes the playlist, saves the
     * switch config, stores the server version, clears manual sync and posts the sync-dot event.
     * Otherwise, after at least two downloads and a pending save request, it tells MusicService to
     * change play.
     */
    private boolean checkDownloadCompleted() {
        if (serverPlaylistIndex >= serverSongCount) {
            PlaylistManager.peekInstance().refreshItemTypes();
            PlaylistManager.peekInstance().dataChanged = true;

            DynamicConfigSwitch.saveConfig();

            // save success download data to sharedPref for next comparing with new data.
            final int version = serverVersion;
            // The version is stored only here, so an interrupted pass leaves the server version
            // newer than the client version, and the next processServerContent starts over.
            prefs.edit().putInt(clientVersionKey, version).apply();

            playlistReset = false;

            setManualSync(false);

            EventBus.getDefault().post(new MessageEvent(Action.showMusicSyncDot));

            return true;
        } else if (songDownloaded > 1 && PlaylistManager.peekInstance().saveRequested) {
            PlaylistManager.peekInstance().saveRequested = false;

            Intent intentMusic = new Intent(context, MusicService.class);
            intentMusic.setAction("mobi.quarador.music.standard.CHANGE_PLAY");
            context.startService(intentMusic);
        }

        return false;
    }

    /**
     * Prepares a full pass: sets existing album songs aside, shows the loading state and zeroes
     * the counters, so downloadNextSong starts from the first song.
     */
    private void resetSync() {
        PlaylistManager.peekInstance().removeLegacyFiles();

        playlistReset = true;

        updateSyncDotAdapter(true);

        PlaylistManager.peekInstance().moveAlbumSongsAside();

        songSkipped = 0;
        songDownloaded = 0;
        serverPlaylistIndex = 0;
        retryCount = 0;
    }

    /**
     * Stops playback and clears the legacy config and all progress. Because playlistChecked
     * becomes false, the next checkAndDownloadPlaylist fetches again; the stored client version
     * and the manual-sync flag are left unchanged.
     */
    public final void stopAndClear() {
        context.startService(new Intent(context, MusicService.class)
                .setAction("mobi.quarador.music.standard.STOPPLAYANDCANCELNOTIFY"));

        PlaylistManager.peekInstance().removeLegacyFiles();
        PlaylistManager.peekInstance().moveAlbumSongsAside();

        ForumConfigManager configManager = ForumConfigManager.INSTANCE;
        if (ForumConfigManager.getOfficialAppConfig() != null) {
            ForumConfigManager configManager2 = ForumConfigManager.INSTANCE;
            ForumConfigManager.getOfficialAppConfig().setLegacyDynamicConfig(null);
        }

        songList.clear();

        songSkipped = 0;
        songDownloaded = 0;
        serverPlaylistIndex = 0;
        retryCount = 0;

        playlistChecked = false;
    }

    /**
     * Starts one download at a time. Control comes back through onEventServerContentCompleted when
     * a ContentDownloadEvent is posted, not through a return value.
     */
    private void downloadNextSong() {
        if (checkDownloadCompleted()) {
            return;
        }

        // Without network every remaining song is skipped in turn, and the chain still reaches
        // checkDownloadCompleted, which records the server version.
        if (!SysApplication.getInstance().isNetworkConnected()) {
            songSkipped++;
            advanceToNextSong();
            return;
        }

        PlaylistItem item = songList.get(serverPlaylistIndex);

        // Outside manual sync, a song is not fetched again when a set-aside copy is as new as the
        // server one. Example: server "4" and local "3" downloads; server "3" and local "3" reuses
        // the local copy.
        if (!isManualSync()) {
            // check modified version of existing songs to avoid re-downloading
            PlaylistManager playlistManager = PlaylistManager.peekInstance();
            PlaylistItem sameSongBackedUp = playlistManager.findAlbumMatch(item);
            if (sameSongBackedUp != null && !TextUtils.isEmpty(item.serverModifyVersion)
                    && !TextUtils.isEmpty(sameSongBackedUp.modifyVersion)) {
                // optString returns "" for a missing "modify_version", and such songs are
                // downloaded instead of compared.
                int serverModifyVersion = Integer.valueOf(item.serverModifyVersion);
                int localModifyVersion = Integer.valueOf(sameSongBackedUp.modifyVersion);

                if (localModifyVersion >= serverModifyVersion) {
                    ServerContentManager.updatePlaylistItem(sameSongBackedUp);
                    songSkipped++;
                    advanceToNextSong();
                    return;
                }
            }
        }

        // The service receives the item's fields under these extra keys. Each field is passed as
        // it is stored on the item, and the key names do not match the field names in every case.
        Intent intentService = new Intent(context, DownloadContentService.class);
        intentService.putExtra("CONTENT_SONG_ALBUM", item.artistName);
        intentService.putExtra("CONTENT_SONG_NAME", item.albumName);
        intentService.putExtra("CONTENT_SONG_INDEX", item.songServerIndex);
        intentService.putExtra("CONTENT_SONG_PATH", item.songUri);
        intentService.putExtra("CONTENT_SONG_ID", String.valueOf(item.serverSongId));
        intentService.putExtra("CONTENT_LYRIC_PATH", item.serverLyricPath);
        intentService.putExtra("CONTENT_SERVER_MODIFY_VERSION", item.serverModifyVersion);
        intentService.putExtra("CONTENT_TYPE", item.contentType);
        intentService.setAction("mobi.quarador.music.standard.DOWNLOAD");
        context.startService(intentService);
    }

    /**
     * Returns 0 when no JSON has been processed, or when content_version is missing or not numeric
     * (the empty string fails Integer.valueOf and is caught). The raw string is cached in
     * contentVersion.
     */
    public final int getServerContentVersion() {
        if (TextUtils.isEmpty(serverContentJson)) {
            return 0;
        }

        int versionToReturn = 0;

        try {
            JSONObject objContent = new JSONObject(serverContentJson);

            contentVersion = objContent.optString("content_version");

            versionToReturn = Integer.valueOf(contentVersion);
        } catch (JSONException e) {
            Log.e("ServerContent", "getServerContentVersion - JSONException: " + e);
        } catch (Exception e) {
            Log.e("ServerContent", "getServerContentVersion - Exception: " + e);
        }
        return versionToReturn;
    }

    /**
     * A valid result for an index past the list is stale and is ignored. The item is updated only
     * when its id matches the event, but the index moves forward either way. The retry counter
     * reaches 6 on the sixth failure of one song; that song is then abandoned with a toast, and
     * earlier failures retry the same song. An exception, such as a non-numeric songId, is logged
     * and ends the chain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventServerContentCompleted(ContentDownloadEvent event) {
        final boolean contentValid = event.contentValid;

        try {
            if (contentValid) {
                final int songListSize = songList.size();

                if (serverPlaylistIndex >= songListSize) {
                    return;
                }

                final PlaylistItem item = songList.get(serverPlaylistIndex);

                if (item.serverSongId == Integer.valueOf(event.songId)) {
                    item.filePath = event.filePath;
                    item.serverLyricPath = event.lyricFilePath;
                    item.modifyVersion = event.serverModifyVersion;
                    ServerContentManager.updatePlaylistItem(item);
                }

                retryCount = 0;
                songDownloaded++;
                serverPlaylistIndex++;
                downloadNextSong();
            } else {
                retryCount++;
                if (retryCount > 5) {
                    retryCount = 0;
                    songDownloaded++;
                    serverPlaylistIndex++;

                    if (RemoteConfigHolder.config.subscription.enableMusicTabForSubscriptionListen) {
                        ToastUtil.makeToastFromResource(context, R.string.MusicErrorFailToDownload, Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtil.makeToastFromResource(context, R.string.err_playlist_dynamic_download_song, Toast.LENGTH_LONG).show();
                    }

                    downloadNextSong();
                } else {
                    downloadNextSong();
                }
            }
        } catch (Exception ex) {
            Log.e("ServerContent", "onEventServerContentCompleted - ex: " + ex);
        }
    }

    /**
     * True only when no sync pass has ever finished, because the version key is written nowhere
     * but checkDownloadCompleted.
     */
    public final boolean isContentVersionUnset() {
        int prefVal = prefs.getInt(clientVersionKey, -1);
        return prefVal == -1;
    }

    /**
     * Turns the playlist adapter's loading indicator on or off when an adapter is attached; with
     * no adapter nothing happens.
     */
    private static void updateSyncDotAdapter(boolean isLoading) {
        PlaylistAdapter adapter = DynamicConfigSwitch.getInstance().adapter;
        if (adapter != null) {
            adapter.loading = isLoading;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignored while a config request is pending. A null or empty string is kept as
     * serverContentJson, so getServerContentVersion then returns 0.
     */
    public final void processServerContent(String serverContentJson) {
        if (runningDynamicConfig) {
            return;
        }

        this.serverContentJson = serverContentJson;
        if (TextUtils.isEmpty(this.serverContentJson)) {
            return;
        }

        try {
            final JSONObject configJson = new JSONObject(this.serverContentJson);

            final JSONArray songListJson = configJson.optJSONArray("song_list");
            parseSongList(songListJson);

            // getJSONObject throws when social_list is missing; that is caught after the song list
            // has already been parsed, so the version check below still runs.
            JSONObject socialLinks = configJson.getJSONObject("social_list");
            if (socialLinks != null) {
                SharedPreferences.Editor socialLinkEditor = prefs.edit();
                ServerContentManager.putSocialLinkPref(socialLinkEditor, twitterDataPrefix, socialLinks, "twitter", "twitter_link");
                ServerContentManager.putSocialLinkPref(socialLinkEditor, facebookDataPrefix, socialLinks, "facebook", "facebook_link");
                ServerContentManager.putSocialLinkPref(socialLinkEditor, instagramDataPrefix, socialLinks, "instagram", "instagram_link");
                ServerContentManager.putSocialLinkPref(socialLinkEditor, youtubeDataPrefix, socialLinks, "youtube", "youtube_link");
                ServerContentManager.putSocialLinkPref(socialLinkEditor, webLinkDataPrefix, socialLinks, "weblink", "weblink_link");
                socialLinkEditor.apply();
            }
        } catch (JSONException e) {
            Log.e("ServerContent", "parseServerContent - JSONException: " + e);
        }

        serverVersion = getServerContentVersion();
        final int clientVersion = prefs.getInt(clientVersionKey, 0);

        // serverSongCount comes from parseSongList and keeps its earlier value when song_list is
        // missing. A count of zero means nothing to sync, so manual sync is cleared.
        if (serverSongCount == 0) {
            setManualSync(false);
            return;
        }

        // Missing local files turn on manual sync, which causes a full reset below whatever the
        // versions are.
        if (!checkSongFilesExist()) {
            setManualSync(true);
        }

        if (serverVersion > clientVersion || isManualSync()) {
            resetSync();
            downloadNextSong();
        }
    }

    /**
     * False when the list is empty, when the local server-song count differs, or when the playlist
     * folder is missing. Only content type "0" with an http path is checked on disk. Example: path
     * "/a/song.mp3" with id 42 must exist as files/playlist/song.mp3_42.
     */
    private boolean checkSongFilesExist() {
        int serverSongSize = songList == null ? 0 : songList.size();
        if (serverSongSize == 0) {
            return false;
        }

        ArrayList<PlaylistItem> localServerSongList = PlaylistManager.peekInstance().serverAddSongList;
        int localServerSongCount = localServerSongList == null ? 0 : localServerSongList.size();
        if (localServerSongCount != serverSongSize) {
            return false;
        }

        //check playlist download folder
        File playlistFolder = new File(context.getFilesDir(), "/playlist");
        if (!playlistFolder.exists()) {
            return false;
        }

        //check every file
        for (PlaylistItem item : songList) {
            String songPath = item.songUri;

            if ("0".equals(item.contentType) && !TextUtils.isEmpty(songPath)) {
                if (songPath.startsWith("http")) {
                    int id = item.serverSongId;
                    Uri uri = Uri.parse(songPath);
                    String path = uri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        songPath = path;
                    }
                    String fileName = new File(songPath).getName() + "_" + id;
                    File file = new File(playlistFolder, fileName);
                    if (!file.exists()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Runs at most once until stopAndClear. It is skipped when subscription listening and ads are
     * both enabled, and it passes the stored manual-sync flag as forceDownload.
     */
    public final void checkAndDownloadPlaylist() {
        if (playlistChecked) {
            return;
        }

        if (RemoteConfigHolder.config.subscription.enableMusicTabForSubscriptionListen &&
                SysApplication.getInstance().isAdEnabled()) {
            return;
        }

        downloadDynamicConfig(isManualSync());
    }

    /**
     * Rebuilds songList from the array and skips entries with an empty song_name. A JSONException
     * leaves a partly built list and does not update serverSongCount.
     */
    private void parseSongList(JSONArray songListArray) {
        if (songListArray == null) {
            return;
        }

        try {
            final String artistName = OfficialImages.Loader.getArtistName(context);
            songList.clear();

            for (int i = 0, n = songListArray.length(); i < n; i++) {
                JSONObject songJson = songListArray.getJSONObject(i);
                final String songName = songJson.optString("song_name");
                if (TextUtils.isEmpty(songName)) {
                    continue;
                }

                final PlaylistItem item = new PlaylistItem(userId, artistName, songName, songJson.optString("song_path"));

                // songs without a server id get one derived from their position
                final String songId = songJson.optString("app_song_id");
                // Example: a missing id or "-1" at array position 2 becomes 1000002. The position
                // counts skipped entries too, and songServerIndex keeps the raw string.
                item.serverSongId = (TextUtils.isEmpty(songId) || "-1".equals(songId)) ? 1000000 + i : Integer.valueOf(songId);
                item.songServerIndex = songId;

                item.serverLyricPath = songJson.optString("android_lyric_path");
                item.serverModifyVersion = songJson.optString("modify_version");

                item.contentType = songJson.optString("content_type");

                item.genre = songJson.optString("song_preview");
                item.ownerName = songJson.optString("song_photo");

                // cover and preview from the nested album and meta objects replace the flat
                // song_photo and song_preview values when those objects exist, even if the nested
                // value is empty.
                JSONObject jsonAlbum = songJson.optJSONObject("album");
                if (jsonAlbum != null) {
                    item.ownerName = jsonAlbum.optString("cover");
                }

                JSONObject jsonMeta = songJson.optJSONObject("meta");
                if (jsonMeta != null) {
                    item.genre = jsonMeta.optString("preview");
                }

                songList.add(item);
            }

            serverSongCount = songList.size();
        } catch (JSONException e) {
            Log.e("ServerContent", "parseServerContent - JSONException: " + e);
        }
    }

    public static final class ServerContentEntry {
        public String label;
        public String value;

        public String platform;
        public String title;
        public String link;
    }

    /**
     * Writes the value only when both the platform object and its property are present and not
     * null; otherwise the existing preference stays. The caller applies the editor.
     */
    private static void putSocialLinkPref(SharedPreferences.Editor editor, String prefKey, JSONObject linksJson, String platform, String propName) {
        if (null == linksJson || linksJson.isNull(platform)) {
            return;
        }

        final JSONObject obj = linksJson.optJSONObject(platform);
        if (null == obj || obj.isNull(propName)) {
            return;
        }

        String linkValue = obj.optString(propName);

        editor.putString(prefKey, linkValue);
    }

    /**
     * Always queues the item; the adapter and playlist are refreshed and marked changed only while
     * an adapter is attached.
     */
    private static void updatePlaylistItem(final PlaylistItem newItem) {
        PlaylistManager.peekInstance().addSongToQueue(newItem);

        final PlaylistAdapter adapter = DynamicConfigSwitch.getInstance().adapter;
        if (adapter != null) {
            adapter.setData(PlaylistManager.peekInstance().songList);
            PlaylistManager.peekInstance().refreshPlaylist(false);
            PlaylistManager.peekInstance().dataChanged = true;
        }
    }

    public final boolean isManualSync() {
        return prefs.getBoolean(manualSyncKey, false);
    }

    /**
     * Reloads prefs from context and uses commit, so the flag is written synchronously before a
     * following request reads it; it also mirrors the flag in the loading indicator.
     */
    public final void setManualSync(boolean value) {
        updateSyncDotAdapter(value);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(manualSyncKey, value).commit();
    }

}
