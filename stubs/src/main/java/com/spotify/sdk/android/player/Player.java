// Stand-in for the Spotify player SDK (not available here): a player (see SpotifyPlayer).
package com.spotify.sdk.android.player;

/**
 * Only part of the SDK's Player; it also has skip, shuffle and repeat.
 */
public interface Player {
    Metadata getMetadata();

    PlaybackState getPlaybackState();

    boolean isLoggedIn();

    void pause(OperationCallback callback);

    void resume(OperationCallback callback);

    void playUri(OperationCallback callback, String uri, int index, int positionInMs);

    void seekToPosition(OperationCallback callback, int positionInMs);

    interface NotificationCallback {
        void onPlaybackEvent(PlayerEvent event);

        void onPlaybackError(Error error);
    }

    interface OperationCallback {
        void onSuccess();

        void onError(Error error);
    }
}
