/*
 * Describes one channel from SubscribeApi's array reply: its name and two flags, one for push
 * notifications and one for artists. Each getter returns the decoded value unchanged. The flags
 * are Boolean, so an absent member gives null, not false.
 */
package io.swagger.client.rms.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A push channel
 */
@ApiModel(description = "A push channel")
public class ChannelInfo {
    @SerializedName("name")
    private String name = null;

    @SerializedName("forPushNotification")
    private Boolean forPushNotification = null;

    @SerializedName("forArtist")
    private Boolean forArtist = null;

    @ApiModelProperty(value = "")
    public String getName() {
        return name;
    }

    @ApiModelProperty(value = "")
    public Boolean getForPushNotification() {
        return forPushNotification;
    }

    @ApiModelProperty(value = "")
    public Boolean getForArtist() {
        return forArtist;
    }
}
