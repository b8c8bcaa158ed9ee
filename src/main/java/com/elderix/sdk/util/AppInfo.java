/*
 * Collects facts about the host app, device, network operator and SDK. The app's key is the
 * CRYSTAL_ID meta-data of the application's manifest entry, and isIntegrationValid records a
 * message for getErrorMessage when that key is missing. Package and meta-data lookups catch their
 * errors and fall back to null or a default. The install id is made once and then read back from
 * private preferences, so it stays the same across calls and launches.
 */
package com.elderix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.elderix.sdk.config.Environment2;

import java.util.UUID;

/** App, device and SDK facts; the app's key (CRYSTAL_ID) comes from its manifest meta-data. */
public class AppInfo {
    private static final String META_CRYSTAL_ID = "CRYSTAL_ID";
    /** The VPAID version the SDK's player page speaks. */
    private static final String VPAID_SCRIPT_VERSION = "2.0";

    /**
     * Set by isIntegrationValid: the missing meta-data message after a failed check and null after
     * a passing one, so it reflects only the last check.
     */
    private String errorMessage;

    /** The integration is valid when the manifest gives the app's CRYSTAL_ID. */
    public boolean isIntegrationValid(Context context) {
        String id = getCrystalId(context);
        // An empty value counts as missing, the same as having no meta-data at all.
        if (id == null || id.length() == 0) {
            errorMessage = "Missing <meta-data android:name=\"" + META_CRYSTAL_ID + "\"> in the application of AndroidManifest.xml";
            return false;
        }
        errorMessage = null;
        return true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public static String getCrystalId(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest meta-data value can come back as a non-string, such as an Integer, so
            // String.valueOf turns any type into text.
            Object v = ai.metaData != null ? ai.metaData.get(META_CRYSTAL_ID) : null;
            return v != null ? String.valueOf(v) : null;
        } catch (Exception e) {
            // Any failure, such as the package lookup throwing, gives null, which
            // isIntegrationValid treats as a missing key.
            return null;
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        PackageInfo pi = packageInfo(context);
        return pi != null ? pi.versionName : null;
    }

    public static String getVersionCode(Context context) {
        PackageInfo pi = packageInfo(context);
        // Unlike getAppVersion, which gives null, a failed lookup here yields the string "0".
        return pi != null ? String.valueOf(pi.versionCode) : "0";
    }

    public static String getAppName(Context context) {
        // loadLabel returns a CharSequence, and String.valueOf turns it into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** A random id made on first use and kept in the SDK's preferences. */
    public static synchronized String getInstallId(Context context) {
        // The preference file and key are fixed. synchronized keeps two first calls from each
        // making and storing a different id; apply writes to disk later but updates the in-memory
        // value at once, so the next call sees it.
        SharedPreferences prefs = context.getSharedPreferences("I2WAPI", Context.MODE_PRIVATE);
        String id = prefs.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }

    public static int getSdkVersion() {
        return Environment2.versionCode;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getVpaidScriptVersion() {
        return VPAID_SCRIPT_VERSION;
    }

    /** MCC+MNC of the network operator, or "" when unknown. */
    public static String getMobileCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm != null ? tm.getNetworkOperator() : null;
        // A missing telephony service and a null operator both become an empty string, never null.
        return code != null ? code : "";
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // As with getMobileCode, a missing service or a null name gives an empty string.
        String name = tm != null ? tm.getNetworkOperatorName() : null;
        return name != null ? name : "";
    }
}
