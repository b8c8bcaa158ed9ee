// Stand-in for ExoPlayer 2's ExoPlaybackException (the library's modules do not resolve here):
// the error a player reports when playback fails.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
