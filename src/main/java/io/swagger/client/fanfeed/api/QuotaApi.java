package io.swagger.client.fanfeed.api;

import io.swagger.client.fanfeed.model.FanFeedQuota;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * The trial user's fan-post quota, relative to "{api}/fanfeed/v1/".
 */
public interface QuotaApi {
    @GET("quota/trial")
    Call<FanFeedQuota> getTrialQuota(@Header("Authorization") String authorization);
}
