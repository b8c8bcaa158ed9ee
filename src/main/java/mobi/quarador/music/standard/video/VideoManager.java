/*
 * Process-wide singleton that owns the current PlayerVideoView, its controls and the playback
 * flags shared by the video views and listeners. getVideoView(id) binds the view to feedId and
 * builds a new one whenever the id changes. stopPlayback sets feedId to -1, so the next lookup
 * rebuilds the view at the old position. setMuted drives the volume, the mute icon and audio
 * focus, and AudioFocusListener mutes on focus loss and unmutes on regain. setContext must run
 * before requestAudioFocus or attachControls, which use appContext.
 */
package mobi.quarador.music.standard.video;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import quarador.android.a637.R;

import mobi.quarador.music.articon.RealTimeMessageUtil;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;

public class VideoManager {

    private static final String TAG = "EMVideoManager";

    /**
     * volatile, so the double-checked creation in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile VideoManager instance;

    public boolean fullscreen;
    public boolean wasPlaying;
    public boolean fillScreen;
    public boolean interceptTouches;
    /**
     * -1 means no feed is bound; getVideoView then carries the old view's position into the next
     * id.
     */
    public long feedId;
    public PlayerVideoView videoView;
    /**
     * Set by EscapeExoVideoView on size changes. Both start at 0, so isPortrait and isSquare are
     * true until the first size report.
     */
    int videoWidth;
    int videoHeight;
    boolean muted;
    public String audioUrl;
    private VideoControls controls;
    private boolean audioRegistered;
    private Context appContext;
    public Activity activity;
    public EscapeExoVideoView exoView;
    public String currentUri;
    public String videoUrl;
    public boolean isVideoPrepared;
    public boolean needAudioFocus;
    /**
     * One listener instance, so abandonAudioFocus removes the same object that requestAudioFocus
     * registered.
     */
    private AudioFocusListener focusListener = new AudioFocusListener();
    private FocusState focusState = FocusState.NONE;
    /**
     * Set when focus loss muted a playing video; cleared on the next focus gain that it applies
     * to.
     */
    private boolean resumeAfterFocus = false;

    private VideoManager() {
    }

    public static VideoManager obtain() {
        return getInstance();
    }

    public final void setContext(Context ctx) {
        // Keeps only the application context, not the caller's Activity or other context.
        appContext = ctx.getApplicationContext();
    }

    public static VideoManager getInstance() {
        // The outer test skips locking once the instance exists; the inner test stops two threads
        // that both saw null from each creating one.
        if (instance == null) {
            synchronized (VideoManager.class) {
                if (instance == null) {
                    instance = new VideoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Clears flags only; videoView and controls are kept. With audioRegistered false, the next
     * registerAudio subscribes again.
     */
    public final void reset() {
        //reset flags
        muted = false;
        audioRegistered = false;
        feedId = -1;
    }

    public final void stopPlayback() {
        feedId = -1;
        pauseVideo();
    }

    public final void release() {
        stopPlayback();
        releaseView();
        feedId = -1;
        // Drops the singleton: the next getInstance builds a fresh manager with default fields,
        // while holders of the old reference keep using the released one.
        instance = null;
    }

    private void releaseView() {
        if (videoView != null) {
            // Cleared here, so onResume does not autoplay a released view.
            wasPlaying = false;
            videoView.release();
        }
    }

    /**
     * The previous view goes through releaseView first. Release on detach is turned off, so
     * releaseView is the path that calls release() on the old view.
     */
    final PlayerVideoView createVideoView() {
        releaseView();
        try {
            Context ctx = SysApplication.getInstance().getApplicationContext();

            videoView = new PlayerVideoView(ctx);
            videoView.setReleaseOnDetachFromWindow(false);

            // On completion the same view restarts, so videos loop.
            videoView.setOnCompletionListener(this::handleCompletion);
        } catch (Exception ex) {
            Log.e(TAG, "createVideoView - ex: " + ex);
        }
        return videoView;
    }

    private void handleCompletion() {
        videoView.restart();
    }

    /**
     * A new ID always gets a new view. getCurrentPosition is carried into seekTo() only when feedId is
     * -1, as after stopPlayback; otherwise 0 is passed.
     */
    public final synchronized PlayerVideoView getVideoView(long ID) {
        new StringBuilder("getVideoView - newFeedId: ").append(ID).append(", feedId: ").append(feedId);
        // The same id returns the current view unchanged. The method is synchronized so concurrent
        // callers cannot build two views for one id change.
        if (ID != feedId) {
            long position = 0;
            if (feedId == -1 && videoView != null) {
                // After stopPlayback at 30000 ms, getVideoView(7) reads 30000 here and seeks the
                // new view there. Switching straight from id 5 to 7 reads nothing and seeks to 0.
                position = videoView.getCurrentPosition();
            }
            feedId = ID;
            // createVideoView releases the old view, which is why the position is read before this
            // call.
            videoView = createVideoView();
            if (videoView != null) {
                videoView.seekTo(position);
            }
        }
        return videoView;
    }

    /**
     * Builds a view without touching feedId, so a later getVideoView with the unchanged id returns
     * this new view.
     */
    public final PlayerVideoView newVideoView() {
        videoView = createVideoView();
        if (videoView != null) {
            videoView.seekTo(0L);
        }
        return videoView;
    }

    /**
     * setVolume() receives 0 or 1. Unmuting also marks the music model as not playing and requests audio
     * focus; muting leaves focus alone.
     */
    public final void setMuted(boolean isMuted) {
        muted = isMuted;
        if (videoView != null) {
            videoView.setVolume(muted ? 0.f : 1.f);
        }

        if (controls != null) {
            // Keeps the controls' flag in step, so MuteClickListener toggles from the right state.
            controls.muted = isMuted;

            ImageView mute = (ImageView) controls.findViewById(R.id.control_mute_btn);
            mute.setBackgroundResource(isMuted ? R.drawable.ico_player_mute : R.drawable.ico_player_unmute);
        }
        if (!isMuted) {
            SysApplication.getInstance().playMusicViewModel.setPlaying(false);
            requestAudioFocus();
        }
    }

    public final void requestAudioFocus() {
        // Lets a later focus gain unmute the video again when focus loss had muted it.
        needAudioFocus = true;

        // focusState changes in AudioFocusListener and abandonAudioFocus, so it stays NONE until the first callback
        // arrives.
        if (focusState != FocusState.FOCUSED) {
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }

    /**
     * Uses the given context, not appContext, and resets focusState to NONE.
     */
    public final void abandonAudioFocus(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(focusListener);
                // Reset only when an AudioManager was obtained; an exception leaves focusState as
                // it was.
                focusState = FocusState.NONE;
            }
        } catch (Exception e) {
            Log.e(TAG, "throwAudioFocus", e);
        }
    }

    public final void attachControls(boolean attach) {
        if (videoView == null) return;
        try {
            if (attach) {
                // Each attach builds new FeedVideoControls and replaces the earlier set held in
                // controls.
                controls = new FeedVideoControls(appContext);

                videoView.setControls(controls);
                // Play/pause image and duration are copied from the view, which may already be
                // playing.
                controls.updatePlayPauseImage(videoView.isPlaying());
                controls.setDuration(videoView.getDuration());
            } else {
                // Detaching keeps the old object in controls, so setControlBarVisible and
                // setFullscreenIconState still act on it.
                videoView.setControls(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "setControlBar", e);
        }
    }

    public final void setControlBarVisible(boolean showControls) {
        VideoControls vc = controls;
        if (vc != null) {
            if (showControls) {
                vc.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the bar's space in the layout.
                vc.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final void setFullscreenIconState(boolean isFullscreen) {
        VideoControls vc = controls;
        if (vc != null) {
            vc.setFullscreenIcon(isFullscreen);
        }
    }

    public final void onResume() {
        // Autoplay is reconsidered only if the view was playing and a feed screen is visible;
        // checkAutoplay then decides by position.
        if (videoView != null && wasPlaying &&
                (MainActivity.feedVisible || MainActivity.fanFeedVisible)) {
            videoView.checkAutoplay();
        }
    }

    public final boolean isPortrait() {
        // 1080x1920 and 720x720 count as portrait; 1920x1080 does not.
        return videoWidth <= videoHeight;
    }

    boolean isSquare() {
        return videoWidth == videoHeight;
    }

    public final void registerAudio() {
        // Subscribes at most once until unregisterAudio runs; a null or empty audioUrl skips it.
        if (!TextUtils.isEmpty(audioUrl) && !audioRegistered) {
            RealTimeMessageUtil.subscribePubNubChannel(audioUrl);
            audioRegistered = true;
        }
    }

    public final void unregisterAudio() {
        // The flag stops a second unsubscribe for the same registration.
        if (audioRegistered) {
            RealTimeMessageUtil.unsubscribePubNubChannel(audioUrl);
            audioRegistered = false;
        }
    }

    public final boolean isCurrentUri(String uri) {
        // A null on either side gives false, so two nulls do not match.
        if (currentUri == null || uri == null) return false;
        return currentUri.equals(uri);
    }

    public final void play() {
        if (videoView != null) {
            videoView.start();
        }
    }

    public final void pauseVideo() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    public final void resetFillScreen() {
        this.fillScreen = false;
    }

    /**
     * Updated by AudioFocusListener and abandonAudioFocus; requestAudioFocus skips the system call
     * only in FOCUSED.
     */
    public enum FocusState {
        NONE,
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED
    }

    /**
     * Focus loss never pauses playback; it only mutes a video that is playing and not already muted.
     * Focus loss is ignored while videoView is null.
     */
    final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Transient and permanent losses differ only in the stored state; each mutes
                // through pauseForFocusLoss.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.NO_FOCUS_CAN_DUCK;
                    pauseForFocusLoss();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = FocusState.NO_FOCUS_NO_DUCK;
                    pauseForFocusLoss();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.FOCUSED;
                    new StringBuilder("audioFocusGained - needToRequestAudio: ").append(needAudioFocus);
                    // Gained focus: unmute again if the video was muted on focus loss
                    if (needAudioFocus && resumeAfterFocus) {
                        if (videoView.isPlaying()) {
                            setMuted(false);
                        }
                        // Cleared even when the video is no longer playing, so a paused video
                        // stays muted.
                        resumeAfterFocus = false;
                    }
                    break;
            }
        }

        // Mutes a playing video and remembers to unmute it when focus returns
        private void pauseForFocusLoss() {
            if (videoView != null && videoView.isPlaying() && !muted) {
                // setMuted(true) does not touch audio focus, so the listener stays registered and
                // still receives the later gain.
                setMuted(true);
                resumeAfterFocus = true;
            }
        }
    }
}
