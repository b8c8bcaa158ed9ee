/*
 * Packs ad events into Bundles. The event type's ordinal goes under type and a network report JSON
 * string under network; when an ad is known, an ad report JSON string goes under ad. parseNetwork,
 * parseAd and hasAdData read those keys back, and a missing key parses as an empty object. All
 * field keys come from EventField through JsonHelper, which drops any JSONException.
 */
package com.elderix.sdk.tracking;

import android.os.Bundle;

import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.controller.TriggerThrottle;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.actions.TriggerResponse;

import com.torrobex.sdk.InternalRequestInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the event Bundles the SDK dispatches. */
public final class EventBundleFactory {

    /**
     * An AD_EVENT for the request's tracking event, carrying the response to run and the
     * network and ad reports (AdEventTracker).
     */
    public static Bundle create(TriggerThrottle.TriggerRequest request, TriggerResponse response) {
        Bundle bundle = new Bundle();
        // Both types are stored as ordinals, so reordering EventDispatcher.EventType or the format
        // enum changes what a receiver decodes.
        bundle.putInt("type", EventDispatcher.EventType.AD_EVENT.ordinal());
        bundle.putInt("ad_event_type", request.formatType.ordinal());
        bundle.putParcelable("response", response);
        bundle.putString("campaign_id", request.campaignId);
        bundle.putString("placement", request.placementId);
        JSONObject network = new JSONObject();
        put(network, EventField.PLACEMENT, request.placementId);
        put(network, EventField.CAMPAIGN_ID, request.campaignId);
        // audience_tags is added only when there are excluded ids, so the key is absent rather
        // than empty.
        if (request.excludedIds != null) {
            put(network, EventField.AUDIENCE_TAGS, new JSONArray(request.excludedIds));
        }
        bundle.putString("network", network.toString());
        // The ad key is written only when an ad model is attached, which is exactly what hasAdData
        // tests.
        if (request.adFormatInfo != null) {
            JSONObject ad = buildAdJson(request.adFormatInfo);
            put(ad, EventField.PLACEMENT, request.placementId);
            if (request.excludedIds != null) {
                put(ad, EventField.AUDIENCE_TAGS, new JSONArray(request.excludedIds));
            }
            bundle.putString("ad", ad.toString());
        }
        return bundle;
    }

    /** A VIDEO_VIEW: how far one view of the ad's video played (ImpressionTracker). */
    public static Bundle create(String token, String requestId, boolean impressionSent, AdModel ad,
            int sequence, int position, int percent, int duration, long mediaStart,
            int rate, int ratio, long viewStart, long viewEnd,
            int delay, long playTime, InternalRequestInfo requestInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", EventDispatcher.EventType.VIDEO_VIEW.ordinal());
        JSONObject network = new JSONObject();
        put(network, EventField.TOKEN, token);
        // Putting a null value into an org.json JSONObject removes the key, so with no request
        // info the network report has no placement.
        put(network, EventField.PLACEMENT, requestInfo != null ? requestInfo.getPlacement() : null);
        // duration carries the playback position and content_total_duration carries the video's
        // length; the percentage sits between them.
        put(network, EventField.DURATION, position);
        put(network, EventField.PERCENTAGE, percent);
        put(network, EventField.CONTENT_TOTAL_DURATION, duration);
        put(network, EventField.COUNT, sequence);
        bundle.putString("network", network.toString());
        if (ad != null) {
            JSONObject adJson = buildAdJson(ad);
            put(adJson, EventField.TOKEN, token);
            put(adJson, EventField.DURATION, position);
            put(adJson, EventField.PERCENTAGE, percent);
            put(adJson, EventField.CONTENT_TOTAL_DURATION, duration);
            bundle.putString("ad", adJson.toString());
        }
        return bundle;
    }

    public static JSONObject parseNetwork(Bundle bundle) throws JSONException {
        // A bundle without a network key yields an empty JSONObject rather than an exception.
        return new JSONObject(bundle.getString("network", "{}"));
    }

    /** The event is of a known ad, so an ad report goes out besides the network one. */
    public static boolean hasAdData(Bundle bundle) {
        return bundle.containsKey("ad");
    }

    public static JSONObject parseAd(Bundle bundle) throws JSONException {
        return new JSONObject(bundle.getString("ad", "{}"));
    }

    /** The ad's fields for an ad report: its campaign, ad list reference and provider. */
    public static JSONObject buildAdJson(AdModel ad) {
        JSONObject json = new JSONObject();
        // A null campaign id, list reference or source id leaves that key out, because put with
        // null removes it.
        put(json, EventField.CAMPAIGN_ID, ad.campaignId);
        put(json, EventField.AD_LIST_REF, ad.adListRef);
        put(json, EventField.PROVIDER_ID, ad.getSourceId());
        return json;
    }

    public static void put(JSONObject json, EventField field, Object value) {
        JsonHelper.put(json, field, value);
    }
}
