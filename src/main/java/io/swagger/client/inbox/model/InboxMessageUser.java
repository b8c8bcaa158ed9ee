/*
 * Describes the sender of an inbox message as Gson reads it: a numeric id, a display name, a
 * portrait URL and two flags. Every field stays null when its member is absent.
 */
package io.swagger.client.inbox.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Sender of an inbox message
 */
@ApiModel(description = "Sender of an inbox message")
public class InboxMessageUser {
    @SerializedName("userId")
    private Long userId = null;

    @SerializedName("displayName")
    private String displayName = null;

    @SerializedName("portraitUrl")
    private String portraitUrl = null;

    /**
     * Boolean rather than boolean, so a missing flag reads back as null, and unboxing getArtist or
     * getSuperFan without a check throws NullPointerException.
     */
    @SerializedName("artist")
    private Boolean artist = null;

    @SerializedName("superFan")
    private Boolean superFan = null;

    @ApiModelProperty(value = "")
    public Long getUserId() {
        return userId;
    }

    @ApiModelProperty(value = "")
    public String getDisplayName() {
        return displayName;
    }

    @ApiModelProperty(value = "")
    public String getPortraitUrl() {
        return portraitUrl;
    }

    @ApiModelProperty(value = "")
    public Boolean getArtist() {
        return artist;
    }

    @ApiModelProperty(value = "")
    public Boolean getSuperFan() {
        return superFan;
    }
}
