// Stand-in for ExoPlayer 1's demo DemoPlayer (ExoPlayer 1 is not served): an audio/video player
// that hands on to android.media.MediaPlayer and reports ExoPlayer 1's states to its listeners.
package com.google.android.exoplayer.demo.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.MediaController;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class DemoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    /** Names the media and hands it to the player. */
    public interface RendererBuilder {
        /**
         * Unlike ExoPlayer 1's demo, whose builder is given the DemoPlayer and builds its track
         * renderers, this one gets only the platform MediaPlayer, whose data source it sets.
         */
        void buildRenderers(MediaPlayer player) throws IOException;
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);
    }

    private final RendererBuilder rendererBuilder;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final MediaPlayer player = new MediaPlayer();
    private final PlayerControl playerControl = new PlayerControl();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long pendingSeek;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(mp -> {
            if (pendingSeek > 0) {
                mp.seekTo((int) pendingSeek);
            }
            setState(STATE_READY);
            if (playWhenReady) {
                mp.start();
            }
        });
        player.setOnCompletionListener(mp -> setState(STATE_ENDED));
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(STATE_READY);
            }
            return false;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // Failures reach listeners as IOExceptions carrying MediaPlayer's codes, not as
            // ExoPlayer's ExoPlaybackException.
            reportError(new IOException("MediaPlayer error " + what + "/" + extra));
            return true;
        });
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare() {
        try {
            rendererBuilder.buildRenderers(player);
            setState(STATE_PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            reportError(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (state == STATE_READY || state == STATE_BUFFERING) {
            if (playWhenReady) {
                player.start();
            } else if (player.isPlaying()) {
                player.pause();
            }
        }
        notifyState();
    }

    public void seekTo(long positionMs) {
        if (state == STATE_READY || state == STATE_BUFFERING || state == STATE_ENDED) {
            player.seekTo((int) positionMs);
        } else {
            pendingSeek = positionMs;
        }
    }

    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public long getDuration() {
        return state == STATE_IDLE || state == STATE_PREPARING ? 0 : player.getDuration();
    }

    public long getCurrentPosition() {
        return state == STATE_IDLE || state == STATE_PREPARING ? pendingSeek : player.getCurrentPosition();
    }

    public void release() {
        player.release();
        state = STATE_IDLE;
    }

    private void setState(int newState) {
        state = newState;
        notifyState();
    }

    private void notifyState() {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    private void reportError(Exception e) {
        state = STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    /** The MediaPlayerControl face of the player, for a MediaController. */
    private final class PlayerControl implements MediaController.MediaPlayerControl {
        @Override public void start() { setPlayWhenReady(true); }
        @Override public void pause() { setPlayWhenReady(false); }
        @Override public int getDuration() { return (int) DemoPlayer.this.getDuration(); }
        @Override public int getCurrentPosition() { return (int) DemoPlayer.this.getCurrentPosition(); }
        @Override public void seekTo(int pos) { DemoPlayer.this.seekTo(pos); }
        @Override public boolean isPlaying() { return playWhenReady; }
        /**
         * Always 0 in this stub, unlike ExoPlayer 1's PlayerControl, which reports the player's
         * buffered percentage.
         */
        @Override public int getBufferPercentage() { return 0; }
        @Override public boolean canPause() { return true; }
        @Override public boolean canSeekBackward() { return true; }
        @Override public boolean canSeekForward() { return true; }
        /**
         * Returns MediaPlayer's audio session id, where ExoPlayer 1's PlayerControl throws
         * UnsupportedOperationException.
         */
        @Override public int getAudioSessionId() { return player.getAudioSessionId(); }
    }
}
