/*
 * Decodes the replies of getUser and updateUser: the "data" member becomes a MembershipUser,
 * returned by getData, or null when absent.
 */
package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The current user
 */
@ApiModel(description = "The current user")
public class MembershipGetUserResponse {
    @SerializedName("data")
    private MembershipUser data = null;

    @ApiModelProperty(value = "")
    public MembershipUser getData() {
        return data;
    }
}
