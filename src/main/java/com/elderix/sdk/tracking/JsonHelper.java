package com.elderix.sdk.tracking;

import org.json.JSONException;
import org.json.JSONObject;

/** Puts a tracking field into an event's JSON under the field's key. */
public final class JsonHelper {

    public static void put(JSONObject json, EventField field, Object value) {
        try {
            json.put(EventField.getKey(field), value);
        } catch (JSONException ignored) {
        }
    }
}
