/*
 * Declares read access to a list of DisplayState items and a map from String keys to AdQueue
 * objects.
 */
package com.elderix.sdk.contract;

import com.elderix.sdk.controller.AdQueue;
import com.elderix.sdk.model.DisplayState;

import java.util.ArrayList;
import java.util.Map;

public interface AdCollection {
    ArrayList<DisplayState> getAdItems();
    Map<String, AdQueue> getAdUnitMap();
}
