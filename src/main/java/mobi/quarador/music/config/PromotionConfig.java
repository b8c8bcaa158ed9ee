/*
 * Holds one promotion's campaign, start time, end time and URL as raw JSON strings, with getters
 * and a debug string.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class PromotionConfig {
    @Expose
    @SerializedName("campaign")
    public String campaign;

    /**
     * Times stay as strings; nothing here parses them or checks that the start comes before the
     * end.
     */
    @Expose
    @SerializedName("start_time")
    public String startTime;

    @Expose
    @SerializedName("end_time")
    public String endTime;

    @Expose
    @SerializedName("url")
    public String url;

    @Override
    public final String toString() {
        // Each value is wrapped in single quotes, and a null prints as 'null', so a missing
        // campaign shows as campaign='null'.
        return "Promotion{"
                +
                "campaign='" + campaign + '\''
                +
                ", startTime='" + startTime + '\''
                +
                ", endTime='" + endTime + '\''
                +
                ", url='" + url + '\''
                +
                '}';
    }

    public final String getCampaign() {
        return campaign;
    }

    public final String getStartTime() {
        return startTime;
    }

    public final String getEndTime() {
        return endTime;
    }

    public final String getUrl() {
        return url;
    }
}
