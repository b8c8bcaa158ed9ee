/*
 * A ViewPager whose private scroller is replaced by reflection with a DurationScaledScroller, so
 * the speed of page changes can be scaled.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.lang.reflect.Field;

/**
 *幻灯片切换控件
 */
public class QuickViewPager extends ViewPager {
    /**
     * Stays null when the reflective replacement fails.
     */
    private DurationScaledScroller scroller = null;
    public QuickViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Replace ViewPager's private scroller so the scroll duration can be adjusted
        try {
            // Any reflection failure is swallowed, leaving the default scroller in place and this
            // field null.
            Field mScroller= ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new DurationScaledScroller(getContext(),
                    new AccelerateDecelerateInterpolator());
            mScroller.set(this, scroller);
        } catch (Exception e) {}
    }

    /**
     * Stores the factor on the installed scroller. It throws NullPointerException if that scroller
     * could not be installed.
     */
    public void setScrollDurationFactor(double factor) {
        scroller.durationScale = factor;
    }
}
