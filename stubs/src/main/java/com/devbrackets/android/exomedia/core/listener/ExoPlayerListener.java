// Stand-in for ExoMedia's core.listener.ExoPlayerListener (ExoMedia 3 is not served): the
// player's state (ExoPlayer 2 numbering: 1 idle, 2 buffering, 3 ready, 4 ended), size, seek and
// error callbacks.
package com.devbrackets.android.exomedia.core.listener;

import com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer;

public interface ExoPlayerListener {
    void onStateChanged(boolean playWhenReady, int playbackState);

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees);

    void onSeekComplete();

    void onError(ExoMediaPlayer exoMediaPlayer, Exception e);
}
