/*
 * Retrofit declarations for artist feed posts: a paged list by forum, one post by id, and its
 * translation, each returning an unexecuted Call. A null startIndex or limit is left out of the
 * query string.
 */
package io.swagger.client.feed.api;

import io.swagger.client.feed.model.FeedGetPostResponse;
import io.swagger.client.feed.model.FeedGetPostsResponse;
import io.swagger.client.feed.model.FeedGetTranslationResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Artist feed posts, relative to "{api}/feed/v1/".
 */
public interface FeedPostApi {
    @GET("forums/{forumId}/posts")
    Call<FeedGetPostsResponse> getPosts(@Path("forumId") String forumId, @Query("startIndex") Integer startIndex, @Query("limit") Integer limit);

    @GET("forums/{forumId}/posts/{postId}")
    Call<FeedGetPostResponse> getPost(@Path("forumId") String forumId, @Path("postId") Long postId);

    /**
     * Shares FeedGetTranslationResponse with the comment and reply translation calls.
     */
    @GET("forums/{forumId}/posts/{postId}/translation")
    Call<FeedGetTranslationResponse> translatePost(@Path("forumId") String forumId, @Path("postId") Long postId);
}
