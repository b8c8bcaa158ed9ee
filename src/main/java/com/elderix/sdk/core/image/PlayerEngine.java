package com.elderix.sdk.core.image;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;

/** A video player behind VideoPlayer: a media player, or a VPAID page (VpaidWebPlayer). */
public interface PlayerEngine {
    void start();

    void pause();

    void suspend();

    void restart();

    void release();

    boolean isReleased();

    /** Stops playback; an engine that can't stop pauses. */
    default void stop() {
        pause();
    }

    /** Returns the engine to its idle state before a new source; nothing to do for most engines. */
    default void reset() {
    }

    /** Sets the engine up after a reset; nothing to do for most engines. */
    default void setup() {
    }

    int getDuration();

    void seekTo(int position);

    int getCurrentPosition();

    boolean isPlaying();

    boolean isLooping();

    void setVideoPath(String videoPath);

    void setSurface(Surface surface);

    void setDisplay(SurfaceHolder surfaceHolder);

    void setDataSource(FileDescriptor fileDescriptor);

    void prepareAsync();

    void prepareSurface();

    void releaseSurface();

    void setVolume(float leftVolume, float rightVolume);

    void setErrorListener(ErrorListener listener);

    void setCompleteListener(CompleteListener listener);

    void setPreparedListener(OnReadyListener listener);
}
