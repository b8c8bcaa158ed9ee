/*
 * Shows the remaining time of a timed item as "MM:SS" text, driven by TimerListener ticks. onTick
 * turns a playback position into remaining time, updates the text only when it changes, and
 * redraws. onSizeChanged caches the drawing origin and a glyph height, which onDraw uses to centre
 * the text vertically. setExpanded and setSize rescale the text size and the RelativeLayout params
 * in place, so layout params must be set before they can take effect.
 */
package com.elderix.sdk.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.render.ScreenController;
import com.elderix.sdk.ad.render.TimerListener;

import java.util.Locale;

public final class CountdownTextView extends View implements TimerListener, ScreenController {
	
	/**
	 * Total duration in milliseconds. While it is zero or negative, nothing is drawn.
	 */
	public int durationMillis = 0;

	private int position = 0;
	
	private float textSize = 0.0F;
	private float textX = 0.0F;
	private float textY = 0.0F;
	/**
	 * Height of a lowercase "a" at the current text size, measured in onSizeChanged and used for
	 * vertical centring.
	 */
	private int textHeight = 0;
	
	private String text = "";
	
	private Paint paint = null;
	
	private ScreenMode mode = ScreenMode.NORMAL;
	
	private Align align = Align.LEFT;
	
	private boolean visible = true;
	
	private boolean expanded = false;

	public CountdownTextView(Context context, int durationMillis, int textSize) {
		super(context);
		
		this.durationMillis = durationMillis;
		this.textSize = textSize;
		
		this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        this.paint.setShadowLayer(2.0F, 0F, 0F, Color.parseColor("#5c5c5c"));
        this.paint.setTextSize(this.textSize);
        this.paint.setStyle(Style.FILL);
        this.paint.setAntiAlias(true);
        this.paint.setTextAlign(this.align);
        this.paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, this.paint);
	}

	public CountdownTextView(Context context, int durationMillis, int textSize, ScreenMode mode) {
		this(context, durationMillis, textSize);
		this.mode = mode;
	}

	public final void setAlign(Align align) {
		this.align = align;
		this.paint.setTextAlign(this.align);
	}

	public final void setExpanded(boolean expanded) {
		if(this.expanded == expanded) return;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
		// Without layout params nothing changes, not even the expanded flag, so a later call can
		// still apply the change.
		if(params == null) return;

		this.expanded = expanded;
		// The two factors are near inverses (1.575 × 0.635 ≈ 1.0001). Expanding and then
		// collapsing therefore returns close to the original size, less the truncation of each
		// integer param.
		float scale = expanded?1.575F:0.635F;
		this.textSize *= scale;
		params.width = (int)((float)params.width * scale);
		params.height = (int)((float)params.height * scale);
		params.leftMargin = (int)((float)params.leftMargin * scale);
		params.rightMargin = (int)((float)params.rightMargin * scale);
		params.topMargin = (int)((float)params.topMargin * scale);
		params.bottomMargin = (int)((float)params.bottomMargin * scale);
		this.paint.setTextSize(this.textSize);
		this.setLayoutParams(params);
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		this.textY = (float)h;
		this.textX = (float)w;
		
		// With right alignment the text is drawn from 3 pixels inside the right edge; with left
		// alignment onDraw draws from x 0.
		if (this.align == Align.RIGHT) {
			this.textX = (float)(w - 3);
		}
		
		Rect rect = new Rect();
		this.paint.getTextBounds("a", 0, 1, rect);
		this.textHeight = rect.height();
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float x = 0.0F;
		if (this.durationMillis > 0) {
			if (this.align == Align.RIGHT) {
				x = this.textX;
			}
			// Placing the baseline halfway between the view height and the glyph height centres
			// lowercase text. Example: with h 40 and a glyph height of 10, the baseline is at 25.
			canvas.drawText(this.text, x, (this.textY + this.textHeight) / 2.0F, this.paint);
		}
	}
	
	@Override
	public final void onTick(int position) {
		this.position = position;
		
		// Example: a duration of 65000 and a position of 3500 leave 61500 ms, which gives 1 minute
		// and 61 % 60 = 1 second, shown as "01:01". A negative value hides the view with GONE.
		int remainingMillis = this.durationMillis - this.position;
		if (remainingMillis < 0) {
			this.setVisibility(8);
			return;
		}
		
		int minutes = remainingMillis / 60000;
        int s = remainingMillis / 1000 % 60;

        String t = String.format(Locale.ENGLISH, "%02d:%02d", minutes, s);
        // Ticks that fall within the same second give the same text and return here without a
        // redraw.
        if(this.text.equals(t)) return;
        this.text = t;
		if (this.visible) {
			this.invalidate();
			if (this.getVisibility() != View.VISIBLE) {
				this.setVisibility(0);
				return;
			}
		} else if (this.getVisibility() != View.GONE) {
			this.setVisibility(8);
		}
	}

    @Override
    public final void onPause() {
        // Clearing the text makes the next tick's comparison fail, which forces a fresh text and a
        // redraw after a pause.
        this.text = "";
    }
	
	@Override
	public final void setSize(double xMul, double yMul) {
		// Only views created in full-screen mode are rescaled. The params cast has no null check,
		// so layout params must already be set.
		if (this.mode != ScreenMode.FULL_SCREEN) {
			return;
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		
		params.width = (int)Math.floor((double)params.width * xMul);
		params.height = (int)Math.floor((double)params.height * yMul);
		
		int rightMargin = 0;
		// Zero margins stay zero. Non-zero margins are floored after scaling: horizontal ones by
		// xMul and vertical ones by yMul.
		if (params.leftMargin != 0) {
			rightMargin = (int)Math.floor((double)params.leftMargin * xMul);
		}
		params.leftMargin = rightMargin;
		
		int leftMargin = 0;
		if (params.topMargin != 0) {
			leftMargin = (int)Math.floor((double)params.topMargin * yMul);
		}
		params.topMargin = leftMargin;
		
		rightMargin = 0;
		if (params.rightMargin != 0) {
			rightMargin = (int)Math.floor((double)params.rightMargin * xMul);
		}
		params.rightMargin = rightMargin;
		
		leftMargin = 0;
		if (params.bottomMargin != 0) {
			leftMargin = (int)Math.floor((double)params.bottomMargin * yMul);
		}
		params.bottomMargin = leftMargin;
		
		// Text size follows the horizontal factor only.
		this.textSize = (int)Math.floor((double)this.textSize * xMul);
		this.paint.setTextSize(this.textSize);
	}

    @Override
    public final ScreenMode getScreenMode() {
        return this.mode;
    }
	
	@Override
	public final void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// The flag records whether the last visibility set through this method was VISIBLE. onTick
		// reads it to choose between redrawing and hiding.
		this.visible = visibility == View.VISIBLE;
	}
}
