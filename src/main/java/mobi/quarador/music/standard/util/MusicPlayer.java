/*
 * Singleton wrapper around ExoPlayer's DemoPlayer that streams sourceUri and cooperates with
 * Android audio focus. play toggles or rebuilds playback, and preparePlayer creates the player
 * lazily and starts it. onStateChanged reacts to player states: buffering arms a timeout that
 * rebuilds the player, ready requests focus, and idle releases the player. AudioFocusListener
 * pauses on focus loss and resumes on regain, updating the notification and the play view model.
 * init must run before initControls, and initControls before any path that touches audioManager or
 * mediaController. Timed work runs on the one Handler created with the instance.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;

import com.google.android.exoplayer.util.Util;

import quarador.android.a637.R;

import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

public final class MusicPlayer implements com.google.android.exoplayer.demo.player.DemoPlayer.Listener {

  public com.google.android.exoplayer.demo.player.DemoPlayer exoPlayer;
  private AudioManager audioManager;
  private AudioFocusListener focusListener = new AudioFocusListener();
  /**
   * Last focus change seen; the ready state requests focus again only when this is not FOCUSED.
   */
  FocusState focusState = FocusState.NONE;
  /**
   * Set only when a focus loss actually paused playback, so regaining focus resumes only what was
   * playing.
   */
  boolean resumeAfterFocus = false;

  public static MusicPlayer instance;

  private MusicPlayer() {}

  public static MusicPlayer getInstance() {
    if (instance == null) {
      instance = new MusicPlayer();
    }
    return instance;
  }

  public enum FocusState {
    NONE,
    NO_FOCUS_NO_DUCK,
    NO_FOCUS_CAN_DUCK,
    FOCUSED
  }

  public enum PreviewType {
    NONE,
    SPOTIFY_PREVIEW
  }

  private Context context;
  private MediaController mediaController;
  public String sourceUri;
  /**
   * Seek target for a newly built player; stopPlayer resets it to 0.
   */
  private long position;
  /**
   * True between creating a player and calling prepare, so prepare runs once per player instance.
   */
  private boolean prepared;
  public PlayerListener listener;
  public PreviewType previewType;

  public final void init(Context context) {
    this.context = context.getApplicationContext();
  }

  public final void initControls() {
    mediaController = new MediaController(context);
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public final boolean isPlaying() {
    if (exoPlayer != null && exoPlayer.getPlayerControl() != null) {
      final boolean playing = exoPlayer.getPlayerControl().isPlaying();
      return playing;
    }
    new StringBuilder("isPlaying - false - player: ").append(exoPlayer);
    return false;
  }

  /**
   * While set, buffering and ready states turn playWhenReady off and return before the listener is
   * told; play clears it.
   */
  private boolean resumePending;

  @Override
  public final void onStateChanged(boolean playWhenReady, int playbackState) {
    String msg = "playWhenReady: " + playWhenReady + ", playbackState: ";
    switch (playbackState) {
      // Idle releases and nulls the player, so the next play builds a fresh one.
      case 1:
        new StringBuilder(1).append(msg).append("idle");
        stopPlayer();
        break;
      case 3:
        new StringBuilder(1).append(msg).append("buffering");
        if (resumeIfPending()) return;
        // Each buffering report arms a 5000 ms timeout; only the ready state or stopPlayer cancels
        // it.
        handler.postDelayed(bufferTimeoutTask, 5000);
        break;
      case 4:
        new StringBuilder(1).append(msg).append("ready");
        handler.removeCallbacks(bufferTimeoutTask);
        if (resumeIfPending()) return;
        if (playWhenReady) {
          PlaylistManager.peekInstance().setCurrentFailed(false);
          if (focusState != FocusState.FOCUSED) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
          }
        }
        break;
      case 2:
        new StringBuilder(1).append(msg).append("preparing");
        break;
      case 5:
        new StringBuilder(1).append(msg).append("ended");
        break;
      default:
        new StringBuilder(1).append(msg).append("unknown");
        break;
    }
    if (listener != null) {
      listener.onStateChanged(playbackState);
    }
  }

  public interface PlayerListener {
    void onStateChanged(int state);
    void onError();
  }

  private boolean resumeIfPending() {
    if (resumePending) {
      exoPlayer.setPlayWhenReady(false);
      return true;
    }
    return false;
  }

  @Override
  public final void onError(Exception e) {
    Log.e("MusicExoPlayer", "onError - Exception: " + e);
    // The error toast text depends on the remote subscription flag; the listener is told either
    // way.
    if (RemoteConfigHolder.config.subscription.enableMusicTabForSubscriptionListen) {
      ToastUtil.makeToastFromResource(context, R.string.MusicErrorFailToDownload,
          Toast.LENGTH_SHORT).show();
    } else {
      ToastUtil.makeToastFromResource(context, R.string.err_playlist_streaming_error,
          Toast.LENGTH_SHORT).show();
    }
    if (listener != null) {
      listener.onError();
    }
  }

  public final void pause() {
    exoPlayer.getPlayerControl().pause();
  }

  final void stopPlayer() {
    // a buffering timeout still pending would start the released player again
    handler.removeCallbacks(bufferTimeoutTask);
    if (exoPlayer != null) {
      position = 0;
      exoPlayer.release();
      exoPlayer = null;
    }
  }

  public final void release() {
    stopPlayer();
    audioManager.abandonAudioFocus(focusListener);
    focusState = FocusState.NONE;
  }

  public Handler handler = new Handler();

  /**
   * With prepare false, it pauses a playing player, otherwise it resumes or builds one. With
   * prepare true, it tears the player down and rebuilds from sourceUri.
   */
  public final void play(boolean prepare) {
    resumePending = false;
    if (!prepare) {
      if (isPlaying()) {
        pause();
        return;
      }
      preparePlayer();
    } else {
      stopPlayer();
      preparePlayer();
    }
  }

  private void preparePlayer() {
    try {
      if (exoPlayer == null) {
        // The listener is registered before prepare, so every state change reaches onStateChanged.
        exoPlayer = new com.google.android.exoplayer.demo.player.DemoPlayer(createSourceFactory());
        exoPlayer.addListener(this);
        exoPlayer.seekTo(position);
        prepared = true;
        mediaController.setMediaPlayer(exoPlayer.getPlayerControl());
        mediaController.setEnabled(true);
      }
      if (prepared) {
        exoPlayer.prepare();
        prepared = false;
      }
      // Called on every path, which is how a paused existing player resumes.
      exoPlayer.setPlayWhenReady(true);
    } catch (Exception ex) {
      Log.e("MusicExoPlayer", "preparePlayer - ex: " + ex);
    }
  }

  private com.google.android.exoplayer.demo.player.DemoPlayer.RendererBuilder createSourceFactory() {
    String userAgent = Util.getUserAgent(context, "escapex ExoPlayer");
    return new com.google.android.exoplayer.demo.player.ExtractorRendererBuilder(context, userAgent, Uri.parse(sourceUri));
  }

  // restarts playback when buffering takes too long
  private Runnable bufferTimeoutTask = new Runnable() {
    @Override
    public void run() {
      // Rebuilds from scratch; play(true) calls stopPlayer again, which is then a no-op because
      // the player is already null.
      stopPlayer();
      play(true);
    }
  };

  /**
   * Ramps the volume from 0 up to the stream-volume fraction in 100 ms steps over 3000 ms. With
   * the stream at 10 of 15, vol is about 0.667; the first step sets about 0.022 and the thirtieth
   * reaches 0.667. It does nothing when the stream is muted.
   */
  public final void fadeIn() {
    if (exoPlayer == null) {
      return;
    }

    final int duration = 3000;
    float vol = getVolumeFraction();
    if (vol == 0) {
      return;
    }

    handler.postDelayed(new Runnable() {
      private float elapsedMs = 0;
      private float fadeVolume = 0;

      @Override
      public void run() {
        elapsedMs += 100;
        fadeVolume = vol * elapsedMs / duration;
        if (exoPlayer != null) {
          exoPlayer.setVolume(fadeVolume);
        }
        if (elapsedMs < duration) {
          handler.postDelayed(this, 100);
        }
      }
    }, 100);
  }

  /**
   * Lowers the volume to 0 in 100 ms steps over duration ms.
   */
  public final void fadeOut(final int duration) {
    // With duration 500 and vol 0.8, the steps set 0.64, 0.48, 0.32, 0.16 and 0. With duration
    // 250, the third step computes a negative value, which Math.max clamps to 0.
    if (exoPlayer == null || duration <= 0) {
      return;
    }
    final float vol = getVolumeFraction();
    handler.postDelayed(new Runnable() {
      private float elapsedMs = 0;

      @Override
      public void run() {
        elapsedMs += 100;
        if (exoPlayer != null) {
          exoPlayer.setVolume(Math.max(0f, vol * (1 - elapsedMs / duration)));
        }
        if (elapsedMs < duration) {
          handler.postDelayed(this, 100);
        }
      }
    }, 100);
  }

  /**
   * Current music stream index over its maximum, for example 7 of 15 gives about 0.47.
   */
  public final float getVolumeFraction() {
    return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        // Resumes only when a focus loss paused playback, then clears the flag so a later gain
        // does nothing.
        case AudioManager.AUDIOFOCUS_GAIN:
          focusState = FocusState.FOCUSED;
          if (resumeAfterFocus) {
            if (!isPlaying()) {
              play(false);
              NotificationHelper.getInstance().updatePlayButton("pause");
              NotificationHelper.getInstance().showNotification();
              SysApplication.getInstance().playMusicViewModel.setPlaying(true);
            }
            resumeAfterFocus = false;
          }
          break;
        // All three loss kinds pause playback; even the can-duck case pauses rather than lowering
        // the volume.
        case AudioManager.AUDIOFOCUS_LOSS:
          focusState = FocusState.NO_FOCUS_NO_DUCK;
          pauseForFocusLoss();
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          focusState = FocusState.NO_FOCUS_NO_DUCK;
          pauseForFocusLoss();
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          focusState = FocusState.NO_FOCUS_CAN_DUCK;
          pauseForFocusLoss();
          break;
      }
    }

    /**
     * play(false) on a playing player acts as a pause; nothing changes when playback is already
     * stopped.
     */
    private void pauseForFocusLoss() {
      if (isPlaying()) {
        play(false);
        NotificationHelper.getInstance().updatePlayButton("play");
        NotificationHelper.getInstance().showNotification();
        SysApplication.getInstance().playMusicViewModel.setPlaying(false);
        resumeAfterFocus = true;
      }
    }
  }
}
