package com.elderix.sdk.contract;

import com.elderix.sdk.model.AdModel;

/** Told when the prefetcher made an ad profile ready (reused: its creatives were already there). */
public interface ProfileCallback {
    void onProfileUpdated(AdModel profile, boolean reused, String source);
}
