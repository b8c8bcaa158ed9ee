package com.elderix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.repository.AdRepository;

/**
 * Brings the SDK's stored data up to version 8 (AdSdk.initialize runs the steps above the stored
 * version). The stores of this build (AdDatabase, StatusDatabase, the session preferences) are
 * created in the version 8 layout, so a new install starts at 8 and no step has older data to
 * convert.
 */
public final class DatabaseUpgrader {

    /** The data version, kept in the session's preferences. */
    public static final class VersionStore {
        private final SharedPreferences prefs;

        VersionStore(Context context) {
            prefs = context.getSharedPreferences("I2WAPI_db_version", Context.MODE_PRIVATE);
        }

        public String getVersion() {
            return prefs.getString("version", "8");
        }

        public void setVersion(String version) {
            prefs.edit().putString("version", version).apply();
        }
    }

    public final VersionStore store;

    public DatabaseUpgrader(CoreSession session, AdRepository repository) {
        this.store = new VersionStore(session.appContext);
    }

    public void upgradeTo1() {
    }

    public void upgradeTo2() {
    }

    public void upgradeTo4() {
    }

    public void upgradeTo5() {
    }

    public void upgradeTo6() {
    }

    public void upgradeTo7() {
    }

    public void upgradeTo8() {
    }
}
