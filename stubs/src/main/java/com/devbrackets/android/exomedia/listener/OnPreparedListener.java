// Stand-in for ExoMedia's listener.OnPreparedListener (ExoMedia 3 is not served): told when the
// video is ready to play.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
