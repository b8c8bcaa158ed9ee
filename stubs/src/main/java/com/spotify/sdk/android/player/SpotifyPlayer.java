// Stand-in for the Spotify player SDK (not available here): the streaming player. Sign-in is never
// granted, so none is ever made.
package com.spotify.sdk.android.player;

public abstract class SpotifyPlayer implements Player {
    public abstract boolean isShutdown();

    public abstract boolean addNotificationCallback(NotificationCallback callback);

    public abstract boolean removeNotificationCallback(NotificationCallback callback);

    public abstract boolean addConnectionStateCallback(ConnectionStateCallback callback);

    public abstract boolean removeConnectionStateCallback(ConnectionStateCallback callback);

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }
}
