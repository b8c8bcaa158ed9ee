/*
 * Holds four optional comment-rate numbers read from the comment_interval JSON object, and each
 * getter returns its field unchanged.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class CommentIntervalConfig {
    /**
     * All four fields are boxed Integer, so a missing key leaves null, and unboxing that null
     * throws NullPointerException; check for null before doing any arithmetic.
     */
    @Expose
    @SerializedName("cool_down_time")
    public Integer coolDownTime;

    @Expose
    @SerializedName("content_limit")
    public Integer contentLimit;

    @Expose
    @SerializedName("same_content_time")
    public Integer sameContentTime;

    @Expose
    @SerializedName("content_limit_cooling_time")
    public Integer contentLimitCoolingTime;

    public final Integer getCoolDownTime() {
        return coolDownTime;
    }

    public final Integer getContentLimit() {
        return contentLimit;
    }

    public final Integer getSameContentTime() {
        return sameContentTime;
    }

    public final Integer getContentLimitCoolingTime() {
        return contentLimitCoolingTime;
    }
}
