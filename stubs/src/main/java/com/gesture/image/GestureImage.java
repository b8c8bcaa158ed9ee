// Stand-in for the gesture image helper com.gesture.image (no served library has it): gives a
// target view tap, double tap and long press callbacks and pinch zoom, which scales the view up
// while the fingers stay down and back when they lift.
package com.gesture.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class GestureImage {

    private GestureImage() {
    }

    public static class ImageLoadBuilder {

        private final Context context;
        public View target;
        private OnClickListener clickListener;
        private OnDoubleTapListener doubleTapListener;
        private OnLongPressListener longPressListener;
        private OnScaleGestureListener scaleListener;
        private boolean registered;

        public ImageLoadBuilder(Context context) {
            this.context = context;
        }

        /** Starts over: drops the listeners and the gestures set on the target before. */
        public ImageLoadBuilder init() {
            clickListener = null;
            doubleTapListener = null;
            longPressListener = null;
            scaleListener = null;
            registered = false;
            if (target != null) {
                target.setOnTouchListener(null);
            }
            return this;
        }

        public ImageLoadBuilder setOnClickListener(OnClickListener listener) {
            clickListener = listener;
            return this;
        }

        public ImageLoadBuilder setOnDoubleTapListener(OnDoubleTapListener listener) {
            doubleTapListener = listener;
            return this;
        }

        public ImageLoadBuilder setOnLongPressListener(OnLongPressListener listener) {
            longPressListener = listener;
            return this;
        }

        public ImageLoadBuilder setOnScaleGestureListener(OnScaleGestureListener listener) {
            scaleListener = listener;
            return this;
        }

        public boolean isRegistered() {
            return registered;
        }

        /** Attaches the gestures to the target view. */
        @SuppressLint("ClickableViewAccessibility")
        public void register() {
            final View view = target;
            final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (clickListener != null) {
                        clickListener.onClick(view);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTapListener != null) {
                        doubleTapListener.onDoubleTap(view);
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (longPressListener != null) {
                        longPressListener.onLongPress(view);
                    }
                }
            });
            final ScaleGestureDetector scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                private float scale = 1f;

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    scale = 1f;
                    view.setPivotX(detector.getFocusX());
                    view.setPivotY(detector.getFocusY());
                    if (scaleListener != null) {
                        scaleListener.onScaleBegin();
                    }
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    scale = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    view.animate().scaleX(1f).scaleY(1f).start();
                    if (scaleListener != null) {
                        scaleListener.onScaleEnd();
                    }
                }
            });
            view.setOnTouchListener((v, event) -> {
                scaling.onTouchEvent(event);
                if (!scaling.isInProgress()) {
                    gestures.onTouchEvent(event);
                }
                return true;
            });
            registered = true;
        }
    }
}
