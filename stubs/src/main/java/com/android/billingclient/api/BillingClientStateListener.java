// Stand-in for the Google Play Billing Library (not available here): hears the connection state.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
