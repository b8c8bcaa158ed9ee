/*
 * Holds an activity and an optional listener; reportError acts only when the listener is set, then
 * logs the throwable and calls onReportError, swallowing any exception either step throws.
 */
package com.elderix.sdk;

import android.app.Activity;

import com.elderix.sdk.util.Logger;

public final class ActivityErrorReporter
{
    public boolean included = false;
    public ActivityLifecycle errorListener = null;
    public Activity activity = null;

    public ActivityErrorReporter(Activity activity) {
        super();
        this.activity = activity;
    }

    public final void reportError(Throwable error) {
        if (this.errorListener != null) {
            try {
                Logger.logException(error);
                this.errorListener.onReportError();
            } catch (Exception ex) {
                
            }
        }
        
    }
}
