/*
 * Provides static helpers that report to two named Amplitude instances, "TestInstance" and
 * "ProdInstance". User property updates and removals go to both, so they stay identical. Revenue
 * goes to one instance only, chosen by testMode, which starts true and is recalculated by
 * setTestMode from the environment short code. mContext must hold a context before
 * sendUserProperties runs, since it reads the "isLogin" preference through it.
 */
package com.talmetec.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.amplitude.api.Revenue;
import com.milevio.UserProfile;

import mobi.quarador.music.standard.server.EnvManager;

@SuppressLint("StaticFieldLeak")
public final class Analytics {
    public static final Analytics instance = new Analytics();

    /**
     * Only used to reach the default shared preferences for the sign-in flag.
     */
    static Context mContext;

    /**
     * Starts true, so revenue goes to "TestInstance" until setTestMode clears it.
     */
    public static boolean testMode = true;

    private Analytics() {
    }

    // Only the "P" and "IA" environments may leave test mode; all others always use the test instance.
    public static void setTestMode(boolean isDebug) {
        String shortCode = EnvManager.getShortCode();
        // Example: setTestMode(false) gives false under "P" or "IA", but true under any other code
        // or a null code. setTestMode(true) always gives true.
        if (shortCode == null) {
            isDebug = true;
        } else {
            switch (shortCode) {
                case "P":
                case "IA":
                    break;
                default:
                    isDebug = true;
                    break;
            }
        }
        testMode = isDebug;
    }

    public static void sendUserProperties() {
        UserProfile userProperty = UserProfile.getInstance();
        boolean isSignIn = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("isLogin", false);

        Identify retained = new Identify()
                .set("app_id", userProperty.getAppId())
                .set("deviceUdid", userProperty.getDeviceUdid())
                .set("subscriber", userProperty.isSubscriber())
                .set("googleplay", userProperty.getGooglePlay())
                .set("admin", userProperty.isAdmin())
                .set("signin", isSignIn)
                .set("networktype", userProperty.getNetworkType())
                .set("spotify", userProperty.isSpotify())
                .set("mute", userProperty.isMute())
                .set("videoauto", userProperty.isVideoAuto())
                .set("musicauto", userProperty.isMusicAuto())
                .set("notification", userProperty.isNotification())
                .set("subPlatform", userProperty.getSubPlatform());

        // As in AmplitudeTracker, the personal fields are sent only when the "isLogin" preference
        // is true.
        if (isSignIn) {
            retained.set("gender", userProperty.getGender())
                    .set("age", userProperty.getAge())
                    .set("memberCode", userProperty.getMemberCode())
                    .set("memberId", userProperty.getMemberId())
                    .set("authsrc", userProperty.getAuthSource())
                    .set("displayName", userProperty.getDisplayName())
                    .set("userId", userProperty.getUserId());
        }
        // Both instances receive the same Identify, so their user properties match whatever
        // testMode is.
        Amplitude.getInstance("TestInstance").identify(retained);
        Amplitude.getInstance("ProdInstance").identify(retained);
    }

    public static void sendSignInProperties() {
        Identify retained = new Identify()
                .unset("gender")
                .unset("age")
                .unset("memberCode")
                .unset("memberId")
                .unset("authsrc")
                .unset("displayName")
                .unset("userId");
        // Removes the personal properties from both instances, mirroring the fields
        // sendUserProperties adds for signed-in users.
        Amplitude.getInstance("TestInstance").identify(retained);
        Amplitude.getInstance("ProdInstance").identify(retained);
    }

    public static void sendRevenue(String productId, double price, String type, String receipt, String receiptSignature) {
        // Bundles the product id, price, revenue type, receipt and receipt signature into one
        // revenue record.
        Revenue revenue = new Revenue()
                .setProductId(productId)
                .setPrice(price)
                .setRevenueType(type)
                .setReceipt(receipt, receiptSignature);
        // Unlike the property calls, revenue is logged to exactly one instance, selected by
        // testMode at the time of the call.
        Amplitude.getInstance(testMode ? "TestInstance" : "ProdInstance").logRevenueV2(revenue);
        StringBuilder sb = new StringBuilder();
        sb.append("sendRevenue - productId: ").append(productId)
                .append(", price: ").append(price)
                .append(", type: ").append(type)
                .append(", receipt: ").append(receipt)
                .append(", receiptSignature: ").append(receiptSignature);
    }

}
