// Stand-in for the PubNub SDK (not available here): adds channels to the client's subscriptions.
package com.pubnub.api.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubscribeBuilder {
    private final Collection<String> subscribed;
    private final List<String> channels = new ArrayList<>();

    public SubscribeBuilder(Collection<String> subscribed) {
        this.subscribed = subscribed;
    }

    public SubscribeBuilder channels(List<String> channels) {
        this.channels.addAll(channels);
        return this;
    }

    /** Nobody else is present in this process, so there are no presence events to ask for. */
    public SubscribeBuilder withPresence() {
        return this;
    }

    public void execute() {
        subscribed.addAll(channels);
    }
}
