/*
 * Envelope for the translate calls on posts, comments and replies; the translated text comes back
 * inside a FeedMessageContext under the data key.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A translated message
 */
@ApiModel(description = "A translated message")
public class FeedGetTranslationResponse {
    @SerializedName("data")
    private FeedMessageContext data = null;

    @ApiModelProperty(value = "")
    public FeedMessageContext getData() {
        return data;
    }
}
