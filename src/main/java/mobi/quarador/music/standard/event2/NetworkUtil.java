/*
 * Reports the active connection as a numeric code for event records.
 */
package mobi.quarador.music.standard.event2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {

    /**
     * Gives 1 for connected Wi-Fi, 2 for connected mobile data, and 0 otherwise, including when
     * there is no active network.
     */
    public static int getNetworkType(Context context) {
        return isWifi(context) ? 1 : (isMobile(context) ? 2 : 0);
    }

    private static boolean isWifi(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static boolean isMobile(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Returns null when no network is active; both callers check for it.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

}
