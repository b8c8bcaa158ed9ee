/*
 * Wraps the Android PeriodConfig under the android key; getAndroid returns null when that key is
 * missing.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class VersionCheckConfig {
    @Expose
    @SerializedName("android")
    public PeriodConfig android;

    public final PeriodConfig getAndroid() {
        return android;
    }
}
