// Stand-in for the Spotify player SDK (not available here): what is playing.
package com.spotify.sdk.android.player;

public class Metadata {
    public Track currentTrack;

    public static class Track {
        public long durationMs;
    }
}
