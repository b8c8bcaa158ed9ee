/*
 * Holds the SDK's session state and persists it in one SharedPreferences file. The constructor
 * loads the device id, the last-shown times, the placement counts and any preview ad from
 * preferences. It reads the cached serving config, placement hierarchy and geo info from the file
 * cache through ConfigReader. Each store method writes a freshly fetched config to the file cache,
 * stamps its fetch time or version in preferences, clears its forced flag and dispatches a change
 * event, and onEvent rereads the changed config. The needs methods compare those stamps with the
 * serving config's intervals and versions to decide which configs are fetched next.
 */
package com.elderix.sdk.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.model.GeoInfo;
import com.elderix.sdk.model.HierarchyConfig;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.repository.MacroMap;
import com.elderix.sdk.tracking.NetworkHelper;
import com.elderix.sdk.util.AppInfo;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.SdkEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The SDK session: the app's key and device id, the cached server configs (serving config,
 * placement hierarchy, geo info) and a small int-keyed settings store kept in preferences.
 */
public class CoreSession implements EventDispatcher.EventListener {
    private static final String PREFS = "I2WAPI_session";
    /**
     * Prefix of the preference keys that hold last-shown times; the rest of the key is the key
     * given to setLastShown, and the constructor strips the prefix to refill lastShownTimes.
     */
    private static final String LAST_SHOWN_PREFIX = "last_shown:";

    public final Context appContext;
    public final EventDispatcher eventDispatcher;
    public final ClientKey clientKey;
    public final UserDataStore userDataStore;
    /**
     * Every fetch stamp, the current hour and the session length read time from this clock's
     * now().
     */
    public final com.elderix.sdk.util.FileCache clock = new com.elderix.sdk.util.FileCache();
    public final FileCache fileCache;
    public final String crystalId;
    public String deviceId;
    public String userGroup = "";
    public boolean testMode;
    public boolean disabled;
    public boolean updateDisabled;
    public boolean frequencyCapDisabled;
    public HierarchyConfig hierarchy;
    public MacroMap macros;
    public final DeviceIdResolver deviceIdResolver = new DeviceIdResolver(this);
    /**
     * A concurrent map, because setLastShown is not synchronized and may write from any thread
     * while others read.
     */
    public final Map<String, Long> lastShownTimes = new ConcurrentHashMap<>();
    /**
     * Wall-clock start in ms; getSessionTime subtracts it from clock.now().
     */
    private final long sessionStart = System.currentTimeMillis();
    private final SharedPreferences prefs;
    private AppConfig appConfig;
    private GeoInfo geoInfo;
    private boolean doNotTrack;

    public CoreSession(Context context, EventDispatcher dispatcher, int mode, ClientKey clientKey, UserDataStore userDataStore) {
        // The application context is kept when there is one, so the session does not hold on to an
        // Activity; otherwise the given context is used.
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.eventDispatcher = dispatcher;
        this.clientKey = clientKey;
        this.userDataStore = userDataStore;
        // Mode 1 starts in test mode; any other value starts live.
        this.testMode = mode == 1;
        this.crystalId = AppInfo.getCrystalId(this.appContext);
        this.prefs = this.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Setting 0 holds the device id; until one is stored, the install id is the default.
        this.deviceId = getValue(0, AppInfo.getInstallId(this.appContext));
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Only Long values under the prefix are taken; entries of any other type are skipped.
            if (e.getKey().startsWith(LAST_SHOWN_PREFIX) && e.getValue() instanceof Long) {
                lastShownTimes.put(e.getKey().substring(LAST_SHOWN_PREFIX.length()), (Long) e.getValue());
            }
        }
        this.fileCache = new FileCache(FileStorage.getInstance(this.appContext).rootDir);
        ConfigReader reader = new ConfigReader(this.fileCache);
        // The serving config is applied first so the device level and userDataStore see it; it may
        // be null when nothing is cached, which setAppConfig allows.
        setAppConfig(reader.readServingConfig());
        this.hierarchy = reader.readPlacementConfig();
        this.geoInfo = reader.readGeoConfig();
        this.userDataStore.geoInfo = this.geoInfo;
        this.userDataStore.applyServingConfig(this);
        this.macros = new MacroMap(this);
        try {
            // The counts are stored as one JSON object of placement id to count; if parsing fails
            // partway, the entries read before the failure stay in the map.
            JSONObject saved = new JSONObject(prefs.getString("placement_counts", "{}"));
            java.util.Iterator<String> keys = saved.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                placementCounts.put(k, saved.getInt(k));
            }
        } catch (org.json.JSONException ignored) {
        }
        try {
            String preview = prefs.getString("preview_ad", null);
            // A preview ad saved by addPreviewAd is reloaded at each start; unreadable JSON is
            // ignored and previewAd stays null.
            if (preview != null) this.previewAd = AdModel.fromJson(new JSONObject(preview));
        } catch (org.json.JSONException ignored) {
        }
    }

    private void setAppConfig(AppConfig config) {
        this.appConfig = config;
        this.userDataStore.applyAppConfig(config);
        if (config != null) {
            // Tablets take the config's tablet level, and other devices get a level chosen by
            // screen density; a null config leaves the device level as it was.
            SdkEnvironment.setDeviceLevel(SdkEnvironment.isTablet() ? config.tabletLevel : config.getDeviceLevel(SdkEnvironment.getDensityDpi()));
        }
    }

    /** The ad preview's progress (NONE, GETTING_ADLIST, .., NETWORK_ERROR, ERROR), polled by SplashScreen. */
    private volatile String previewState = "NONE";

    public String getState() {
        return previewState;
    }

    public void setState(String state) {
        previewState = state;
    }

    /**
     * The failure reason itself becomes the state that pollers read, for example NETWORK_ERROR.
     */
    public void onPreviewFailed(String reason) {
        previewState = reason;
    }

    /** Set when the ad-source base URL changes, so the ad source is fetched again at once. */
    private volatile boolean configChanged;

    public boolean isForceRefresh() {
        return configChanged;
    }

    public void setConfigChanged(boolean changed) {
        configChanged = changed;
    }

    /** Set while an ad preview (deep link) runs. */
    public volatile boolean previewEnabled;

    /** The ad of the running preview: kept in preferences and queued by AdSdk at the next start. */
    public AdModel previewAd;

    /** The preview ad arrived; the preview screen asks to reenter the app. */
    public void addPreviewAd(JSONObject json) {
        // The raw JSON is saved so the constructor can rebuild previewAd at the next start.
        prefs.edit().putString("preview_ad", json.toString()).apply();
        previewAd = AdModel.fromJson(json);
        // The state is set last, so a poller that reads COMPLETE_ADLIST from the volatile field
        // also sees previewAd set.
        setState("COMPLETE_ADLIST");
    }

    /** The publisher's audience tags (setAudience), kept in preferences. */
    public List<String> getAudiences() {
        List<String> tags = new ArrayList<>();
        try {
            // Stored as a JSON array string; if parsing fails, the tags read so far are returned.
            org.json.JSONArray a = new org.json.JSONArray(prefs.getString("audiences", "[]"));
            for (int i = 0; i < a.length(); i++) tags.add(a.getString(i));
        } catch (org.json.JSONException ignored) {
        }
        return tags;
    }

    public void setAudiences(List<String> audiences) {
        // Null is stored as an empty array, so getAudiences then returns an empty list.
        prefs.edit().putString("audiences", new org.json.JSONArray(audiences != null ? audiences : new ArrayList<String>()).toString()).apply();
    }

    /** The bitmap cache size set by the publisher; Integer.MIN_VALUE lets BitmapCache size itself. */
    public int getBitmapCacheSize() {
        return prefs.getInt("bitmap_cache_size", Integer.MIN_VALUE);
    }

    public void setBitmapCacheSize(int size) {
        prefs.edit().putInt("bitmap_cache_size", size).apply();
    }

    /** The server turned the SDK off. */
    public boolean isBlocked() {
        return disabled;
    }

    /** A serving config has arrived. */
    public boolean isReady() {
        return appConfig != null;
    }

    /** Whether the REGISTER event went out for this install. */
    public boolean isRegistered() {
        return prefs.getBoolean("registered", false);
    }

    public void setRegistered() {
        prefs.edit().putBoolean("registered", true).apply();
    }

    /** The app version last reported (REGISTER/UPGRADE), "" before the first. */
    public String getAppVersion() {
        return prefs.getString("app_version", "");
    }

    public void setAppVersion(String version) {
        prefs.edit().putString("app_version", version).apply();
    }

    /** The serving config in force, null before the first one arrived. */
    public AppConfig getAppConfig() {
        return appConfig;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isDoNotTrack() {
        return doNotTrack;
    }

    public void setLimitTracking(boolean limited) {
        this.doNotTrack = limited;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // Stored under setting 0, the key the constructor reads, so the id survives restarts.
        putValue(0, deviceId);
    }

    public String getGeoGroupId() {
        return geoInfo != null ? geoInfo.geoGroupId : null;
    }

    public long getGeoId() {
        // -1 when no geo info is loaded.
        return geoInfo != null ? geoInfo.geoId : -1L;
    }

    /** A stored setting by number (e.g. 17 the advertising id), or the default. */
    public String getValue(int key, String defaultValue) {
        // Settings are stored under "k" plus the number, so key 17 becomes "k17".
        return prefs.getString("k" + key, defaultValue);
    }

    public void putValue(int key, String value) {
        prefs.edit().putString("k" + key, value).apply();
    }

    /** Headers sent with every SDK request. */
    public Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        String agent = System.getProperty("http.agent");
        // The only header is User-Agent, taken from the http.agent system property; when the
        // property is unset the map is empty.
        if (agent != null) headers.put("User-Agent", agent);
        return headers;
    }

    /** A placement of the placement hierarchy by name. */
    public PlacementInfo getPlacementInfo(String placement) {
        // Null until a placement hierarchy has been loaded.
        return hierarchy != null ? hierarchy.findPlacement(placement) : null;
    }

    public PlacementInfo getPlacementGroup(String group) {
        return hierarchy != null ? hierarchy.findGroup(group) : null;
    }

    /** After an impression one more ad is preloaded for placements whose group preloads at all. */
    public boolean accepts(PlacementInfo placement) {
        // A group with maxPreload 2 accepts, while 0 or a missing prefetch config rejects;
        // placement must be non-null because its groupName is read.
        return appConfig != null && appConfig.prefetchConfig != null
                && appConfig.prefetchConfig.forGroup(placement.groupName).maxPreload > 0;
    }

    /**
     * Impressions per placement id, loaded in the constructor, persisted only by flushCounts and
     * guarded by this object's lock.
     */
    private final Map<String, Integer> placementCounts = new HashMap<>();

    /** Adds impressions per placement id; true when there is something to save. */
    public synchronized boolean recordCounts(Map<String, Integer> counts) {
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            Integer old = placementCounts.get(e.getKey());
            // For example, an old 3 plus 2 new gives 5; an id not seen before starts from 0.
            placementCounts.put(e.getKey(), (old != null ? old : 0) + e.getValue());
        }
        // True for any non-empty input, even when every value is 0, to tell the caller that
        // flushCounts has something to write.
        return !counts.isEmpty();
    }

    public synchronized void flushCounts() {
        // The whole map is written as one JSON object under placement_counts, the key the
        // constructor reads back.
        prefs.edit().putString("placement_counts", new JSONObject(placementCounts).toString()).apply();
    }

    public void setLastShown(String key, long when) {
        lastShownTimes.put(key, when);
        // Kept both in memory and in preferences under the prefix, so the constructor reloads it.
        prefs.edit().putLong(LAST_SHOWN_PREFIX + key, when).apply();
    }

    // ---- Config refresh (ConfigUpdater): each config is fetched again when its check interval has
    // passed or its version in the serving config changed; forceUpdate forces the first three.

    private boolean geoNeeded, adServingNeeded, placementNeeded, tagNeeded;
    /**
     * Extra update rounds granted by needsAnotherUpdate while a forced flag stays set; reset to 0
     * once all the flags clear.
     */
    private int anotherUpdates;

    private long since(String key) {
        // Elapsed ms since the stamp under key, taken as an absolute value so a clock set back
        // still counts as time passed; a missing stamp reads 0, which gives a huge value that
        // forces a fetch.
        return Math.abs(clock.now() - prefs.getLong(key, 0L));
    }

    private long getVersion(String key) {
        // Versions are stored under "v" plus the key, for example "vph"; 0 when never stored.
        return prefs.getLong("v" + key, 0L);
    }

    public void putVersion(String key, long version) {
        prefs.edit().putLong("v" + key, version).apply();
    }

    public synchronized void setGeoNeeded(boolean needed) {
        geoNeeded = needed;
    }

    public synchronized void setAdServingNeeded(boolean needed) {
        adServingNeeded = needed;
    }

    public synchronized void setPlacementNeeded(boolean needed) {
        placementNeeded = needed;
    }

    public synchronized void setTagNeeded(boolean needed) {
        tagNeeded = needed;
    }

    public synchronized boolean needsGeoUpdate() {
        // Without a serving config, the geo interval falls back to one hour, 3600000 ms.
        return geoNeeded || since("t_geo") > (appConfig != null ? appConfig.geographicCheckInterval : 60L * 60L * 1000L);
    }

    public synchronized boolean needsAdServingUpdate() {
        // With no serving config an update is always needed, and the short-circuit keeps
        // checkInterval from being read on null.
        return adServingNeeded || appConfig == null || since("t_serving") > appConfig.checkInterval;
    }

    public synchronized boolean needsPlacementUpdate() {
        // Requires a hierarchy URL; then a fetch is needed when forced, when nothing is loaded, or
        // when the stored version differs from the config's, for example stored 0 against 5.
        return appConfig != null && appConfig.placementHierarchyUrl != null
                && (placementNeeded || hierarchy == null || getVersion("ph") != appConfig.placementHierarchyUpdatedTime);
    }

    public synchronized boolean needsTagUpdate() {
        // Same version check as the hierarchy, against the tag setting's updated time.
        return appConfig != null && appConfig.tagSettingUrl != null
                && (tagNeeded || getVersion("tag") != appConfig.tagSettingUpdatedTime);
    }

    public synchronized boolean needsAudienceUpdate() {
        // Without a DMP endpoint no audience fetch is needed; otherwise one is needed once the DMP
        // interval has passed since the last stamp.
        return appConfig != null && appConfig.dmpEndpoint != null && since("t_audience") > appConfig.dmpCheckInterval;
    }

    public boolean isAssetsUpToDate() {
        // Up to date when there is no config yet or version "Y" equals the asset time;
        // clearAdServingCache zeroes "Y" to force a refetch unless assetUpdatedTime is itself 0.
        return appConfig == null || getVersion("Y") == appConfig.assetUpdatedTime;
    }

    /** A forced step that did not get through is tried once more, when online. */
    public synchronized boolean needsAnotherUpdate() {
        // The tag flag is not checked, so a pending tag fetch alone grants no extra round.
        if (!(geoNeeded || adServingNeeded || placementNeeded)) {
            anotherUpdates = 0;
            return false;
        }
        // The post-increment allows one extra round: the first call sees 0 and returns true, and
        // later calls return false until the flags clear and reset the counter; when offline the
        // short-circuit skips the increment, so the round is not used up.
        return isOnline() && anotherUpdates++ < 1;
    }

    private void dispatch(EventDispatcher.EventType type) {
        Bundle bundle = new Bundle();
        // The event type goes in as its ordinal under "type", which onEvent looks up in values().
        bundle.putInt("type", type.ordinal());
        eventDispatcher.dispatch(bundle);
    }

    /** No geo service: the stored geo info is dropped. */
    public synchronized void setGeoInfo(List<GeoInfo> none) {
        // The cached geo file is deleted, but the fetch time is still stamped, so the next geo
        // check waits a full interval.
        fileCache.deleteEntry(".geographic_info");
        prefs.edit().putLong("t_geo", clock.now()).apply();
        geoNeeded = false;
        dispatch(EventDispatcher.EventType.DATA_GEO_CHANGED);
    }

    public synchronized boolean storeGeoInfo(JSONObject json) {
        // When the write fails nothing else changes: there is no stamp, the forced flag stays, no
        // event is sent and false is returned.
        if (!fileCache.updateCachedValue(".geographic_info", json.toString())) return false;
        prefs.edit().putLong("t_geo", clock.now()).apply();
        geoNeeded = false;
        dispatch(EventDispatcher.EventType.DATA_GEO_CHANGED);
        return true;
    }

    /** The new serving config is in force at once; listeners hear whether its GDPR switch changed. */
    public synchronized boolean storeAdServingConfig(JSONObject json) {
        if (!fileCache.updateCachedValue(".serving_cfg", json.toString())) return false;
        // The old GDPR switch, with a missing config counted as enabled, for comparison after the
        // new config is applied.
        boolean gdpr = appConfig == null || appConfig.gdprEnabled;
        setAppConfig(AppConfig.fromJson(json));
        prefs.edit().putLong("t_serving", clock.now()).apply();
        adServingNeeded = false;
        Bundle bundle = new Bundle();
        bundle.putInt("type", EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED.ordinal());
        // 1 when the switch flipped, for example from enabled to disabled; 0 when it stayed the
        // same.
        bundle.putInt("is_compliance_changed", gdpr != appConfig.gdprEnabled ? 1 : 0);
        eventDispatcher.dispatch(bundle);
        return true;
    }

    /** A newer asset version: the UI assets are fetched again. */
    public void clearAdServingCache() {
        // Remembers the new asset time as setting 5 and zeroes version "Y", so isAssetsUpToDate
        // turns false; appConfig must be non-null.
        putValue(5, String.valueOf(appConfig.assetUpdatedTime));
        putVersion("Y", 0L);
    }

    public synchronized boolean storePlacementHierarchy(JSONObject json) throws org.json.JSONException {
        // Parsed before the write, so malformed JSON throws without touching the cached file.
        HierarchyConfig config = HierarchyConfig.fromJson(json);
        if (!fileCache.updateCachedValue(".ph_cfg", json.toString())) return false;
        hierarchy = config;
        // Stamped with the serving config's hierarchy version, which needsPlacementUpdate compares
        // against; 0 when there is no config.
        putVersion("ph", appConfig != null ? appConfig.placementHierarchyUpdatedTime : 0L);
        placementNeeded = false;
        dispatch(EventDispatcher.EventType.DATA_PH_CFG_CHANGED);
        return true;
    }

    public synchronized boolean storeTagSetting(JSONObject json) {
        if (!fileCache.updateCachedValue(".tag_setting", json.toString())) return false;
        // Stamped with the config's tag version so needsTagUpdate sees the tags as current.
        putVersion("tag", appConfig != null ? appConfig.tagSettingUpdatedTime : 0L);
        tagNeeded = false;
        dispatch(EventDispatcher.EventType.DATA_TAG_SETTING_CHANGED);
        return true;
    }

    /** The audience tags from the DMP, kept in ".audience_user_tags" ("#!#%" between tags). */
    public synchronized boolean storeUserTags(List<String> tags) {
        StringBuilder text = new StringBuilder();
        for (String tag : tags) {
            // The separator goes only between tags: ["a","b"] becomes "a#!#%b", and an empty list
            // stores an empty string.
            if (text.length() > 0) text.append("#!#%");
            text.append(tag);
        }
        if (!fileCache.updateCachedValue(".audience_user_tags", text.toString())) return false;
        prefs.edit().putLong("t_audience", clock.now()).apply();
        // The user data store reloads the tags from the file just written.
        userDataStore.collectUserTags(fileCache, false);
        dispatch(EventDispatcher.EventType.DATA_AUDIENCE_TARGETING_CHANGED);
        return true;
    }

    /** The hour of day (0-23) in the device's time zone. */
    public int getCurrentHour() {
        Calendar cal = Calendar.getInstance();
        // clock.now() is used rather than the Calendar's own time, so every session time comes
        // from one source.
        cal.setTimeInMillis(clock.now());
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /** How long this session has run, in ms. */
    public long getSessionTime() {
        return clock.now() - sessionStart;
    }

    public boolean isOnline() {
        return NetworkHelper.isConnected(NetworkHelper.getNetworkType(appContext));
    }

    @Override
    public List<EventDispatcher.EventType> getEventTypes() {
        List<EventDispatcher.EventType> types = new ArrayList<>();
        // Only these three events are handled; tag and audience changes are not reloaded here.
        types.add(EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED);
        types.add(EventDispatcher.EventType.DATA_PH_CFG_CHANGED);
        types.add(EventDispatcher.EventType.DATA_GEO_CHANGED);
        return types;
    }

    /** Reloads the cached config that changed. */
    @Override
    public void onEvent(Bundle event) {
        // The "type" int must be an EventType ordinal, as dispatch writes it.
        EventDispatcher.EventType type = EventDispatcher.EventType.values()[event.getInt("type")];
        ConfigReader reader = new ConfigReader(fileCache);
        if (type == EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED) {
            setAppConfig(reader.readServingConfig());
        } else if (type == EventDispatcher.EventType.DATA_PH_CFG_CHANGED) {
            hierarchy = reader.readPlacementConfig();
        } else if (type == EventDispatcher.EventType.DATA_GEO_CHANGED) {
            // The user data store also gets the new geo info and applies it again.
            geoInfo = reader.readGeoConfig();
            userDataStore.geoInfo = geoInfo;
            userDataStore.applyGeoInfo();
        }
    }
}
