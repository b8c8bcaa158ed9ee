/*
 * Draws a pill-shaped button at the bottom-right of a RelativeLayout parent. It counts down "Skip
 * Ad in N" and then turns into an enabled skip label. updateLayout picks the label and enabled
 * state from remainingMillis, measures the label, and computes the rectangle, text position and
 * layout params that onDraw uses. onTick updates remainingMillis from playback positions and runs
 * the full layout only when the countdown's digit count changes. setExpanded rescales from the
 * base values and lays the button out again.
 */
package com.elderix.sdk.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.render.TimerListener;
import com.elderix.sdk.layout.ScreenLayout2;

import java.util.Locale;

@SuppressLint("ViewConstructor")
public final class SkipAdButton extends View implements TimerListener {
	
	private final String countdownFormat = "Skip Ad in %d";
	
	private final String skipLabel = "Skip Ad " + (char)0x226B;
	
	private final long durationMillis;

	/**
	 * Starts at the full duration. Zero or below means the skip is available.
	 */
	public long remainingMillis;
	
	/**
	 * Starts as the skip label. The constructor's updateLayout call replaces it with the countdown
	 * text when time remains.
	 */
	public String label = skipLabel;
	
	private RectF bounds;
	
	/**
	 * countDigits result for the seconds currently shown. Each tick compares against it to tell
	 * when the label width changes.
	 */
	private int digits;

	private float textCenterX;
	private float textBaselineY;
	private float strokeWidth;

	private float cornerRadius;
	
	private Paint paint = new Paint();
	
	private boolean expanded = false;

	private final int baseTextSize;
	private int textSize;

	private final int baseRightMargin;
	private int rightMargin;
	private final int baseBottomMargin;
	private int bottomMargin;
	
	public SkipAdButton(Context context, long durationMillis, ScreenLayout2 screenLayout2) {
		super(context);

		this.baseTextSize = screenLayout2.getValue(ScreenLayout2.LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE);
        this.textSize = baseTextSize;

		this.baseRightMargin = screenLayout2.getValue(ScreenLayout2.LayoutKey.SPLASH_AUDIO_WAVE_MARGIN_TOP);
		this.rightMargin = baseRightMargin;
		this.baseBottomMargin = screenLayout2.getValue(ScreenLayout2.LayoutKey.SPLASH_AUDIO_WAVE_MARGIN_TOP);
		this.bottomMargin = baseBottomMargin;

		this.durationMillis = durationMillis;
		
		this.remainingMillis = this.durationMillis;
		
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, this.paint);
		
		this.digits = countDigits(this.remainingSeconds());
		
		this.updateLayout();
	}
	
	@Override
	public final void onTick(int position) {
		// Once the label is the skip label, ticks no longer change anything.
		if(this.label.equals(skipLabel)) return;

        long elapsed = (long)position;
        long remain = this.durationMillis - elapsed;
        double remainDouble = (double)remain;
        // Seconds are rounded up, so 4200 ms left shows 5. The label changes only when a
        // whole-second boundary is crossed.
        int remainSeconds = (int)Math.ceil(remainDouble / 1000.0D);
		if(remainSeconds == this.remainingSeconds()) return;
		
		this.remainingMillis = remain;
		
		int skipSeconds = this.remainingSeconds();
		int digits = countDigits(skipSeconds);
        // A new digit count means a new label width, so the whole layout is rebuilt. Reaching zero
        // also lands here, because countDigits gives 0 for 1 and -1 for 0, and updateLayout then
        // switches to the enabled skip label.
        if(this.digits != digits) {
			this.digits = digits;
			this.updateLayout();
		} else this.label = String.format(Locale.ENGLISH, countdownFormat, skipSeconds);

		this.invalidate();
	}

	public final void setExpanded(final boolean expanded) {
		if(this.expanded == expanded) return;

		float scale = expanded ? 1.636F : 1.0F;
		this.textSize = (int)((float)this.baseTextSize * scale);
		this.rightMargin = (int)((float)this.baseRightMargin * scale);
		this.bottomMargin = (int)((float)this.baseBottomMargin * scale);
		this.expanded = expanded;
		this.updateLayout();
		this.invalidate();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int fillAlpha;
		int strokeAlpha;
		int textAlpha;
		// While the countdown runs, the button is drawn dimmer, with an invisible outline. Once
		// the skip is available, the fill, outline and text become more opaque.
		if (this.remainingMillis <= 0L) {
			fillAlpha = 128;
			strokeAlpha = 255;
			textAlpha = 255;
		} else {
			fillAlpha = 92;
			strokeAlpha = 0;
			textAlpha = 179;
		}

		this.paint.setAntiAlias(true);
		this.paint.setStyle(Style.FILL);
		this.paint.setColor(Color.argb(fillAlpha, 164, 164, 164));
		// One Paint draws the fill, then the outline, then the text, so each style and colour is
		// set just before its draw call.
		canvas.drawRoundRect(this.bounds, this.cornerRadius, this.cornerRadius, this.paint);
		this.paint.setStyle(Style.STROKE);
		this.paint.setColor(Color.argb(strokeAlpha, 151, 151, 151));
		this.paint.setStrokeWidth(this.strokeWidth);
		canvas.drawRoundRect(this.bounds, this.cornerRadius, this.cornerRadius, this.paint);
        this.paint.setColor(Color.argb(textAlpha, 255, 255, 255));
        this.paint.setShadowLayer(2.0F, 0.0F, 0.0F, Color.parseColor("#5c5c5c"));
        this.paint.setTextSize((float)this.textSize);
        this.paint.setStyle(Style.FILL);
        this.paint.setTypeface(Typeface.SANS_SERIF);
		canvas.drawText(this.label, this.textCenterX, this.textBaselineY, this.paint);
	}
	
	private int remainingSeconds() {
		double ms = (double)this.remainingMillis;
		return (int)Math.ceil(ms / 1000.0D);
	}
	
	public final void updateLayout() {
 		if (this.remainingMillis <= 0L) {
			this.label = skipLabel;
			this.setEnabled(true);
		} else {
			this.label = String.format(Locale.ENGLISH, this.countdownFormat, this.remainingSeconds());
			this.setEnabled(false);
		}
		
		Paint p = new Paint();
		p.setTextSize((float)this.textSize);
		p.setStyle(Style.FILL);
		p.setTypeface(Typeface.SANS_SERIF);
		
		Rect rect = new Rect();
		p.getTextBounds(this.label, 0, this.label.length(), rect);
		
		// The text height counts the descent below the baseline (rect.bottom) twice over the
		// bounds. The button is 1.3 times that tall and wider than the text by the same amount.
		// Example: bounds 20 tall with a descent of 4 give 24, so the button is 31.2 tall and
		// textWidth + 31.2 wide.
		float buttonTextHeight = (float)rect.height() + (float)rect.bottom;
		float textWidth = p.measureText(this.label);
		float buttonWidth = textWidth + buttonTextHeight * 1.3F;
		float buttonHeight = buttonTextHeight * 1.3F;
		float margin = (float)rect.bottom;
		
		RectF outer = new RectF(0, 0, buttonWidth, buttonHeight);
		// The label is drawn from half the button height in from the left, using the default left
		// alignment. Since the extra width equals the button height, this splits the spare width
		// evenly on both sides.
		this.textCenterX = outer.height() / 2.0F;
		// The baseline sits above the bottom edge by the descent plus 15 percent of the text
		// height.
		this.textBaselineY = outer.height() - (margin + buttonTextHeight * 0.15F);
		
		this.strokeWidth = outer.height() / 20.0F;
		margin = this.strokeWidth / 2.0F;
		// The outline is one twentieth of the height. The rectangle is inset by half that width so
		// the stroke stays inside the view.
		this.bounds = new RectF(margin, margin, outer.width() - margin, outer.height() - margin);
		
		// A corner radius of half the height makes both ends fully round.
		this.cornerRadius = this.bounds.height() / 2.0F;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
		if(params == null) {
			// Rounding up keeps the view at least as large as the fractional button size.
			params = new RelativeLayout.LayoutParams((int)Math.ceil((double)outer.width()), (int)Math.ceil((double)outer.height()));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			params.width = (int)Math.ceil((double)outer.width());
			params.height = (int)Math.ceil((double)outer.height());
		}
		
		params.rightMargin = this.rightMargin;
		params.bottomMargin = this.bottomMargin;
		
		this.setLayoutParams(params);
	}
	
	// Order of magnitude of the value; a change means the label width changes.
	private static int countDigits(long n) {
		// Example: 9 gives 0, 10 gives 1, and 0 or any negative value gives -1.
		if (n <= 0) return -1;
		return (int)Math.log10((double)n);
	}

	@Override
	public final void onPause() {
	}
}
