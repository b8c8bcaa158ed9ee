// Stand-in for the Spotify player SDK (not available here): no player is ever made, so none is
// destroyed.
package com.spotify.sdk.android.player;

public final class Spotify {
    private Spotify() {
    }

    public static void destroyPlayer(Object observer) {
    }
}
