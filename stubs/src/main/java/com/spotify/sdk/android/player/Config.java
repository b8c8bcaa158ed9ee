// Stand-in for the Spotify player SDK (not available here): what a player is made with.
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    public Config(Context context, String oauthToken, String clientId) {
    }
}
