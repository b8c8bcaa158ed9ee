/*
 * Holds a preload batch deferred by AdServer.onEvent on PRELOAD while the request limiter is
 * updating. When run it calls preloadPlacements with what remains of a fixed 60-second window
 * counted from startTime. The placeholders therefore keep roughly the deadline they would have had
 * if queued at once.
 */
package com.elderix.sdk.controller;

import android.os.SystemClock;

import com.elderix.sdk.contract.ScheduledTask;
import com.torrobex.sdk.InternalRequestInfo;

final class PreloadTask implements ScheduledTask {
    final AdServer              adServer;
    final long                  startTime;
    final InternalRequestInfo[] infos;
    final int                   isInternal;
    final long                  deadline;

    PreloadTask(
            AdServer                    adServer,
            long                        startTime,
            InternalRequestInfo[]       infos,
            int                         isInternal,
            long                        deadline) {

        this.adServer       = adServer;
        this.startTime      = startTime;
        this.infos          = infos;
        this.isInternal     = isInternal;
        this.deadline       = deadline;
    }

    final long getDelay() {
        long              realDelay     = SystemClock.elapsedRealtime() - this.startTime;
        long              freqExpired   = 60 * 1000;
        // Example: started at 10000 and run at 25000 leaves 45000; once the window has passed the
        // delay clamps to 0.
        long              currentDelay  = freqExpired - realDelay;

        if (currentDelay < 0)
            currentDelay = 0;

        return currentDelay;
    }

    @Override
    public String getKey() {
        // The start time doubles as the task key, so batches posted in the same millisecond share
        // a key.
        return "" + startTime;
    }

    @Override
    public long getDeadline() {
        return deadline;
    }

    @Override
    public boolean isExpired(long now) {
        return now - deadline >= 0;
    }

    @Override
    public void run() {
        adServer.preloadPlacements(this.infos, this.getDelay(), this.isInternal);
    }
}
