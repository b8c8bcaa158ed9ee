/*
 * Holds screen metrics (size, density and scale factor) and an integer dimension table for
 * subclasses. It sorts the width-to-height ratio into one of four aspect buckets and rescales
 * table entries in place. Subclasses must fill dimensions before using scaleDimension or
 * halveDimension.
 */
package com.elderix.sdk.layout;

import java.math.BigDecimal;

public class ScreenLayout {

    public enum AspectRatio {
        RATIO_178,
        RATIO_167,
        RATIO_16,
        RATIO_15
    }

    protected static final AspectRatio DEFAULT_RATIO = AspectRatio.RATIO_178;

    protected int displayWidth = 0;
    protected int displayHeight = 0;

    protected AspectRatio ratio = DEFAULT_RATIO;

    protected float density = 1.0F;

    protected double scaleFactor = 1.0;

    protected int[] dimensions = null;

    protected boolean useFixedScale = false;

    /** The device the table was computed for (SdkEnvironment.getInfo()). */
    protected String environmentInfo = null;

    public final AspectRatio getRatio() {
        return ratio;
    }

    public final int getWidth() {
        return displayWidth;
    }

    public final int getHeight() {
        return displayHeight;
    }

    protected final double computeRatio(final int width, final int height) {
        // setScale(2, 4) rounds half-up to two decimals: 1920x1080 gives 1.78 and RATIO_178, while
        // 1280x800 gives 1.6 and RATIO_16. A zero height produces an infinite or NaN ratio, which
        // makes BigDecimal throw.
        double newRatio = new BigDecimal((double) width / (double) height).setScale(2, 4).doubleValue();
        if (newRatio >= 1.78F) {
            ratio = AspectRatio.RATIO_178;
        } else if (newRatio >= 1.67F) {
            ratio = AspectRatio.RATIO_167;
        } else if (newRatio >= 1.6) {
            ratio = AspectRatio.RATIO_16;
        } else {
            ratio = AspectRatio.RATIO_15;
        }

        return newRatio;
    }

    protected final void scaleDimension(int index) {
        // Floors after scaling, so 45 times 1.5 is 67.5 and becomes 67.
        int tmp = (int) Math.floor(dimensions[index] * scaleFactor);
        dimensions[index] = tmp;
    }

    /**
     * With fixed scale the size comes back unchanged. With scale at least 1 it is halved and
     * multiplied by density. Below 1 it is also damped by ((s+1)/2+1)/2, so size 100 at density 2
     * and scale 0.6 gives 50 times 2 times 0.9, which is 90.
     */
    protected final void halveDimension(int index) {
        int size = dimensions[index];
        if (useFixedScale) {
            dimensions[index] = (int) Math.floor(size / 2.0F * 2.0F);
        } else if (scaleFactor >= 1.0) {
            dimensions[index] = (int) Math.floor(size / 2.0F * density);
        } else {
            dimensions[index] = (int) Math.floor(size / 2.0F * density * (((scaleFactor + 1.0) / 2.0 + 1.0) / 2.0));
        }
    }
}
