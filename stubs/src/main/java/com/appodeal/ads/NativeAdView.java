// Stand-in for the Appodeal ads SDK (not available here): the frame around a native ad. No ad is
// ever loaded, so it tracks nothing.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeMediaView(NativeMediaView view) {
    }

    public void setTitleView(View view) {
    }

    public void setCallToActionView(View view) {
    }

    public void setDescriptionView(View view) {
    }

    public void setNativeIconView(NativeIconView view) {
    }

    public void registerView(NativeAd nativeAd) {
    }
}
