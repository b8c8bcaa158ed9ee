// Stand-in for the PubNub SDK (not available here): push services.
package com.pubnub.api.enums;

public enum PNPushType {
    GCM
}
