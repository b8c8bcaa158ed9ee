/*
 * A NestedScrollWebView that tells an optional ReleaseListener when a touch gesture ends by
 * lifting or by cancel, so callers can react to the end of a drag. Every other touch,
 * interception, scroll and range call passes unchanged to the superclass. setCallbacks installs
 * the listener; while it is null, no notice is sent.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.view.MotionEvent;

import mobi.quarador.music.standard.util.NestedScrollWebView;

public class ReleaseAwareScrollView extends NestedScrollWebView {

    private static final String TAG = "k";
    private ReleaseListener listener;

    public ReleaseAwareScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The switch compares the raw getAction() value. A secondary pointer lifting reports
        // ACTION_POINTER_UP with index bits, which matches no case, so only the final ACTION_UP or
        // an ACTION_CANCEL notifies the listener.
        if (listener != null) {
            final int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    listener.onRelease();
                    break;
            }
        }
        // The listener runs before the superclass processes the event, so it sees the view as it
        // was before the release is applied.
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

    @Override
    protected int computeVerticalScrollRange() {
        int range = super.computeVerticalScrollRange();
        return range;
    }


    /**
     * Replaces any earlier listener. Passing null stops notifications.
     */
    public void setCallbacks(ReleaseListener listener) {
        this.listener = listener;
    }
    public interface ReleaseListener {
        public abstract void onRelease();
    }
}
