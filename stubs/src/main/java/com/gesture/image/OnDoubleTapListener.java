// Part of the stand-in for the gesture image helper com.gesture.image (no served library has it):
// told of a double tap on the target view.
package com.gesture.image;

import android.view.View;

public interface OnDoubleTapListener {
    void onDoubleTap(View view);
}
