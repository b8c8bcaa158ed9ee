/*
 * Builds the JSON body for registering this device. It has four string fields under the keys
 * "regId", "deviceName", "osVersion" and "deviceUuid", and each is set through a chaining method
 * that returns this.
 */
package io.swagger.client.device.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * This device and its push token
 */
@ApiModel(description = "This device and its push token")
public class DeviceCreateOrUpdateOwnDeviceRequest {
    @SerializedName("regId")
    private String regId = null;

    @SerializedName("deviceName")
    private String deviceName = null;

    @SerializedName("osVersion")
    private String osVersion = null;

    @SerializedName("deviceUuid")
    private String deviceUuid = null;

    /**
     * A field that is never set stays null. With Gson's default settings that key is then left out
     * of the body rather than sent as null.
     */
    public DeviceCreateOrUpdateOwnDeviceRequest regId(String regId) {
        this.regId = regId;
        return this;
    }

    public DeviceCreateOrUpdateOwnDeviceRequest deviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public DeviceCreateOrUpdateOwnDeviceRequest osVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public DeviceCreateOrUpdateOwnDeviceRequest deviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
    }
}
