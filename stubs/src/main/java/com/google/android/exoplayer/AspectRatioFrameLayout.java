// Stand-in for ExoPlayer 1's AspectRatioFrameLayout (the library is not served): the frame that
// holds a video view; the callers size it themselves, so it is a plain FrameLayout.
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
