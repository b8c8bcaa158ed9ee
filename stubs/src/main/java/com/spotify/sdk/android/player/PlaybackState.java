// Stand-in for the Spotify player SDK (not available here): where playback is.
package com.spotify.sdk.android.player;

public class PlaybackState {
    public long positionMs;
}
