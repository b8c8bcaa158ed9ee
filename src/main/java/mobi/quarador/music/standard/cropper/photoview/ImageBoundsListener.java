package mobi.quarador.music.standard.cropper.photoview;

import android.graphics.Rect;

/**
 * Gives a {@link PhotoView} the window (in view coordinates) its image must always cover.
 */
public interface ImageBoundsListener {
	Rect getImageBounds();
}
