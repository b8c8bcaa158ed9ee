/*
 * Carries one page of getMessages results: Gson fills data from the "data" member, and getData
 * returns that list unchanged, or null when absent.
 */
package io.swagger.client.inbox.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A page of inbox messages
 */
@ApiModel(description = "A page of inbox messages")
public class InboxGetMessagesResponse {
    @SerializedName("data")
    private List<InboxMessage> data = null;

    @ApiModelProperty(value = "")
    public List<InboxMessage> getData() {
        return data;
    }
}
