package com.elderix.sdk.tracking;

/** Where a tracking event comes from. */
public enum EventSource {
    APP,
    AD,
    ADREQ,
    NETWORK
}
