/*
 * Holds the width and height of a media item; both are null when absent. An aspect ratio such as
 * width 1920 over height 1080 gives about 1.78, and needs a null and zero check first.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Width and height of a media item
 */
@ApiModel(description = "Width and height of a media item")
public class FeedMultimediaAspect {
    @SerializedName("width")
    private Integer width = null;

    @SerializedName("height")
    private Integer height = null;

    @ApiModelProperty(value = "")
    public Integer getWidth() {
        return width;
    }

    @ApiModelProperty(value = "")
    public Integer getHeight() {
        return height;
    }
}
