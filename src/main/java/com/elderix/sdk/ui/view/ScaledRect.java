/*
 * Pairs a Rect with a float scale as a small value object, with equality and hashing over both
 * fields and a short text form for logs.
 */
package com.elderix.sdk.ui.view;

import android.graphics.Rect;

public final class ScaledRect {
    public Rect bounds;
    public float scale;

    public ScaledRect() {
        this.bounds = null;
        this.scale = 0.0f;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("p[");
        sb.append(this.scale);
        sb.append("]");
        // Example: scale 1.5 with bounds (0,0,10,20) prints p[1.5][0,0][10,20]; null bounds print
        // only p[1.5].
        sb.append(this.bounds != null ? this.bounds.toShortString() : "");
        return sb.toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof ScaledRect)) {
            return false;
        }
        ScaledRect target = (ScaledRect) o;
        // Compared with ==, so a NaN scale equals nothing, not even itself, while 0.0 and -0.0
        // match.
        if (this.scale != target.scale) {
            return false;
        }
        // Two null bounds count as equal; one null and one set do not.
        if (this.bounds != null && target.bounds == null) {
            return false;
        }
        if (this.bounds == null && target.bounds != null) {
            return false;
        }
        if (this.bounds == null && target.bounds == null) {
            return true;
        }
        return this.bounds.equals(target.bounds);
    }

    @Override
    public final int hashCode() {
        // 0.0f and -0.0f compare equal in equals, so they share one hash.
        int result = this.scale == 0.0f ? 0 : Float.floatToIntBits(this.scale);
        result = 31 * result + (this.bounds != null ? this.bounds.hashCode() : 0);
        return result;
    }
}
