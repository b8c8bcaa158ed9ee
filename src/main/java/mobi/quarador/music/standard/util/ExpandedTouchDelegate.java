/*
 * Lets one parent view serve several enlarged touch areas, since a view accepts only one
 * TouchDelegate. It registers itself with an empty bounds rectangle and forwards every touch event
 * to each child delegate in turn. addDelegateForView builds a child from
 * ExpandTouchAreaRunnable.getExpandedHitRect, so the view should already be laid out.
 */
package mobi.quarador.music.standard.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ExpandedTouchDelegate extends TouchDelegate {

    private static final Rect EMPTY_RECT = new Rect();

    public final List<TouchDelegate> delegates;

    public ExpandedTouchDelegate(View view) {
        // Its own bounds are empty; the real touch areas live in the child delegates.
        super(EMPTY_RECT, view);
        this.delegates = new ArrayList<>();
    }

    public final TouchDelegate addDelegateForView(View view, int extraSizePix) {
        Rect rect = ExpandTouchAreaRunnable.getExpandedHitRect(view, extraSizePix >= 0 ? extraSizePix : 0);
        TouchDelegate touchDelegate = new TouchDelegate(rect, view);
        addDelegate(touchDelegate);
        return touchDelegate;
    }

    public final void addDelegate(TouchDelegate touchDelegate) {
        // Null and an already present delegate are ignored, so adding twice does not dispatch
        // twice.
        if (touchDelegate != null && !delegates.contains(touchDelegate)) {
            delegates.add(touchDelegate);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        float fx = motionEvent.getX();
        float fy = motionEvent.getY();
        boolean result = false;
        for (TouchDelegate delegate : delegates) {
            // A delegate may move the event's location into its own view's coordinates, so the
            // original point is restored before every call.
            motionEvent.setLocation(fx, fy);
            // Every delegate sees the event even after one has handled it. The result is true if
            // any of them handled it.
            result = delegate.onTouchEvent(motionEvent) || result;
        }
        return result;
    }

}
