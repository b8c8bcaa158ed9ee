/*
 * A RelativeLayout that holds a BaseAdView.Listener in a public field for other code; its
 * window-visibility override only calls the parent class.
 */
package com.elderix.sdk.ui.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.render.BaseAdView;

public final class RootLayout extends RelativeLayout {
    public BaseAdView.Listener listener = null;

    public RootLayout(Context context) {
        super(context);
    }

    @Override
    protected final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }
}
