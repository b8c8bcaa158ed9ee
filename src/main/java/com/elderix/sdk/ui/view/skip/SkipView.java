package com.elderix.sdk.ui.view.skip;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.elderix.sdk.ad.render.TimerListener;

/**
 * Corner countdown of a splash card: the seconds left until the ad may be skipped, then the skip
 * mark, when a tap reaches the click listener. It follows the video position while it runs.
 */
public final class SkipView extends TextView implements TimerListener {
    private final long skipMillis;
    private long remainingMillis;
    private boolean running = true;

    public SkipView(Context context, long skipMillis, int textSize) {
        super(context);
        this.skipMillis = skipMillis;
        this.remainingMillis = skipMillis;
        this.setGravity(Gravity.CENTER);
        this.setTextColor(Color.WHITE);
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.updateLabel();
    }

    @Override
    public final void onTick(int position) {
        if (this.running) {
            this.remainingMillis = this.skipMillis - position;
            this.updateLabel();
        }
    }

    @Override
    public final void onPause() {
        this.pause();
    }

    public final void pause() {
        this.running = false;
    }

    public final void resume() {
        this.running = true;
    }

    /**
     * Starts the count over from the full time.
     */
    public final void reset() {
        this.remainingMillis = this.skipMillis;
        this.updateLabel();
    }

    private void updateLabel() {
        // Rounded up, so 4001 ms shows 5; a disabled view takes no clicks until the count is over.
        if (this.remainingMillis <= 0L) {
            this.setText(String.valueOf((char) 0x226B));
            this.setEnabled(true);
        } else {
            this.setText(String.valueOf((int) Math.ceil(this.remainingMillis / 1000.0D)));
            this.setEnabled(false);
        }
    }
}
