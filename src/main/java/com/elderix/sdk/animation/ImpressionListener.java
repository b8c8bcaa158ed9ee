/*
 * Passes a list item's first-attach signal on to its ImpressionTracker: when the view first
 * attaches, the tracker's card listener receives onFinish; when no listener is set, a debug build
 * logs this instead.
 */
package com.elderix.sdk.animation;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.ui.view.ListItemVisibilityView;
import com.elderix.sdk.util.Logger;

public final class ImpressionListener implements ListItemVisibilityView.FirstAttachListener {
    final ImpressionTracker tracker;

    public ImpressionListener(ImpressionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onFirstAttach() {
        if (this.tracker.viewListener != null) {
            this.tracker.viewListener.onFinish();
            return;
        }
        if (SdkConfig.developEnabled)
            Logger.debug(toString() + " mADViewListener is null");
    }
}
