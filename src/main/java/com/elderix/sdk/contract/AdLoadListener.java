package com.elderix.sdk.contract;

import com.elderix.sdk.model.AdModel;

/** The result of an ad request through AdPreloader. */
public interface AdLoadListener {
    void onAdLoaded(AdModel model);

    void onAdFailed(int errorCode);
}
