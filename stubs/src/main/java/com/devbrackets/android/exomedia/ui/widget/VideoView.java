// Stand-in for ExoMedia's ui.widget.VideoView (ExoMedia 3 is not served): a view that plays a video
// through its video surface (an ExoTextureVideoView, or the app's own subclass where the app's
// layout "exomedia_default_exo_texture_video_view" names one, as ExoMedia lets apps do), hosts the
// controls, and reports prepared, completion and error to the listeners.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer;
import com.devbrackets.android.exomedia.core.listener.ExoPlayerListener;
import com.devbrackets.android.exomedia.core.video.exo.ExoTextureVideoView;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends RelativeLayout {

    protected VideoControls videoControls;
    protected ExoTextureVideoView videoViewImpl;
    protected Uri videoUri;
    private ExoMediaPlayer player;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private boolean releaseOnDetachFromWindow = true;
    private boolean handleAudioFocus = true;
    private boolean prepared;
    /**
     * Only a full loss pauses here, and regaining focus never resumes playback, unlike ExoMedia's
     * audio focus handling, which also pauses on a transient loss and resumes when focus comes
     * back.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS && isPlaying()) {
            pause();
        }
    };

    public VideoView(Context context) {
        super(context);
        setup(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    /**
     * The attrs are not read in this stub, unlike ExoMedia, which takes XML attributes such as the
     * scale type and whether to add its default controls from them.
     */
    protected void setup(Context context, AttributeSet attrs) {
        int layout = context.getResources().getIdentifier("exomedia_default_exo_texture_video_view", "layout", context.getPackageName());
        View impl = layout != 0 ? inflate(context, layout, null) : null;
        videoViewImpl = impl instanceof ExoTextureVideoView ? (ExoTextureVideoView) impl : new ExoTextureVideoView(context, null);
        addView(videoViewImpl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        player = videoViewImpl.getExoMediaPlayer();
        player.addListener(new ExoPlayerListener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == ExoMediaPlayer.STATE_READY && !prepared) {
                    prepared = true;
                    if (videoControls != null) {
                        videoControls.setDuration(getDuration());
                    }
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared();
                    }
                } else if (playbackState == ExoMediaPlayer.STATE_ENDED) {
                    if (videoControls != null) {
                        videoControls.updatePlayPauseImage(false);
                    }
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion();
                    }
                }
            }

            // Size changes are dropped here, while ExoMedia hands the video size to the surface so
            // it can keep the video's aspect ratio.
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees) {
            }

            @Override
            public void onSeekComplete() {
            }

            @Override
            public void onError(ExoMediaPlayer exoMediaPlayer, Exception e) {
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
            }
        });
    }

    public void setControls(VideoControls controls) {
        if (videoControls != null && videoControls != controls) {
            removeView(videoControls);
        }
        videoControls = controls;
        if (controls != null) {
            controls.setVideoView(this);
            addView(controls);
        }
    }

    public void setHandleAudioFocus(boolean handleAudioFocus) {
        this.handleAudioFocus = handleAudioFocus;
    }

    public void setReleaseOnDetachFromWindow(boolean releaseOnDetachFromWindow) {
        this.releaseOnDetachFromWindow = releaseOnDetachFromWindow;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        prepared = false;
        player.setUri(uri);
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public void setScaleType(ScaleType scaleType) {
        videoViewImpl.setScaleType(scaleType);
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    public void start() {
        if (handleAudioFocus) {
            audioManager().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        player.setPlayWhenReady(true);
        if (videoControls != null) {
            videoControls.updatePlayPauseImage(true);
        }
    }

    public void pause() {
        if (handleAudioFocus) {
            audioManager().abandonAudioFocus(focusListener);
        }
        player.setPlayWhenReady(false);
        if (videoControls != null) {
            videoControls.updatePlayPauseImage(false);
        }
    }

    public void seekTo(long milliSeconds) {
        player.seekTo(milliSeconds);
    }

    /** Plays the current video again from its start. */
    public boolean restart() {
        if (videoUri == null) {
            return false;
        }
        seekTo(0);
        start();
        return true;
    }

    /** Stops playback and forgets the video. */
    public void reset() {
        pause();
        videoUri = null;
        prepared = false;
        player.setUri(null);
    }

    /**
     * This stub only clears the controls and resets, so the player stays usable afterwards, unlike
     * ExoMedia, whose release also frees the player behind the surface.
     */
    public void release() {
        videoControls = null;
        reset();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (releaseOnDetachFromWindow) {
            release();
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
