// Stand-in for the PubNub real-time messaging SDK (not available here): subscriptions, listeners
// and push-channel registrations are kept in memory, and the audit call reports the registrations
// back; its answers come on the main thread. What is published on the subscribed channels comes
// from the local server (system property stub.server), which keeps each notice it publishes
// (GET /outbox/pubnub): from the first subscribe on, a thread of the client's asks it twice a
// second for what was published since its last ask and hands each message to the listeners on
// that thread, as PubNub does. Without the setting nothing is received.
package com.pubnub.api;

import android.os.Handler;
import android.os.Looper;

import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.builder.UnsubscribeBuilder;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.endpoints.push.AddChannelsToPush;
import com.pubnub.api.endpoints.push.ListPushProvisions;
import com.pubnub.api.endpoints.push.RemoveChannelsFromPush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PubNub {
    private final Set<String> subscribedChannels = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<SubscribeCallback> listeners = new CopyOnWriteArrayList<>();
    /** Push channels registered for each device token. */
    private final Map<String, Set<String>> pushChannels = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread receiver;

    public PubNub(PNConfiguration configuration) {
    }

    public SubscribeBuilder subscribe() {
        receive();
        return new SubscribeBuilder(subscribedChannels);
    }

    private synchronized void receive() {
        String server = System.getProperty("stub.server");
        if (receiver != null || server == null) {
            return;
        }
        receiver = new Thread(() -> {
            String timetoken = null;
            while (true) {
                try {
                    String channels = URLEncoder.encode(String.join(",", getSubscribedChannels()), "UTF-8");
                    JsonObject answer;
                    try (InputStream in = new URL(server + "/outbox/pubnub?channels=" + channels
                            + (timetoken == null ? "" : "&timetoken=" + timetoken)).openStream()) {
                        answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    }
                    timetoken = answer.get("timetoken").getAsString();
                    for (JsonElement published : answer.getAsJsonArray("messages")) {
                        for (SubscribeCallback listener : listeners) {
                            listener.message(this, new PNMessageResult(published.getAsJsonObject().get("message")));
                        }
                    }
                } catch (Exception e) {
                    // the server can't be reached for now: ask again
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "pubnub-subscribe");
        receiver.setDaemon(true);
        receiver.start();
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
