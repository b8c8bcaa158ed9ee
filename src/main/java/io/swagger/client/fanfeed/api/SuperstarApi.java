/*
 * Declares Retrofit calls for giving stars to a post's author and for reading star rankings. boost
 * posts a FanFeedBoostRequest and returns the spending result. The two list calls take their ids
 * wrapped in CollectionFormats.CSVParams, passed as a single query parameter.
 */
package io.swagger.client.fanfeed.api;

import io.swagger.client.CollectionFormats;
import io.swagger.client.fanfeed.model.FanFeedBoostRequest;
import io.swagger.client.fanfeed.model.FanFeedBoostResult;
import io.swagger.client.fanfeed.model.FanFeedSuperstarList;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Stars given to fan posts, relative to "{api}/fanfeed/v1/".
 */
public interface SuperstarApi {
    /**
     * The outcome is in the body, not only in the status. FanFeedBoostResult reports resp and the
     * stars deducted, remaining and lacking, so a caller reads it to see whether there were too
     * few stars.
     */
    @POST("forums/{forumId}/posts/{postId}/boost")
    Call<FanFeedBoostResult> boost(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                   @Path("postId") Long postId, @Body FanFeedBoostRequest body);

    /**
     * The top rankCount fans of each post; a searchName keeps only fans whose name matches.
     */
    @GET("forums/{forumId}/superstars")
    Call<List<FanFeedSuperstarList>> getSuperstarList(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                                      @Query("postIds") CollectionFormats.CSVParams postIds,
                                                      @Query("rankCount") Integer rankCount, @Query("searchName") String searchName);

    /**
     * keys are "postId-userId" pairs.
     */
    @GET("forums/{forumId}/usersuperstars")
    Call<List<FanFeedSuperstarList>> getSuperstarListPerUser(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                                             @Query("keys") CollectionFormats.CSVParams keys);
}
