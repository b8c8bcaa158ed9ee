/*
 * Keeps the id of one active pointer and, before each event reaches the drag logic, turns it into
 * the pointer index that the overridden coordinate getters read. When the active finger lifts
 * while others stay down, another pointer takes over. The last point then moves to that pointer,
 * so the next move does not report the gap as a drag.
 */
package mobi.quarador.music.standard.cropper.photoview.gestures;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Tracks a single active pointer so that the coordinates passed on to
 * {@link DragGestureDetector} follow one finger while others are down.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MultiPointerGestureDetector extends DragGestureDetector {

	private static final String logTag = "b";
	private int activePointerId = -1;
	private int activePointerIndex = 0;

	public MultiPointerGestureDetector(Context context) {
		super(context);
	}

	@Override
	final float getEventX(MotionEvent ev) {
        // An invalid index, such as -1 from findPointerIndex, makes the call throw, and the
        // primary pointer's coordinate is used instead.
        try {
            return ev.getX(activePointerIndex);
        } catch (Exception e) {
            Log.e(logTag, "Exception: " + e);
            return ev.getX();
        }
    }

	@Override
	final float getEventY(MotionEvent ev) {
        try {
            return ev.getY(activePointerIndex);
        } catch (Exception e) {
            Log.e(logTag, "Exception: " + e);
            return ev.getY();
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Report start
				activePointerId = ev.getPointerId(0);
				break;
			case MotionEvent.ACTION_UP:
				// Report end
				activePointerId = -1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Check if active pointer is being lifted.
				final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
						>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				if (ev.getPointerId(pointerIndex) == activePointerId) {
					// We lost our active pointer, choose a different one
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

					activePointerId = ev
							.getPointerId(newPointerIndex);

					lastX = ev.getX(newPointerIndex);
					lastY = ev.getY(newPointerIndex);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				activePointerId = -1;
				break;
		}

		// Recomputed on every event because indexes shift as pointers come and go. It must be set
		// before super reads coordinates.
		activePointerIndex = ev
				.findPointerIndex(activePointerId != -1 ? activePointerId : 0);
		return super.onTouchEvent(ev);
	}

}
