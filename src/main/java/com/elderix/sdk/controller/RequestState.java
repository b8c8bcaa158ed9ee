package com.elderix.sdk.controller;

/**
 * Tracks a request's progress and its retry count.
 */
public final class RequestState {

	public static int STATE_NONE = 0;
	public static int STATE_RUNNING = 1;
	public static int STATE_DONE = 2;

	/** Download strategies by network: none offline, limited on mobile, full on Wi-Fi/Ethernet. */
	public static final int STRATEGY_NONE = 0;
	public static final int STRATEGY_LIMITED = 1;
	public static final int STRATEGY_FULL = 2;

	public int state = STATE_NONE;
	public int networkType = -1;
	public int strategy = STRATEGY_NONE;
	public int retries = 0;
	public EventDispatcher owner = null;

	public RequestState(EventDispatcher owner) {
		this.owner = owner;
	}

	public boolean isRunning() {
		return state == STATE_RUNNING;
	}

	public void start() {
		state = STATE_RUNNING;
	}

	/** The idle state, in which the prefetch fetches nothing. */
	public void pause() {
		state = STATE_NONE;
	}
}
