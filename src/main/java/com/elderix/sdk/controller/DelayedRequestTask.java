/*
 * Holds a request deferred by AdServer.scheduleRequest while the host's request limiter is
 * updating. When run it measures how long it actually waited and calls doRequest with the
 * remaining delay. Once the wait has used the delay up, it calls with delay 0 and expired set, so
 * the caller gets an immediate ad or error 9. Its key is the request's cache key, which lets
 * cancelHolder cancel it.
 */
package com.elderix.sdk.controller;

import android.os.SystemClock;

import com.elderix.sdk.contract.RequestOptions;
import com.elderix.sdk.contract.ScheduledTask;
import com.elderix.sdk.contract.ServeResultCallback;
import com.torrobex.sdk.InternalRequestInfo;

final class DelayedRequestTask implements ScheduledTask {

    final AdServer              adServer;
    final long                  startTime;
    final long                  delay;
    final String                key;
    final String                placement;
    final int                   adType;
    final ServeResultCallback   callback;
    final RequestOptions        options;
    final InternalRequestInfo   requestInfo;
    final boolean               suppressEvent;
    final long                  deadline;

    DelayedRequestTask(
        AdServer                adServer,
        long                    startTime,
        long                    delay,
        String                  key,
        String                  placement,
        int                     adType,
        ServeResultCallback     callback,
        InternalRequestInfo     requestInfo,
        long                    deadline) {

        this.adServer       = adServer;
        this.startTime      = startTime;
        this.delay          = delay;
        this.key            = key;
        this.placement      = placement;
        this.adType         = adType;
        this.callback       = callback;
        // Deferred requests always carry null options, and the flying event is never suppressed
        // for them.
        this.options        = null;
        this.requestInfo    = requestInfo;
        this.suppressEvent  = false;
        this.deadline       = deadline;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public long getDeadline() {
        return deadline;
    }

    @Override
    public boolean isExpired(long now) {
        // Subtracting before comparing keeps the test correct if the long values wrap around.
        return now - deadline >= 0;
    }

    @Override
    public void run() {
        long              realDelay     = SystemClock.elapsedRealtime() - this.startTime;
        // Remaining delay. For example, delay 5000 started at 1000 and run at 3500 leaves 2500 for
        // a new holder; run at 6000 it is negative, so the zero-delay expired path runs.
        long              currentDelay  = this.delay - realDelay;

        if (currentDelay <= 0) {
            adServer.doRequest(
                key,
                placement,
                adType,
                callback,
                options,
                0,
                requestInfo,
                suppressEvent,
                true
           );
        } else {
            adServer.doRequest(
                key,
                placement,
                adType,
                callback,
                options,
                currentDelay,
                requestInfo,
                suppressEvent,
                false
            );
        }
    }
}
