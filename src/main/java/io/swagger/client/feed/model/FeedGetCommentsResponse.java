/*
 * Envelope for a page of comments with a numeric code, a message and the list under data. code and
 * message have fluent setters and message also a plain one, while data is read-only after parsing.
 * Every field stays null when its key is missing, so a missing list is null rather than empty.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A page of feed comments
 */
@ApiModel(description = "A page of feed comments")
public class FeedGetCommentsResponse {
    @SerializedName("code")
    private Integer code = null;

    @SerializedName("message")
    private String message = null;

    @SerializedName("data")
    private List<FeedComment> data = null;

    public FeedGetCommentsResponse code(Integer code) {
        this.code = code;
        return this;
    }

    @ApiModelProperty(value = "")
    public Integer getCode() {
        return code;
    }

    public FeedGetCommentsResponse message(String message) {
        this.message = message;
        return this;
    }

    @ApiModelProperty(value = "")
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @ApiModelProperty(value = "")
    public List<FeedComment> getData() {
        return data;
    }
}
