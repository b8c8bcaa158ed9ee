/*
 * Declares Retrofit calls for real-time channels. A signed-in user asks by user id with a store
 * package name query, and a guest asks by package name in the path. Both decode a bare JSON array
 * of ChannelInfo.
 */
package io.swagger.client.rms.api;

import io.swagger.client.rms.model.ChannelInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Real-time channels, relative to "{web}/rms/v1/".
 */
public interface SubscribeApi {
    @GET("users/{userId}/channels")
    Call<List<ChannelInfo>> usersUserIdChannelsGet(@Path("userId") Long userId, @Query("storePackageName") String storePackageName);

    @GET("guest/{storePackageName}/channels")
    Call<List<ChannelInfo>> guestStorePackageNameChannelsGet(@Path("storePackageName") String storePackageName);
}
