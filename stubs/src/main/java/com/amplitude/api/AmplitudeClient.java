// Stand-in for the Amplitude analytics SDK (not available here): takes events and sends nothing.
// Its device id is made on the device at initialize and kept in its preferences.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.UUID;

public class AmplitudeClient {
    private final String instanceName;
    private String deviceId;

    AmplitudeClient(String instanceName) {
        this.instanceName = instanceName;
    }

    public AmplitudeClient initialize(Context context, String apiKey, String userId) {
        SharedPreferences prefs = context.getSharedPreferences("com.amplitude.api." + instanceName, Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString() + "R";
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application application) {
        return this;
    }

    /** Null until initialize has run. */
    public String getDeviceId() {
        return deviceId;
    }

    public void identify(Identify identify) {
    }

    public void logEvent(String eventType, JSONObject eventProperties, boolean outOfSession) {
    }

    public void logRevenueV2(Revenue revenue) {
    }
}
