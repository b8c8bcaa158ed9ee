/*
 * Handles messages from EventDispatcher2, reading the event type as an ordinal from each message
 * bundle. Each type is turned into tracking reports, preload requests, request statistics or
 * execution of a trigger response. Ad events report to the network source and, when ad data is
 * present, to the ad source. Impressions and clicks also update the ad profile cache; an
 * impression may queue a one-ad preload, and a click may offer the landing URL to the host
 * activity. Ad requests update per-placement statistics and a per-placement-id counter that a
 * delayed task hands to the CoreSession. Nothing is handled after the dispatcher shuts down, and
 * any Throwable is passed to ErrorReporter.
 */
package com.elderix.sdk.message;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseIntArray;

import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.controller.EventDispatcher.EventType;
import com.elderix.sdk.controller.EventDispatcher2;
import com.elderix.sdk.tracking.EventBundleFactory;
import com.elderix.sdk.tracking.EventField;
import com.elderix.sdk.tracking.EventReporter;
import com.elderix.sdk.tracking.EventSource;
import com.elderix.sdk.tracking.JsonHelper;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.util.ErrorReporter;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.model.HierarchyConfig;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.ResponseConfig;
import com.elderix.sdk.triggerresponse.ResponseContext;
import com.elderix.sdk.triggerresponse.TrackingMacroProcessor;
import com.torrobex.sdk.InternalRequestInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdEventTracker implements EventDispatcher2.MessageHandler {
    /**
     * These values equal the literals the two postDelayed calls use: 60000 ms for the count flush
     * and 10000 ms for the used-size refresh.
     */
    private final long flushDelay = 60000L;
    private final long removeDelay = 10000L;

    EventDispatcher2 context = null;
    private SdkContext config = null;
    CoreSession adManager = null;
    /**
     * Holds counts of ad-request messages keyed by placement id from the hierarchy, not by
     * placement name. It is read and written under synchronized(this), and it is replaced with a
     * fresh map on each flush.
     */
    Map<String, Integer> pendingCounts = null;
    /**
     * Caches placement name to placement id. Only successful lookups are stored, so a placement
     * the hierarchy does not know is looked up again on every call.
     */
    private Map<String, String> placementIds = null;
    /**
     * Each flag keeps at most one delayed task of its kind pending, and the task clears the flag
     * when it runs.
     */
    boolean removeScheduled = false;
    boolean flushScheduled = false;
    public Object lock = null;
    public ConcurrentHashMap<String, Boolean> flags = null;

    public AdEventTracker(EventDispatcher2 dispatcher, CoreSession session, SdkContext sdkConfig) {
        this.context = dispatcher;
        this.adManager = session;
        this.config = sdkConfig;
        this.pendingCounts = new HashMap<>();
        this.placementIds = new HashMap<>();
        this.lock = new Object();
        this.flags = new ConcurrentHashMap<>();
    }

    /**
     * Adds one to the pending count for the placement's id. If no flush is pending, it posts one
     * for 60 s later; that task swaps in an empty map and hands the old one to
     * CoreSession.recordCounts, flushing only when that call returns true. Example: three requests
     * for a placement with id "42" inside one window leave {"42": 3} in the map and post a single
     * task.
     */
    private void countImpression(String placement) {
        HierarchyConfig hierarchy = this.adManager.hierarchy;
        // Without a hierarchy nothing is counted and no flush is scheduled.
        if (hierarchy == null) {
            return;
        }

        if (!this.placementIds.containsKey(placement)) {
            PlacementInfo placementInfo = hierarchy.findPlacement(placement);
            if (placementInfo != null) {
                this.placementIds.put(placement, placementInfo.id);
            }
        }
        String placementId = this.placementIds.get(placement);
        // A placement with no known id adds no count but still goes on to the flush check below.
        if (placementId != null) {
            synchronized (this) {
                if (!this.pendingCounts.containsKey(placementId)) {
                    this.pendingCounts.put(placementId, 0);
                }
                this.pendingCounts.put(placementId, Integer.valueOf(this.pendingCounts.get(placementId).intValue() + 1));
            }
        }
        if (!this.flushScheduled) {
            this.flushScheduled = true;
            this.context.handler.postDelayed(new Runnable() {
                public final void run() {
                    Map<String, Integer> kv;
                    // The map is swapped under the same lock as the increments, so counts added
                    // while recordCounts runs land in the next window instead of being lost.
                    synchronized (AdEventTracker.this) {
                        kv = AdEventTracker.this.pendingCounts;
                        AdEventTracker.this.pendingCounts = new HashMap<>();
                    }
                    if (AdEventTracker.this.adManager.recordCounts(kv)) {
                        AdEventTracker.this.adManager.flushCounts();
                    }
                    AdEventTracker.this.flushScheduled = false;
                }
            }, 60000L);
        }
    }

    /**
     * Executes the bundle's TriggerResponse, if there is one, with a ResponseContext built from
     * the SDK config. A tracking_source string, when present, is first parsed into the context's
     * ResponseConfig. Any Throwable from parsing or execution goes to ErrorReporter instead of the
     * caller.
     */
    private void handleTriggerResponse(Bundle bundle) {
        final TriggerResponse response = bundle.getParcelable("response");
        final String trackingSource = bundle.getString("tracking_source");
        if (response != null) {
            try {
                ResponseContext ctx = new ResponseContext(this.config);
                if (trackingSource != null) {
                    ctx.config = ResponseConfig.parse(trackingSource);
                }

                response.execute(ctx);
            } catch (Throwable e) {
                ErrorReporter.report(this.context.eventBus, e);
            }
        }
    }

    @Override
    public final void handleMessage(final Message msg) {
        try {
            // Every message is ignored once the SDK is shut down.
            if (this.context.isShutDown) {
                return;
            }

            Bundle b = msg.getData();
            // The type key holds an EventType ordinal; Bundle.getInt yields 0 when the key is
            // absent, which selects the first constant.
            final EventType eventType = EventType.values()[b.getInt("type")];
            switch (eventType) {
                case AD_EVENT:
                    // ad_event_type holds a TrackingEvent ordinal and is read the same way.
                    TrackingEvent trackingEvent = TrackingEvent.values()[b.getInt("ad_event_type")];
                    String campaignId = b.getString("campaign_id");
                    TriggerResponse response = b.getParcelable("response");
                    String placement = b.getString("placement");
                    String trackingSource = b.getString("tracking_source");
                    JSONObject trackingParams = null;
                    // A missing can_tracking key allows tracking; when the key is present, only
                    // the value 1 allows it. An event with tracking disallowed still updates the
                    // profile cache and runs the trigger response below.
                    final boolean canTracking = b.containsKey("can_tracking") ? b.getInt("can_tracking") == 1 : true;
                    if (canTracking) {
                        boolean shouldTrackEvent = true;
                        // Click tracking, video playback and error events are not reported here
                        switch (trackingEvent) {
                            case CLICK_TRACKING:
                            case START:
                            case FIRST_QUARTILE:
                            case MIDPOINT:
                            case THIRD_QUARTILE:
                            case COMPLETE:
                            case SKIP:
                            case REWIND:
                            case PROGRESS:
                            case PAUSE:
                            case RESUME:
                            case AD_ERROR:
                            case VAST_ERROR:
                                shouldTrackEvent = false;
                                break;
                        }

                        if (shouldTrackEvent) {
                            try {
                                // The network and ad reports are tried separately, so a failure in
                                // one does not prevent the other. Afterwards trackingParams holds
                                // the ad-source fields when ad data exists and the network fields
                                // otherwise; the impression branch reads audience tags from it.
                                trackingParams = EventBundleFactory.parseNetwork(b);
                                this.context.taskManager.report(this.context.taskManager.createEvent(trackingEvent, EventSource.NETWORK).merge(trackingParams));
                            } catch (Exception e) {
                                Logger.log(e);
                            }
                            try {
                                // The ad-source report is sent only for an event of a known ad.
                                if (EventBundleFactory.hasAdData(b)) {
                                    trackingParams = EventBundleFactory.parseAd(b);
                                    this.context.taskManager.report(this.context.taskManager.createEvent(trackingEvent, EventSource.AD).merge(trackingParams));
                                }
                            } catch (Exception e2) {
                                Logger.log(e2);
                            }
                        }
                    }
                    // trackingParams is still null here when tracking was disallowed, so the
                    // preload then falls back to the config's tags.
                    if (trackingEvent == TrackingEvent.IMPRESSION) {
                        this.context.adProfileCache.onAdShown(campaignId);
                        PlacementInfo placementAd = this.adManager.getPlacementInfo(placement);
                        // A preload is queued only when the placement is known and the ad config
                        // accepts it.
                        if (placementAd != null && this.context.adConfig != null && this.context.adConfig.accepts(placementAd)) {
                            List<String> requiredTags = null;
                            if (trackingParams != null && trackingParams.has(EventField.getKey(EventField.AUDIENCE_TAGS))) {
                                try {
                                    // A value under the audience-tags key that is not a JSONArray
                                    // throws; the exception is logged and the config's tags are
                                    // used instead.
                                    JSONArray tagEntry = (JSONArray) trackingParams.get(EventField.getKey(EventField.AUDIENCE_TAGS));
                                    if (tagEntry != null && tagEntry.length() > 0) {
                                        requiredTags = new ArrayList<>();
                                        for (int tag = 0; tag < tagEntry.length(); tag++) {
                                            requiredTags.add(tagEntry.getString(tag));
                                        }
                                    }
                                } catch (Exception e3) {
                                    Logger.log(e3);
                                }
                            }
                            if (requiredTags == null || requiredTags.size() == 0) {
                                requiredTags = this.config.getTags();
                            }
                            // One internal preload of the placement is requested through the event
                            // bus, as a PRELOAD message carrying a single-element request_info
                            // array with is_internal set to 1.
                            InternalRequestInfo reqInfo = new InternalRequestInfo(placement, requiredTags, null);
                            reqInfo.setPreloadCount(1);
                            Bundle bundle = new Bundle();
                            bundle.putInt("type", EventType.PRELOAD.ordinal());
                            bundle.putParcelableArray("request_info", new InternalRequestInfo[]{reqInfo});
                            bundle.putInt("is_internal", 1);
                            this.context.eventBus.dispatch(bundle);
                        }
                    } else if (trackingEvent == TrackingEvent.CLICK) {
                        this.context.adProfileCache.onAdClicked(campaignId);
                        // The landing URL is offered to the activity only when both the response
                        // and its tracking source are present and the activity reference still
                        // holds an object.
                        if (!(response == null || trackingSource == null)) {
                            Object activity = null;
                            if (this.context.activityRef != null && this.context.activityRef.get() != null) {
                                activity = this.context.activityRef.get();
                            }

                            if (activity != null) {
                                try {
                                    ResponseConfig responseConfig = ResponseConfig.parse(trackingSource);
                                    // The response URL has its macros replaced using the config's
                                    // storage and the parsed ResponseConfig before it is offered.
                                    String landingPageUrl = TrackingMacroProcessor.replaceMacros(response.getUrl(), this.config.getStorage(), responseConfig);
                                    // The host activity may take over loading the landing page
                                    if (((Boolean)activity.getClass().getMethod("shouldOverrideUrlLoading", String.class).invoke(activity, landingPageUrl)).booleanValue()) {
                                        return;
                                    }
                                } catch (Throwable t) {
                                    ErrorReporter.report(this.context.eventBus, t);
                                }
                            }
                        }
                    }
                    // Every AD_EVENT path except a click the activity took over ends by executing
                    // the bundle's trigger response.
                    handleTriggerResponse(b);
                    return;
                case AD_REQUEST: {
                    String placementId = b.getString("placement");
                    InternalRequestInfo info = b.getParcelable("request_info");
                    EventReporter reporter = this.context.taskManager;
                    String token = b.getString("token");
                    int place = b.getInt("place");
                    int result = b.getInt("result");
                    long elapsedTime = b.getLong("elapsed_time");
                    int serialNo = b.getInt("serial_no");
                    String appSession = b.getString("app_session");
                    long appReqToken = b.getLong("app_req_token");
                    int seqNo = b.getInt("seq_no");
                    int adBreakType = b.getInt("ad_break_type");
                    long adBreakValue = b.getLong("ad_break_value");
                    // Statistics are kept per placement in the reporter's requestStats map; the
                    // first request for a placement creates its RequestStats.
                    EventReporter.RequestStats stats = reporter.requestStats.get(placementId);
                    if (stats == null) {
                        reporter.requestStats.put(placementId, reporter.new RequestStats());
                        stats = reporter.requestStats.get(placementId);
                    }
                    // Request tokens are grouped by the place they were requested from
                    JSONArray tokens = stats.tokensByPlace.get(place);
                    if (tokens == null) {
                        tokens = new JSONArray();
                        stats.tokensByPlace.put(place, tokens);
                    }
                    tokens.put(token);
                    // These fields are overwritten, so the stats describe the most recent request
                    // while tokens and result counts accumulate.
                    stats.elapsedTime = elapsedTime;
                    stats.serialNo = serialNo;
                    stats.appSession = appSession;
                    stats.appReqToken = appReqToken;
                    stats.seqNo = seqNo;
                    stats.adBreakType = adBreakType;
                    stats.adBreakValue = adBreakValue;
                    stats.cuePointTime = info.getCuePointTime();
                    SparseIntArray resultCounts = stats.resultCounts;
                    // SparseIntArray.get returns 0 for an unseen key, so the first occurrence of a
                    // result stores 1 and the second stores 2.
                    resultCounts.put(result, resultCounts.get(result) + 1);
                    stats.requestInfo = info;
                    // The statistics are saved and flushed on every request. The request is then
                    // counted for the delayed per-id flush.
                    reporter.saveRequestStats();
                    reporter.flushRequestStats();
                    countImpression(placementId);
                    return;
                }
                case AD_FETCH:
                    if (b.containsKey("props")) {
                        try {
                            JSONObject adFetchTrackingEvtNetParams = new JSONObject(b.getString("props"));
                            // A unit_id of -1 reports the fetch as an ad-source event. Any other
                            // value, including an absent key read as 0, reports it as a network
                            // event. A props string that is not valid JSON is only logged.
                            if (b.getInt("unit_id") == -1) {
                                this.context.taskManager.report(this.context.taskManager.createEvent(TrackingEvent.FETCH, EventSource.AD).merge(adFetchTrackingEvtNetParams));
                                return;
                            } else {
                                this.context.taskManager.report(this.context.taskManager.createEvent(TrackingEvent.FETCH, EventSource.NETWORK).merge(adFetchTrackingEvtNetParams));
                                return;
                            }
                        } catch (Exception e4) {
                            Logger.log(e4);
                            return;
                        }
                    } else {
                        Logger.warn("Tracking ad fetch error");
                        return;
                    }
                case AD_NETWORK_REQUEST:
                    // Without a props string nothing is reported and only a warning is logged.
                    if (b.containsKey("props")) {
                        try {
                            JSONObject adReqTrackingEvtNetParams = new JSONObject(b.getString("props"));
                            this.context.taskManager.report(this.context.taskManager.createEvent(TrackingEvent.AD_REQUEST, EventSource.NETWORK).merge(adReqTrackingEvtNetParams));
                            return;
                        } catch (Exception e5) {
                            Logger.log(e5);
                            return;
                        }
                    } else {
                        Logger.warn("Ad network request send tracking error");
                        return;
                    }
                case AD_FLYING_REQUEST:
                    this.context.dataStore.fetchAll((InternalRequestInfo[]) b.getParcelableArray("request_info"));
                    return;
                case AD_REMOVE:
                    // Repeated AD_REMOVE messages within 10 s share one refresh of the used size.
                    if (!this.removeScheduled) {
                        this.removeScheduled = true;
                        this.context.handler.postDelayed(new Runnable() {
                            public final void run() {
                                AdEventTracker.this.context.settings.refreshUsedSize();
                                AdEventTracker.this.removeScheduled = false;
                            }
                        }, 10000);
                    }
                    return;
                case TRIGGER_EVENT:
                    handleTriggerResponse(b);
                    return;
                case VIDEO_VIEW:
                    // Video views are only reported once the minimum duration is reached
                    try {
                        EventReporter reporter = this.context.taskManager;
                        JSONObject videoViewParams = EventBundleFactory.parseNetwork(b);
                        // optInt gives 0 when the duration is missing, so such a view passes only
                        // if the minimum is 0 or less. Example: with a minimum of 2000, a duration
                        // of 1500 is dropped and a duration of 2000 is reported.
                        if (videoViewParams.optInt(EventField.getKey(EventField.DURATION)) >= reporter.minVideoViewDuration) {
                            reporter.report(reporter.createEvent(TrackingEvent.VIDEO_VIEW, EventSource.NETWORK).merge(videoViewParams));
                        }
                    } catch (Exception e6) {
                        Logger.log(e6);
                    }
                    try {
                        // The ad-source report, as in AD_EVENT, needs ad data and applies the same
                        // minimum duration on its own fields.
                        if (EventBundleFactory.hasAdData(b)) {
                            EventReporter reporter = this.context.taskManager;
                            JSONObject videoViewParams = EventBundleFactory.parseAd(b);
                            if (videoViewParams.optInt(EventField.getKey(EventField.DURATION)) >= reporter.minVideoViewDuration) {
                                reporter.report(reporter.createEvent(TrackingEvent.VIDEO_VIEW, EventSource.AD).merge(videoViewParams));
                            }
                        }
                    } catch (Exception e7) {
                        Logger.log(e7);
                    }
                    handleTriggerResponse(b);
                    return;
                case APP_REQUEST:
                    try {
                        EventReporter taskManager = this.context.taskManager;
                        String requestPlacement = b.getString("placement");
                        long appReqToken = b.getLong("app_req_token");
                        String adBreaks = b.getString("ad_breaks");
                        long contentDuration = b.getLong("ctd");
                        int code = b.getInt("code");
                        InternalRequestInfo requestInfo = (InternalRequestInfo) b.getParcelable("request_info");
                        try {
                            // ad_breaks must be a JSON array string; one that fails to parse
                            // throws JSONException, which is logged, and the event is not
                            // reported.
                            com.elderix.sdk.tracking.EventRecord js = taskManager.createEvent(TrackingEvent.APP_REQUEST, EventSource.ADREQ)
                            .put(EventField.PLACEMENT, requestPlacement)
                            .put(EventField.APP_REQ_TOKEN, appReqToken)
                            .put(EventField.AD_BREAKS, new JSONArray(adBreaks))
                            .put(EventField.CODE, code);
                            // A content duration of -1 or below leaves the field out of the event;
                            // 0 and above are included.
                            if (contentDuration > -1) {
                                js.put(EventField.CONTENT_TOTAL_DURATION, contentDuration);
                            }
                            EventReporter.addRequestInfo(js, requestInfo);
                            taskManager.report(js);
                        } catch (JSONException e8) {
                            Logger.log(e8);
                        }
                    } catch (Exception e9) {
                        Logger.log(e9);
                    }
            }
        } catch (Throwable t2) {
            // A Throwable from any branch ends here and is reported through the event bus rather
            // than thrown to the dispatcher.
            ErrorReporter.report(this.context.eventBus, t2);
        }
    }

    /**
     * Reads the count pending in the current window for the given key, or 0 if there is none. The
     * map is keyed by placement id, and counts already handed to a flush no longer appear here.
     */
    public final int getCount(String placement) {
        int count;
        synchronized (this) {
            if (!this.pendingCounts.containsKey(placement)) {
                count = 0;
            } else {
                count = this.pendingCounts.get(placement).intValue();
            }
        }
        return count;
    }
}
