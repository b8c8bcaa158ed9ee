/*
 * Adapts android.media.MediaPlayer to the PlayerEngine interface, passing most calls straight to
 * one wrapped player. setup creates that player, or a new one after release, and bridges its
 * prepared, completion and error callbacks to three listener fields. The bridges read those fields
 * when an event fires, so a listener set after setup is still reached. Errors from setting a data
 * source reach the error listener as an empty JSON object, while player errors carry the "what"
 * and "extra" codes.
 */
package com.elderix.sdk.core.image;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.json.JSONObject;

import java.io.FileDescriptor;

/** The default PlayerEngine: plays the video file with android.media.MediaPlayer. */
public final class ImageCache implements PlayerEngine {
    /**
     * The wrapped player; setup replaces it only when it is null or released, so every other
     * method works on whichever instance setup last installed.
     */
    private MediaPlayer player;
    /**
     * Set by release and cleared when setup makes a new player; isPlaying checks it first so a
     * released player is not queried.
     */
    private boolean released;
    private OnReadyListener readyListener;
    private CompleteListener completeListener;
    private ErrorListener errorListener;

    public ImageCache() {
        setup();
    }

    /** A released engine gets a new MediaPlayer; the listeners are (re)installed. */
    @Override
    public void setup() {
        // On a live player setup keeps the current instance, with its data source and state, and
        // only reinstalls the stream type and the listener bridges.
        if (player == null || released) {
            player = new MediaPlayer();
            released = false;
        }
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // With no ready listener set, the prepared event is dropped.
                if (readyListener != null) readyListener.onReady(ImageCache.this);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completeListener != null) completeListener.onComplete(ImageCache.this);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false tells MediaPlayer the error was not handled, and MediaPlayer
                // then calls its completion listener.
                if (errorListener == null) return false;
                JSONObject error = new JSONObject();
                // JSONObject.put declares a checked JSONException; if it were thrown, the listener
                // still gets the object with whatever had been put.
                try {
                    error.put("what", what);
                    error.put("extra", extra);
                } catch (Exception e) {
                }
                return errorListener.onError(ImageCache.this, error);
            }
        });
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        // The pause is passed on only while the player is playing; otherwise the call does
        // nothing.
        if (player.isPlaying()) player.pause();
    }

    @Override
    public void suspend() {
        // For this engine suspend is a plain pause; the player and its source stay in place.
        pause();
    }

    @Override
    public void restart() {
        // Rewinding before start lets restart work after completion as well as in the middle of
        // playback.
        player.seekTo(0);
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void reset() {
        player.reset();
    }

    @Override
    public void release() {
        player.release();
        // Before the engine is used again, setup must run to get a fresh MediaPlayer, because the
        // other methods go to this released one.
        released = true;
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        // released is checked first, so a released engine reports false without touching the freed
        // MediaPlayer.
        return !released && player.isPlaying();
    }

    @Override
    public boolean isLooping() {
        return player.isLooping();
    }

    @Override
    public void setVideoPath(String videoPath) {
        try {
            // A failing setDataSource is not rethrown; the error listener, if set, gets an empty
            // JSON object with no what or extra codes.
            player.setDataSource(videoPath);
        } catch (Exception e) {
            if (errorListener != null) errorListener.onError(this, new JSONObject());
        }
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        player.setDisplay(surfaceHolder);
    }

    @Override
    public void setDataSource(FileDescriptor fileDescriptor) {
        try {
            // Same handling as setVideoPath: the failure goes to the error listener as an empty
            // JSON object.
            player.setDataSource(fileDescriptor);
        } catch (Exception e) {
            if (errorListener != null) errorListener.onError(this, new JSONObject());
        }
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    /**
     * Nothing to prepare, because MediaPlayer draws on whatever surface setSurface or setDisplay
     * gave it.
     */
    @Override
    public void prepareSurface() {
    }

    @Override
    public void releaseSurface() {
        // Only the output surface is detached; the player and its source are kept.
        player.setSurface(null);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setCompleteListener(CompleteListener listener) {
        this.completeListener = listener;
    }

    @Override
    public void setPreparedListener(OnReadyListener listener) {
        this.readyListener = listener;
    }
}
