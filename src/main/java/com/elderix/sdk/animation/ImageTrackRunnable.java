/*
 * Runs MoatAdTracker.trackImage when executed from the tracker's handler, logging any throwable
 * instead of propagating it.
 */
package com.elderix.sdk.animation;

import com.elderix.sdk.util.Logger;

final class ImageTrackRunnable implements Runnable {
	final MoatAdTracker tracker;

	ImageTrackRunnable(MoatAdTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void run() {
		try {
			tracker.trackImage();
		} catch (Throwable e) {
			Logger.error(e);
		}
	}
}
