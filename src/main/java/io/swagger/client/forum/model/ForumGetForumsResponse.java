/*
 * Gson fills data from the reply's "data" member, and getData returns that list as is, or null
 * when the member was absent.
 */
package io.swagger.client.forum.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A list of forums
 */
@ApiModel(description = "A list of forums")
public class ForumGetForumsResponse {
    @SerializedName("data")
    private List<ForumConfig> data = null;

    @ApiModelProperty(value = "")
    public List<ForumConfig> getData() {
        return data;
    }
}
