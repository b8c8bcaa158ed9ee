package com.elderix.sdk.customevent;

import com.torrobex.sdk.CustomEventError;

/** What a custom-event (mediation) ad reports back to the card that shows it. */
public interface CustomEventListener {
    void onAdStarted();

    void onAdStopped();

    void onAdCompleted();

    void onAdFailed(CustomEventError error);

    void onAdClicked();

    void onAdImpression();

    void onAdMute();

    void onAdUnmute();

    void onAdStart();

    void onAdEnd();

    void onAdProgress(long current, long total);

    /** Full-screen ads only: shown, dismissed by the user, closed. A card ignores them. */
    default void onAdShown() {
    }

    default void onAdDismissed() {
    }

    default void onAdClosed() {
    }
}
