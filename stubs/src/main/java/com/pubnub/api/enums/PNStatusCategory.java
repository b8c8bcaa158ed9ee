// Stand-in for the PubNub SDK (not available here): kinds of status.
package com.pubnub.api.enums;

public enum PNStatusCategory {
    PNAcknowledgmentCategory,
    PNUnexpectedDisconnectCategory,
    PNTimeoutCategory
}
