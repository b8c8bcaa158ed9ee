package com.elderix.sdk.contract;

import com.elderix.sdk.controller.EventDispatcher2;
import com.elderix.sdk.model.AdModel;

/** Told when an ad profile became ready or the network changed. */
public interface AdProfileListener {
    void onProfileEvent(AdModel adModel, EventDispatcher2.EventType eventType, String key);
}
