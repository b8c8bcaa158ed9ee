/*
 * Holds an ad's tuning values in a SparseArray keyed by PropertyKey ordinal; fromJson builds it
 * once and typed getters read it. Each JSON key is parsed to a PropertyKey and its value converted
 * by key: ENGAGE_AREA becomes an EngageArea, SHUFFLE a Boolean, and every other key a Double.
 */
package com.elderix.sdk.model.property;

import android.util.SparseArray;

import com.elderix.sdk.util.Logger;

import java.util.Iterator;

import org.json.JSONObject;

public final class AdProperties extends SparseArray<Object> {

    private void putProperty(PropertyKey propertyKey, Object value) {
        put(propertyKey.ordinal(), value);
    }

    public static AdProperties fromJson(JSONObject jsonObject) {
        try {
            AdProperties properties = new AdProperties();

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key that matches no PropertyKey becomes INVALID and takes the double branch,
                // so its value is stored under ordinal 0. Keys differing only in case share a
                // slot, and the one iterated later overwrites the earlier.
                PropertyKey propertyKey = PropertyKey.parse(key);
                if (propertyKey == PropertyKey.ENGAGE_AREA) {
                    JSONObject jsonEngageArea = jsonObject.getJSONObject(key);
                    EngageArea engageArea = new EngageArea();
                    // Missing coordinates default to 0.
                    engageArea.x = jsonEngageArea.optInt("x", 0);
                    engageArea.y = jsonEngageArea.optInt("y", 0);
                    engageArea.width = jsonEngageArea.optInt("width", 0);
                    engageArea.height = jsonEngageArea.optInt("height", 0);
                    properties.putProperty(propertyKey, engageArea);
                } else if(propertyKey == PropertyKey.SHUFFLE) {
                    properties.putProperty(propertyKey, jsonObject.getBoolean(key));
                } else {
                    // A non-numeric value makes getDouble throw, which lands in the catch, so the
                    // whole parse returns null rather than a partial result.
                    properties.putProperty(propertyKey, jsonObject.getDouble(key));
                }
            }

            return properties;
        }
        catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    public final boolean hasProperty(PropertyKey propertyKey) {
        return (get(propertyKey.ordinal()) != null);
    }

    /**
     * Returns 0.0 both when the property is absent and when it holds a non-Double such as the
     * SHUFFLE Boolean; use hasProperty to tell 0 from missing.
     */
    public final double getDouble(PropertyKey propertyKey) {
        double result = 0.0;

        Object value = get(propertyKey.ordinal());
        if (value != null && value instanceof Double) {
            result = (double)value;
        }

        return result;
    }

    public final EngageArea getEngageArea() {
        EngageArea result = null;

        Object value = get(PropertyKey.ENGAGE_AREA.ordinal());
        if (value != null) {
            result = (EngageArea)value;
        }

        return result;
    }
}
