/*
 * WebView that acts as a nested scrolling child, so an enclosing nested-scrolling parent can take
 * vertical drag distance before and after the page scrolls. onTouchEvent tracks the last touch Y
 * and the parent's accumulated window shift, offers each move to the parent first through
 * dispatchNestedPreScroll, then reports the part of a pull toward the top that the page cannot
 * absorb through dispatchNestedScroll, and hands a shifted copy of the event to WebView. Every
 * NestedScrollingChild method delegates to one NestedScrollingChildHelper.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    /**
     * Output arrays reused across moves; the helper writes the parent's window shift into
     * scrollOffset and the distance it took into scrollConsumed, with index 1 holding Y.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Sum of the parent's window shifts since the last ACTION_DOWN, added to each incoming event
     * so its coordinates stay in the gesture's starting frame.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;
    private int lastTouchY;

    public NestedScrollWebView(Context context) {
        super(context);
        // The helper must exist before setNestedScrollingEnabled, which delegates to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Moves pass this copy to WebView so it can be shifted by the parent offsets without
        // altering ev; every branch recycles it.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);
        final int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        final int y = (int) ev.getY();
        ev.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive deltaY means the finger moved up. Example: lastTouchY 500 and y 460
                // give 40; if the parent takes 15 in pre-scroll, 25 is left for the page.
                int deltaY = lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Stored net of the parent's shift so the next delta measures finger movement
                // only.
                lastTouchY = y - scrollOffset[1];
                // Only pulls toward the top go on to the parent: newScrollY clamps at 0 and deltaY
                // keeps what the page cannot absorb. Example: scrollY 10 and deltaY -30 give
                // newScrollY 0, so deltaY becomes -30 - (0 - 10) = -20.
                if (deltaY < 0) {
                    final int newScrollY = Math.max(0, oldY + deltaY);
                    deltaY -= newScrollY - oldY;
                    if (dispatchNestedScroll(0, newScrollY - deltaY, 0, deltaY, scrollOffset)) {
                        lastTouchY -= scrollOffset[1];
                        trackedEvent.offsetLocation(0, scrollOffset[1]);
                        nestedOffsetY += scrollOffset[1];
                    }
                }
                boolean handled = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                return handled;
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                trackedEvent.recycle();
                return super.onTouchEvent(ev);
            // A secondary pointer going up returns false without reaching WebView.
            case MotionEvent.ACTION_POINTER_UP:
                break;
            // A second finger down ends the nested scroll just as UP and CANCEL do.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                trackedEvent.recycle();
                return super.onTouchEvent(ev);
        }
        trackedEvent.recycle();
        return false;
    }


    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);

    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);

    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
