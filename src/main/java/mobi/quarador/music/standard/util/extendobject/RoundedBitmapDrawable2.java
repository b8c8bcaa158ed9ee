/*
 * Draws a bitmap as a rounded-corner square. The constructor crops the centred square from the
 * source and wraps it in a clamped BitmapShader on an antialiased, filtered Paint. onBoundsChange
 * scales that shader to the current bounds, and draw paints a round rect with it. Bounds must be
 * set before draw gives visible output, because drawRect starts empty.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class RoundedBitmapDrawable2 extends Drawable {
    private int cornerRadius;
    private int squareSize;

    private Paint paint;
    private BitmapShader shader;
    private RectF drawRect = new RectF();

    public RoundedBitmapDrawable2(Bitmap source, int cornerRadius) {

        // Initialize member variables
        this.cornerRadius = cornerRadius;
        this.paint = new Paint();


        // Get a square centered on the source image
        int left = 0;
        int top = 0;

        int width = source.getWidth();
        int height = source.getHeight();

        // The shorter side sets the square size, and the longer side is trimmed equally from both
        // ends. For a 400x300 source: left = (400-300)/2 = 50 and squareSize = 300. For 300x400:
        // top = 50.
        if (((float) width / (float) height) > 1) {
            left = (width - height) / 2;
            squareSize = height;
        } else {
            top = (height - width) / 2;
            squareSize = width;
        }

        Bitmap squaredBitmap = Bitmap.createBitmap(source, left, top, squareSize, squareSize);
        shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The rect starts at 0,0 with the size of the bounds, so the drawing is placed relative to
        // the canvas origin.
        drawRect.set(0, 0, bounds.width(), bounds.height());

        RectF square = new RectF(0, 0, squareSize, squareSize);
        Matrix m = new Matrix();
        // FILL scales each axis on its own. A 300px square in 200x100 bounds is scaled by 0.667
        // across and 0.333 down, stretching the image to match the round rect.
        m.setRectToRect(square, drawRect, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(m);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, paint);

    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave transparent pixels, so the drawable reports itself as
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
