// Stand-in for the Spotify player SDK (not available here): player errors.
package com.spotify.sdk.android.player;

public enum Error {
    kSpErrorNotActiveDevice
}
