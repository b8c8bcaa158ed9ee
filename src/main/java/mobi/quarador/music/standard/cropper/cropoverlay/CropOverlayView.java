/*
 * Draws a dimmed frame around a square crop window and outlines it. The window's edges are kept in
 * the static CropEdge fields: onSizeChanged writes them, and onDraw and getImageBounds read them.
 * Because those fields are static, every instance shares one window, which is the window of
 * whichever overlay was sized last.
 */
package mobi.quarador.music.standard.cropper.cropoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import mobi.quarador.music.standard.cropper.cropoverlay.CropOverlayState.CropEdge;

/**
 * Dims the view outside a centred square crop window, as wide as the view's shorter side, and
 * outlines the window. The window's edges are kept in {@link CropEdge}.
 */
public class CropOverlayView extends View {

	private final Paint dimPaint = new Paint();
	private final Paint borderPaint = new Paint();

	public CropOverlayView(Context context) {
		this(context, null);
	}

	public CropOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An alpha of 153 out of 255 makes the black about 60% opaque.
		dimPaint.setColor(Color.argb(153, 0, 0, 0));
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		// The stroke is two density-independent pixels, turned into real pixels by the screen
		// density.
		borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For example, a 1080x1920 view gives side 1080, left 0, top 420, right 1080 and bottom
		// 1500.
		float side = Math.min(w, h);
		CropEdge.viewWidth = w;
		CropEdge.viewHeight = h;
		CropEdge.LEFT.coordinate = (w - side) / 2f;
		CropEdge.TOP.coordinate = (h - side) / 2f;
		CropEdge.RIGHT.coordinate = CropEdge.LEFT.coordinate + side;
		CropEdge.BOTTOM.coordinate = CropEdge.TOP.coordinate + side;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float l = CropEdge.LEFT.coordinate, t = CropEdge.TOP.coordinate, r = CropEdge.RIGHT.coordinate, b = CropEdge.BOTTOM.coordinate;
		// There are four dim strips. The strips above and below the window span the full width.
		// The left and right strips span only the window's height, so no area is dimmed twice.
		canvas.drawRect(0, 0, getWidth(), t, dimPaint);
		canvas.drawRect(0, b, getWidth(), getHeight(), dimPaint);
		canvas.drawRect(0, t, l, b, dimPaint);
		canvas.drawRect(r, t, getWidth(), b, dimPaint);
		canvas.drawRect(l, t, r, b, borderPaint);
	}

	/**
	 * The crop window.
	 */
	public Rect getImageBounds() {
		// The casts cut off the fractional part, so an edge at 420.5 becomes 420.
		return new Rect((int) CropEdge.LEFT.coordinate, (int) CropEdge.TOP.coordinate, (int) CropEdge.RIGHT.coordinate, (int) CropEdge.BOTTOM.coordinate);
	}
}
