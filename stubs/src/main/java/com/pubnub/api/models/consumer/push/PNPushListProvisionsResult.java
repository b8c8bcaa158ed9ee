// Stand-in for the PubNub SDK (not available here): the push channels registered for a device.
package com.pubnub.api.models.consumer.push;

import java.util.List;

public class PNPushListProvisionsResult {
    private final List<String> channels;

    public PNPushListProvisionsResult(List<String> channels) {
        this.channels = channels;
    }

    public List<String> getChannels() {
        return channels;
    }

    @Override
    public String toString() {
        return "PNPushListProvisionsResult{channels=" + channels + "}";
    }
}
