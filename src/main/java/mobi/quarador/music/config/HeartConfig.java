/*
 * Holds two nullable Integer queue settings, read through the public fields since the class has no
 * getters.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class HeartConfig {
    @Expose
    @SerializedName("event_queue_size")
    public Integer eventQueueSize;

    @Expose
    @SerializedName("event_queue_freq")
    public Integer eventQueueFreq;
}
