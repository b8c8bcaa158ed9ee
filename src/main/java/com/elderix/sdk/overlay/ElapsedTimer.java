/*
 * Calls a callback once a delay has passed since the first tick after creation or after a pause.
 * The first tick only records the start time. Every later tick past the delay fires the callback
 * again, not just once, and onPause resets the start.
 */
package com.elderix.sdk.overlay;

import com.elderix.sdk.ad.render.TimerListener;

public final class ElapsedTimer implements TimerListener {
	
	private long startTime = 0L;
	
	private long delayMillis = 0L;
	
	private Callback2 callback = null;
	
	public ElapsedTimer(long delayMillis, Callback2 callback) {
		this.delayMillis = delayMillis;
		this.callback = callback;
	}
	
	@Override
	public final void onTick(int position) {
		long current = System.currentTimeMillis();
		if (this.startTime == 0L) {
			this.startTime = current;
			return;
		}
		
		if (current - this.startTime >= this.delayMillis && this.callback != null) {
			this.callback.onElapsed();
		}
	}

	@Override
	public final void onPause() {
		this.startTime = 0L;
	}
	
	public static interface Callback2 {
		public void onElapsed();
	}
}
