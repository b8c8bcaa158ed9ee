package com.elderix.sdk.contract;

/** Marker for the SDK's event queue object (AdSdk.eventQueue). */
public interface Callback2 {
}
