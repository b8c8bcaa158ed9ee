package com.elderix.sdk.customevent;

import com.torrobex.sdk.CECustomEventListener;

/** What a custom-event (mediation) ad reports back to the card that shows it. */
public interface CustomEventListener extends CECustomEventListener {
    void onAdStarted();

    void onAdStopped();

    void onAdCompleted();

    /** Full-screen ads only: shown, dismissed by the user, closed. A card ignores them. */
    default void onAdShown() {
    }

    default void onAdDismissed() {
    }

    default void onAdClosed() {
    }
}
