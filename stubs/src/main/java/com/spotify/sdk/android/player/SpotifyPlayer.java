// Stand-in for the Spotify player SDK (not available here): the streaming player without a stream.
// Once initialized it logs in, keeps the state of the track it is given (playing or paused, the
// position by the clock) and reports it through the SDK's callbacks on the main thread; it plays
// nothing audible and knows no track's metadata.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpotifyPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NotificationCallback> notificationCallbacks = new CopyOnWriteArrayList<>();
    private final List<ConnectionStateCallback> connectionCallbacks = new CopyOnWriteArrayList<>();
    private String uri;
    private boolean playing;
    private boolean loggedIn;
    private boolean shutdown;
    /** The position when playback last started, stopped or moved, and the clock then. */
    private long positionMs;
    private long since;

    SpotifyPlayer(InitializationObserver observer) {
        // As with the SDK, initialization ends after getPlayer has returned.
        handler.post(() -> {
            observer.onInitialized(this);
            loggedIn = true;
            for (ConnectionStateCallback callback : connectionCallbacks) {
                callback.onLoggedIn();
            }
        });
    }

    public boolean isShutdown() {
        return shutdown;
    }

    void shutdown() {
        pause(null);
        shutdown = true;
    }

    public boolean addNotificationCallback(NotificationCallback callback) {
        return notificationCallbacks.add(callback);
    }

    public boolean removeNotificationCallback(NotificationCallback callback) {
        return notificationCallbacks.remove(callback);
    }

    public boolean addConnectionStateCallback(ConnectionStateCallback callback) {
        return connectionCallbacks.add(callback);
    }

    public boolean removeConnectionStateCallback(ConnectionStateCallback callback) {
        return connectionCallbacks.remove(callback);
    }

    @Override
    public Metadata getMetadata() {
        return new Metadata();
    }

    @Override
    public PlaybackState getPlaybackState() {
        PlaybackState state = new PlaybackState();
        state.positionMs = playing ? positionMs + SystemClock.uptimeMillis() - since : positionMs;
        return state;
    }

    @Override
    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public void playUri(OperationCallback callback, String uri, int index, int positionInMs) {
        this.uri = uri;
        moveTo(positionInMs);
        playing = true;
        report(callback, PlayerEvent.kSpPlaybackNotifyTrackChanged, PlayerEvent.kSpPlaybackNotifyPlay);
    }

    @Override
    public void pause(OperationCallback callback) {
        if (!playing) {
            report(callback);
            return;
        }
        moveTo(getPlaybackState().positionMs);
        playing = false;
        report(callback, PlayerEvent.kSpPlaybackNotifyPause);
    }

    @Override
    public void resume(OperationCallback callback) {
        if (playing || uri == null) {
            report(callback);
            return;
        }
        moveTo(positionMs);
        playing = true;
        report(callback, PlayerEvent.kSpPlaybackNotifyPlay);
    }

    @Override
    public void seekToPosition(OperationCallback callback, int positionInMs) {
        moveTo(positionInMs);
        report(callback);
    }

    private void moveTo(long position) {
        positionMs = position;
        since = SystemClock.uptimeMillis();
    }

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    private void report(OperationCallback callback, PlayerEvent... events) {
        handler.post(() -> {
            if (callback != null) {
                callback.onSuccess();
            }
            for (PlayerEvent event : events) {
                for (NotificationCallback notificationCallback : notificationCallbacks) {
                    notificationCallback.onPlaybackEvent(event);
                }
            }
        });
    }
}
