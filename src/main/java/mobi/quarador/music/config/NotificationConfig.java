/*
 * Holds two key strings and an int switch from the notification JSON object; setters let callers
 * replace the keys after parsing.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class NotificationConfig {

    @Expose
    @SerializedName("publishKey")
    public String publishKey;

    @Expose
    @SerializedName("subscribeKey")
    public String subscribeKey;

    /**
     * The switch is an int, not a boolean: a missing key gives 0, and getIsPubnub passes any value
     * through unchanged.
     */
    @Expose
    @SerializedName("is_pubnub")
    public int isPubnub;

    public final int getIsPubnub() {
        return this.isPubnub;
    }

    public final String getPublishKey() {
        return this.publishKey;
    }

    public final void setPublishKey(String str) {
        this.publishKey = str;
    }

    public final String getSubscribeKey() {
        return this.subscribeKey;
    }

    public final void setSubscribeKey(String str) {
        this.subscribeKey = str;
    }
}
