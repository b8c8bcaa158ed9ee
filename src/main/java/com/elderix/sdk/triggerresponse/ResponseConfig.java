/*
 * Wraps a trigger response's JSON text and its parsed root object, offering key-presence and
 * string lookups that macro expansion and tracking consult.
 */
package com.elderix.sdk.triggerresponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseConfig {

    String rawJson = null;
    JSONObject root = null;
    JSONObject macroMapping = null;

    public static ResponseConfig parse(String json) throws JSONException {
        ResponseConfig config = null;
        if (json != null) {
            config = new ResponseConfig();
            config.rawJson = json;
            config.root = new JSONObject(config.rawJson);
            // The optional "ce_macro_mapping" object stays null when it is absent or not an
            // object; it supplies the literal-key overrides applied after macro expansion.
            config.macroMapping = config.root.optJSONObject("ce_macro_mapping");
        }

        return config;
    }

    public final boolean hasKey(String key) {
        if (root != null && root.has(key)) {
            return true;
        }

        return false;
    }

    public final String getValue(String key) {
        String value = null;
        if (root != null) {
            // optString gives an empty string for a missing key, so null comes back only when
            // there is no root.
            value = root.optString(key);
        }

        return value;
    }

    @Override
    public final String toString() {
        return (rawJson != null) ? rawJson : "";
    }
}
