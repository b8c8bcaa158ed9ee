/*
 * Holds the values under check_version.android: three strings and four nullable Integers, each
 * returned unchanged by its getter.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class PeriodConfig {
    /**
     * Strings are kept raw, and nothing here parses, compares or checks their format.
     */
    @Expose
    @SerializedName("must")
    public String must;
    @Expose
    @SerializedName("newest")
    public String newest;
    @Expose
    @SerializedName("optional_max_period")
    public Integer optionalMaxPeriod;
    @Expose
    @SerializedName("must_max_period")
    public Integer mustMaxPeriod;

    /**
     * These three are private, so only Gson can set them, while any caller can reassign the public
     * fields above. Every Integer here is null when its key is missing.
     */
    @Expose
    @SerializedName("master")
    private String master;
    @Expose
    @SerializedName("optional_start_period")
    private Integer optionalStartPeriod;
    @Expose
    @SerializedName("must_start_period")
    private Integer mustStartPeriod;

    public final String getMaster() {
        return master;
    }

    public final String getNewest() {
        return newest;
    }

    public final String getMust() {
        return must;
    }

    public final Integer getOptionalStartPeriod() {
        return optionalStartPeriod;
    }

    public final Integer getOptionalMaxPeriod() {
        return optionalMaxPeriod;
    }

    public final Integer getMustStartPeriod() {
        return mustStartPeriod;
    }

    public final Integer getMustMaxPeriod() {
        return mustMaxPeriod;
    }
}
