/*
 * Carries two video second counts from JSON as plain ints, each with a direct getter.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class FanFeedConfig {

    /**
     * These are primitive ints, so a missing key yields 0, not null.
     */
    @Expose
    @SerializedName("video_record_sec")
    public int videoRecordSec;

    @Expose
    @SerializedName("video_upload_sec")
    public int videoUploadSec;

    public final int getVideoRecordSec() {
        return videoRecordSec;
    }

    public final int getVideoUploadSec() {
        return videoUploadSec;
    }
}
