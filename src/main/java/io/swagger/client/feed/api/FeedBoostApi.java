/*
 * Retrofit declarations for the star endpoints; each method returns an unexecuted Call that the
 * caller must run. Path ids must be non-null, and null query values are left out of the URL.
 */
package io.swagger.client.feed.api;

import io.swagger.client.CollectionFormats;
import io.swagger.client.feed.model.FeedGetBoostsResponse;
import io.swagger.client.feed.model.FeedGetStarUsersByPostIdResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Stars (boosts) on artist feed posts, relative to "{api}/feed/v1/".
 */
public interface FeedBoostApi {
    /**
     * A null displayName lists every star user of the post.
     */
    @GET("forums/{forumId}/posts/{postId}/starusers")
    Call<FeedGetStarUsersByPostIdResponse> getStarUsersByPostId(@Path("forumId") String forumId, @Path("postId") Long postId,
                                                                @Query("displayName") String displayName,
                                                                @Query("startIndex") Integer startIndex, @Query("limit") Integer limit);

    /**
     * postIds goes out as one query value taken from the CSVParams string form; the reply maps
     * each post id to a FeedBoost.
     */
    @GET("forums/{forumId}/me/boosts")
    Call<FeedGetBoostsResponse> getMeBoosts(@Path("forumId") String forumId, @Query("postIds") CollectionFormats.CSVParams postIds);

    /**
     * Call<Void> means only the HTTP status is checked; no body is parsed.
     */
    @POST("forums/{forumId}/posts/{postId}/boosttutorial")
    Call<Void> boostTutorial(@Path("forumId") String forumId, @Path("postId") Long postId);
}
