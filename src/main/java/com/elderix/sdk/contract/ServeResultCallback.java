/*
 * Reports a serve's outcome: the served ad for its key, or an error code.
 */
package com.elderix.sdk.contract;

import com.elderix.sdk.model.AdModel;

public interface ServeResultCallback {
    void onServed(String key, AdModel ad);

    void onError(Object key, int errorCode);
}
