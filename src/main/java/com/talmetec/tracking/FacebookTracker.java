/*
 * Sends app events through the Facebook SDK's AppEventsLogger, as one of the app's trackers.
 * getInstance initializes the SDK, activates app event logging and creates the shared logger once,
 * and every sendEvent then goes through that logger. For events with properties, the caller map is
 * merged with the current UserProfile fields and converted to a Bundle, the form logEvent takes.
 * trackEvent calls the matching sendEvent, and session start and end do nothing.
 */
package com.talmetec.tracking;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.milevio.UserProfile;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FacebookTracker extends BaseTracker implements Tracker {
    private static FacebookTracker instance = null;
    /**
     * Stored on the first getInstance call and used only to read the "isLogin" preference.
     */
    private static Context context;
    /**
     * Null until getInstance has run, and every sendEvent uses it, so getInstance must come first.
     */
    public static AppEventsLogger facebookLogger;
    private ListenableTracker listener = null;

    private FacebookTracker() {
    }

    /**
     * Initializes once; later calls return the same instance and ignore their context. The SDK and
     * logger are set up with FacebookSdk.getApplicationContext(), not with appContext.
     */
    public static FacebookTracker getInstance(Context appContext) {
        if (instance == null) {
            instance = new FacebookTracker();
            context = appContext;
            FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());
            AppEventsLogger.activateApp(FacebookSdk.getApplicationContext());
            facebookLogger = AppEventsLogger.newLogger(FacebookSdk.getApplicationContext());
        }
        return instance;
    }

    @Override
    public final void sendEvent(String eventName) {
        facebookLogger.logEvent(eventName);
    }

    @Override
    public final void sendEvent(String eventName, Map<String, Object> properties) {
        // Caller properties are copied first, so a key that also appears in the profile map below,
        // such as "app_id", ends up with the profile value. A null map sends only the profile.
        Map allProperties = new HashMap();
        if (properties != null) {
            ((Map) allProperties).putAll(properties);
        }
        HashMap userProperties = new HashMap();
        UserProfile userProfile = UserProfile.getInstance();
        boolean isLogin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isLogin", false);
        userProperties.put("app_id", userProfile.appId);
        userProperties.put("deviceUdid", userProfile.deviceUdid);
        userProperties.put("subscriber", userProfile.subscriber);
        userProperties.put("googleplay", userProfile.googlePlay);
        // Account fields are sent only while the "isLogin" preference is true; "signin" always
        // records the flag.
        if (isLogin) {
            userProperties.put("gender", userProfile.gender);
            userProperties.put("age", userProfile.age);
            userProperties.put("memberCode", userProfile.memberCode);
            userProperties.put("memberId", userProfile.memberId);
            userProperties.put("authsrc", userProfile.authSource);
            userProperties.put("displayName", userProfile.displayName);
            userProperties.put("userId", userProfile.userId);
        }
        userProperties.put("admin", userProfile.admin);
        userProperties.put("signin", Boolean.valueOf(isLogin));
        userProperties.put("networktype", userProfile.networkType);
        userProperties.put("spotify", userProfile.spotify);
        userProperties.put("mute", userProfile.mute);
        userProperties.put("videoauto", userProfile.videoAuto);
        userProperties.put("musicauto", userProfile.musicAuto);
        userProperties.put("notification", userProfile.notification);
        userProperties.put("subPlatform", userProfile.subPlatform);
        ((Map) allProperties).putAll(userProperties);
        Bundle bundle = new Bundle();
        Iterator iterator = ((Map) allProperties).entrySet().iterator();
        // Each value is stored according to its runtime type. String, Integer and Boolean keep
        // their type in the Bundle; anything else is stored as String.valueOf, so a Long 5 becomes
        // "5" and null becomes "null". Keys are cast to String, so a key of any other type throws
        // ClassCastException.
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if ((entry.getValue() instanceof String)) {
                bundle.putString((String) entry.getKey(), ((Object) entry.getValue()).toString());
            } else if ((entry.getValue() instanceof Integer)) {
                bundle.putInt((String) entry.getKey(), (Integer) entry.getValue());
            } else if ((entry.getValue() instanceof Boolean)) {
                bundle.putBoolean((String) entry.getKey(), (Boolean) entry.getValue());
            } else {
                bundle.putString((String) entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        facebookLogger.logEvent(eventName, bundle);
        StringBuilder builder = new StringBuilder();
        builder.append("eventName = ");
        builder.append(eventName);
        builder.append(", eventProperty = ");
        builder.append(allProperties);
    }

    @Override
    public final void sendEvent(String eventName, Map<String, Object> properties, boolean outOfSession) {
        // outOfSession is dropped, and the event is logged as in the two-argument form.
        sendEvent(eventName, properties);
    }

    @Override
    public final void startSession() {
    }

    @Override
    public final void endSession() {
    }

    @Override
    public final void trackEvent(String eventName) {
        sendEvent(eventName);
    }

    @Override
    public final void trackEvent(String eventName, Map<String, Object> properties) {
        sendEvent(eventName, properties);
    }

    @Override
    public final void trackEvent(String eventName, Map<String, Object> properties, boolean outOfSession) {
        sendEvent(eventName, properties, outOfSession);
    }
}
