/*
 * Wraps the registration reply. Gson fills data from the "data" key, and getData returns null if
 * the reply had none, so check it before reading the device id.
 */
package io.swagger.client.device.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The registered device
 */
@ApiModel(description = "The registered device")
public class DeviceCreateOrUpdateOwnDeviceResponse {
    @SerializedName("data")
    private DeviceCreateOrUpdateOwnDeviceResponseData data = null;

    @ApiModelProperty(value = "")
    public DeviceCreateOrUpdateOwnDeviceResponseData getData() {
        return data;
    }
}
