/*
 * Draws one line of white, shadowed "Ad N of M" text near the bottom-left corner of a
 * RelativeLayout parent. The constructor reads base sizes from ScreenLayout2 and calls
 * updateLayout, which rebuilds the Paint, measures the text and sizes the view's layout params to
 * fit it exactly. setExpanded rescales from the base values, reruns the same step and then
 * redraws.
 */
package com.elderix.sdk.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.layout.ScreenLayout2;

import java.util.Locale;

public final class AdCounterView extends View {

    /**
     * Base values are kept apart from the current ones, so each expand or collapse scales from the
     * base and repeated toggling never builds up rounding. Example: a layout value of 30 gives a
     * base text size of 24.0.
     */
    private final float baseTextSize;
    private final int baseLeftMargin;
    private final int baseBottomMargin;

    private float textSize;
    private int leftMargin;
    private int bottomMargin;

    private String text;
    private Paint paint;
    /**
     * Height of the measured text bounds. onDraw uses it as the baseline, so the glyphs fit inside
     * a view exactly that tall.
     */
    private float textHeight;

    private boolean expanded = false;

    public AdCounterView(Context context, int currentAdIndex, int totalAdCount, ScreenLayout2 screenLayout2) {
        super(context);
        this.baseTextSize = screenLayout2.getValue(ScreenLayout2.LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE) * 0.8F;
        this.baseLeftMargin = screenLayout2.getValue(ScreenLayout2.LayoutKey.SPLASH_AUDIO_WAVE_MARGIN_TOP);
        this.baseBottomMargin = screenLayout2.getValue(ScreenLayout2.LayoutKey.SPLASH_AUDIO_WAVE_MARGIN_TOP);

        this.textSize = this.baseTextSize;
        this.leftMargin = this.baseLeftMargin;
        this.bottomMargin = this.baseBottomMargin;

        this.text = String.format(Locale.ENGLISH, "Ad %d of %d", currentAdIndex, totalAdCount);
        this.updateLayout();
    }

    public final void setExpanded(boolean expanded) {
        if(this.expanded == expanded) return;

        float scale = expanded?2.0F:1.0F;
        // The scaled size is truncated to a whole number: with a base of 24.0, expanding gives 48
        // and collapsing gives 24.
        this.textSize = (int)((float)this.baseTextSize * scale);
        this.leftMargin = (int)((float)this.baseLeftMargin * scale);
        this.bottomMargin = (int)((float)this.baseBottomMargin * scale);
        this.expanded = expanded;
        this.updateLayout();
        this.invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(this.text, 0.0F, this.textHeight, this.paint);
    }

    private void updateLayout() {
        // A fresh Paint is built on each call so that the measured bounds below always match the
        // current text size.
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.argb(255, 255, 255, 255));
        this.paint.setShadowLayer(2.0F, 0.0F, 0.0F, Color.parseColor("#5c5c5c"));
        this.paint.setTextSize(this.textSize);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, this.paint);

        Rect rect = new Rect();
        this.paint.getTextBounds(this.text, 0, this.text.length(), rect);
        this.textHeight = (float)rect.height();
        // The cast requires any layout params already set to be RelativeLayout params, or it
        // throws ClassCastException. New params anchor the view to the parent's bottom and left.
        // Existing params keep their rules and only get the new size.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.getLayoutParams();
        if(layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            layoutParams.width = rect.width();
            layoutParams.height = rect.height();
        }

        // Margins are reapplied on every call, so the text moves away from the corner or back
        // toward it along with its size change.
        layoutParams.leftMargin = this.leftMargin;
        (layoutParams).bottomMargin = this.bottomMargin;
        this.setLayoutParams(layoutParams);
    }
}
