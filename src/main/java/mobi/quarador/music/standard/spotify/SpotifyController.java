/*
 * Runs Spotify login and playback as a lazily created singleton. initialize must run first: it
 * stores the activity, client id, handler and AudioManager that later calls use. Login flows from
 * startLogin through the Spotify login activity to onLoginResult, which builds the player. The
 * player reports back through the SDK callbacks here, and outcomes reach the rest of the app as
 * AuthEvent posts on the EventBus. Audio focus changes pause and resume playback through the inner
 * listener, and each track change schedules a delayed analytics report.
 */
package mobi.quarador.music.standard.spotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import com.milevio.EventParams;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.AuthEvent;
import mobi.quarador.music.standard.util.ForegroundTracker;
import mobi.quarador.music.standard.util.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

public final class SpotifyController implements
        ConnectionStateCallback, Player.NotificationCallback, Player.OperationCallback {
    private static SpotifyController instance;
    /**
     * Redirect URI named in the login request; the login activity returns to it.
     */
    private static String redirectUri = "spotifyiossdkexample://";
    public Activity activity;
    public String accessToken;
    public boolean playing;
    public SpotifyPlayer player;
    public String clientId;
    public int sessionCount;
    private PlayMode mode;
    private Handler handler;
    /**
     * Numbers of track reports made in foreground and in background since initialize. Each report
     * carries the running count, not 1.
     */
    private int foregroundTicks;
    private int backgroundTicks;

    private AudioManager audioManager;
    private AudioFocusListener focusListener = new AudioFocusListener();
    /**
     * Set only by the focus listener, so it stays NONE until the listener first fires, and the
     * first play event then requests focus.
     */
    private FocusState focusState = FocusState.NONE;
    /**
     * True only after a focus loss paused playing audio, so a later gain resumes it. A pause made
     * any other way is not undone by a gain.
     */
    private boolean pausedByFocus = false;

    private SpotifyController() {
    }

    public static SpotifyController getInstance() {
        if (instance == null) {
            instance = new SpotifyController();
        }
        return instance;
    }

    public static SpotifyController getDefault() {
        return getInstance();
    }

    /**
     * Must run before the other instance methods, which use the activity, handler and audioManager
     * set here. It resets playing and the counters but leaves any existing player alone.
     */
    public final void initialize(Activity activity) {
        this.activity = activity;

        this.clientId = RemoteConfigHolder.config.misc.spotifyClientId;

        StringBuilder sb1 = new StringBuilder();
        sb1.append("setActivity - clientId: ").append(this.clientId);

        this.handler = new Handler();

        this.playing = false;
        this.backgroundTicks = 0;
        this.foregroundTicks = 0;
        this.sessionCount = 0;

        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public static boolean isSpotifyInstalled() {
        return SysApplication.getInstance().isPackageInstalled("com.spotify.music");
    }

    public final boolean isLoggedIn() {
        return this.player != null && this.player.isLoggedIn();
    }

    private void postAuthStatus() {
        AuthEvent postEvent = new AuthEvent(player == null ? AuthEvent.AuthResult.AUTH_NG : AuthEvent.AuthResult.AUTH_OK);
        EventBus.getDefault().post(postEvent);
    }

    /**
     * With the Spotify app installed, it always starts an app-mode login. Without the app, it
     * needs a stored token saved in web mode. It returns false when neither holds and starts
     * nothing.
     */
    public final boolean tryAutoLogin() {
        this.accessToken = readAccessToken();
        if (isSpotifyInstalled()) {
            startLogin(PlayMode.MODE_FROM_APP);
            return true;
        } else if (hasToken() && "From_Web".equals(readTokenMode())) {
            startLogin(PlayMode.MODE_FROM_WEB);
            return true;
        } else {
            return false;
        }
    }

    /**
     * mode is kept so onLoggedIn can save it with the token. The answer comes back through
     * onLoginResult with request code 103, which the hosting activity has to pass on.
     */
    public final void startLogin(PlayMode mode) {
        this.mode = mode;

        AuthenticationRequest authRequest = new AuthenticationRequest.Builder(
                this.clientId, AuthenticationResponse.Type.TOKEN, redirectUri)
                .setScopes(new String[]{"user-read-private",
                        "playlist-read", "playlist-read-private", "streaming"})
                .build();

        // 103 tags this request; onLoginResult ignores results with any other code.
        AuthenticationClient.openLoginActivity(this.activity, 103, authRequest);
    }

    /**
     * The answer of the login that startLogin opened: a token makes the player, which logs in with
     * it and reports to onLoggedIn; any other answer is a failed login.
     */
    public final void onLoginResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 103) {
            return;
        }
        AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);
        if (response.getType() == AuthenticationResponse.Type.TOKEN) {
            this.accessToken = response.getAccessToken();
            // Spotify.getPlayer registers this controller as the owner; release later passes the
            // same owner to destroyPlayer.
            this.player = Spotify.getPlayer(new Config(this.activity, this.accessToken, this.clientId), this, new PlayerInitObserver(this));
        } else {
            EventBus.getDefault().post(new AuthEvent(AuthEvent.AuthResult.LOGIN_NG));
        }
    }

    /**
     * Pauses and detaches the player, cancels a pending track report, gives up audio focus, then
     * destroys the players held for this owner. Any exception is logged and swallowed, so the
     * steps after it are skipped. For example, calling this before initialize hits the null
     * handler.
     */
    public final void release() {
        try {
            // For a player already shut down, this block is skipped, the player field keeps its
            // reference, and the cleanup below still runs.
            if (this.player != null && !this.player.isShutdown()) {
                this.player.pause(this);
                this.player.removeConnectionStateCallback(this);
                this.player.removeNotificationCallback(this);
                this.player = null;
            }
            this.handler.removeCallbacks(this.reportTask);

            this.audioManager.abandonAudioFocus(this.focusListener);

            Spotify.destroyPlayer(this);
        } catch (Exception ex) {
            Log.e("SpotifyMusic", "release - ex: " + ex);
        }
    }

    /**
     * With no player, it posts AUTH_NG and does nothing else. Otherwise it flips on the local
     * playing flag, which is set here at once and again when the SDK's play or pause event
     * arrives.
     */
    public final void togglePlayback() {
        if (this.player == null) {
            postAuthStatus();
            return;
        }
        if (playing) {
            this.player.pause(this);
            this.playing = false;
        } else {
            this.player.resume(this);
            this.playing = true;
        }
    }

    /**
     * playing is cleared even with no player, so after this call the flag is always false.
     */
    public final void pausePlayback() {
        if (this.player != null) {
            this.player.pause(this);
        }
        this.playing = false;
    }

    /**
     * Saves the token and its mode so tryAutoLogin can reuse them, then posts LOGIN_OK. commit
     * writes synchronously, so the values are stored before the event goes out.
     */
    @Override
    public final void onLoggedIn() {
        String accessToken = this.accessToken;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("spotifyAccessToken", accessToken);
        // A mode that was never set is not MODE_FROM_APP, so it is saved as From_Web.
        editor.putString("spotifyAccessTokenMode",
                this.mode == PlayMode.MODE_FROM_APP ? "From_App" : "From_Web");
        editor.commit();

        AuthEvent postEvent = new AuthEvent(AuthEvent.AuthResult.LOGIN_OK);
        EventBus.getDefault().post(postEvent);
    }

    @Override
    public final void onLoggedOut() {
    }

    @Override
    public final void onLoginFailed(com.spotify.sdk.android.player.Error error) {
        StringBuilder builder = new StringBuilder();
        builder.append("Login failed - error: ").append(error);

        AuthEvent postEvent = new AuthEvent(AuthEvent.AuthResult.LOGIN_NG);
        EventBus.getDefault().post(postEvent);
    }

    @Override
    public final void onTemporaryError() {
    }

    @Override
    public final void onConnectionMessage(String s) {
    }

    @Override
    public final void onPlaybackEvent(PlayerEvent playerEvent) {
        StringBuilder builder = new StringBuilder();
        builder.append("Playback event received: ").append(playerEvent.name());

        switch (playerEvent) {
            case kSpPlaybackNotifyPlay:
                this.playing = true;

                // focusState changes only in the listener, so the request repeats on every play
                // event until the listener has reported a gain.
                if (this.focusState != FocusState.FOCUSED) {
                    this.audioManager
                            .requestAudioFocus(this.focusListener,
                                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
                break;

            case kSpPlaybackNotifyPause:
                this.playing = false;
                break;

            // Restarts the 5-second report timer, then marks the pending Play_Track_Spotify
            // parameters as a full play, creating them if no report is pending.
            case kSpPlaybackNotifyTrackChanged:
                SpotifyController.getInstance().scheduleTrackReport();
                if (SysApplication.getInstance().amplitudeClient.instances.get("Play_Track_Spotify") == null) {
                    SysApplication.getInstance().amplitudeClient.instances.put("Play_Track_Spotify", new EventParams().addParam("Type", "full"));
                } else {
                    SysApplication.getInstance().amplitudeClient.instances.get("Play_Track_Spotify").addParam("Type", "full");
                }
                // Logged at once, separately from the delayed Play_Track_Spotify report.
                SysApplication.getInstance().amplitudeClient.logEvent("Spotify", new EventParams().addParam("Premium", PlaylistManager.peekInstance().getPlayingSongName()));
                break;
            case kSpPlaybackNotifyTrackDelivered:
                // The end of a delivered track reaches listeners as END_OF_CONTEXT.
                AuthEvent postEvent2 = new AuthEvent(AuthEvent.AuthResult.END_OF_CONTEXT);
                EventBus.getDefault().post(postEvent2);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onPlaybackError(com.spotify.sdk.android.player.Error error) {
        StringBuilder builder = new StringBuilder();
        builder.append("Playback error received: ").append(error.name());

        AuthEvent postEvent = new AuthEvent(AuthEvent.AuthResult.ERROR_PLAYBACK);
        EventBus.getDefault().post(postEvent);
    }

    /**
     * Removing first keeps at most one report pending. With changes at 0 s and 2 s, the first
     * report is cancelled and one report fires at 7 s, using the parameter set both changes
     * filled.
     */
    public final void scheduleTrackReport() {
        this.handler.removeCallbacks(this.reportTask);
        this.handler.postDelayed(this.reportTask, 5000L);
    }

    // Logs the pending track event with a foreground or background counter, then clears it
    private Runnable reportTask = new Runnable() {
        @Override
        public final void run() {
            // The counter is raised before it is attached, so the first foreground report carries
            // 1.
            if (ForegroundTracker.instance.checkForegroundState()) {
                foregroundTicks++;
                SysApplication.getInstance().amplitudeClient.instances.get("Play_Track_Spotify").addParam("Foreground", foregroundTicks);
            } else {
                backgroundTicks++;
                SysApplication.getInstance().amplitudeClient.instances.get("Play_Track_Spotify").addParam("Background", backgroundTicks);
            }

            SysApplication.getInstance().amplitudeClient.logEvent("Play_Track_Spotify", SysApplication.getInstance().amplitudeClient.instances.get("Play_Track_Spotify"));
            // Removed after logging, so the next track change starts a new parameter set.
            SysApplication.getInstance().amplitudeClient.instances.remove("Play_Track_Spotify");
        }
    };

    /**
     * TextUtils.isEmpty treats null and empty alike as no token.
     */
    private boolean hasToken() {
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * Reads the activity's default preferences, the same store onLoggedIn writes.
     */
    private String readAccessToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        return prefs.getString("spotifyAccessToken", "");
    }

    private String readTokenMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        return prefs.getString("spotifyAccessTokenMode", "");
    }

    /**
     * Failure callback for the pause and resume calls. kSpErrorNotActiveDevice is only logged; any
     * other error also posts AUTH_NG.
     */
    @Override
    public final void onError(com.spotify.sdk.android.player.Error error) {
        StringBuilder builder = new StringBuilder();
        builder.append("ERROR:").append(error);
        Log.e("SpotifyMusic", builder.toString());

        if (error == com.spotify.sdk.android.player.Error.kSpErrorNotActiveDevice) {
            return;
        }

        AuthEvent postEvent = new AuthEvent(AuthEvent.AuthResult.AUTH_NG);
        EventBus.getDefault().post(postEvent);
    }

    @Override
    public final void onSuccess() {
    }

    /**
     * Both loss states pause playback the same way; they differ only in the value recorded.
     */
    enum FocusState {
        NONE,
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED
    }

    /**
     * Registered by requestAudioFocus in onPlaybackEvent and removed by abandonAudioFocus in
     * release.
     */
    final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public final void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.FOCUSED;

                    // Resumes only when a focus loss caused the pause and playback is still
                    // stopped. The notification and view model are set to playing to match.
                    if (pausedByFocus) {
                        if (!playing) {
                            SpotifyController.getDefault().togglePlayback();

                            NotificationHelper.getInstance().updatePlayButton("pause");
                            NotificationHelper.getInstance().showNotification();

                            SysApplication.getInstance().playMusicViewModel.setPlaying(true);
                        }
                        // Cleared even if playback had already restarted, so one loss leads to at
                        // most one automatic resume.
                        pausedByFocus = false;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusState = FocusState.NO_FOCUS_NO_DUCK;
                    pauseForFocusLoss();
                    break;

                // Ducking is allowed here, but playback is paused just as for a full loss.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.NO_FOCUS_CAN_DUCK;
                    pauseForFocusLoss();
                    break;
            }
        }

        /**
         * Acts only while playing, and only then sets pausedByFocus. A loss while already paused
         * leaves the flag as it was, so a gain does not start playback stopped by other means.
         */
        private void pauseForFocusLoss() {
            if (playing) {
                SpotifyController.getDefault().togglePlayback();

                NotificationHelper.getInstance().updatePlayButton("play");
                NotificationHelper.getInstance().showNotification();

                SysApplication.getInstance().playMusicViewModel.setPlaying(false);

                pausedByFocus = true;
            }
        }

    }

    /**
     * Saved with the token as From_App or From_Web. Without the Spotify app installed,
     * tryAutoLogin restores only the web mode.
     */
    public enum PlayMode {
        MODE_FROM_APP,
        MODE_FROM_WEB
    }
}
