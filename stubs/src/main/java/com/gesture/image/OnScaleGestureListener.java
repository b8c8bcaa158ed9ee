// Part of the stand-in for the gesture image helper com.gesture.image (no served library has it):
// told when a pinch zoom on the target view begins and ends.
package com.gesture.image;

public interface OnScaleGestureListener {
    void onScaleBegin();

    void onScaleEnd();
}
