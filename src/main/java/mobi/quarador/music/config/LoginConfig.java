/*
 * Holds the login option names as a list, which is null when the key is missing and keeps the
 * order of the JSON array.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class LoginConfig {
    @Expose
    @SerializedName("login_options")
    public List<String> loginOptions;

    public final List<String> getLoginOptions() {
        return loginOptions;
    }
}
