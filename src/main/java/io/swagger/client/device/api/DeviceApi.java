/*
 * Declares Retrofit calls that register or remove this device for a forum. Each method returns a
 * Call that has not run yet; it sends its request only on execute or enqueue.
 */
package io.swagger.client.device.api;

import io.swagger.client.device.model.DeviceCreateOrUpdateOwnDeviceRequest;
import io.swagger.client.device.model.DeviceCreateOrUpdateOwnDeviceResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * This device's push registration, relative to "{api}/device/v1/".
 */
public interface DeviceApi {
    @POST("forums/{forumId}/devices")
    Call<DeviceCreateOrUpdateOwnDeviceResponse> forumsForumIdDevicesPost(@Path("forumId") String forumId,
                                                                         @Body DeviceCreateOrUpdateOwnDeviceRequest body);

    /**
     * The Long id has the same type as deviceId in DeviceCreateOrUpdateOwnDeviceResponseData. A
     * successful delete has no body to parse, hence Void.
     */
    @DELETE("forums/{forumId}/devices/{deviceId}")
    Call<Void> forumsForumIdDevicesDeviceIdDelete(@Path("forumId") String forumId, @Path("deviceId") Long deviceId);
}
