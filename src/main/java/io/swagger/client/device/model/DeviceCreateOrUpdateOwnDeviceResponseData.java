/*
 * Holds the device id read from the JSON "deviceId" key as a Long. This is the same type the
 * device delete call takes as its deviceId path parameter.
 */
package io.swagger.client.device.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Id of the registered device
 */
@ApiModel(description = "Id of the registered device")
public class DeviceCreateOrUpdateOwnDeviceResponseData {
    @SerializedName("deviceId")
    private Long deviceId = null;

    @ApiModelProperty(value = "")
    public Long getDeviceId() {
        return deviceId;
    }
}
