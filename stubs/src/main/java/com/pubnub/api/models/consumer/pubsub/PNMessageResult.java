// Stand-in for the PubNub SDK (not available here): a message received on a channel.
package com.pubnub.api.models.consumer.pubsub;

import com.google.gson.JsonElement;

public class PNMessageResult {
    private final JsonElement message;

    public PNMessageResult(JsonElement message) {
        this.message = message;
    }

    public JsonElement getMessage() {
        return message;
    }
}
