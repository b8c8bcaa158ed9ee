package com.elderix.sdk.util;

import android.content.Context;

import com.elderix.sdk.controller.EventDispatcher;

/** Looks up the advertising id on its own thread and hands it (only when collection is allowed) to the listener. */
public class IdfaTask implements Runnable {
    private final DeviceIds ids;
    private final Context context;
    private final boolean enabled;
    private final DeviceIds.IdfaListener listener;
    private final EventDispatcher dispatcher;

    public IdfaTask(DeviceIds ids, Context context, boolean enabled, DeviceIds.IdfaListener listener, EventDispatcher dispatcher) {
        this.ids = ids;
        this.context = context;
        this.enabled = enabled;
        this.listener = listener;
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        try {
            ids.read(context);
            listener.onIdfaResult(enabled ? ids.advertisingId : null, ids.limitAdTracking);
        } catch (Throwable t) {
            ErrorReporter.report(dispatcher, t);
        }
    }
}
