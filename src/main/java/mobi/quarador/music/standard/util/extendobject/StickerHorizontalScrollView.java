/*
 * A HorizontalScrollView whose overrides each pass their call straight to the superclass, so
 * scrolling, touch handling, interception and scroll range behave exactly as in
 * HorizontalScrollView. A Callbacks object can be stored through setCallbacks. In onTouchEvent,
 * that object only decides whether the action switch is entered, and no case of the switch does
 * any work.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class StickerHorizontalScrollView extends HorizontalScrollView {

    private static final String TAG = "StickerHorizontalScrollView";
    private Callbacks callbacks;

    /**
     * Only the Context and AttributeSet constructor is defined, so the view is built by layout
     * inflation.
     */
    public StickerHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Whether or not callbacks is set, the event still reaches super.onTouchEvent unchanged.
        if (callbacks != null) {
            final int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public int computeHorizontalScrollRange() {
        int range = super.computeHorizontalScrollRange();
        return range;
    }

    /**
     * Replaces any earlier Callbacks. It may be null.
     */
    public void setCallbacks(StickerHorizontalScrollView.Callbacks callbacks) {
        this.callbacks = callbacks;
    }
    public interface Callbacks {
    }
}
