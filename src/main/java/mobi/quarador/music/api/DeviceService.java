/*
 * Registers and removes this device with the device service, using a Retrofit client built with
 * the current access ticket. onResponseReceived builds that client on the device path and clears
 * the cached DeviceApi proxy, which getDeviceApi recreates on demand. Requests go through
 * ApiBase.request and carry SysApplication.forumId.
 */
package mobi.quarador.music.api;

import android.os.Build;

import io.swagger.client.device.api.DeviceApi;
import io.swagger.client.device.model.DeviceCreateOrUpdateOwnDeviceRequest;

import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;

import retrofit2.Call;
import retrofit2.Retrofit;

public final class DeviceService extends ApiBase {

    private Retrofit retrofit;
    private DeviceApi deviceApi;

    DeviceService() {
        onResponseReceived();
    }

    @Override
    final void onResponseReceived() {
        String ticket = ApiManager.getInstance().getAccessTicket();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(String.format("%s/device/v1/", EnvManager.getApiUrl()));
        retrofit = builder.addConverterFactory(SysApplication.getInstance().getGsonConverterFactory()).client(SysApplication.getInstance().getApiClient(ticket)).build();
        // Cleared so that the next call builds a proxy on the new client.
        deviceApi = null;
    }

    private DeviceApi getDeviceApi() {
        if (deviceApi == null) {
            deviceApi = retrofit.create(DeviceApi.class);
        }
        return deviceApi;
    }

    /**
     * The body is filled once, at call time, from the FCM token, the device model name, the
     * Android release string and the device UUID.
     */
    public final void createDevice(ApiCallback callback) {
        DeviceCreateOrUpdateOwnDeviceRequest body = new DeviceCreateOrUpdateOwnDeviceRequest().regId(MainActivity.getFcmToken())
                .deviceName(SysApplication.getInstance().getDeviceModelName())
                .osVersion(Build.VERSION.RELEASE)
                .deviceUuid(SysApplication.getInstance().getDeviceUuid());
        String msg = body.toString();
        new StringBuilder("createDevice: ").append(msg);
        request(callback, () -> createDeviceCall(body));
    }

    private Call createDeviceCall(DeviceCreateOrUpdateOwnDeviceRequest body) throws Exception {
        return getDeviceApi().forumsForumIdDevicesPost(SysApplication.forumId, body);
    }

    private Call deleteDeviceCall(long deviceId) throws Exception {
        return getDeviceApi().forumsForumIdDevicesDeviceIdDelete(SysApplication.forumId, deviceId);
    }

    /**
     * Package-private, so outside this package deletion goes through ApiManager.deleteDevice.
     */
    final void deleteDevice(long deviceId, ApiCallback callback) {
        request(callback, () -> deleteDeviceCall(deviceId));
    }
}
