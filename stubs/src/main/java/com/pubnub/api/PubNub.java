// Stand-in for the PubNub real-time messaging SDK (not available here): subscriptions, listeners
// and push-channel registrations are kept in memory, and the audit call reports the registrations
// back. Nothing leaves the process; answers come on the main thread.
package com.pubnub.api;

import android.os.Handler;
import android.os.Looper;

import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.builder.UnsubscribeBuilder;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.endpoints.push.AddChannelsToPush;
import com.pubnub.api.endpoints.push.ListPushProvisions;
import com.pubnub.api.endpoints.push.RemoveChannelsFromPush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PubNub {
    private final Set<String> subscribedChannels = new LinkedHashSet<>();
    private final List<SubscribeCallback> listeners = new ArrayList<>();
    /** Push channels registered for each device token. */
    private final Map<String, Set<String>> pushChannels = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PubNub(PNConfiguration configuration) {
    }

    public SubscribeBuilder subscribe() {
        return new SubscribeBuilder(subscribedChannels);
    }

    public UnsubscribeBuilder unsubscribe() {
        return new UnsubscribeBuilder(subscribedChannels);
    }

    public void unsubscribeAll() {
        subscribedChannels.clear();
    }

    public List<String> getSubscribedChannels() {
        return new ArrayList<>(subscribedChannels);
    }

    public void addListener(SubscribeCallback listener) {
        listeners.add(listener);
    }

    /** The subscriptions live in this process, so there is no connection to restore. */
    public void reconnect() {
    }

    public AddChannelsToPush addPushNotificationsOnChannels() {
        return new AddChannelsToPush(pushChannels, handler);
    }

    public RemoveChannelsFromPush removePushNotificationsFromChannels() {
        return new RemoveChannelsFromPush(pushChannels, handler);
    }

    public ListPushProvisions auditPushChannelProvisions() {
        return new ListPushProvisions(pushChannels, handler);
    }
}
