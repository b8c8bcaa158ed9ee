/*
 * Delivers each Message on the given Looper to the EventDispatcher2.MessageHandler registered
 * under its what code, and reports any Throwable to the event bus.
 */
package com.elderix.sdk.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elderix.sdk.util.ErrorReporter;

final class DispatchHandler extends Handler {
    final EventDispatcher2 eventDispatcher;

    DispatchHandler(EventDispatcher2 dispatcher, Looper looper) {
        super(looper);
        this.eventDispatcher = dispatcher;
    }

    @Override
    public final void handleMessage(Message message) {
        try {
            // Codes with no registered handler are ignored, and catching Throwable stops a failing
            // handler from escaping into the looper.
            EventDispatcher2.MessageHandler msgHandler = this.eventDispatcher.handlers.get(message.what);
            if (msgHandler != null) {
                msgHandler.handleMessage(message);
            }
        } catch (Throwable error) {
            ErrorReporter.report(this.eventDispatcher.eventBus, error);
        }
    }
}
