/*
 * Holds feed tuning values; only the hide flag has a getter, so the Integer fields are read
 * directly.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class FeedConfig {

    /**
     * This Integer and the next two stay null when their keys are missing, so check before
     * unboxing.
     */
    @Expose
    @SerializedName("superstar_length")
    public Integer superstarLength;

    @Expose
    @SerializedName("boost_accelerate")
    public Integer boostAccelerate;
    @Expose
    @SerializedName("page_size")
    public Integer pageSize;

    @Expose
    @SerializedName("is_hide_other_fans_superstar_number")
    public boolean isHideOtherFansSuperstarNumber;

    public final boolean isHideOtherFansSuperstarNumber() {
        return isHideOtherFansSuperstarNumber;
    }

}
