package com.elderix.sdk.model.format;

/** What dismisses or triggers an ad view's action: an image tap or the web view. */
public enum TriggerType {
    IMAGE,
    WEBVIEW
}
