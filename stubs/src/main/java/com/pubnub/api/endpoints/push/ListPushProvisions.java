// Stand-in for the PubNub SDK (not available here): the audit call, which reports the channels
// registered for a device's pushes.
package com.pubnub.api.endpoints.push;

import android.os.Handler;

import com.pubnub.api.models.consumer.push.PNPushListProvisionsResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class ListPushProvisions extends PushEndpoint<ListPushProvisions, PNPushListProvisionsResult> {
    public ListPushProvisions(Map<String, Set<String>> registrations, Handler handler) {
        super(registrations, handler);
    }

    @Override
    PNPushListProvisionsResult run() {
        Set<String> registered = registrations.get(deviceId);
        return new PNPushListProvisionsResult(registered == null ? new ArrayList<>() : new ArrayList<>(registered));
    }
}
