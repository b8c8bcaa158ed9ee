/*
 * Classifies the active connection into the integer types listed in the class comment, names a
 * type, and tests a type for connection and speed. Wi-Fi and Ethernet map directly. Mobile
 * subtypes map to 2G, to 4G for LTE, and otherwise to 3G. Other connection types, and any
 * exception, give UNKNOWN.
 */
package com.elderix.sdk.tracking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network types: -1 none, 0 unknown, 1 2G, 2 Wi-Fi, 3 3G, 4 4G, 5 Ethernet.
 */
public class NetworkHelper {
    public static final int NONE = -1, UNKNOWN = 0, MOBILE_2G = 1, WIFI = 2, MOBILE_3G = 3, MOBILE_4G = 4, ETHERNET = 5;

    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            // No active network, or one that is not connected, reports NONE.
            if (info == null || !info.isConnected()) return NONE;
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return WIFI;
                case ConnectivityManager.TYPE_ETHERNET:
                    return ETHERNET;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return MOBILE_2G;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return MOBILE_4G;
                        // Any mobile subtype not listed, including unknown or newer ones, counts
                        // as 3G.
                        default:
                            return MOBILE_3G;
                    }
                default:
                    return UNKNOWN;
            }
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    public static String getNetworkName(int type) {
        switch (type) {
            // UNKNOWN falls to the default case, as does any value outside the listed types.
            case NONE: return "NONE";
            case MOBILE_2G: return "2G";
            case WIFI: return "WIFI";
            case MOBILE_3G: return "3G";
            case MOBILE_4G: return "4G";
            case ETHERNET: return "ETHERNET";
            default: return "UNKNOWN";
        }
    }

    public static boolean isConnected(int type) {
        // Every value other than NONE counts as connected, UNKNOWN included.
        return type != NONE;
    }

    /** VPAID creatives play only on a fast network (3G or better). */
    public static boolean isAllowed(int type) {
        // The test works on the numeric codes: Wi-Fi (2), 3G (3), 4G (4) and Ethernet (5) pass,
        // while 2G (1), unknown (0) and none (-1) fail.
        return type >= WIFI;
    }
}
