// Stand-in for the PubNub SDK (not available here): the common part of the push-registration
// calls, which work on the client's in-memory registrations and answer on the main thread.
package com.pubnub.api.endpoints.push;

import android.os.Handler;

import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class PushEndpoint<SELF extends PushEndpoint<SELF, R>, R> {
    final Map<String, Set<String>> registrations;
    private final Handler handler;
    List<String> channels = new ArrayList<>();
    String deviceId;

    PushEndpoint(Map<String, Set<String>> registrations, Handler handler) {
        this.registrations = registrations;
        this.handler = handler;
    }

    /** Only GCM is used, so the registrations are not kept apart by push type. */
    @SuppressWarnings("unchecked")
    public SELF pushType(PNPushType pushType) {
        return (SELF) this;
    }

    @SuppressWarnings("unchecked")
    public SELF channels(List<String> channels) {
        this.channels = new ArrayList<>(channels);
        return (SELF) this;
    }

    @SuppressWarnings("unchecked")
    public SELF deviceId(String deviceId) {
        this.deviceId = deviceId;
        return (SELF) this;
    }

    public void async(PNCallback<R> callback) {
        R result = run();
        handler.post(() -> callback.onResponse(result, new PNStatus(PNStatusCategory.PNAcknowledgmentCategory, false)));
    }

    abstract R run();
}
