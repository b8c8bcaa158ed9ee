package mobi.quarador.music.standard.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import quarador.android.a637.R;

/**
 * A drawer that slides up from the bottom edge. It holds two children: the handle (id handle),
 * which is shown while the drawer is open, above the content, and closes it when tapped, and the
 * content (id content), which fills the space under the handle once the drawer is open. While the
 * drawer is closed the handle is hidden, so that it covers nothing at the bottom of the screen.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
    private static final long ANIMATION_MS = 300;

    private View handle;
    private View content;
    private boolean opened;
    /** 0 closed .. 1 open. */
    private float position;
    private ValueAnimator animator;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(R.id.handle);
        content = findViewById(R.id.content);
        handle.setOnClickListener(v -> animateToggle());
        handle.setVisibility(INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - handle.getMeasuredHeight()), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int handleWidth = handle.getMeasuredWidth();
        int handleHeight = handle.getMeasuredHeight();
        int top = Math.round((b - t - handleHeight) * (1f - position));
        handle.layout((width - handleWidth) / 2, top, (width + handleWidth) / 2, top + handleHeight);
        content.layout(0, top + handleHeight, width, top + handleHeight + content.getMeasuredHeight());
    }

    public void animateOpen() {
        animateTo(true);
    }

    public void animateToggle() {
        animateTo(!opened);
    }

    private void animateTo(boolean open) {
        opened = open;
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(position, open ? 1f : 0f);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(a -> {
            position = (Float) a.getAnimatedValue();
            handle.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
            requestLayout();
        });
        animator.start();
    }
}
