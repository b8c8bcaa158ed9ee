/*
 * An ImageView in matrix mode that hands all panning, zooming and cropping to a PhotoViewAttacher,
 * which the constructor creates. The scale setters and the bounds setter write the attacher's
 * fields directly. A new drawable or a size change re-runs attacher.update, which centres the
 * image again and resets it to the minimum scale.
 */
package mobi.quarador.music.standard.cropper.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView the user can drag and pinch-zoom (see {@link PhotoViewAttacher}), for cropping.
 */
public class PhotoView extends ImageView {

	public final ScaleInfo scaleInfo = new ScaleInfo();
	public final PhotoViewAttacher attacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type is needed so that the matrix the attacher sets with setImageMatrix
		// is actually used.
		setScaleType(ScaleType.MATRIX);
		attacher = new PhotoViewAttacher(this);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's own constructor can call setImageDrawable, for example for an XML src
		// attribute, before attacher is assigned, so the null check is needed.
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		attacher.update();
	}

	public void setImageBoundsListener(ImageBoundsListener listener) {
		attacher.boundsListener = listener;
	}

	public void setMinimumScale(float scale) {
		// New limits are not applied at once; they take effect on the next update, setScale or
		// gesture. minScale is only used while scaleInfo.baseScale is not above 0.
		attacher.minScale = scale;
	}

	public void setMediumScale(float scale) {
		attacher.mediumScale = scale;
	}

	public void setMaximumScale(float scale) {
		attacher.maxScale = scale;
	}

	public float getMinimumScale() {
		return attacher.getMinimumScale();
	}

	public float getScale() {
		return attacher.getScale();
	}

	public void setScale(float scale) {
		attacher.setScale(scale);
	}

	public RectF getDisplayRect() {
		return attacher.getDisplayRect();
	}

	public Bitmap getCroppedImage() {
		return attacher.getCroppedImage();
	}
}
