/*
 * Collects unrelated values from the misc JSON object, mostly primitive ints, with a getter for
 * every field and one setter.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class MiscConfig {

    /**
     * Primitive fields default to 0 or false when their keys are missing, so a missing key cannot
     * be told apart from an explicit zero or false.
     */
    @Expose
    @SerializedName("enable_location_permission")
    public int enableLocationPermission;

    @Expose
    @SerializedName("spotify_client_id")
    public String spotifyClientId;

    @Expose
    @SerializedName("auto_play_music")
    public int autoPlayMusic;

    @Expose
    @SerializedName("auto_play_video")
    public int autoPlayVideo;

    /**
     * Key names mix camelCase and snake_case, and each must match the JSON exactly or the field
     * keeps its default. This long is private, so only Gson sets it, and it is read through its
     * getter.
     */
    @Expose
    @SerializedName("autoPlayMusicSwitchEndtime")
    private long autoPlayMusicSwitchEndtime;

    @Expose
    @SerializedName("goLiveEnable")
    public int goLiveEnable;

    @Expose
    @SerializedName("videoUploadDuration")
    public int videoUploadDuration;

    @Expose
    @SerializedName("is_show_iap_confirm_dialog")
    public boolean isShowIapConfirmDialog;

    @Expose
    @SerializedName("enable_music_tab")
    public int enableMusicTab;

    public final int getEnableLocationPermission() {
        return this.enableLocationPermission;
    }

    public final String getSpotifyClientId() {
        return this.spotifyClientId;
    }

    /**
     * Replaces the parsed client id in place, so every holder of this instance sees the new value.
     */
    public final void setSpotifyClientId(String str) {
        this.spotifyClientId = str;
    }

    public final int getAutoPlayMusic() {
        return this.autoPlayMusic;
    }

    public final int getAutoPlayVideo() {
        return this.autoPlayVideo;
    }

    public final long getAutoPlayMusicSwitchEndtime() {
        return this.autoPlayMusicSwitchEndtime;
    }

    public final int getGoLiveEnable() {
        return this.goLiveEnable;
    }

    public final int getVideoUploadDuration() {
        return this.videoUploadDuration;
    }

    public final boolean isShowIapConfirmDialog() {
        return this.isShowIapConfirmDialog;
    }

    public final int getEnableMusicTab() {
        return this.enableMusicTab;
    }

}
