/*
 * An ImageView whose measured size is a width and height given at construction, whatever the
 * parent's measure specs. setSize multiplies its RelativeLayout params (width, height and each
 * non-zero margin) by the given factors. It then stores the new size as the base, so the next
 * measure pass reports it. getScreenMode returns the mode passed in, or NORMAL by default.
 */
package com.elderix.sdk.ui.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.render.ScreenController;
import com.elderix.sdk.ad.render.TimerListener;

public final class ScalableImageView extends ImageView implements TimerListener, ScreenController {
    private int baseWidth, baseHeight;
    private ScreenMode mode;

    public ScalableImageView(Context context, int width, int height, ScreenMode mode) {
        this(context, width, height);
        this.mode = mode;
    }

    public ScalableImageView(Context context, int width, int height) {
        super(context);
        this.mode = ScreenMode.NORMAL;
        this.baseWidth = width;
        this.baseHeight = height;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are ignored, so a parent cannot shrink or stretch this view.
        setMeasuredDimension(this.baseWidth, this.baseHeight);
    }

    @Override
    public final void onTick(int level) {
    }

    @Override
    public final void setSize(double widthScale, double heightScale) {
        // Requires RelativeLayout.LayoutParams to be set already. Example: width 300 and left
        // margin 15 with widthScale 0.5 become 150 and 7 after flooring.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();

        lp.width = (int) Math.floor(lp.width * widthScale);
        lp.height = (int) Math.floor(lp.height * heightScale);

        lp.leftMargin = (lp.leftMargin != 0) ? (int) Math.floor(lp.leftMargin * widthScale) : 0;
        lp.topMargin = (lp.topMargin != 0) ? (int) Math.floor(lp.topMargin * heightScale) : 0;
        lp.rightMargin = (lp.rightMargin != 0) ? (int) Math.floor(lp.rightMargin * widthScale) : 0;
        if (lp.bottomMargin != 0) {
            lp.bottomMargin = (int) Math.floor(lp.bottomMargin * heightScale);
        }
        this.baseWidth = lp.width;
        this.baseHeight = lp.height;
        setLayoutParams(lp);
    }

    @Override
    public final ScreenMode getScreenMode() {
        return this.mode;
    }

    @Override
    public final void onPause() {
    }
}
