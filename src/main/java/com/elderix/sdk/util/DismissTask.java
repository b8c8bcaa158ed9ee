package com.elderix.sdk.util;

import android.app.Activity;
import android.content.Context;

/** Closes the screen the preview message was shown over, when that context is an Activity. */
public final class DismissTask implements Runnable {

    private final Context context;

    public DismissTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            ((Activity) context).finish();
        }
    }
}
