// Stand-in for the Spotify player SDK (not available here): makes and destroys the stand-in player,
// one for each owner.
package com.spotify.sdk.android.player;

import java.util.HashMap;
import java.util.Map;

public final class Spotify {
    private static final Map<Object, SpotifyPlayer> players = new HashMap<>();

    private Spotify() {
    }

    public static SpotifyPlayer getPlayer(Config config, Object owner, SpotifyPlayer.InitializationObserver observer) {
        SpotifyPlayer player = new SpotifyPlayer(observer);
        players.put(owner, player);
        return player;
    }

    public static void destroyPlayer(Object owner) {
        SpotifyPlayer player = players.remove(owner);
        if (player != null) {
            player.shutdown();
        }
    }
}
