/*
 * An image view that scales its drawable to fill the view, keeping the aspect ratio, and crops the
 * overflow. The alignment fractions decide which part of the image stays visible.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class CropImageView extends AppCompatImageView {

	/**
	 * Companion object of class CropImageView
	 */
	public static final Companion companion = new Companion((byte) 0);
	/**
	 * 0.5 keeps the horizontal crop centred. The vertical default of 0 keeps the top edge of the
	 * image.
	 */
	private float horizontalAlignment = 0.5F;
	private float verticalAlignment;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Matrix scale type is required, or setImageMatrix would have no effect on drawing.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Matrix matrix = getImageMatrix();
		float scale;
		int viewWidth = this.getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = this.getHeight() - getPaddingTop() - getPaddingBottom();
		Drawable drawable = getDrawable();
		int drawableWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
		int drawableHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
		// Compares the aspect ratios by cross-multiplying. A relatively wider drawable is scaled
		// to the view height and a taller one to the view width, so the view is always covered.
		if(drawableWidth * viewHeight > drawableHeight * viewWidth) {
			scale = (float)viewHeight / (float)drawableHeight;
		} else {
			scale = (float)viewWidth / (float)drawableWidth;
		}

		float targetWidth = (float)viewWidth;
		float targetHeight = (float)viewHeight;
		// Visible part of the drawable, shifted by the alignment factors
		float left = this.horizontalAlignment * (drawableWidth - targetWidth / scale);
		float top = this.verticalAlignment * (drawableHeight - targetHeight / scale);
		// Maps the visible source rectangle onto the whole padded view area.
		matrix.setRectToRect(new RectF(left, top, targetWidth / scale + left, targetHeight / scale + top), new RectF(0.0F, 0.0F, targetWidth, targetHeight), Matrix.ScaleToFit.FILL);
		setImageMatrix(matrix);
	}

	/**
	 * Companion object of class CropImageView
	 */
	public static final class Companion {

		private Companion() {
		}

		public Companion(byte marker) {
			this();
		}
	}
}
