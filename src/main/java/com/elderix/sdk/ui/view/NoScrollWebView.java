/*
 * A WebView that reports it cannot scroll in either direction: the constructor clears both private
 * flags and nothing else sets them, so each canScroll check returns false without asking WebView.
 */
package com.elderix.sdk.ui.view;

import android.content.Context;
import android.webkit.WebView;

public final class NoScrollWebView extends WebView {
    private boolean allowVertical = true;
    private boolean allowHorizontal = true;

    public NoScrollWebView(Context context) {
        super(context);
        this.allowVertical = false;
        this.allowHorizontal = false;
    }

    @Override
    public final boolean canScrollVertically(int direction) {
        return this.allowVertical ? super.canScrollVertically(direction) : false;
    }

    @Override
    public final boolean canScrollHorizontally(int direction) {
        return this.allowHorizontal ? super.canScrollHorizontally(direction) : false;
    }
}
