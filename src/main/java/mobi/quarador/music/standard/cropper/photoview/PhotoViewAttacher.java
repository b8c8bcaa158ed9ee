/*
 * The drawn matrix is baseMatrix, which centres the drawable at its own size, followed by
 * suppMatrix, which holds the user's zoom and pan. Touches go to a ScaleDragGestureDetector, which
 * calls back onDrag and onScale. Each change to suppMatrix goes through checkAndDisplay, which
 * moves the image back over the bounds window (or centres it) and then gives the combined matrix
 * to the view. getCroppedImage maps the window back through the inverse of that matrix into bitmap
 * pixels.
 */
package mobi.quarador.music.standard.cropper.photoview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import mobi.quarador.music.standard.cropper.photoview.gestures.GestureDetector2;
import mobi.quarador.music.standard.cropper.photoview.gestures.GestureListener;
import mobi.quarador.music.standard.cropper.photoview.gestures.ScaleDragGestureDetector;

/**
 * Drag and pinch zoom for a {@link PhotoView}. Scales are relative to the drawable's own size.
 * The image is kept over the window the ImageBoundsListener gives (or centred in the view
 * while it is smaller than the view).
 */
public final class PhotoViewAttacher implements View.OnTouchListener, GestureListener {

	private final PhotoView view;
	private final GestureDetector2 detector;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	/**
	 * A scratch array for Matrix.getValues, reused by getScale.
	 */
	private final float[] values = new float[9];
	float minScale = 1f;
	float mediumScale = 1.75f;
	float maxScale = 3f;
	ImageBoundsListener boundsListener;

	PhotoViewAttacher(PhotoView view) {
		this.view = view;
		detector = new ScaleDragGestureDetector(view.getContext());
		detector.setListener(this);
		view.setOnTouchListener(this);
	}

	float getMinimumScale() {
		// A positive ScaleInfo.baseScale takes the place of minScale.
		return view.scaleInfo.baseScale > 0 ? view.scaleInfo.baseScale : minScale;
	}

	/**
	 * Centres the drawable at its starting scale.
	 */
	public void update() {
		Drawable d = view.getDrawable();
		baseMatrix.reset();
		if (d != null) {
			// For example, a 400x300 drawable in a 1080x1080 view is moved by (340, 390).
			baseMatrix.postTranslate((view.getWidth() - d.getIntrinsicWidth()) / 2f, (view.getHeight() - d.getIntrinsicHeight()) / 2f);
		}
		// setScale replaces suppMatrix completely, so any earlier pan or zoom is dropped.
		setScale(getMinimumScale());
	}

	float getScale() {
		suppMatrix.getValues(values);
		// Only the X scale is read; every scale call in this class uses the same factor on both
		// axes.
		return values[Matrix.MSCALE_X];
	}

	void setScale(float scale) {
		suppMatrix.setScale(scale, scale, view.getWidth() / 2f, view.getHeight() / 2f);
		checkAndDisplay();
	}

	RectF getDisplayRect() {
		Drawable d = view.getDrawable();
		if (d == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// This overwrites the shared drawMatrix as a side effect.
		getDrawMatrix().mapRect(rect);
		return rect;
	}

	private Matrix getDrawMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	/**
	 * Moves the image back over the bounds window, then shows it.
	 */
	private void checkAndDisplay() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			Rect bounds = boundsListener != null ? boundsListener.getImageBounds() : null;
			float dx = 0, dy = 0;
			if (bounds != null && !bounds.isEmpty()) {
				// Each axis gets at most one correction, and a gap on the left or top is checked
				// first. An image smaller than the window is therefore pinned to the window's left
				// and top. For example, rect left 120 with bounds left 100 gives dx -20.
				if (rect.left > bounds.left) dx = bounds.left - rect.left;
				else if (rect.right < bounds.right) dx = bounds.right - rect.right;
				if (rect.top > bounds.top) dy = bounds.top - rect.top;
				else if (rect.bottom < bounds.bottom) dy = bounds.bottom - rect.bottom;
			} else {
				// Without a window, an image narrower than the view is centred; for example, width
				// 400 at left 0 in a 1080 view gives dx 340. A wider image only has gaps at its
				// edges closed.
				if (rect.width() <= view.getWidth()) dx = (view.getWidth() - rect.width()) / 2 - rect.left;
				else if (rect.left > 0) dx = -rect.left;
				else if (rect.right < view.getWidth()) dx = view.getWidth() - rect.right;
				if (rect.height() <= view.getHeight()) dy = (view.getHeight() - rect.height()) / 2 - rect.top;
				else if (rect.top > 0) dy = -rect.top;
				else if (rect.bottom < view.getHeight()) dy = view.getHeight() - rect.bottom;
			}
			// The correction is added after the user's transform, so it is in view pixels.
			suppMatrix.postTranslate(dx, dy);
		}
		// This runs even without a drawable, so the view always has the current matrix.
		view.setImageMatrix(getDrawMatrix());
	}

	/**
	 * The part of the bitmap under the bounds window (the whole view without one).
	 */
	Bitmap getCroppedImage() {
		Drawable d = view.getDrawable();
		if (!(d instanceof BitmapDrawable)) {
			return null;
		}
		Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		Rect bounds = boundsListener != null ? boundsListener.getImageBounds() : null;
		RectF window = bounds != null ? new RectF(bounds) : new RectF(0, 0, view.getWidth(), view.getHeight());
		Matrix inverse = new Matrix();
		// The window goes from view coordinates into drawable coordinates. If the matrix can't be
		// inverted, invert leaves inverse as the identity.
		getDrawMatrix().invert(inverse);
		inverse.mapRect(window);
		// The values are cut to whole numbers and clamped to the bitmap. For example, a window
		// mapped to (-10.5, 20.7, 300.2, 900) on a 256x800 bitmap gives 0, 20, 256, 800.
		int left = Math.max(0, (int) window.left);
		int top = Math.max(0, (int) window.top);
		int right = Math.min(bitmap.getWidth(), (int) window.right);
		int bottom = Math.min(bitmap.getHeight(), (int) window.bottom);
		// The result is null when the window lies wholly outside the bitmap.
		if (right <= left || bottom <= top) {
			return null;
		}
		return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Returning false with no drawable leaves the touch to the view's own handling.
		if (view.getDrawable() == null) {
			return false;
		}
		detector.onTouchEvent(ev);
		int action = ev.getAction();
		// onScale can overshoot below the minimum, so on release or cancel the scale snaps back to
		// it. Because setScale also clears the pan, the image is centred again.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScale() < getMinimumScale()) {
			setScale(getMinimumScale());
		}
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		// Drags are ignored during a pinch, so zooming does not also pan the image.
		if (detector.isInProgress()) {
			return;
		}
		suppMatrix.postTranslate(dx, dy);
		checkAndDisplay();
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		// Zooming in is refused at or above maxScale, and zooming out at or below the minimum. A
		// single step can still overshoot; for example, 2.9 times 1.2 gives 3.48.
		if ((scale < maxScale || scaleFactor < 1f) && (scale > getMinimumScale() || scaleFactor > 1f)) {
			suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
			checkAndDisplay();
		}
	}
}
