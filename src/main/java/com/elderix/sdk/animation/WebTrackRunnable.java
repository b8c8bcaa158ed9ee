/*
 * Runs MoatAdTracker.trackWebView when executed from the tracker's handler, logging any throwable
 * instead of propagating it.
 */
package com.elderix.sdk.animation;

import com.elderix.sdk.util.Logger;

final class WebTrackRunnable implements Runnable {
	final MoatAdTracker tracker;

	WebTrackRunnable(MoatAdTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void run() {
		try {
			tracker.trackWebView();
		} catch (Throwable e) {
			Logger.error(e);
		}
	}
}
