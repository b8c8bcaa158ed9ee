/*
 * A TextureView that can keep a half-size Bitmap copy of its frame and can strip itself down
 * before disposal. The width and height constructor fixes the measured size; otherwise TextureView
 * measures normally. A snapshot is taken on detach when snapshotOnDetach is set, or on demand by
 * getSnapshot, and is kept until clearSnapshot recycles it. release clears that snapshot, drops
 * listeners and drawing state, then frees the surface after a delay on the main thread.
 */
package com.elderix.sdk.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.TextureView;

import com.elderix.sdk.util.Logger;

import java.lang.reflect.Method;

public final class SnapshotTextureView extends TextureView {
    private boolean fixedSize = false;
    public boolean snapshotOnDetach = false;
    private int width = -1;
    private int height = -1;
    private Bitmap snapshot = null;
    /**
     * Bound to the main looper, so the delayed surface release runs on the UI thread. The task
     * sets it to null, and after that release posts nothing more.
     */
    private Handler handler = null;

    public SnapshotTextureView(Context context) {
        super(context);
        this.handler = new Handler(context.getMainLooper());
    }

    public SnapshotTextureView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        this.fixedSize = true;
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.fixedSize) {
            setMeasuredDimension(this.width, this.height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        // The snapshot is taken before super.onDetachedFromWindow runs.
        if (this.snapshotOnDetach) {
            takeSnapshot();
        }
        super.onDetachedFromWindow();
    }

    private void takeSnapshot() {
        if (isAvailable()) {
            // Example: a 640 by 360 view gives a 320 by 180 bitmap. When the texture is not
            // available the snapshot becomes null, so getSnapshot can return null.
            this.snapshot = getBitmap(getWidth() / 2, getHeight() / 2);
        } else {
            this.snapshot = null;
        }
    }

    public final Bitmap getSnapshot() {
        if (this.snapshot == null) {
            takeSnapshot();
        }
        return this.snapshot;
    }

    public final void clearSnapshot() {
        // getSnapshot hands out this same Bitmap, so callers must stop using it once it is
        // recycled here.
        if (this.snapshot != null && !this.snapshot.isRecycled()) {
            this.snapshot.recycle();
        }
        this.snapshot = null;
    }

    public final void release() {
        clearSnapshot();
        // Each group of steps has its own try, so one failure does not stop the later steps.
        try {
            setOnLongClickListener(null);
            setOnClickListener(null);
            setOnDragListener(null);
            setOnFocusChangeListener(null);
            setOnTouchListener(null);
        } catch (Throwable e) {
            Logger.error(e);
        }
        if (Build.VERSION.SDK_INT >= 20) {
            try {
                setOnApplyWindowInsetsListener(null);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                stopNestedScroll();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
        try {
            jumpDrawablesToCurrentState();
            destroyDrawingCache();
        } catch (Throwable e) {
            Logger.error(e);
        }
        if (this.handler != null && Build.VERSION.SDK_INT > 14) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (SnapshotTextureView.this.isAvailable()) {
                        // Release the surface through the hidden TextureView method
                        try {
                            // getClass() is always this final class, so the superclass searched is
                            // TextureView.
                            Method destroySurfaceMethod = SnapshotTextureView.this.getClass().getSuperclass().getDeclaredMethod("destroySurface");
                            destroySurfaceMethod.setAccessible(true);
                            destroySurfaceMethod.invoke(SnapshotTextureView.this);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                    SnapshotTextureView.this.handler = null;
                }
            }, 2000);
        }
    }
}
