/*
 * Decodes the reply of generateResourceUploadingPresignedUrl: the "data" member becomes a
 * PresignedUrlDescriptor that getData returns, or null when absent.
 */
package io.swagger.client.multimedia.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A presigned upload URL
 */
@ApiModel(description = "A presigned upload URL")
public class MultimediaCreatePresignedUrlResponse {
    @SerializedName("data")
    private PresignedUrlDescriptor data = null;

    @ApiModelProperty(value = "")
    public PresignedUrlDescriptor getData() {
        return data;
    }
}
