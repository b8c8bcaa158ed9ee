// Stand-in for Firebase Instance ID (not available here): no Firebase server can be reached, so the
// push token is made on the device, once for the install, and kept in its own preferences. When it
// is first made, the app's INSTANCE_ID_EVENT service is started, as Firebase does for a new token.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Context context = ActivityThread.currentApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString("token", token).commit();
            Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
            ResolveInfo service = context.getPackageManager().resolveService(event, 0);
            if (service != null) {
                context.startService(event.setClassName(context, service.serviceInfo.name));
            }
        }
        return token;
    }
}
