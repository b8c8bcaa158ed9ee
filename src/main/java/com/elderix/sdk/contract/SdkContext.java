/*
 * Declares the environment the SDK reads from: the Android Context, device and app identifiers,
 * screen metrics and privacy flags. It also covers per-country cache time, ad counts, placements
 * and preload limits, plus a shared executor, a lock object, macro storage and the serving
 * configuration. Implementations supply every value, and the interface holds no state itself.
 */
package com.elderix.sdk.contract;

import android.content.Context;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.model.DisplayState;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.repository.MacroMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public interface SdkContext {
    Context getContext();
    ArrayList<DisplayState> getAdBreaks();
    Map<String, String> getExtras();
    String getAdvertisingId();
    long getCacheTime(String country);
    long getStartTime();
    boolean isConfigEntryEmpty();
    boolean isTestMode();
    boolean isGdprEnabled();
    int getAdCount(String country);
    PlacementInfo getPlacement(String country);
    int getMaxPreload(String country);
    List<String> getTags();
    double getLatitude();
    double getMinimumFillRate();
    int getVersionCode();
    int getHeight();
    int getOrientation();
    String getInstallId();
    String getAppId();
    String getDeviceModel();
    int getDensity();
    ConcurrentHashMap<String, Boolean> getPendingFlags();
    AppConfig getServingConfig();
    HashSet<String> getNetworkTypes();
    boolean isLimitAdTracking();
    MacroMap getStorage();
    String getSessionId();
    JSONObject getConfigJson();
    ExecutorService getExecutor();
    long getLastUpdate();

    boolean isConnected();
    /**
     * Returns an object that callers can synchronize on; which state it guards is decided by the
     * implementation.
     */
    Object getLock();
    PlacementInfo getPlacementGroup(String placement);
    int getCurrentHour();
}
