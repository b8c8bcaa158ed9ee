/*
 * Turns a stream of MotionEvents into drag and fling callbacks on a GestureListener. A press
 * records the start point and starts a fresh VelocityTracker. Moves report deltas only once the
 * finger has travelled at least the touch slop. A release whose faster axis reaches the minimum
 * fling speed reports a fling. Subclasses choose which pointer is read by overriding getEventX and
 * getEventY, and may write lastX and lastY directly.
 */
package mobi.quarador.music.standard.cropper.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class DragGestureDetector implements GestureDetector2 {
	
	final float touchSlop;
	final float minFlingVelocity;
	float lastX;
	float lastY;
    private boolean dragging;
    private VelocityTracker velocityTracker;
	/**
	 * Used without a null check on drag and fling, so setListener must be called before touches
	 * arrive.
	 */
	protected GestureListener listener;
	
	@Override
	public final void setListener(GestureListener listener) {
		this.listener = listener;
	}
	
	public DragGestureDetector(Context context) {
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}

	float getEventX(MotionEvent ev) {
		return ev.getX();
	}

	float getEventY(MotionEvent ev) {
		return ev.getY();
	}

	@Override
	public boolean isInProgress() {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				velocityTracker = VelocityTracker.obtain();
				if (null != velocityTracker) {
					velocityTracker.addMovement(ev);
				}
				lastX = getEventX(ev);
				lastY = getEventY(ev);
				dragging = false;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				final float x = getEventX(ev);
				final float y = getEventY(ev);
				final float dx = x - lastX;
				final float dy = y - lastY;
				// Until the slop is crossed, the last point stays at the press, so each delta is
				// measured from there. With a slop of 8, moves to (3,4) and then (6,8) give
				// lengths 5 and 10, and the first drag reports (6,8).
				if (!dragging) {
					// Use Pythagoras to see if drag length is larger than
					// touch slop
					dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
				}

				if (dragging) {
					listener.onDrag(dx, dy);
					lastX = x;
					lastY = y;
					if (null != velocityTracker) {
						velocityTracker.addMovement(ev);
					}
				}

				break;
			}
			
			case MotionEvent.ACTION_CANCEL: {
				if (null != velocityTracker) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (dragging) {
					if (null != velocityTracker) {
						lastX = getEventX(ev);
						lastY = getEventY(ev);

						// Compute velocity in pixels per second
						velocityTracker.addMovement(ev);
						velocityTracker.computeCurrentVelocity(1000);

						final float vX = velocityTracker.getXVelocity();
						final float vY = velocityTracker.getYVelocity();

						// If the velocity reaches minVelocity, perform
						// a fling
						if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
							listener.onFling(lastX, lastY, -vX, -vY);
						}
					}
				}

				// Recycle Velocity Tracker
				if (null != velocityTracker) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}
		}

		// Every event is reported as consumed, whatever its action.
		return true;
	}

}
