// Stand-in for the PubNub SDK (not available here): answer to a push removal.
package com.pubnub.api.models.consumer.push;

public class PNPushRemoveChannelResult {
}
