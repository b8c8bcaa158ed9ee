// Stand-in for the PubNub SDK (not available here): answer to a push registration.
package com.pubnub.api.models.consumer.push;

public class PNPushAddChannelResult {
}
