// Stand-in for the PubNub SDK (not available here): drops channels from a device's pushes.
package com.pubnub.api.endpoints.push;

import android.os.Handler;

import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;

import java.util.Map;
import java.util.Set;

/**
 * Removes in memory only; the SDK sends the removal to PubNub's servers.
 */
public class RemoveChannelsFromPush extends PushEndpoint<RemoveChannelsFromPush, PNPushRemoveChannelResult> {
    public RemoveChannelsFromPush(Map<String, Set<String>> registrations, Handler handler) {
        super(registrations, handler);
    }

    @Override
    PNPushRemoveChannelResult run() {
        Set<String> registered = registrations.get(deviceId);
        if (registered != null) {
            registered.removeAll(channels);
        }
        return new PNPushRemoveChannelResult();
    }
}
