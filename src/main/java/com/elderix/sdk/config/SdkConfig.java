/*
 * Holds SDK-wide settings: mutable switches for develop mode, logging, test mode and retries, plus
 * service URLs fixed once at class initialization. Each URL is built from the stub.server system
 * property when it is set, and otherwise comes from a table indexed by the flavor's ordinal.
 */
package com.elderix.sdk.config;

import com.elderix.sdk.util.Logger;

public final class SdkConfig {
    public static boolean developEnabled = Environment2.developFlag;
    public static boolean developApiEnabled = Environment2.isDevelop;

    public static final Environment2.Flavor flavor = Environment2.selectedFlavor;
    public static Logger.Level2 logLevel = Logger.Level2.V;
    public static boolean debugLogging = false;
    public static boolean testMode = false;
    public static int maxRetries = 2;

    // Each URL table is indexed by the flavor's ordinal.
    private static String[] cdnBaseUrls = {
            "https://cdn-a.example/1/",
            "https://cdn-b.example/1/"
    };

    private static String[] geoInfoUrls = {
            "https://geoinfo.example/api/1/geoinfo",
            "https://geoinfo.example/api/1/geoinfo"
    };

    private static String[] adConfigUrls = {
    		"http://dev-proxy.example/cdn/adcfg",
    		"https://adcfg-cdn.example/cdn/adcfg"
    };

    public static final String sdkName = "EXAMPLEAPI";
    /**
     * Read once at class load, so setting the property later does not change the final URLs below.
     */
    private static final String server = System.getProperty("stub.server");
    public static final String adConfigUrl = server != null ? server + "/sdk/adcfg" : String.format("%s", adConfigUrls[flavor.ordinal()]);
    public static final String cdnUrl = server != null ? server + "/sdk/cdn/" : String.format("%s", cdnBaseUrls[flavor.ordinal()]);
    public static final String geoInfoUrl = server != null ? server + "/sdk/geoinfo" : String.format("%s", geoInfoUrls[flavor.ordinal()]);
}
