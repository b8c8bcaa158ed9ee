// Stand-in for the Appodeal ads SDK (not available here): a native ad's icon; shows nothing.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeIconView extends FrameLayout {
    public NativeIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
