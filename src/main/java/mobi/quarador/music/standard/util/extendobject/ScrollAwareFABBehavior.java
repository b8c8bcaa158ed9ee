/*
 * A CoordinatorLayout behaviour that slides a FloatingActionButton off the bottom while content
 * scrolls down and brings it back when content scrolls up. It accepts nested scrolls, then reacts
 * to each consumed vertical scroll delta. The animating flag, set and cleared by the hide
 * animation's listener, stops a second hide from starting while one is running.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    /**
     * This two-argument constructor lets the behaviour be named in a layout's layout_behavior
     * attribute, where CoordinatorLayout builds it by reflection.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    /**
     * True only while the hide animation runs. The show animation has no listener, so it never
     * sets this flag.
     */
    boolean animating = false;

    @Override
    public final boolean onStartNestedScroll(CoordinatorLayout parent, FloatingActionButton fab,
                                             View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts the nested scroll when the axes value is exactly vertical. Otherwise the
        // superclass decides.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) ||
                super.onStartNestedScroll(parent, fab, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public final void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed,
                               int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Hiding needs a downward consumed scroll, a button that is still VISIBLE and no hide
        // already running. During a hide the button stays VISIBLE until the animation ends, so the
        // show branch below cannot fire mid-hide.
        if (dyConsumed > 0 && !animating && child.getVisibility() == View.VISIBLE) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            if (Build.VERSION.SDK_INT >= 14) {
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                // Moves the button down by its height plus its bottom margin, so it clears the
                // screen edge. A 56px button with a 16px margin moves 72px.
                ViewCompat.animate(child).translationY(child.getHeight() +
                        (layoutParams instanceof ViewGroup.MarginLayoutParams
                                ? ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin : 0))
                        .setInterpolator(interpolator).withLayer() .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        animating = true;
                    }
                    @Override
                    public void onAnimationCancel(View view) {
                        animating = false;
                    }
                    @Override
                    public void onAnimationEnd(View view) {
                        // The button becomes INVISIBLE only once the slide ends. That state is
                        // what the show branch checks for.
                        animating = false;
                        view.setVisibility(View.INVISIBLE);
                    }
                }).start();}
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            // User scrolled up and the FAB is currently not visible -> show the FAB
            child.setVisibility(View.VISIBLE);
            // The button is made visible first so the slide back can be seen.
            if (Build.VERSION.SDK_INT >= 14) {
                // setListener(null) drops the hide listener from the view's animator. Without
                // this, the end of the show animation would run onAnimationEnd and make the button
                // invisible again.
                ViewCompat.animate(child).translationY(0)
                        .setInterpolator(interpolator).withLayer().setListener(null)
                        .start();}
        }
    }
}
