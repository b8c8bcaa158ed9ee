/*
 * Declares a key-value store with int, string, long and timestamp accessors and per-index network
 * enablement. It also exposes the ad units and per-source settings, and a dispatch call that takes
 * a source's settings, a repository unit handle, a JSON payload and request info.
 */
package com.elderix.sdk.contract;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.repository.AdRepository;
import com.elderix.sdk.config2.AdSourceSettings;
import com.torrobex.sdk.InternalRequestInfo;

import java.util.List;

import org.json.JSONObject;

public interface AdRequestStore {
    int getIntValue(String key);
    String getStringValue(String key, int value);
    List<AdModel> getAdUnits();
    List<AdSourceSettings> getNetworkTypes();
    void setValue(int index, String value);
    long getLongValue(String key);
    boolean setTimestamp(String key, long value);
    boolean isNetworkEnabled(int index);
    void clearAll();
    boolean hasKey(String key);
    boolean storeAdUnit(String key, AdModel adUnit);
    double interpolate(double value, AdSourceSettings source, double adUnit);
    void dispatchRequest(AdSourceSettings source, AdRepository.UnitHandle handle, JSONObject json, InternalRequestInfo requestInfo);
}
