/*
 * Gathers device and user parameters into a ParamMap: Android ID and its MD5, location, region,
 * area and user tags, gated by the app config's GDPR flag. isEnabled returns the inverse of that
 * flag. So when gdprEnabled is true nothing is collected, reads return empty or false, and
 * applyServingConfig clears the store. The advertising ID arrives from IdfaTask on a background
 * thread and is applied on the caller's Handler.
 */
package com.elderix.sdk.layout;

import android.content.Context;
import android.os.Handler;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.model.GeoInfo;
import com.elderix.sdk.model.ParamMap;
import com.elderix.sdk.util.DeviceIds;
import com.elderix.sdk.util.DeviceInfo;
import com.elderix.sdk.util.IdfaTask;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 會紀錄adID外，也是用來存放geolocation的裝置資訊
 */
public final class UserDataStore {

    private Context context = null;
    /**
     * Holds the config's gdprEnabled; the default true keeps collection blocked until a config
     * with gdprEnabled false is applied.
     */
    private boolean enabled = true;

    ParamMap store = null;
    GeoInfo geoInfo = null;

    public UserDataStore(Context context) {
        this.context = context;
        this.store = new ParamMap();
    }

    /**
     * A null config restores the default and blocks collection again.
     */
    final void applyAppConfig(AppConfig appConfig) {
        if (appConfig != null) {
            enabled = appConfig.gdprEnabled;
        } else {
            enabled = true;
        }
    }

    /**
     * Inverted, so true means collection is allowed.
     */
    final boolean isEnabled() {
        return !enabled;
    }

    /**
     * When allowed it sets the advertising ID from session value 17, refreshes the Android ID pair
     * and reapplies geo fields; when blocked it wipes every stored parameter.
     */
    final void applyServingConfig(CoreSession servingConfig) {
        if (isEnabled()) {
            store.setAdvertisingId(servingConfig.getValue(17, null));

            ParamMap params = store;
            String androidID = DeviceInfo.getAndroidId(context);
            if (androidID != null) {
                params.put("ANDROID_ID", androidID);
                params.put("ANDROID_ID_MD5", StringUtils.md5(androidID));
            } else {
                // 清掉以前的舊資料，因為沒有新的值來更新
                params.remove("ANDROID_ID");
                params.remove("ANDROID_ID_MD5");
            }
            applyGeoInfo();
        } else {
            store.clear();
        }
    }

    /**
     * Only writes values that are present, so a null region or area leaves any earlier value
     * stored. It is not gated itself; the call in applyServingConfig happens only when allowed.
     */
    final void applyGeoInfo() {
        if (geoInfo != null && geoInfo.region != null) {
            store.putRegion(geoInfo.region);
        }
        if (geoInfo != null && geoInfo.area != null) {
            store.putArea(geoInfo.area);
        }
    }

    /**
     * An unavailable location leaves earlier coordinates in place.
     */
    public final void collectLocation() {
        if (isEnabled()) {
            double[] latLng = DeviceInfo.getLocation(context);
            if (latLng != null) {
                store.put("LATITUDE", String.valueOf(latLng[0]));
                store.put("LONGITUDE", String.valueOf(latLng[1]));
            }
        }
    }

    /**
     * Returns the empty string when collection is blocked.
     */
    public final String getParam(String key) {
        return isEnabled() ? store.getString(key) : "";
    }

    public final boolean hasParam(String key) {
        return isEnabled() && store.containsKey(key);
    }

    /**
     * Runs IdfaTask on a new thread and posts its result to handler, so the store and callback are
     * touched on that handler's thread. The ID is stored and reported only if collection is still
     * allowed when the post runs. The DNT flag is reported whenever a callback is given.
     */
    public final void fetchIdfa(
            final Handler handler,
            DeviceIds ids,
            EventDispatcher dispacher,
            final IdfaCallback callback) {
        DeviceIds.IdfaListener listener =
                new DeviceIds.IdfaListener() {
                    @Override
                    public final void onIdfaResult(final String idfa, final boolean dnt) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            if (SdkConfig.developEnabled)
                                                Logger.info("get idfa " + idfa + ", dnt " + dnt);

                                            if (isEnabled()) {
                                                store.setAdvertisingId(idfa);
                                                if (callback != null) {
                                                    callback.onIdfa(idfa);
                                                }
                                            }
                                            if (callback != null) {
                                                callback.onDntChanged(dnt);
                                            }
                                        } catch (Exception e) {
                                            Logger.error(e);
                                        }
                                    }
                                });
                    }
                };
        // isEnabled is read here and again in the posted runnable, so a config change in between
        // is respected when storing the result.
        new Thread(new IdfaTask(ids, context, isEnabled(), listener, dispacher)).start();
    }

    /**
     * Works only when allowed and the enabled argument, which shadows the field, is false. It
     * reads the saved tag list, drops duplicates keeping first order, and rewrites USER_TAGS keys.
     * For example, a saved list of a, b, a becomes a and b, stored as USER_TAGS:1 and USER_TAGS:2.
     * Otherwise it returns an empty list and leaves the store alone.
     */
    final List<String> collectUserTags(FileCache keyValueFile, boolean enabled) {
        List<String> newTags = new ArrayList<>();
        if (isEnabled()) {
            if (!enabled) {
                List<String> prevTags = keyValueFile.readList(".audience_user_tags");
                if (prevTags.size() > 0) {
                    for (String prevtag : prevTags) {
                        if (!newTags.contains(prevtag)) {
                            newTags.add(prevtag);
                        }
                    }
                }
                storeUserTags(newTags);
            }
        }
        return newTags;
    }

    private void storeUserTags(List<String> userTags) {
        // Removes USER_TAGS:1, :2 and onward until the first missing or empty key, so a gap stops
        // the scan and later keys survive.
        for (int i = 1; i < Integer.MAX_VALUE; ++i) {
            String key = String.format("USER_TAGS:%s", i);
            String value = store.getString(key);
            if (value == null || value.equals("")) {
                break;
            }
            store.remove(key);
        }

        // Numbering starts at 1 to match the removal loop above.
        for (int i = 0; i < userTags.size(); ++i) {
            String key = String.format("USER_TAGS:%s", i + 1);
            store.put(key, userTags.get(i));
        }
    }

    @Override
    public final String toString() {
        return "isAllowed[" + isEnabled() + "]" + store;
    }

    /**
     * onIdfa fires only while collection is allowed; onDntChanged fires on every result.
     */
    public interface IdfaCallback {
        void onIdfa(String idfa);
        void onDntChanged(boolean dnt);
    }
}
