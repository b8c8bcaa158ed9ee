/*
 * Feeds each touch event first to a platform ScaleGestureDetector and then to the inherited drag
 * handling, so one stream yields both pinch scales and drags.
 */
package mobi.quarador.music.standard.cropper.photoview.gestures;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;

/**
 * Adds pinch scaling on top of the drag handling of
 * {@link MultiPointerGestureDetector}.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public final class ScaleDragGestureDetector extends MultiPointerGestureDetector {

	protected final ScaleGestureDetector scaleDetector;
	
	public ScaleDragGestureDetector(Context context) {
		super(context);

		final OnScaleGestureListener mScaleListener = new OnScaleGestureListener() {
			@Override
			public final boolean onScale(ScaleGestureDetector detector) {
				float scaleFactor = detector.getScaleFactor();
				// A non-finite factor is rejected by returning false. The platform detector then
				// keeps accumulating movement until a usable factor is reported.
				if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor))
					return false;
				
				// The listener field is read at call time, so a listener set after construction
				// still receives scale callbacks.
				listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public final boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public final void onScaleEnd(ScaleGestureDetector detector) {
				// NOOP
			}
		};
		scaleDetector = new ScaleGestureDetector(context, mScaleListener);
	}

	@Override
	public final boolean isInProgress() {
		return scaleDetector.isInProgress();
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
