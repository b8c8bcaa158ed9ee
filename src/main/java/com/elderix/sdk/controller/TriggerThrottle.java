/*
 * Limits how often a trigger for one tracking event, ad unit id and request id goes through, using
 * the last recorded time and minIntervalMillis. history nests request id, then ad unit id, then
 * event, down to that time, and each level is created lazily on first use. A trigger that passes
 * the interval check, and whose ad model has an ad source that yields a response, is built into a
 * Bundle and handed to the EventDispatcher. The time is recorded whenever the dispatch was not
 * reported handled, including when nothing was dispatched.
 */
package com.elderix.sdk.controller;

import android.os.Bundle;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.tracking.EventBundleFactory;
import com.elderix.sdk.model.AdSource;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.torrobex.sdk.InternalRequestInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class TriggerThrottle {

	private CoreSession tracker = null;
	EventDispatcher callback = null;

	private Map<String, KeyedHistory> history = null;

	/**
	 * Package-private and non-final, so same-package code can change it; it is compared against
	 * differences of System.currentTimeMillis values.
	 */
	long minIntervalMillis = 15 * 1000;

	final class KeyedHistory {
		Map<String, Map<TrackingEvent, Long>> lastShownByKey = new HashMap<String, Map<TrackingEvent, Long>>();

		public KeyedHistory() {

		}
	}

	public static final class TriggerRequest {
		public int impressionCount = 0;
		public int clickCount = 0;
		public String placementId = null;
		public String adUnitId = null;
		public String sessionId = null;
		public String campaignId = null;
		public String creativeId = null;
		public boolean isEnabled = true;
		public AdModel adFormatInfo = null;
		public TrackingEvent formatType;
		public int maxPerSession = -1;
		public int maxPerDay = -1;
		public long lastTriggeredTime = 0;

		public boolean isInterstitial;
		public JSONObject extras = null;
		public String actionName = null;
		public long cooldownMillis = -1;
		public int priority = 1;
		public int rank = -1;
		public long expiryTime = -1;
		public long startTime = -1;
		public int limit = -1;
		public long endTime = -1;
		public InternalRequestInfo requestInfo = null;

		public List<String> excludedIds;
		public List<String> includedIds;

		public TriggerRequest() {

		}
	}

	public TriggerThrottle(CoreSession tracker, EventDispatcher callback) {
		this.tracker = tracker;
		this.callback = callback;
		this.history = new HashMap<String, KeyedHistory>();
	}

	public final void dispatchTrigger(String requestId, TriggerRequest request) {
		if (history.get(requestId) == null) {
			history.put(requestId, new KeyedHistory());
		}

		KeyedHistory keyedHistory = history.get(requestId);
		if (keyedHistory.lastShownByKey.get(request.adUnitId) == null) {
			keyedHistory.lastShownByKey.put(request.adUnitId, new HashMap<TrackingEvent, Long>());
		}

		Map<TrackingEvent, Long> lastShownMap = keyedHistory.lastShownByKey.get(request.adUnitId);

		boolean shouldTrigger = false;
		// Example: last recorded at 100,000 and now 114,999 gives 14,999, below 15,000, so nothing
		// happens; at 115,000 the trigger proceeds. A wall clock set backwards gives a negative
		// difference and holds triggers back until it catches up.
		long currentTime = System.currentTimeMillis();

		// check last triggered map
		if (!lastShownMap.containsKey(request.formatType) ||
			currentTime - lastShownMap.get(request.formatType) >= minIntervalMillis) {
			shouldTrigger = true;
		}

		if (shouldTrigger) {
			boolean isHandled = false;

			if (request.adFormatInfo != null) {
				AdSource adSource = request.adFormatInfo.adSource;
				// A false hasAdSource overrides any adSource reference, so no response is looked
				// up.
				if (!request.adFormatInfo.hasAdSource) {
					adSource = null;
				}

				final TriggerResponse response = adSource == null ? null : adSource.findResponse(request.adUnitId, request.formatType);

				if (response != null) {
					Bundle bundle = EventBundleFactory.create(request, response);
					this.callback.dispatch(bundle);

					isHandled = response.isHandled();
				} else if (SdkConfig.developEnabled) {
					Logger.log("no " + request.formatType.toString());
				}
			}

			// A handled response records no time, so the next identical trigger is not held back
			// by the interval.
			if (!isHandled) {
				lastShownMap.put(request.formatType, currentTime);
			}
		}
	}
}
