package mobi.quarador.music.standard.application;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric (robolectric.properties): Android's media player reads a
 * video's frame size from the media, Robolectric's answers 0 x 0; this one answers the size of the
 * MP4's track header (TestSysApplication.frameSize), and 0 x 0 for media without one.
 */
@Implements(MediaPlayer.class)
public class ShadowVideoSize extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected int getVideoWidth() {
        int[] size = getDataSource() == null ? null : TestSysApplication.frameSize(getDataSource());
        return size == null ? super.getVideoWidth() : size[0];
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        int[] size = getDataSource() == null ? null : TestSysApplication.frameSize(getDataSource());
        return size == null ? super.getVideoHeight() : size[1];
    }
}
