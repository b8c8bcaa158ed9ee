// Stand-in for the PubNub SDK (not available here): registers channels for a device's pushes.
package com.pubnub.api.endpoints.push;

import android.os.Handler;

import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registers in client memory only; the SDK sends this request to PubNub's servers.
 */
public class AddChannelsToPush extends PushEndpoint<AddChannelsToPush, PNPushAddChannelResult> {
    public AddChannelsToPush(Map<String, Set<String>> registrations, Handler handler) {
        super(registrations, handler);
    }

    @Override
    PNPushAddChannelResult run() {
        Set<String> registered = registrations.get(deviceId);
        if (registered == null) {
            registered = new LinkedHashSet<>();
            registrations.put(deviceId, registered);
        }
        registered.addAll(channels);
        return new PNPushAddChannelResult();
    }
}
