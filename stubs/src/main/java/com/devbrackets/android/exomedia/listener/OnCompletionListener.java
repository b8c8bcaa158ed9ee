// Stand-in for ExoMedia's listener.OnCompletionListener (ExoMedia 3 is not served): told when
// playback reaches the end.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
