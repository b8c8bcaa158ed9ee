/*
 * Handles a decision timeout by sending the same request back through the scheduler as a type-5
 * fetch. Before that, it is restamped with the scheduler's start time.
 */
package com.elderix.sdk.prefetch;

import com.elderix.sdk.contract.DecisionTimeoutListener;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.InternalRequestInfo;

import java.io.IOException;

public final class DecisionTimeoutRefetcher
implements DecisionTimeoutListener {
    final PrefetchScheduler scheduler;

    public DecisionTimeoutRefetcher(PrefetchScheduler pair) {
        this.scheduler = pair;
    }

    @Override
    public final void onTimeout(InternalRequestInfo requestInfo) throws IOException {
        // A timed-out decision is refetched as type 5, which adds profiles only. The request keeps
        // its added time.
        if (this.scheduler.logEnabled) {
            Logger.debug("    [" + requestInfo.getGroupName() + "] decision timeout");
        }
        // The request's now and lookahead both take this one value, so the refetch is planned as
        // of the scheduler's start time.
        long currentTime = this.scheduler.dtPvid.getStartTime();
        requestInfo.setNow(currentTime);
        requestInfo.setLookahead(currentTime);
        // The fetch name comes from describeType(5), so the name and the type set on the next line
        // must change together.
        requestInfo.setFetchName(FetchPlanner.describeType(5));
        requestInfo.setFetchType(5);
        this.scheduler.processRequest(requestInfo);
    }
}
