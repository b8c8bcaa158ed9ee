/*
 * Logs a caught Throwable. When a dispatcher is given, it also packs the error's class name,
 * message and stack frames into a Bundle tagged SDK_ERROR and dispatches it.
 */
package com.elderix.sdk.util;

import android.os.Bundle;

import com.elderix.sdk.controller.EventDispatcher;

import java.util.ArrayList;

/** Hands a caught error to the SDK as an SDK_ERROR event (AdSdk samples and sends it). */
public class ErrorReporter {
    public static void report(EventDispatcher dispatcher, Throwable t) {
        // Logging comes before the null checks, so the error is logged even without a dispatcher.
        Logger.logException(t);
        if (dispatcher == null || t == null) return;
        ArrayList<String> stack = new ArrayList<>();
        for (StackTraceElement e : t.getStackTrace()) stack.add(e.toString());
        Bundle bundle = new Bundle();
        // The event type travels as the enum's ordinal, so the receiver must decode it with the
        // same constant order.
        bundle.putInt("type", EventDispatcher.EventType.SDK_ERROR.ordinal());
        bundle.putString("error_reason", t.getClass().getName());
        // String.valueOf turns a null message into the text "null".
        bundle.putString("error_message", String.valueOf(t.getMessage()));
        bundle.putStringArrayList("error_stack", stack);
        dispatcher.dispatch(bundle);
    }
}
