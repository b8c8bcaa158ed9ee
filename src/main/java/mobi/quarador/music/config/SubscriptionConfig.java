/*
 * Derives subscription state from JSON flags: the two enable flags are OR-ed together, and the
 * button flag counts only when that result is true.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class SubscriptionConfig {

    @Expose
    @SerializedName("enable")
    private boolean enable;

    @Expose
    @SerializedName("subsSku")
    private String subsSku;

    @Expose
    @SerializedName("enable_subscription_button")
    private boolean enableSubscriptionButton;

    @Expose
    @SerializedName("enable_music_tab_for_subscription_listen")
    public boolean enableMusicTabForSubscriptionListen;

    public final boolean isEnabled() {
        // Either flag is enough, so enable=false with the music tab flag true still returns true.
        return enable || enableMusicTabForSubscriptionListen;
    }

    public final String getSubsSku() {
        return this.subsSku;
    }

    public final boolean isSubscriptionButtonEnabled() {
        // With enable and the music tab flag both false, this returns false even when
        // enable_subscription_button is true.
        return isEnabled() && this.enableSubscriptionButton;
    }

    public final boolean isEnableMusicTabForSubscriptionListen() {
        return enableMusicTabForSubscriptionListen;
    }
}
