/*
 * Carries the upload URL from the presigned-URL reply; getUrl returns the decoded "url" string, or
 * null if missing.
 */
package io.swagger.client.multimedia.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The URL to PUT the file to
 */
@ApiModel(description = "The URL to PUT the file to")
public class PresignedUrlDescriptor {
    @SerializedName("url")
    private String url = null;

    @ApiModelProperty(value = "")
    public String getUrl() {
        return url;
    }
}
