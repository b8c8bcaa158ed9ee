/*
 * Helpers for the main thread and for views: unique view ids from an atomic counter, batch
 * visibility, attach and detach, a touch listener that swaps backgrounds, and image loading
 * through one lazily created BitmapCache with results posted to a handler. getVisibleRatio
 * measures how much of a view's area is on screen, and isViewable turns that ratio into a yes or
 * no against a percentage.
 */
package com.elderix.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elderix.sdk.cache.BitmapCache;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {
    /**
     * Starts at 1 and wraps back to 1, so generateId never returns 0.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static BitmapCache imageCache;

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** A view id that no other generated id uses (the same rule as View.generateViewId). */
    public static int generateId() {
        // Compare-and-set loop: if another thread moved the counter between the get and the set,
        // it retries, so no two callers receive the same id; after 0x00FFFFFF it restarts at 1.
        for (;;) {
            int result = nextId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (nextId.compareAndSet(result, newValue)) return result;
        }
    }

    public static void setVisibility(int visibility, View... views) {
        for (View v : views) {
            if (v != null) v.setVisibility(visibility);
        }
    }

    public static void showViews(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    public static void addViews(ViewGroup parent, View... views) {
        for (View v : views) {
            // Views that already have a parent are skipped, since addView throws for a child that
            // already has a parent.
            if (v != null && v.getParent() == null) parent.addView(v);
        }
    }

    public static void detachViews(View... views) {
        for (View v : views) {
            if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /** Shows the pressed drawable while the view is touched and the normal one otherwise. */
    public static View.OnTouchListener createPressedStateListener(final Drawable pressed, final Drawable normal) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundDrawable(pressed);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundDrawable(normal);
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        };
    }

    /** Decodes the image file off the main thread (cached by key) and sets it on the view on the handler's thread. */
    public static void loadImage(Context context, final Handler handler, final String path, final ImageView view, final String key) {
        // The class lock keeps concurrent first calls from each creating their own cache.
        synchronized (ThreadUtil.class) {
            if (imageCache == null) imageCache = new BitmapCache(Integer.MIN_VALUE);
        }
        imageCache.load(new BitmapCache.BitmapRequest() {
            public String getPath() { return path; }
            public String getKey() { return key; }
            public void onLoaded(final Bitmap bitmap) {
                // onLoaded may be called off the handler's thread, so the bitmap is set through
                // the handler.
                handler.post(new Runnable() {
                    public void run() { view.setImageBitmap(bitmap); }
                });
            }
            public void onStart() { }
            public void onMissing(String fileName) { }
        });
    }

    /** The share (0..1) of the view's area that is visible on screen. */
    public static float getVisibleRatio(View view) {
        if (view == null || !view.isShown()) return 0.0f;
        int area = view.getWidth() * view.getHeight();
        // An unmeasured or zero-sized view returns 0 here rather than dividing by zero.
        if (area <= 0) return 0.0f;
        Rect rect = new Rect();
        if (!view.getGlobalVisibleRect(rect)) return 0.0f;
        // A 200x100 view with a 200x50 visible rect gives 10000 / 20000 = 0.5; the result is
        // capped at 1.
        return Math.min(1.0f, (float) (rect.width() * rect.height()) / area);
    }

    /** At least minPercentage percent of the view is on screen. */
    public static boolean isViewable(View view, int minPercentage) {
        // A ratio of 0.5 gives 50 >= 50, so a 50 percent threshold counts as viewable.
        return getVisibleRatio(view) * 100.0f >= minPercentage;
    }
}
