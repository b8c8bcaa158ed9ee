package com.elderix.sdk.model;

import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.triggerresponse.TriggerResponseFactory;

import org.json.JSONObject;

/** An ad's trigger responses ("triggers": {unit key or "*": {EVENT: response JSON}}). */
public final class AdSource {

    private JSONObject triggers;

    public static AdSource fromJson(JSONObject json) {
        AdSource source = new AdSource();
        source.triggers = json;
        return source;
    }

    /** The unit's response to the event, else the one for every unit ("*"), else null. */
    public TriggerResponse findResponse(String unitKey, TrackingEvent event) {
        JSONObject unit = unitKey != null ? triggers.optJSONObject(unitKey) : null;
        JSONObject jo = unit != null ? unit.optJSONObject(event.name()) : null;
        if (jo == null && triggers.optJSONObject("*") != null) jo = triggers.optJSONObject("*").optJSONObject(event.name());
        return jo != null ? TriggerResponseFactory.create(jo) : null;
    }
}
