package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One feed post
 */
@ApiModel(description = "One feed post")
public class FeedGetPostResponse {
    @SerializedName("code")
    private Integer code = null;

    @SerializedName("message")
    private String message = null;

    @SerializedName("data")
    private FeedPost data = null;

    @ApiModelProperty(value = "")
    public Integer getCode() {
        return code;
    }

    @ApiModelProperty(value = "")
    public String getMessage() {
        return message;
    }

    @ApiModelProperty(value = "")
    public FeedPost getData() {
        return data;
    }
}
