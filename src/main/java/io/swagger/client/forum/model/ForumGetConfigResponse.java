/*
 * Envelope returned by both config calls in ForumApi, holding a ForumConfig under data; getData is
 * null when the key is missing.
 */
package io.swagger.client.forum.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A forum config
 */
@ApiModel(description = "A forum config")
public class ForumGetConfigResponse {
    @SerializedName("data")
    private ForumConfig data = null;

    @ApiModelProperty(value = "")
    public ForumConfig getData() {
        return data;
    }
}
