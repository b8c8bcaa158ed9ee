/*
 * Holds the parsed RemoteConfig in one static field, which stays null until some code assigns it.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds two store switches and a URL, with getters and a debug string.
 */
public final class StoreConfig {

    /**
     * Both flags default to false when their keys are missing.
     */
    @Expose
    @SerializedName("is_enable_widget")
    public boolean isEnableWidget;

    @Expose
    @SerializedName("is_enable_menu")
    public boolean isEnableMenu;

    @Expose
    @SerializedName("url")
    public String url;

    @Override
    public final String toString() {
        // Prints the booleans bare and the URL in single quotes, for example
        // Store{isEnableWidget=true, isEnableMenu=false, url='null'} when the URL is missing.
        return "Store{"
                + "isEnableWidget=" + isEnableWidget + ", "
                + "isEnableMenu=" + isEnableMenu + ", "
                + "url='" + url + '\''
                + '}';
    }

    public final boolean isEnableWidget() {
        return isEnableWidget;
    }

    public final boolean isEnableMenu() {
        return isEnableMenu;
    }

    public final String getUrl() {
        return url;
    }
}
