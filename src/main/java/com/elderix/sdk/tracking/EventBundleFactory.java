package com.elderix.sdk.tracking;

import android.os.Bundle;

import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.controller.TriggerThrottle;
import com.elderix.sdk.model.actions.TriggerResponse;

import org.json.JSONObject;

/** Builds the event Bundles the SDK dispatches. */
public final class EventBundleFactory {

    /** A TRIGGER_EVENT carrying the response to run (AdEventTracker.handleTriggerResponse). */
    public static Bundle create(TriggerThrottle.TriggerRequest request, TriggerResponse response) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", EventDispatcher.EventType.TRIGGER_EVENT.ordinal());
        bundle.putParcelable("response", response);
        bundle.putString("campaign_id", request.campaignId);
        bundle.putString("placement", request.placementId);
        return bundle;
    }

    public static void put(JSONObject json, EventField field, Object value) {
        JsonHelper.put(json, field, value);
    }
}
