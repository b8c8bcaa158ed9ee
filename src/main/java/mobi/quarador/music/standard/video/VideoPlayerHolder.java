package mobi.quarador.music.standard.video;

import android.view.View;
import android.view.ViewGroup;

/**
 * A list row that can play a video: VideoRecyclerView puts the player into the container and hides
 * the cover and overlay while it plays.
 */
public interface VideoPlayerHolder {
    ViewGroup getVideoContainer();

    View getCoverView();

    View getOverlayView();
}
