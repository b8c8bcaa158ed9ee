// Stand-in for the PubNub SDK (not available here): a presence event on a channel.
package com.pubnub.api.models.consumer.pubsub;

public class PNPresenceEventResult {
    private final String event;

    public PNPresenceEventResult(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
