/*
 * Wraps createToken's reply: Gson places the "data" member into a MembershipAccessTokenResponse,
 * and getData returns it, or null if missing.
 */
package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A new access token
 */
@ApiModel(description = "A new access token")
public class MembershipCreateAccessTokenResponse {
    @SerializedName("data")
    private MembershipAccessTokenResponse data = null;

    @ApiModelProperty(value = "")
    public MembershipAccessTokenResponse getData() {
        return data;
    }
}
