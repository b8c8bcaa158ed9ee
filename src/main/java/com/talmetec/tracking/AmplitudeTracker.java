/*
 * Sends events and user properties to the default Amplitude instance. The first getInstance call
 * initializes the SDK with the given key and user id, enables foreground tracking and saves the
 * context. sendUserProperties needs that context to read the "isLogin" preference, so getInstance
 * must run before it. Each trackEvent overload simply calls the matching sendEvent, and a null
 * property map is logged as an empty JSON object.
 */
package com.talmetec.tracking;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Map;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.milevio.EventParams;
import com.milevio.UserProfile;
import mobi.quarador.music.standard.application.SysApplication;

import org.json.JSONObject;

public final class AmplitudeTracker extends BaseTracker implements Tracker {
    private static AmplitudeTracker _instance = null;
    private static Context appContext;

    ListenableTracker trackingCenter = null;

    private AmplitudeTracker() {
    }

    /**
     * Only the first call's context, key and user id take effect. Later calls return the existing
     * tracker and ignore their arguments.
     */
    public static AmplitudeTracker getInstance(Context context, String amComposite, String userId) {
        if (_instance == null) {
            _instance = new AmplitudeTracker();
            appContext = context;
            Amplitude.getInstance().initialize(context, amComposite, userId).enableForegroundTracking(SysApplication.getInstance());
        }
        return _instance;
    }

    public void sendUserProperties() {
        UserProfile oUser = UserProfile.getInstance();
        // The sign-in flag comes from the default shared preferences under "isLogin", false when
        // absent.
        boolean isSignIn = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("isLogin", false);

        Identify oRetained = new Identify()
                .set("app_id", oUser.getAppId())
                .set("deviceUdid", oUser.getDeviceUdid())
                .set("subscriber", oUser.isSubscriber())
                .set("googleplay", oUser.getGooglePlay())
                .set("admin", oUser.isAdmin())
                .set("signin", isSignIn)
                .set("networktype", oUser.getNetworkType())
                .set("spotify", oUser.isSpotify())
                .set("mute", oUser.isMute())
                .set("videoauto", oUser.isVideoAuto())
                .set("musicauto", oUser.isMusicAuto())
                .set("notification", oUser.isNotification())
                .set("subPlatform", oUser.getSubPlatform());
        // Personal fields are added only for signed-in users. sendSignInProperties is the call
        // that unsets them.
        if (isSignIn) {
            oRetained.set("gender", oUser.getGender())
                    .set("age", oUser.getAge())
                    .set("memberCode", oUser.getMemberCode())
                    .set("memberId", oUser.getMemberId())
                    .set("authsrc", oUser.getAuthSource())
                    .set("displayName", oUser.getDisplayName())
                    .set("userId", oUser.getUserId());
        }
        Amplitude.getInstance().identify(oRetained);
    }

    public void sendSignInProperties() {
        // Unsets the same seven personal properties that sendUserProperties adds for signed-in
        // users.
        Identify oRetained = new Identify()
                .unset("gender")
                .unset("age")
                .unset("memberCode")
                .unset("memberId")
                .unset("authsrc")
                .unset("displayName")
                .unset("userId");
        Amplitude.getInstance().identify(oRetained);
    }

    @Override
    public void sendEvent(String event) {
        Amplitude.getInstance().logEvent(event, null, false);
    }

    @Override
    public void sendEvent(String event, Map<String, Object> property) {
        // JSONObject copies the map's entries. A null map is swapped for an empty EventParams,
        // giving an empty object.
        JSONObject eventParams = new JSONObject(property == null ? new EventParams() : property);

        // Passing false keeps the event in the current session. The three-argument overload passes
        // the caller's outOfSession flag instead.
        Amplitude.getInstance().logEvent(event, eventParams, false);
        new StringBuilder().append("eventName = ").append(event).append(", property = ").append(property);
    }

    @Override
    public void sendEvent(String event, Map<String, Object> property, boolean outOfSession) {
        JSONObject eventParams = new JSONObject(property == null ? new EventParams() : property);

        Amplitude.getInstance().logEvent(event, eventParams, outOfSession);
        new StringBuilder().append("eventName = ").append(event).append(", property = ").append(property).append(", outOfSession = ").append(outOfSession);
    }

    @Override
    public void trackEvent(String eventName) {
        sendEvent(eventName);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> property) {
        sendEvent(eventName, property);
    }

    @Override
    public void trackEvent(String event, Map<String, Object> property, boolean outOfSession) {
        sendEvent(event, property, outOfSession);
    }

    /**
     * Amplitude opens and closes its sessions itself through foreground tracking, so the session
     * calls do nothing here.
     */
    @Override
    public void startSession() {
    }

    @Override
    public void endSession() {
    }

}
