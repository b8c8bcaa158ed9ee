// Stand-in for ExoMedia's core.exoplayer.ExoMediaPlayer (ExoMedia 3 and its ExoPlayer 2 are not
// served here): hands playback on to the platform's android.widget.VideoView and its MediaPlayer,
// and reports ExoPlayer 2's states (1 idle, 2 buffering, 3 ready, 4 ended) to its listeners.
package com.devbrackets.android.exomedia.core.exoplayer;

import android.media.MediaPlayer;
import android.net.Uri;

import com.devbrackets.android.exomedia.core.listener.ExoPlayerListener;
import com.google.android.exoplayer2.ExoPlaybackException;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoMediaPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    private final android.widget.VideoView surface;
    private final CopyOnWriteArrayList<ExoPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;

    public ExoMediaPlayer(android.widget.VideoView surface) {
        this.surface = surface;
        surface.setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            mp.setVolume(volume, volume);
            mp.setOnSeekCompleteListener(seeked -> {
                for (ExoPlayerListener listener : listeners) {
                    listener.onSeekComplete();
                }
            });
            for (ExoPlayerListener listener : listeners) {
                listener.onVideoSizeChanged(mp.getVideoWidth(), mp.getVideoHeight(), 0);
            }
            setState(STATE_READY);
            if (playWhenReady) {
                surface.start();
            }
        });
        surface.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(STATE_READY);
            }
            return false;
        });
        surface.setOnCompletionListener(mp -> setState(STATE_ENDED));
        surface.setOnErrorListener((mp, what, extra) -> {
            state = STATE_IDLE;
            ExoPlaybackException error = new ExoPlaybackException(new IOException("MediaPlayer error " + what + "/" + extra));
            for (ExoPlayerListener listener : listeners) {
                listener.onError(this, error);
            }
            return true;
        });
    }

    public void addListener(ExoPlayerListener listener) {
        listeners.add(listener);
    }

    public int getPlaybackState() {
        return state;
    }

    public long getCurrentPosition() {
        return mediaPlayer == null ? 0 : surface.getCurrentPosition();
    }

    public long getDuration() {
        return mediaPlayer == null ? 0 : surface.getDuration();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setUri(Uri uri) {
        mediaPlayer = null;
        if (uri == null) {
            surface.stopPlayback();
            setState(STATE_IDLE);
            return;
        }
        surface.setVideoURI(uri);
        setState(STATE_BUFFERING);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playWhenReady) {
            surface.start();
        } else {
            surface.pause();
        }
    }

    public void seekTo(long positionMs) {
        surface.seekTo((int) positionMs);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void stop() {
        playWhenReady = false;
        mediaPlayer = null;
        surface.stopPlayback();
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        state = newState;
        for (ExoPlayerListener listener : listeners) {
            listener.onStateChanged(playWhenReady, newState);
        }
    }
}
