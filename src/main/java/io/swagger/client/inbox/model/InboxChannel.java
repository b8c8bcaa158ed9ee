/*
 * Gson maps the reply's "channelName" member onto channelName, and the getter returns it
 * unchanged, or null when absent; InboxGetChannelsResponse lists these.
 */
package io.swagger.client.inbox.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A real-time channel of the inbox
 */
@ApiModel(description = "A real-time channel of the inbox")
public class InboxChannel {
    @SerializedName("channelName")
    private String channelName = null;

    @ApiModelProperty(value = "")
    public String getChannelName() {
        return channelName;
    }
}
