// Stand-in for ExoMedia's core.exoplayer.ExoMediaPlayer (ExoMedia 3 and its ExoPlayer 2 are not
// served here): plays through the platform's android.media.MediaPlayer, showing the video on the
// surface view it is given, and reports ExoPlayer 2's states (1 idle, 2 buffering, 3 ready,
// 4 ended) to its listeners.
package com.devbrackets.android.exomedia.core.exoplayer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.devbrackets.android.exomedia.core.listener.ExoPlayerListener;
import com.google.android.exoplayer2.ExoPlaybackException;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoMediaPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    private final SurfaceView surface;
    private final CopyOnWriteArrayList<ExoPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;

    public ExoMediaPlayer(SurfaceView surface) {
        this.surface = surface;
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
    }

    private MediaPlayer newPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(ready -> {
            prepared = true;
            ready.setVolume(volume, volume);
            for (ExoPlayerListener listener : listeners) {
                listener.onVideoSizeChanged(ready.getVideoWidth(), ready.getVideoHeight(), 0);
            }
            setState(STATE_READY);
            if (playWhenReady) {
                ready.start();
            }
        });
        mp.setOnSeekCompleteListener(seeked -> {
            for (ExoPlayerListener listener : listeners) {
                listener.onSeekComplete();
            }
        });
        mp.setOnVideoSizeChangedListener((sized, width, height) -> {
            for (ExoPlayerListener listener : listeners) {
                listener.onVideoSizeChanged(width, height, 0);
            }
        });
        mp.setOnInfoListener((info, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(STATE_READY);
            }
            return false;
        });
        mp.setOnCompletionListener(done -> setState(STATE_ENDED));
        mp.setOnErrorListener((failed, what, extra) -> {
            fail(new IOException("MediaPlayer error " + what + "/" + extra));
            return true;
        });
        return mp;
    }

    private void fail(Exception cause) {
        // Listeners get onError but no onStateChanged for this move to idle, while ExoPlayer 2
        // also reports going idle after an error as a state change.
        state = STATE_IDLE;
        ExoPlaybackException error = new ExoPlaybackException(cause);
        for (ExoPlayerListener listener : listeners) {
            listener.onError(this, error);
        }
    }

    public void addListener(ExoPlayerListener listener) {
        listeners.add(listener);
    }

    public int getPlaybackState() {
        return state;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setUri(Uri uri) {
        release();
        if (uri == null) {
            setState(STATE_IDLE);
            return;
        }
        mediaPlayer = newPlayer();
        try {
            mediaPlayer.setDataSource(surface.getContext(), uri);
            Surface display = surface.getHolder().getSurface();
            if (display != null && display.isValid()) {
                mediaPlayer.setDisplay(surface.getHolder());
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e);
            return;
        }
        setState(STATE_BUFFERING);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // Changing playWhenReady here calls no listener, while ExoPlayer 2 reports it through its
        // state callback. Once playback has ended, MediaPlayer.start plays again from the
        // beginning while the state stays ended; ExoPlayer 2 stays at the end.
        this.playWhenReady = playWhenReady;
        if (!prepared) {
            return;
        }
        if (playWhenReady) {
            mediaPlayer.start();
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(long positionMs) {
        // A seek before preparation is dropped, and the position reads 0 until then, while
        // ExoPlayer 2 keeps the requested position and starts there.
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void stop() {
        playWhenReady = false;
        release();
        setState(STATE_IDLE);
    }

    private void release() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(int newState) {
        state = newState;
        for (ExoPlayerListener listener : listeners) {
            listener.onStateChanged(playWhenReady, newState);
        }
    }
}
