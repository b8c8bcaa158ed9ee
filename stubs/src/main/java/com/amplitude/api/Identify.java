// Stand-in for the Amplitude analytics SDK (not available here): user-property changes.
package com.amplitude.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Identify {
    private final JSONObject set = new JSONObject();
    private final JSONObject unset = new JSONObject();

    public Identify set(String property, Object value) {
        try {
            // Repeat operations on a property are kept here; Amplitude's Identify ignores them
            // with a warning.
            set.put(property, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public Identify unset(String property) {
        try {
            unset.put(property, "-");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return "Identify{$set=" + set + ", $unset=" + unset + "}";
    }
}
