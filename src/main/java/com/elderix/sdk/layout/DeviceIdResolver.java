package com.elderix.sdk.layout;

import android.os.Handler;

import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.util.AppInfo;
import com.elderix.sdk.util.DeviceIds;

/**
 * Finds the device id: the advertising id when user data may be collected and the device has
 * one, else the app's install id; and the limit-ad-tracking flag.
 */
public final class DeviceIdResolver {
    public interface Callback {
        void onIdReceived(String id);

        void onLimitTracking(boolean limited);
    }

    private final CoreSession session;

    DeviceIdResolver(CoreSession session) {
        this.session = session;
    }

    /** The callback runs on the handler's thread. */
    public void resolve(Handler handler, DeviceIds ids, EventDispatcher dispatcher, final Callback callback) {
        session.userDataStore.fetchIdfa(handler, ids, dispatcher, new UserDataStore.IdfaCallback() {
            @Override
            public void onIdfa(String idfa) {
                callback.onIdReceived(idfa != null ? idfa : AppInfo.getInstallId(session.appContext));
            }

            @Override
            public void onDntChanged(boolean dnt) {
                callback.onLimitTracking(dnt);
            }
        });
    }
}
