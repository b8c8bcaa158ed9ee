/*
 * Maps the code from NetworkUtil.getNetworkType for the application context to a label: 1 gives
 * "Wifi", 2 gives "Carrier", and any other value "UNKNOWN".
 */
package mobi.quarador.music.standard.util;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event2.NetworkUtil;

public final class NetworkTypeUtils {

    public static String getNetworkTypeName() {
        int networkType = NetworkUtil.getNetworkType(SysApplication.getInstance().getApplicationContext());
        switch (networkType) {
            case 1:
                return "Wifi";
            case 2:
                return "Carrier";
        }
        return "UNKNOWN";
    }
}
