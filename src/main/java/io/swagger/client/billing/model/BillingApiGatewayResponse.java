/*
 * A Gson model of the gateway's error reply; message is filled only by deserialization and is null
 * when the key is absent.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * An error reply from the API gateway
 */
@ApiModel(description = "An error reply from the API gateway")
public class BillingApiGatewayResponse {
    @SerializedName("message")
    private String message = null;

    @ApiModelProperty(value = "")
    public String getMessage() {
        return message;
    }
}
