/*
 * Wraps the reply of InboxChannelApi.getChannels: Gson fills data from the "data" member, and
 * getData returns it, or null if missing.
 */
package io.swagger.client.inbox.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * The inbox channels
 */
@ApiModel(description = "The inbox channels")
public class InboxGetChannelsResponse {
    @SerializedName("data")
    private List<InboxChannel> data = null;

    @ApiModelProperty(value = "")
    public List<InboxChannel> getData() {
        return data;
    }
}
