/*
 * Enlarges a view's touchable area by installing a TouchDelegate on its parent, with margins given
 * in dp. The hit rectangle is read in a Runnable posted to the parent, so it reflects the layout
 * done after the call.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public final class TouchAreaUtils {
    public static long lastTouchTime;

    private static void expandTouchArea(final View view, final int top, final int left, final int bottom, final int right) {
        // The parent must be a View or the cast throws. A parent holds one TouchDelegate, so
        // expanding a second child of the same parent replaces the first.
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            @Override
            public final void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                // Each margin pushes its own edge outward: a 40 px high rect with top and bottom
                // of 10 becomes 60 px high.
                rect.top -= top;
                rect.bottom += bottom;
                rect.left -= left;
                rect.right += right;
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    public static void expandTouchAreaDp(View view, int top, int left, int bottom, int right, Context context) {
        expandTouchArea(view, dpToPx(top, context), dpToPx(left, context), dpToPx(bottom, context), dpToPx(right,
                context));
    }

    /**
     * With a null context a density of 2 is assumed, so 8 dp gives 16 px; the product is truncated
     * toward zero.
     */
    private static int dpToPx(int i, Context context) {
        float f;
        if (context == null) {
            f = 2.0f;
        } else {
            f = getDensity(context);
        }
        return (int) (((float) i) * f);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
