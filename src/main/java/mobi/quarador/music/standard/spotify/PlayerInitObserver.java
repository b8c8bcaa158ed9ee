/*
 * Handles the player's start-up result. On success it registers the SpotifyController for the
 * player's notification and connection-state callbacks. On failure it logs the error under the tag
 * "SpotifyMusic".
 */
package mobi.quarador.music.standard.spotify;

import android.util.Log;

import com.spotify.sdk.android.player.SpotifyPlayer;

public final class PlayerInitObserver implements SpotifyPlayer.InitializationObserver {
    final SpotifyController controller;

    public PlayerInitObserver(SpotifyController controller)
    {
        this.controller = controller;
    }

    @Override
    public final void onInitialized(SpotifyPlayer player) {
        // Callbacks attach to controller.player, not to the player argument. If that field is
        // still null, nothing is registered.
        if (this.controller.player != null) {
            this.controller.player.addNotificationCallback(this.controller);
            this.controller.player.addConnectionStateCallback(this.controller);
        }
    }

    @Override
    public final void onError(Throwable error) {
        StringBuilder builder = new StringBuilder();
        builder.append("Could not initialize player: ").append(error.getMessage());
        // If the error has no message, StringBuilder appends the text "null".
        Log.e("SpotifyMusic", builder.toString());
    }
}
