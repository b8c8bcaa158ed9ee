/*
 * Enlarges a view's tappable area by installing a TouchDelegate on its parent, and provides the
 * rectangle math that ExpandedTouchDelegate reuses. run reads the view through a weak reference
 * and does nothing once that view has been collected. getExpandedHitRect grows the view's hit
 * rectangle by expandPx on each side, with clamping.
 */
package mobi.quarador.music.standard.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import java.lang.ref.WeakReference;

public final class ExpandTouchAreaRunnable implements Runnable {

    final public void run() {
        View view = (View) viewRef.get();
        if (view == null) {
            return;
        }
        // The hit rect is in the parent's coordinates, which is what a TouchDelegate set on the
        // parent expects. A parent holds one delegate, so any earlier one is replaced.
        TouchDelegate touchDelegate = new TouchDelegate(getExpandedHitRect(view, this.expandPx), view);
        if (View.class.isInstance(view.getParent())) {
            ((View) view.getParent()).setTouchDelegate(touchDelegate);
        }
    }

    public static Rect getExpandedHitRect(View view, int expandPx) {
        if (view == null) {
            return new Rect();
        }
        // Negative padding is treated as zero, so the area never shrinks.
        if (expandPx < 0) {
            expandPx = 0;
        }
        Rect rect = new Rect();
        view.getHitRect(rect);
        // Example: hit rect (10,20,50,60) with expandPx 15 gives (0,5,65,75). Left and top are
        // clamped at 0, so growth stops at the parent's edge.
        rect.left = Math.max(rect.left - expandPx, 0);
        rect.top = Math.max(rect.top - expandPx, 0);
        rect.bottom = Math.max(rect.bottom + expandPx, 0);
        rect.right = Math.max(rect.right + expandPx, 0);
        return rect;
    }

    public ExpandTouchAreaRunnable(WeakReference<View> viewWeakReference, int expandPx) {
        this.viewRef = viewWeakReference;
        this.expandPx = expandPx;
    }

    private WeakReference<View> viewRef;
    private int expandPx;

}
