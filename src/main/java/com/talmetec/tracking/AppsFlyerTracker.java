/*
 * Connects the app to the AppsFlyer SDK and forwards events to it, as one of the trackers that
 * TrackingCenter fans out to. The private constructor runs once through getInstance. It registers
 * a conversion listener, sets the customer user id and uninstall tracking, and then starts
 * tracking with the key from resources. Install conversion data is posted on the EventBus as a
 * MapEvent, with the deep link's query parameters split out as their own entries, and a preference
 * flag records that it was sent. Every outgoing event carries the user profile properties from
 * buildUserProperties, merged over any caller properties.
 */
package com.talmetec.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.milevio.UserProfile;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import quarador.android.a637.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.MapEvent;

public final class AppsFlyerTracker extends BaseTracker implements Tracker {
    /**
     * Shared instance, created on the first getInstance call and kept for the life of the process.
     */
    private static AppsFlyerTracker instance = null;
    /**
     * Context from the first getInstance call. It is used for resource strings, for the login flag
     * and for the application context passed with each event.
     */
    private Context context;
    private final String tag2 = getClass().getSimpleName();
    /**
     * Set by TrackingCenter.init to the centre that registered this tracker as a listener.
     */
    ListenableTracker trackingCenter = null;

    private AppsFlyerTracker(Context context) {
        this.context = context;

        // The flag lives in the application's preference helper. The editor is captured by the
        // listener callback so that the flag can be cleared after the data is posted.
        final SharedPreferences prefs = SysApplication.getInstance().preferenceHelper.preferences;
        final SharedPreferences.Editor editor = prefs.edit();

        AppsFlyerLib.getInstance();
        // onInstallConversionDataLoaded receives the install conversion data.
        // onAppOpenAttribution receives the app-open attribution data.
        AppsFlyerLib.getInstance().registerConversionListener(context, new AppsFlyerConversionListener() {
            @Override
            public final void onInstallConversionDataLoaded(Map<String, String> map) {
                StringBuilder sb = new StringBuilder();
                Map conversionData = new LinkedHashMap();
                // Becomes true only when an af_dp entry was seen. Data without a deep link leaves
                // the flag set, so a later delivery can still be forwarded.
                boolean loaded;
                // The install conversion data is only forwarded the first time it arrives
                if (prefs.getBoolean("FirstTimeInstallConversionDataLoaded", true)) {
                    loaded = false;
                    for (String key : map.keySet()) {
                        String value = map.get(key);

                        StringBuilder logBuilder = new StringBuilder("onInstallConversionDataLoaded key ==");
                        logBuilder.append(key);
                        logBuilder.append(" ,value==");
                        logBuilder.append(value);

                        sb.append("key ==" + key + " ,value==" + value + " ; ");

                        // Top-level keys lose any "amp;", so "amp;media_source" is stored as
                        // "media_source". In a LinkedHashMap, a later put for the same key
                        // replaces the value but keeps the key's first position.
                        conversionData.put(key.replace("amp;", ""), value);

                        // The deep link's query parameters are added as separate entries
                        if ("af_dp".equals(key)) {
                            try {
                                String[] pairs = value.substring(value.lastIndexOf("?") + 1).replace("amp;", "").split("&");
                                int i = 0;
                                while (i < pairs.length) {
                                    int separator = pairs[i].indexOf("=");
                                    // Parts without '=' are skipped. Only the first '=' separates
                                    // key from value, so "c=1=2" gives key c and value "1=2".
                                    if (separator >= 0) {
                                        // URLDecoder turns %XX escapes and '+' into characters, so
                                        // "b=x%20y" yields b → "x y". These entries replace any
                                        // top-level key with the same name.
                                        String pairKey = URLDecoder.decode(pairs[i].substring(0, separator), "UTF-8");
                                        String pairValue = URLDecoder.decode(pairs[i].substring(separator + 1), "UTF-8");

                                        StringBuilder pairLogBuilder = new StringBuilder("onInstallConversionDataLoaded keyString==");
                                        pairLogBuilder.append(pairKey);
                                        pairLogBuilder.append(" ,valueString==");
                                        pairLogBuilder.append(pairValue);

                                        conversionData.put(pairKey, pairValue);
                                        sb.append("key ==" + pairKey + " ,value==" + pairValue + " ; ");
                                    }
                                    i++;
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.e(tag2, "UnsupportedEncodingException ==".concat(String.valueOf(e)));
                            }
                            // Set even when decoding stopped partway, because the catch ends only
                            // the loop over pairs, not the loop over keys.
                            loaded = true;
                        }
                    }
                } else {
                    loaded = false;
                }
                if (loaded) {
                    // commit writes the flag synchronously before the event is posted, so a
                    // restart after posting does not forward the data again.
                    editor.putBoolean("FirstTimeInstallConversionDataLoaded", false).commit();
                    // Subscribers on the default EventBus receive the top-level conversion fields
                    // together with the deep link parameters.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MapEvent(conversionData));

                }
            }

            @Override
            public final void onInstallConversionFailure(String errorMessage) {

            }

            @Override
            public final void onAppOpenAttribution(Map<String, String> map) {

                StringBuilder sb = new StringBuilder();
                for (String key : map.keySet()) {

                    Object value = map.get(key);

                    StringBuilder logBuilder = new StringBuilder("onAppOpenAttribution key ==");
                    logBuilder.append(key);
                    logBuilder.append(" ,value==");
                    logBuilder.append(value);

                    sb.append("key ==" + key + " ,value==" + value + " ; ");

                }
            }

            @Override
            public final void onAttributionFailure(String errorMessage) {

            }
        });

        // The device UUID is set as the customer user id before startTracking is called below.
        AppsFlyerLib.getInstance().setCustomerUserId(SysApplication.getInstance().getDeviceUuid());
        AppsFlyerLib.getInstance();

        String gcmProjectNumber = context.getString(R.string.Google_Project_Number);
        // Uninstall tracking is enabled with the project number stored in resources.
        AppsFlyerLib.getInstance().enableUninstallTracking(gcmProjectNumber);

        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        SysApplication application = SysApplication.getInstance();

        String appsFlyerKey = context.getString(R.string.AppsFlyer_KEY);

        // Called last, once the conversion listener and customer user id are in place.
        appsFlyer.startTracking(application, appsFlyerKey);

    }

    /**
     * Only the first call builds the tracker; later calls return the same instance and ignore
     * their context.
     */
    public static AppsFlyerTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AppsFlyerTracker(context);
        }
        return instance;
    }

    /**
     * Builds a fresh map from UserProfile on each call. Account fields such as gender, age and
     * userId are added only while the "isLogin" preference is true (it defaults to false).
     * "signin" always carries that flag, so a logged-out user sends signin=false and no account
     * fields.
     */
    private Map<String, Object> buildUserProperties() {
        Map<String, Object> properties = new HashMap();

        UserProfile userProfile = UserProfile.getInstance();

        boolean isLogin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isLogin", false);

        properties.put("app_id", userProfile.appId);
        properties.put("deviceUdid", userProfile.deviceUdid);
        properties.put("subscriber", userProfile.subscriber);
        properties.put("googleplay", userProfile.googlePlay);

        if (isLogin) {
            properties.put("gender", userProfile.gender);
            properties.put("age", userProfile.age);
            properties.put("memberCode", userProfile.memberCode);
            properties.put("memberId", userProfile.memberId);
            properties.put("authsrc", userProfile.authSource);
            properties.put("displayName", userProfile.displayName);
            properties.put("userId", userProfile.userId);
        }

        properties.put("admin", userProfile.admin);
        properties.put("signin", isLogin);
        properties.put("networktype", userProfile.networkType);
        properties.put("spotify", userProfile.spotify);
        properties.put("mute", userProfile.mute);
        properties.put("videoauto", userProfile.videoAuto);
        properties.put("musicauto", userProfile.musicAuto);
        properties.put("notification", userProfile.notification);
        properties.put("subPlatform", userProfile.subPlatform);
        return properties;
    }

    /**
     * Each Tracker entry point delegates to the matching sendEvent overload.
     */
    @Override
    public final void trackEvent(String eventName) {
        sendEvent(eventName);
    }

    @Override
    public final void trackEvent(String eventName, Map<String, Object> map) {
        sendEvent(eventName, map);
    }

    @Override
    public final void trackEvent(String eventName, Map<String, Object> map, boolean outOfSession) {
        sendEvent(eventName, map, outOfSession);
    }

    @Override
    public final void sendEvent(String eventName) {
        // With no caller properties, the event carries only the user profile map.
        AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), eventName, buildUserProperties());
    }

    @Override
    public final void sendEvent(String eventName, Map<String, Object> map) {
        // Caller properties go in first and profile properties second, so a caller key that
        // matches a profile key, such as "signin", takes the profile value. A null map is allowed
        // and sends only the profile.
        Map<String, Object> properties = new HashMap();
        if (map != null) {
            properties.putAll(map);
        }
        properties.putAll(buildUserProperties());
        AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), eventName, properties);

        StringBuilder builder = new StringBuilder();
        builder.append("eventName = ");
        builder.append(eventName);
        builder.append(", eventProperty = ");
        builder.append(properties);
    }

    @Override
    public final void sendEvent(String eventName, Map<String, Object> map, boolean outOfSession) {
        // outOfSession is not used; the event goes out exactly as in the two-argument form.
        sendEvent(eventName, map);
    }

    /**
     * Session start and end do nothing for this tracker.
     */
    @Override
    public final void startSession() {
    }

    @Override
    public final void endSession() {
    }
}
