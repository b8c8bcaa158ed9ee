/*
 * Exposes one boolean switch, private so that only Gson sets it, and false when its key is
 * missing.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class OfficialAppConfig {
    @Expose
    @SerializedName("is_switch_celebs")
    private boolean isSwitchCelebs;

    public final boolean isSwitchCelebs() {
        return this.isSwitchCelebs;
    }
}
