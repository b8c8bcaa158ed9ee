// Stand-in for ExoMedia's listener.OnErrorListener (ExoMedia 3 is not served): told when playback
// fails; returns true when it handled the error.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
