// Stand-in for the Spotify player SDK (not available here): the streaming player without a stream.
// Once initialized it logs in, keeps the state of the track it is given (playing or paused, the
// position by the clock) and reports it through the SDK's callbacks on the main thread; it plays
// nothing audible. The track's metadata (its length) comes from Spotify's track catalogue, which
// the local server (system property stub.server) serves at /spotify/v1/tracks/{id}; once the
// position reaches that length the track stops and its delivery is reported. Without the setting,
// or for a track the catalogue doesn't know, it knows no metadata and plays on.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SpotifyPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NotificationCallback> notificationCallbacks = new CopyOnWriteArrayList<>();
    private final List<ConnectionStateCallback> connectionCallbacks = new CopyOnWriteArrayList<>();
    private String uri;
    private Metadata metadata = new Metadata();
    private final Runnable end = this::deliver;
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
        return metadata;
    }

    @Override
    public PlaybackState getPlaybackState() {
        PlaybackState state = new PlaybackState();
        state.positionMs = playing ? positionMs + SystemClock.uptimeMillis() - since : positionMs;
        if (metadata.currentTrack != null) {
            state.positionMs = Math.min(state.positionMs, metadata.currentTrack.durationMs);
        }
        return state;
    }

    @Override
    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public void playUri(OperationCallback callback, String uri, int index, int positionInMs) {
        this.uri = uri;
        metadata = new Metadata();
        playing = true;
        moveTo(positionInMs);
        report(callback, PlayerEvent.kSpPlaybackNotifyTrackChanged, PlayerEvent.kSpPlaybackNotifyPlay);
        String server = System.getProperty("stub.server");
        Metadata asked = metadata;
        Thread lookUp = new Thread(() -> {
            Metadata.Track track = null;
            try (InputStream in = new URL(server + "/spotify/v1/tracks/" + uri.substring(uri.lastIndexOf(':') + 1)).openStream()) {
                track = new Metadata.Track();
                track.durationMs = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getLong("duration_ms");
            } catch (Exception e) {
                // no catalogue to ask, or no such track: no metadata
            }
            Metadata.Track found = track;
            handler.post(() -> {
                asked.currentTrack = found;
                if (asked == metadata) {
                    moveTo(getPlaybackState().positionMs);
                }
            });
        }, "spotify-metadata");
        lookUp.setDaemon(true);
        lookUp.start();
    }

    @Override
    public void pause(OperationCallback callback) {
        if (!playing) {
            report(callback);
            return;
        }
        long position = getPlaybackState().positionMs;
        playing = false;
        moveTo(position);
        report(callback, PlayerEvent.kSpPlaybackNotifyPause);
    }

    @Override
    public void resume(OperationCallback callback) {
        if (playing || uri == null) {
            report(callback);
            return;
        }
        playing = true;
        moveTo(positionMs);
        report(callback, PlayerEvent.kSpPlaybackNotifyPlay);
    }

    @Override
    public void seekToPosition(OperationCallback callback, int positionInMs) {
        moveTo(positionInMs);
        report(callback);
    }

    /** Moves the position and, while playing a track of known length, schedules its end anew. */
    private void moveTo(long position) {
        positionMs = position;
        since = SystemClock.uptimeMillis();
        handler.removeCallbacks(end);
        if (playing && metadata.currentTrack != null) {
            handler.postDelayed(end, Math.max(0, metadata.currentTrack.durationMs - position));
        }
    }

    private void deliver() {
        playing = false;
        moveTo(metadata.currentTrack.durationMs);
        report(null, PlayerEvent.kSpPlaybackNotifyPause, PlayerEvent.kSpPlaybackNotifyTrackDelivered);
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
