// Stand-in for the AppsFlyer attribution SDK (not available here): takes events and sends nothing;
// no attribution data ever arrives.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
    }

    public void setCustomerUserId(String id) {
    }

    public void enableUninstallTracking(String gcmProjectNumber) {
    }

    public void startTracking(Application application, String key) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
