// Stand-in for ExoMedia's core.video.exo.ExoVideoDelegate (ExoMedia 3 is not served): holds the
// player behind a video surface view.
package com.devbrackets.android.exomedia.core.video.exo;

import android.view.SurfaceView;

import com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer;

public class ExoVideoDelegate {

    private final ExoMediaPlayer exoMediaPlayer;

    public ExoVideoDelegate(SurfaceView surface) {
        exoMediaPlayer = new ExoMediaPlayer(surface);
    }

    public ExoMediaPlayer getExoMediaPlayer() {
        return exoMediaPlayer;
    }
}
