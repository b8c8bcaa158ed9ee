/*
 * Holds three nullable post-rate Integers from post_interval, using the same keys as
 * CommentIntervalConfig except same_content_time.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class PostIntervalConfig {
    /**
     * Boxed Integer, so a missing key gives null; check before unboxing.
     */
    @Expose
    @SerializedName("cool_down_time")
    public Integer coolDownTime;

    @Expose
    @SerializedName("content_limit")
    public Integer contentLimit;

    @Expose
    @SerializedName("content_limit_cooling_time")
    public Integer contentLimitCoolingTime;

    public final Integer getCoolDownTime() {
        return coolDownTime;
    }

    public final Integer getContentLimit() {
        return contentLimit;
    }

    public final Integer getContentLimitCoolingTime() {
        return contentLimitCoolingTime;
    }
}
