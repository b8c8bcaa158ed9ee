// Stand-in for the PubNub SDK (not available here): the client's keys.
package com.pubnub.api;

public class PNConfiguration {
    private String subscribeKey;
    private String publishKey;

    public PNConfiguration setSubscribeKey(String subscribeKey) {
        this.subscribeKey = subscribeKey;
        return this;
    }

    public PNConfiguration setPublishKey(String publishKey) {
        this.publishKey = publishKey;
        return this;
    }

    @Override
    public String toString() {
        return "PNConfiguration{subscribeKey=" + subscribeKey + ", publishKey=" + publishKey + "}";
    }
}
