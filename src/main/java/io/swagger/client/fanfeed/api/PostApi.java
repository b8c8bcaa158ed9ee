/*
 * Declares Retrofit calls for fan posts in one forum: listing, reading, creating and deleting
 * posts, plus hiding posts one at a time and then listing or clearing the hidden set. The hidden
 * set is handled per forum and by post id, which is why its listing returns plain Long ids.
 */
package io.swagger.client.fanfeed.api;

import io.swagger.client.fanfeed.model.FanFeedContentRequest;
import io.swagger.client.fanfeed.model.FanFeedPost;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Fan posts, relative to "{api}/fanfeed/v1/". Authorization is "Bearer &lt;ticket&gt;", or "0" for a
 * guest.
 */
public interface PostApi {
    /**
     * A null userId lists every fan's posts.
     */
    @GET("forums/{forumId}/posts")
    Call<List<FanFeedPost>> listPosts(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                      @Query("start") Integer start, @Query("limit") Integer limit, @Query("userId") Long userId);

    @GET("forums/{forumId}/posts/{postId}")
    Call<FanFeedPost> getPost(@Header("Authorization") String authorization, @Path("forumId") String forumId, @Path("postId") Long postId);

    @POST("forums/{forumId}/posts")
    Call<FanFeedPost> createPost(@Header("Authorization") String authorization, @Path("forumId") String forumId, @Body FanFeedContentRequest body);

    @DELETE("forums/{forumId}/posts/{postId}")
    Call<Void> deletePost(@Header("Authorization") String authorization, @Path("forumId") String forumId, @Path("postId") Long postId);

    /**
     * Hides one post by id. This interface declares no call to unhide a single post; hidden posts
     * come back only in bulk through unhideAllPost.
     */
    @POST("forums/{forumId}/posts/{postId}/hide")
    Call<Void> hidePost(@Header("Authorization") String authorization, @Path("forumId") String forumId, @Path("postId") Long postId);

    @DELETE("forums/{forumId}/hiddenposts")
    Call<Void> unhideAllPost(@Header("Authorization") String authorization, @Path("forumId") String forumId);

    /**
     * Returns the ids of hidden posts with the same Long type as postId, so a caller can filter a
     * listPosts result against them.
     */
    @GET("forums/{forumId}/hiddenposts")
    Call<List<Long>> getHideAllPosts(@Header("Authorization") String authorization, @Path("forumId") String forumId);
}
