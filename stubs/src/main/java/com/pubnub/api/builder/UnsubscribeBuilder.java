// Stand-in for the PubNub SDK (not available here): drops channels from the client's subscriptions.
package com.pubnub.api.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UnsubscribeBuilder {
    private final Collection<String> subscribed;
    private final List<String> channels = new ArrayList<>();

    public UnsubscribeBuilder(Collection<String> subscribed) {
        this.subscribed = subscribed;
    }

    public UnsubscribeBuilder channels(List<String> channels) {
        this.channels.addAll(channels);
        return this;
    }

    public void execute() {
        subscribed.removeAll(channels);
    }
}
