/*
 * Fixes the build flavor and derives constants from it, so both develop flags are true only for
 * GLOBAL_DEVELOP.
 */
package com.elderix.sdk.config;

public final class Environment2 {
    public enum Flavor {
        GLOBAL_DEVELOP,
        GLOBAL_PRODUCTION
    }
    public static final Flavor selectedFlavor = Flavor.GLOBAL_PRODUCTION;

    /**
     * Indexed by flavor ordinal, so entry order must match the enum.
     */
    private static String[] basePaths = {
            "/CrystalExpressGlobal",
            "/CrystalExpressGlobal"
    };

    public static final boolean isDevelop = (selectedFlavor == Flavor.GLOBAL_DEVELOP);

    public static final boolean developFlag = (selectedFlavor == Flavor.GLOBAL_DEVELOP);
    public static final String basePath = basePaths[selectedFlavor.ordinal()];
    public static final int[] version = new int[]{3, 45, 1, 0};
    public static final String sdkName = "EXAMPLEAPI";

    public static final int versionCode = version[0] * 10000000 + version[1] * 10000 + version[2] * 100 + version[3];
}
