package com.elderix.sdk.tracking;

import android.os.Bundle;

import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.controller.TriggerThrottle;
import com.elderix.sdk.model.AdModel;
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

    /** The ad's fields for an ad report: its campaign, ad list reference and provider. */
    public static JSONObject buildAdJson(AdModel ad) {
        JSONObject json = new JSONObject();
        put(json, EventField.CAMPAIGN_ID, ad.campaignId);
        put(json, EventField.AD_LIST_REF, ad.adListRef);
        put(json, EventField.PROVIDER_ID, ad.getSourceId());
        return json;
    }

    public static void put(JSONObject json, EventField field, Object value) {
        JsonHelper.put(json, field, value);
    }
}
