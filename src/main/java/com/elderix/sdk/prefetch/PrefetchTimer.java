/*
 * Keeps at most one delayed prefetch per request group name, running loader.load after delayMs.
 * cancel fires a pending prefetch at once instead of dropping it.
 */
package com.elderix.sdk.prefetch;

import android.os.Handler;

import com.elderix.sdk.contract.PrefetchLoader;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.InternalRequestInfo;

import java.util.HashMap;

public final class PrefetchTimer {
	private HashMap<String, Runnable> timers = new HashMap<String, Runnable>();
	public Handler handler = null;
	public boolean debug = false;
	long delayMs = 3 * 1000;
	public PrefetchLoader loader = null;

	public synchronized void schedule(final InternalRequestInfo info) {

		final String adGroup = info != null ? info.getGroupName() : null;
		// Silently ignores a missing group, loader or handler, and any group that already has a
		// pending timer.
		if (adGroup == null || this.loader == null || this.handler == null || timers.containsKey(adGroup)) {
			return;
		}

		final Runnable timer = new Runnable() {
			public void run() {
				synchronized (PrefetchTimer.this) {
					runPrefetch(info);
				}
			}
		};

		if (this.debug) {
			Logger.debug("    [" + adGroup + "] start Prefetch timer for [" + delayMs + "]");
		}
		timers.put(adGroup, timer);
		handler.postDelayed(timer, delayMs);
	}

	/**
	 * Load errors are swallowed and logged only in debug; the entry is removed either way, so the
	 * group can be scheduled again.
	 */
	final void runPrefetch(final InternalRequestInfo info) {

		try {
			loader.load(info);
		} catch(Throwable e) {
			if (this.debug) {
				Logger.error(e);
			}
		} finally {
			timers.remove(info.getGroupName());
		}
	}

	/**
	 * Removes the delayed callback and runs the prefetch on the calling thread; does nothing if no
	 * timer is pending.
	 */
	public synchronized void cancel(InternalRequestInfo info) {
		final String adGroup = info.getGroupName();
		if (timers.containsKey(adGroup)) {
			handler.removeCallbacks(timers.get(adGroup));
			runPrefetch(info);
		}
	}

	final synchronized boolean isScheduled(String adGroup) {
		return timers.containsKey(adGroup);
	}
}
