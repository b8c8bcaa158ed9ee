/*
 * Handles FCM token refresh: reads the new token, logs an analytics event pairing it with the last
 * stored token (an empty string if none was saved), saves the new token under "FCM_LAST_TOKEN",
 * then resyncs real-time message channels for the current user id. The event is logged before the
 * save so it still sees the old token.
 */
package mobi.quarador.music.standard.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.milevio.EventParams;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import mobi.quarador.music.articon.RealTimeMessageUtil;
import mobi.quarador.music.standard.application.SysApplication;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public final void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        new StringBuilder("FCM token: ").append(refreshedToken).append(", userId: ").append(SysApplication.userId);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        String lastToken = sp.getString("FCM_LAST_TOKEN", "");

        SysApplication.getInstance().amplitudeClient.trackEvent("SystemPushTokenRefresh",
                new EventParams().addParam("original", lastToken).addParam("new", refreshedToken), true);

        sp.edit().putString("FCM_LAST_TOKEN", refreshedToken).apply();

        RealTimeMessageUtil.syncChannels(SysApplication.userId);
    }
}
