/*
 * Draws a circular progress indicator: a background disc, a filled inner circle, and an arc around
 * the edge whose sweep grows with progress. Colours and sizes come from XML attributes, and the
 * paints are built once in the constructor. setProgress triggers a redraw, while changing the
 * maximum does not.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import quarador.android.a637.R;

public class CustomProgress extends View {
    private Paint strokePaint;

    private Paint fillPaint;

    private Paint textPaint;

    private int strokeColor;

    private int fillColor;

    private int backgroundColor;

    private float radius;

    private int maxProgress;

    private int progress;

    private float strokeWidth;

    private float textWidth;

    private float textHeight;

    private int textColor;

    private int centerX;

    private int centerY;

    private float arcRadius;

    private Paint backgroundPaint;

    public CustomProgress(Context context, AttributeSet attrs){
        super(context,attrs);

        // The attributes are read by their position in the CustomProgress styleable. Each one
        // falls back to the default shown when it is absent.
        TypedArray a=context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CustomProgress,
                0, 0);

        radius=a.getDimension(2, 300);
        strokeWidth = a.getDimension(4, 20);
        fillColor=a.getColor(1, Color.BLUE);
        strokeColor=a.getColor(3, Color.RED);
        maxProgress = a.getInt(6, 100);
        textColor=a.getColor(5, Color.WHITE);
        backgroundColor=a.getColor(0, Color.WHITE);
        a.recycle();

        // A stroke centred on arcRadius spans radius to radius + strokeWidth. For example, radius
        // 300 and stroke 20 give an arc at 310 that covers 300 to 320, the edge of the background
        // disc.
        arcRadius=radius+strokeWidth/2;

        fillPaint=new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint=new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        textPaint=new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        // The text size is half the circle radius.
        textPaint.setTextSize(radius / 2);

        backgroundPaint=new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        textHeight = (int) Math.ceil(fm.descent - fm.ascent);

    }

    @Override
    protected void onDraw(Canvas canvas){

        // The centre is recomputed on every draw, so the circle follows size changes.
        centerX=getWidth()/2;
        centerY=getHeight()/2;

        canvas.drawCircle(centerX, centerY, radius + strokeWidth, backgroundPaint);
        canvas.drawCircle(centerX, centerY, radius, fillPaint);

        // Nothing beyond the two circles is drawn while progress is zero or negative.
        if(progress > 0){

            RectF oval=new RectF();
            oval.left=(centerX-arcRadius);
            oval.top=(centerY-arcRadius);
            oval.right= arcRadius *2+(centerX- arcRadius);
            oval.bottom= arcRadius *2+(centerY- arcRadius);

            // The arc starts at 12 o'clock (-90 degrees) and runs clockwise. For example, 25 of
            // 100 sweeps 90 degrees.
            canvas.drawArc(oval, -90, progress * 1.0f / maxProgress * 360, false, strokePaint);
            // The percentage is truncated, not rounded: 1 of 3 gives 33%.
            String text = (int) (progress * 1.0f / maxProgress * 100) + "%";
            textWidth=textPaint.measureText(text, 0, text.length());

        }

    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate lets this be called from a non-UI thread.
        postInvalidate();
    }

    /**
     * Only stores the new maximum. The view redraws with it the next time it draws.
     */
    public void setmTotalProgress(int progress){
        this.maxProgress = progress;
    }
}
