// Stand-in for the Amplitude analytics SDK (not available here): hands out the named clients.
package com.amplitude.api;

import java.util.HashMap;
import java.util.Map;

public class Amplitude {
    private static final Map<String, AmplitudeClient> instances = new HashMap<>();

    public static AmplitudeClient getInstance() {
        return getInstance("$default_instance");
    }

    public static synchronized AmplitudeClient getInstance(String instance) {
        AmplitudeClient client = instances.get(instance);
        if (client == null) {
            client = new AmplitudeClient(instance);
            instances.put(instance, client);
        }
        return client;
    }
}
