/*
 * Holds the token pair that Gson decodes from createToken's reply, nested under
 * MembershipCreateAccessTokenResponse.data: an access token, a refresh token and the Joda DateTime
 * at which each expires. Each field stays null when its member is absent, so an expiry check must
 * handle a null time.
 */
package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.joda.time.DateTime;

/**
 * Access and refresh tokens with their expiry
 */
@ApiModel(description = "Access and refresh tokens with their expiry")
public class MembershipAccessTokenResponse {
    @SerializedName("accessToken")
    private String accessToken = null;

    @SerializedName("accessTokenExpiredAt")
    private DateTime accessTokenExpiredAt = null;

    @SerializedName("refreshToken")
    private String refreshToken = null;

    @SerializedName("refreshTokenExpiredAt")
    private DateTime refreshTokenExpiredAt = null;

    @ApiModelProperty(value = "")
    public String getAccessToken() {
        return accessToken;
    }

    @ApiModelProperty(value = "")
    public DateTime getAccessTokenExpiredAt() {
        return accessTokenExpiredAt;
    }

    @ApiModelProperty(value = "")
    public String getRefreshToken() {
        return refreshToken;
    }

    @ApiModelProperty(value = "")
    public DateTime getRefreshTokenExpiredAt() {
        return refreshTokenExpiredAt;
    }
}
