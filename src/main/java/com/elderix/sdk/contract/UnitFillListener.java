package com.elderix.sdk.contract;

import com.elderix.sdk.model.AdModel;

/** Told when a unit was filled with an ad (or failed, with a message). */
public interface UnitFillListener {
    void onUnitFilled(AdModel model, boolean success, String errorMessage);
}
