package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A {@link Scroller} that scales the duration of all scrolling operations by
 * {@link #durationScale}.
 */
public final class DurationScaledScroller extends Scroller {

    /**
     * Multiplier for every startScroll duration. For example, 250 ms at 2.0 becomes 500 ms, and
     * the result is truncated to an int.
     */
    double durationScale = 1.0d;

    public DurationScaledScroller(Context context, Interpolator interpolatorr) {
        super(context, interpolatorr);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy,
                (int) ((double) duration * durationScale));
    }
}
