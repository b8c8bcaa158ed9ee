package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A plain membership reply
 */
@ApiModel(description = "A plain membership reply")
public class MembershipResponse {
    @SerializedName("code")
    private Integer code = null;

    @SerializedName("message")
    private String message = null;

    @ApiModelProperty(value = "")
    public Integer getCode() {
        return code;
    }

    @ApiModelProperty(value = "")
    public String getMessage() {
        return message;
    }
}
