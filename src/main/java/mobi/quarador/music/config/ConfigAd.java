/*
 * Wraps the feed_native_ad rule and prints it through AdRule.toString.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigAd {
    @Expose
    @SerializedName("feed_native_ad")
    public AdRule feedNativeAd;

    public final AdRule getFeedNativeAd() {
        return this.feedNativeAd;
    }

    @Override
    public String toString() {
        // A missing rule prints as feedNativeAd=null.
        return "ConfigAd{"
                + "feedNativeAd=" + feedNativeAd
                + '}';
    }
}
