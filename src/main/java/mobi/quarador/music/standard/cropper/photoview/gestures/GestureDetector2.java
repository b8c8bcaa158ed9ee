package mobi.quarador.music.standard.cropper.photoview.gestures;

import android.view.MotionEvent;

/**
 * Turns touch events into drag, fling and scale calls on a {@link GestureListener}.
 */
public interface GestureDetector2 {

	boolean onTouchEvent(MotionEvent ev);

	boolean isInProgress();

	void setListener(GestureListener listener);
}
