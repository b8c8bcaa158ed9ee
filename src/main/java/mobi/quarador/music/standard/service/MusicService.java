/*
 * Runs playback as a started Android service: actions arriving through onStartCommand are turned
 * into play, pause, skip and stop steps. playSong asks PlaylistManager for the track, then sends
 * it to the shared MusicPlayer, which is ExoPlayer-backed, or to the Spotify SDK player. The
 * static currentPlayer records which backend is active, and every toggle, stop and seek branches
 * on it. While a track plays, a Handler runnable posts position and duration to EventBus once per
 * second. Failures, track ends and Spotify auth results all flow into handlePlaybackError, which
 * skips forward. Call handling and default preferences are set up only when the STARTMUSICSERVICE
 * action arrives.
 */
package mobi.quarador.music.standard.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.PlaybackState;

import quarador.android.a637.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import mobi.quarador.music.content.DynamicConfigSwitch;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.AuthEvent;
import mobi.quarador.music.standard.event.SeekBarEvent;
import mobi.quarador.music.standard.spotify.SpotifyController;
import mobi.quarador.music.standard.util.AESDecrypt;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.ForegroundTracker;
import mobi.quarador.music.standard.util.MusicPlayer;
import mobi.quarador.music.standard.util.NotificationHelper;
import mobi.quarador.music.standard.util.SongsManager;
import mobi.quarador.music.standard.util.audio.AudioHelper;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.spotify.SpotifyReminderDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.milevio.EventParams;

/**
 * Binding is not supported, since onBind returns null, so every interaction arrives as a start
 * intent or as an EventBus event.
 */
public class MusicService extends Service {

    /**
     * UP moves the playlist cursor back and DOWN moves it forward. ASSIGNED plays the track
     * PlaylistManager already points at and reports the tap. NONE lets checkAndPlay decide.
     */
    enum SkipDirection {
        UP, DOWN, ASSIGNED, NONE
    }

    /**
     * Only BASIC exists, yet the progress and seek code still checks for it before touching
     * ExoPlayer.
     */
    public enum PlayMode {
        BASIC
    }

    /**
     * NONE means no track has been started yet; togglePlayPause then starts one through playSong
     * instead of toggling.
     */
    public enum PlayerType {
        NONE, EXO, SPOTIFY
    }

    /**
     * Static so getCurrentPlayer can be read without a service instance; it is written only
     * through setCurrentPlayer.
     */
    private static PlayerType currentPlayer = PlayerType.NONE;

    private MusicPlayer playbackController;

    private PhoneCallListener phoneListener;

    private TelephonyManager telephonyManager;
    /**
     * Volume read from AudioHelper when a call rings or goes off-hook; on IDLE, playback is
     * resumed only if this is above zero.
     */
    private int resumeState;
    /**
     * 0 means not paused by a call, 1 means paused when the phone rang, and 2 means paused when
     * the call went off-hook without an earlier ringing pause.
     */
    private int callPausedState = 0;

    /**
     * Loaded from the "isShuffle" preference in initService and otherwise stays false.
     */
    private boolean shuffleEnabled = false;

    private int repeatMode = 0;

    /**
     * Created while the service is constructed, so its callbacks run on that thread's looper,
     * which is the main thread for a service.
     */
    private Handler handler = new Handler();

    private PlayMode playMode = PlayMode.BASIC;

    /**
     * Reused on every tick: withProgress and maxProgress/action mutate the same object, which is
     * then posted again.
     */
    private SeekBarEvent progressEvent = new SeekBarEvent();

    /**
     * Points to the decrypted mp3 of the last resource track, so deleteSongFile can remove it
     * before the next one plays.
     */
    private File currentSongFile;


    /**
     * Reschedules itself every 1000 ms. If any step throws, postDelayed is skipped and updates
     * stop until startPlayback, playSpotifyTrack or a seek posts the runnable again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            try {
                int total = 0;

                if (getCurrentPlayer() == PlayerType.EXO) {

                    if (playMode == PlayMode.BASIC) {

                        // A missing ExoPlayer yields 0 for both duration and position, so the fade
                        // branch below cannot fire.
                        total = playbackController.exoPlayer == null ? 0 : (int) playbackController.exoPlayer.getDuration();
                        int current = playbackController.exoPlayer == null ? 0 : (int) playbackController.exoPlayer.getCurrentPosition();

                        EventBus.getDefault().post(progressEvent.withProgress(current));

                        // Example: total 200000 and current 197500 give timeToPause 2500, so
                        // fadeOut(2500) runs. Tracks of 3000 ms or less never fade, and each tick
                        // inside the window calls fadeOut again with a smaller value.
                        if (total > 3000 && current >= total - 3000) {

                            // fade out during the last three seconds
                            int timeToPause = total - current;
                            playbackController.fadeOut(timeToPause);
                            playbackController.previewType = MusicPlayer.PreviewType.NONE;
                        }
                    }
                } else if (getCurrentPlayer() == PlayerType.SPOTIFY) {
                    // For Spotify, the duration comes from track metadata and the position from
                    // the playback state, and the position is posted on a fresh SeekBarEvent
                    // rather than on progressEvent.
                    SpotifyController spotify = SpotifyController.getDefault();
                    if (spotify.player != null) {
                        Metadata metadata = spotify.player.getMetadata();
                        if (metadata != null && metadata.currentTrack != null)
                            total = (int) metadata.currentTrack.durationMs;
                    }

                    spotify = SpotifyController.getDefault();
                    if (spotify.player != null) {
                        PlaybackState state = spotify.player.getPlaybackState();
                        EventBus.getDefault().post(new SeekBarEvent().withProgress((int) state.positionMs));
                    }
                }

                // The total stays 0 when no backend reports a duration, so listeners receive a max
                // progress of 0.
                progressEvent.maxProgress = total;
                progressEvent.action = Action.setMaxProgress;
                EventBus.getDefault().post(progressEvent);

                handler.postDelayed(this, 1000);

            } catch (Exception e) {
                Log.e("MusicService", "UpdateSongTime - e: " + e);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // MusicPlayer.instance is shared; the service keeps a reference to it rather than creating
        // its own player.
        playbackController = MusicPlayer.instance;

        // register eventbus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Initialize setting
     */
    private void initService() {

        // read music setting
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(SysApplication.getInstance());

        // repeatMode is passed as its own default, so it keeps 0 when the preference was never
        // written.
        shuffleEnabled = settings.getBoolean("isShuffle", false);
        repeatMode = settings.getInt("repeatFunction", repeatMode);

        // Execute when call comes in
        phoneListener = new PhoneCallListener();
        // The call listener is registered here rather than in onCreate, so calls are handled only
        // after STARTMUSICSERVICE; onDestroy detaches it.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);


        SongsManager songsManager = new SongsManager();

        // get all songs
        ArrayList<HashMap<String, Object>> songsList = null;
        if (shuffleEnabled) {
            songsList = SongsManager.getRawSongs();
            Collections.shuffle(songsList);
        } else {
            songsList = SongsManager.getRawSongs();
        }

        // The song count sizes the default "selected_list" entry written below.
        int songLength = songsList.size();

        String selectedList = settings.getString("selected_list", null);

        // With no stored selection, a JSON array with one "1" per song is saved; for 3 songs this
        // is ["1","1","1"], so later reads always find a value.
        if (selectedList == null) {
            String[] listEnableEA = new String[songLength];
            for (int index = 0; index < songLength; index++) {
                listEnableEA[index] = "1";
            }
            selectedList = new Gson().toJson(listEnableEA);
            settings.edit()
                    .putString("selected_list", selectedList)
                    .apply();
        }

        // LaunchAppService is started and launchPending is cleared once setup has run.
        startService(new Intent(this, LaunchAppService.class));

        SysApplication.getInstance().launchPending = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Click Play button
     */
    private void togglePlayPause() {

        if (currentPlayer == null) {
            return;
        }

        if (playbackController == null) {
            return;
        }

        // With no backend yet, the button is switched to pause first and playSong(NONE) loads and
        // starts a track chosen by checkAndPlay.
        if (currentPlayer == PlayerType.NONE) {

            NotificationHelper.getInstance().updatePlayButton("pause");

            playSong(SkipDirection.NONE);

        } else if (currentPlayer == PlayerType.EXO) {

            // The button and the view model are set from isPlaying() after the call, so both
            // reflect the player's real state rather than an assumed toggle.
            playbackController.play(false);
            NotificationHelper.getInstance().updatePlayButton(playbackController.isPlaying() ? "pause" : "play");
            SysApplication.getInstance().playMusicViewModel.setPlaying(playbackController.isPlaying());

        } else if (currentPlayer == PlayerType.SPOTIFY) {

            // Spotify toggles its own playback, and its playing flag is then read back to update
            // the UI the same way.
            SpotifyController.getDefault().togglePlayback();
            NotificationHelper.getInstance().updatePlayButton(SpotifyController.getDefault().playing ? "pause" : "play");
            SysApplication.getInstance().playMusicViewModel.setPlaying(SpotifyController.getDefault().playing);
        }

        // The notification is rebuilt after any branch, so the button change above becomes
        // visible.
        NotificationHelper.getInstance().showNotification();
    }

    // Skip forward
    private void playNext() {
        // Shared by the CHANGE_NEXT action and by handlePlaybackError, which uses it to skip a
        // failed or finished track.
        playSong(SkipDirection.DOWN);
        NotificationHelper.getInstance().showNotification();
    }

    private void checkSyncAndPlay() {

        // Acts only when the album has no songs: with the dynamic config enabled it shows a sync
        // dialog; otherwise it shows a toast that depends on connectivity and sets saveRequested.
        // CHANGE_PLAY still calls togglePlayPause afterwards.
        if (PlaylistManager.getInstance().noAlbumSongs()) {

            if (DynamicConfigSwitch.getInstance().enabled) {
                DialogUtil.showPlaylistSyncDialog(SysApplication.getInstance().currentActivity);
                return;
            }
            ToastUtil.makeToastFromResource(this, SysApplication.getInstance().isNetworkConnected() ? R.string.sync_now_msg : R.string.err_no_internet, Toast.LENGTH_SHORT).show();
            PlaylistManager.getInstance().saveRequested = true;
        }
    }

    /**
     * Processing receiver intent
     */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new StringBuilder("Intent==").append(intent);


        long when;

        // A START_STICKY service that the system recreates receives a null intent; in that case
        // the service stops itself instead of resuming playback.
        if (intent == null) {
            stopSelf();
        } else {

            try {

                String actionString = intent.getAction();

                if (actionString != null) {

                    switch (actionString) {

                        case "mobi.quarador.music.standard.CHANGE_NEXT":
                            playNext();
                            break;

                        case "mobi.quarador.music.standard.CHANGE_PLAY":
                            // The empty-album check runs first, so the user is told to sync even
                            // when togglePlayPause then finds nothing to play.
                            checkSyncAndPlay();
                            togglePlayPause();
                            break;

                        case "mobi.quarador.music.standard.CHANGE_PREVIOUS":
                            playSong(SkipDirection.UP);
                            NotificationHelper.getInstance().showNotification();
                            break;

                        case "mobi.quarador.music.standard.DESTROYAPP":
                            stopSelf();
                            break;

                        //another action play
                        case "mobi.quarador.music.standard.ASSIGNEDPLAY":
                            // ASSIGNED relies on PlaylistManager already holding the tapped track;
                            // playSong only reports the tap and plays the current entry.
                            playSong(SkipDirection.ASSIGNED);
                            NotificationHelper.getInstance().showNotification();
                            break;

                        case "mobi.quarador.music.standard.CHANGE_PAUSE":
                            // Pauses without releasing the player, so a later CHANGE_PLAY can
                            // resume the same track.
                            stopPlayback();
                            break;

                        case "mobi.quarador.music.standard.STOPPLAYANDCANCELNOTIFY":
                            // Unlike CHANGE_PAUSE, this releases the backend and removes the
                            // notification. playbackStopped ends as false even though stopPlayer
                            // may have set it to true.
                            stopPlayer(true);
                            NotificationHelper.getInstance().cancelNotification();
                            SysApplication.getInstance().playbackStopped = false;
                            break;

                        case "mobi.quarador.music.standard.STARTMUSICSERVICE":
                            initService();
                            break;

                        default:

                            // Every action not matched above, including PLAYSERVICE, first puts
                            // the service in the foreground with notification id 2.
                            when = System.currentTimeMillis();
                            @SuppressWarnings("deprecation")
                            Notification notification = new Notification(R.drawable.notzz_icon, "wf update service is running", when);
                            startForeground(2, notification);

                            // PLAYSERVICE auto-plays only when ads are not to be shown, the
                            // "articonStopMusic" extra is absent or false, and the package is
                            // official. A muted device stops playback, and an empty album does
                            // nothing.
                            if (actionString.equals("mobi.quarador.music.standard.PLAYSERVICE")) {
                                if (!SysApplication.getInstance().shouldShowAds()) {
                                    if (!intent.getBooleanExtra("articonStopMusic", false)) {
                                        if (SysApplication.getInstance().isOfficialPackage) {

                                            boolean isMute = AudioHelper.getInstance().isMuted(this);

                                            if (isMute) {
                                                //if we are on silent mode, stop music play completely
                                                stopPlayback();
                                            } else if (!(PlaylistManager.getInstance().albumSongsCount == 0)) {
                                                togglePlayPause();
                                            }
                                        }
                                    }
                                }
                            }

                            break;
                    }
                }

            } catch (Exception e) {
                // Exceptions are only logged; the method still returns START_STICKY.
                Log.e("MusicService", "onStartCommand - Exception: " + e);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent case above.
        return Service.START_STICKY;
    }

    /**
     * Pauses without releasing and refreshes the notification. Used for CHANGE_PAUSE and for the
     * muted-device case.
     */
    private void stopPlayback() {
        stopPlayer(false);
        NotificationHelper.getInstance().showNotification();
    }

    /**
     * release=true also frees the backend after pausing. Every path ends by setting the
     * notification button to "play".
     */
    private void stopPlayer(boolean release) {

        if (currentPlayer == null) {
            return;
        }

        // No backend is active, so nothing is paused; only the view model and the playbackStopped
        // flag change.
        if (currentPlayer == PlayerType.NONE) {
            SysApplication.getInstance().playMusicViewModel.setPlaying(false);

            SysApplication.getInstance().playbackStopped = true;

        } else if (currentPlayer == PlayerType.EXO) {
            playbackController.pause();

            if (release)
                playbackController.release();

            SysApplication.getInstance().playMusicViewModel.setPlaying(playbackController.isPlaying());

        } else if (currentPlayer == PlayerType.SPOTIFY) {

            SpotifyController.getDefault().pausePlayback();

            if (release)
                SpotifyController.getDefault().release();

            SysApplication.getInstance().playMusicViewModel.setPlaying(SpotifyController.getDefault().playing);
        }

        // update play control button
        NotificationHelper.getInstance().updatePlayButton("play");
    }

    /**
     * Called at the start of playSong. If the next track is the same resource, its file is gone,
     * so playSong decrypts it again.
     */
    private void deleteSongFile() {
        if (currentSongFile != null) {
            if (currentSongFile.exists()) {
                currentSongFile.delete();
            }
        }
    }

    /**
     * Telephone receiver
     */
    final class PhoneCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:

                    // The volume is captured at ring time so IDLE can decide whether resuming
                    // makes sense.
                    resumeState = AudioHelper.getInstance().getVolume(getApplicationContext());

                    boolean isCurrentMusicPlaying = false;

                    if (playbackController != null) {
                        if (playbackController.isPlaying()) {
                            isCurrentMusicPlaying = true;
                        }
                    }

                    if (isCurrentMusicPlaying) {
                        togglePlayPause();
                        callPausedState = 1;
                    }

                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:

                    resumeState = AudioHelper.getInstance().getVolume(getApplicationContext());

                    if (playbackController != null) {
                        if (playbackController.isPlaying()) {
                            // Skips the pause if ringing already paused playback, so a
                            // ring-then-answer call is recorded as 1, not 2.
                            if (callPausedState != 1) {
                                togglePlayPause();
                                callPausedState = 2;
                            }
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_IDLE:

                    // Resumes only playback this listener paused; music the user paused before the
                    // call keeps state 0 and stays paused.
                    if (callPausedState == 1 || callPausedState == 2) {

                        if (resumeState > 0) {
                            togglePlayPause();
                        }

                        callPausedState = 0;
                    }

                    break;
            }
        }

    }


    @Override
    public void onDestroy() {
        // Unregistering and removing the runnable stop EventBus delivery and progress ticks to a
        // destroyed service.
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(progressUpdater);
        // Both are null when initService never ran, because only it creates the listener.
        if (telephonyManager != null && phoneListener != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }


    private boolean playSpotifyTrack(String itemName) {
        // The shared ExoPlayer is released before Spotify starts, so the two backends don't play
        // at once.
        playbackController.release();

        SpotifyController spotify = SpotifyController.getDefault();
        boolean started;
        // Returns false when no Spotify player exists; callers then try tryAutoLogin and, failing
        // that, the preview URL.
        if (spotify.player == null) {
            started = false;
        } else {
            // Starts the given URI at index 0 and position 0 ms, using the controller as the
            // callback.
            spotify.player.playUri(spotify, itemName, 0, 0);
            started = true;
        }

        if (started) {
            setCurrentPlayer(PlayerType.SPOTIFY);
            // broadcast lyrics change
            sendBroadcast(new Intent(getPackageName() + ".LYRICSCHANGE"));
            // Removing before posting keeps only one updater chain running.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 1000);

            NotificationHelper.getInstance().updatePlayButton("pause");

            SysApplication.getInstance().playMusicViewModel.setPlaying(true);

            return true;
        } else
            return false;
    }

    private boolean playPreview(String previewUrl) {

        // An empty or null preview URL returns false so the caller can fall through to error
        // handling.
        if (TextUtils.isEmpty(previewUrl))
            return false;

        setCurrentPlayer(PlayerType.EXO);

        playbackController.sourceUri = previewUrl;
        startPlayback();
        // Must follow startPlayback, which resets previewType to NONE; setting it earlier would be
        // overwritten.
        playbackController.previewType = MusicPlayer.PreviewType.SPOTIFY_PREVIEW;
        playbackController.fadeIn();

        SysApplication.getInstance().playMusicViewModel.setPlaying(true);

        SpotifyController.getDefault().scheduleTrackReport();

        // remind login Spotify if needed
        if (SysApplication.getInstance().currentActivity instanceof MainActivity &&
                ForegroundTracker.instance.checkForegroundState()) {
            // Counts previews started while MainActivity is in the foreground. Previews 3, 7 and
            // 23 show the login reminder with reminderCount 1, 2 and 3; for example, the 7th
            // preview logs source "2".
            SpotifyController.getDefault().sessionCount++;

            new StringBuilder("previewCount = ").append(SpotifyController.getDefault().sessionCount);

            if (SpotifyController.getDefault().sessionCount == 3 ||
                    SpotifyController.getDefault().sessionCount == 7 ||
                    SpotifyController.getDefault().sessionCount == 23) {

                SpotifyReminderDialog dialog = new SpotifyReminderDialog();
                switch (SpotifyController.getDefault().sessionCount) {
                    case 3:
                        dialog.reminderCount = 1;
                        break;
                    case 7:
                        dialog.reminderCount = 2;
                        break;
                    case 23:
                        dialog.reminderCount = 3;
                        break;
                }

                // skipRequested suppresses both the analytics event and the dialog. The dialog
                // object above only supplies reminderCount for the log, because show is static.
                if (!SpotifyReminderDialog.skipRequested) {
                    SysApplication.getInstance().amplitudeClient.logEvent("SpotifyBoxShown", new EventParams().addParam("source", String.valueOf(dialog.reminderCount)));
                    SpotifyReminderDialog.show(SysApplication.getInstance().currentActivity);
                }
            }
        }

        // The "Play_Track_Spotify" entry in the client's instances map is created on first use;
        // later previews add Type=preview to the existing params.
        if (SysApplication.getInstance().amplitudeClient.instances.get("Play_Track_Spotify") == null)
            SysApplication.getInstance().amplitudeClient.instances.put("Play_Track_Spotify", new EventParams().addParam("Type", "preview"));
        else
            SysApplication.getInstance().amplitudeClient.instances.get("Play_Track_Spotify").addParam("Type", "preview");

        SysApplication.getInstance().amplitudeClient.logEvent("Spotify", new EventParams().addParam("Preview", PlaylistManager.getInstance().getPlayingSongName()));

        // Returns true for any non-empty URL; playback errors arrive later through the listener
        // set in startPlayback.
        return true;
    }

    /**
     * @param dir which song to play relative to the current one
     */
    private void playSong(SkipDirection dir) {
        // The order matters: clear the wait indicator, delete the previous decrypted file, stop
        // any playing backend, wait 200 ms, move the playlist cursor, resolve the source, then
        // start or hold.
        broadcastWaitEnabled();

        deleteSongFile();

        // Both backends are checked, so a Spotify track and an ExoPlayer track are each
        // interrupted before the cursor moves.
        if (playbackController.isPlaying()) {
            playbackController.play(true);
            NotificationHelper.getInstance().updatePlayButton("play");
        }
        if (SpotifyController.getDefault().playing) {
            SpotifyController.getDefault().pausePlayback();
            NotificationHelper.getInstance().updatePlayButton("play");
        }

        try {
            // Blocks the calling thread for 200 ms between stopping and switching; an interrupt is
            // only logged.
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            Log.e("MusicService", "InterruptedException - ex: " + ex);
        }

        new StringBuilder("playSong - dir: ").append(dir);

        // mustStay set to true by playNext or checkAndPlay means load the track without starting
        // it; UP and ASSIGNED never hold.
        boolean mustStay = false;
        switch (dir) {
            case UP:
                PlaylistManager.getInstance().playPrevious();
                break;
            case DOWN:
                mustStay = PlaylistManager.getInstance().playNext();
                break;
            case ASSIGNED:
                PlaylistManager.getInstance().reportTrackTap();
                break;
            case NONE:
                mustStay = PlaylistManager.getInstance().checkAndPlay();
                break;
        }

        PlaylistManager.SongType type = PlaylistManager.getInstance().getSongType();

        // EXO is assumed before the song type is known; the Spotify branch overrides it in
        // playSpotifyTrack, or keeps EXO through playPreview.
        setCurrentPlayer(PlayerType.EXO);
        playMode = PlayMode.BASIC;

        String sourceUri;

        if (type == PlaylistManager.SongType.SONG_TYPE_ID) {
            int songID = PlaylistManager.getInstance().getCurrentSongId();
            // -1 means there is no current song, and MusicPlayer then keeps whatever sourceUri it
            // held before.
            if (songID != -1) {

                // The file is named after the resource entry, so entry "track01" becomes
                // files/track01.mp3; it is decrypted only when that file is missing.
                String mp3Name = getResources().getResourceEntryName(songID) + ".mp3";
                String filepath = getFilesDir() + "/" + mp3Name;

                currentSongFile = new File(filepath);

                if (!currentSongFile.exists()) {
                    AESDecrypt.getInstance().decryptMp3(songID);
                }

                sourceUri = Uri.fromFile(new File(filepath)).toString();

                playbackController.sourceUri = sourceUri;
            }

        } else if (type == PlaylistManager.SongType.SONG_TYPE_URI) {
            String kind = PlaylistManager.getInstance().getCurrentSongKind();
            String itemName = PlaylistManager.getInstance().getCurrentSongUri();

            // Kind "3" goes to Spotify: the SDK player first, then auto-login, whose outcome
            // arrives as an AuthEvent, then the preview, then failure handling. The early return
            // skips the mustStay and startPlayback steps below.
            if ("3".equals(kind)) {

                if (!playSpotifyTrack(itemName)) {
                    if (!SpotifyController.getDefault().tryAutoLogin()) {
                        String preview = PlaylistManager.getInstance().getCurrentSongPreview();
                        if (!playPreview(preview)) {
                            // just handle failure
                            handlePlaybackError(true);
                        }
                    }
                }
                return;
            } else if (itemName.startsWith("http://") || itemName.startsWith("https://")) {
                //Uri is remote
                String path = PlaylistManager.getInstance().getCurrentSongFilePath();
                if (!TextUtils.isEmpty(path)) {
                    sourceUri = Uri.parse(path).toString();
                    playbackController.sourceUri = sourceUri;
                }
            } else {
                sourceUri = Uri.fromFile(new File(itemName)).toString();

                playbackController.sourceUri = sourceUri;
            }
        }

        if (mustStay) {

            if (playbackController.isPlaying()) {
                playbackController.play(false);
            }

            // update play control button
            NotificationHelper.getInstance().updatePlayButton("play");

            // Holding the track also stops the progress ticks, so the seek bar stays frozen until
            // playback starts again.
            handler.removeCallbacks(progressUpdater);

        } else {
            startPlayback();
            playbackController.fadeIn();
        }
    }

    private void startPlayback() {

        // A new listener replaces the previous one on each start, so errors and track ends always
        // refer to the current track.
        playbackController.listener = new MusicPlayer.PlayerListener() {
            @Override
            public void onError() {
                Log.e("MusicService", "setAndStartPlay - onError");
                handlePlaybackError(true);
            }

            @Override
            public void onStateChanged(int state) {

                // state 5: the track has finished, move on
                if (state == 5) {
                    // A finished track goes through handlePlaybackError(false), which never marks
                    // a failure and simply plays the next track.
                    handlePlaybackError(false);
                }
            }
        };

        playbackController.play(true);
        playbackController.previewType = MusicPlayer.PreviewType.NONE;
        // The bar is reset to 0 right away; the first real position follows 1000 ms later from
        // progressUpdater.
        EventBus.getDefault().post(progressEvent.withProgress(0));
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 1000);

        SysApplication.getInstance().playMusicViewModel.setPlaying(true);

        // The current lyric id is stored before the LYRICSCHANGE broadcast, so receivers can read
        // it when they react.
        PreferenceManager.getDefaultSharedPreferences(SysApplication.getInstance())
                .edit().putInt("lyrics", PlaylistManager.getInstance().getPlayingLyricId()).apply();
        // broadcast lyrics change
        sendBroadcast(new Intent(getPackageName() + ".LYRICSCHANGE"));
        NotificationHelper.getInstance().updatePlayButton("pause");
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SeekBarEvent event) {

        // Only the two touch actions are handled; the service's own setMaxProgress and progress
        // posts reach this subscriber and fall through.
        switch (event.action) {
            case seekBarStartTouch:
                if (handler != null) {
                    // Stopping the ticks while the user drags keeps the updater from moving the
                    // bar under their finger.
                    handler.removeCallbacks(progressUpdater);
                }
                break;

            case seekBarStopTouch:
                SeekBar seekBar = event.seekBar;

                if (seekBar == null) {
                    //to avoid crash
                    return;
                }

                if (handler != null) {
                    handler.removeCallbacks(progressUpdater);

                    if (currentPlayer == PlayerType.EXO) {
                        if (playMode == PlayMode.BASIC) {
                            // The bar's progress is taken as milliseconds, which matches the max
                            // progress set from the track duration.
                            int progress = seekBar.getProgress();
                            if (playbackController.exoPlayer != null) {
                                playbackController.exoPlayer.seekTo(progress);
                            }
                        }

                    } else if (currentPlayer == PlayerType.SPOTIFY) {
                        int progress = seekBar.getProgress();
                        // A Spotify seek to 0 is sent as 1 ms.
                        if (progress == 0)
                            progress = 1;
                        SpotifyController spotify = SpotifyController.getDefault();
                        if (spotify.player != null) {
                            spotify.player.seekToPosition(spotify, progress);
                        }
                    }

                    // Ticks resume one second after the seek, whichever backend was sought.
                    handler.postDelayed(progressUpdater, 1000);
                }

                break;
        }
    }

    private void broadcastWaitEnabled() {
        // Sent through LocalBroadcastManager, so only receivers in this process get
        // "notify_enable_wait" with enabled=false.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("notify_enable_wait").putExtra("enabled", false));
    }

    private static void setCurrentPlayer(PlayerType player) {
        new StringBuilder("setCurrentPlayer - player: ").append(player);
        // Static state, so the value outlives the service instance and is seen by every caller of
        // getCurrentPlayer.
        currentPlayer = player;
    }

    public static PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    private void handlePlaybackError(boolean isCurrentPlayFailed) {

        // Only real failures are marked; track ends and END_OF_CONTEXT skip without marking.
        if (isCurrentPlayFailed)
            PlaylistManager.getInstance().setCurrentFailed(true);

        // Once every album song is marked failed, skipping stops instead of looping, and the flags
        // are cleared. For example, with 3 songs the third consecutive failure ends here rather
        // than calling playNext.
        if (isCurrentPlayFailed && PlaylistManager.getInstance().isAllAlbumSongsFailed()) {
            SysApplication.getInstance().playMusicViewModel.setPlaying(false);
            NotificationHelper.getInstance().updatePlayButton("play");
            PlaylistManager.getInstance().clearFailedFlags();
            // A Spotify track retries the same chain as playSong, but its last step shows the
            // login reminder instead of reporting a failure.
            if ("3".equals(PlaylistManager.getInstance().getCurrentSongKind())) {
                if (!playSpotifyTrack(PlaylistManager.getInstance().getCurrentSongUri())) {
                    if (!SpotifyController.getDefault().tryAutoLogin()) {
                        String preview = PlaylistManager.getInstance().getCurrentSongPreview();
                        if (!playPreview(preview)) {
                            SpotifyReminderDialog.show(SysApplication.getInstance().currentActivity);
                        }
                    }
                }
            }
        } else
            playNext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the RUNNING_CRITICAL level acts: the helper's notification is cancelled, then every
        // notification posted by this app.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {

            Object service = getSystemService(Context.NOTIFICATION_SERVICE);
            if (service instanceof NotificationManager) {
                NotificationHelper.getInstance().cancelNotification();

                NotificationManager nm = (NotificationManager) service;
                nm.cancelAll();
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AuthEvent event) {
        AuthEvent.AuthResult result = event.result;

        new StringBuilder("onSpotifyLoginEvent - type: ").append(result);

        // These results come from the auto-login started in playSong or handlePlaybackError. A
        // failed auth falls back to the preview, a successful one retries the Spotify URI, and
        // each failure leads to handlePlaybackError.
        switch (result) {

            case AUTH_NG:
            case LOGIN_NG:
                String preview = PlaylistManager.getInstance().getCurrentSongPreview();
                if (!playPreview(preview))
                    handlePlaybackError(true);
                break;

            case AUTH_OK:
            case LOGIN_OK:
                if (!playSpotifyTrack(PlaylistManager.getInstance().getCurrentSongUri()))
                    handlePlaybackError(true);
                break;

            case ERROR_PLAYBACK:
                handlePlaybackError(true);
                break;

            case END_OF_CONTEXT:
                // The end of the Spotify context counts as a normal track end, so it moves to the
                // next track without marking a failure.
                handlePlaybackError(false);
                break;
        }
    }
}
