/*
 * Declares Retrofit calls for listing, creating, reading and deleting comments on one fan post.
 * Every call names the forum and the post in its path and passes the caller's Authorization
 * header. Listing returns a response that holds two comment lists, while create and get return a
 * single FanFeedComment.
 */
package io.swagger.client.fanfeed.api;

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.fanfeed.model.FanFeedCommentListResponse;
import io.swagger.client.fanfeed.model.FanFeedContentRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Comments on fan posts, relative to "{api}/fanfeed/v1/".
 */
public interface CommentApi {
    @GET("forums/{forumId}/posts/{postId}/comments")
    Call<FanFeedCommentListResponse> listComments(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                                  @Path("postId") Long postId, @Query("start") Integer start, @Query("limit") Integer limit);

    @POST("forums/{forumId}/posts/{postId}/comments")
    Call<FanFeedComment> createComment(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                       @Path("postId") Long postId, @Body FanFeedContentRequest body);

    @GET("forums/{forumId}/posts/{postId}/comments/{commentId}")
    Call<FanFeedComment> getComment(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                    @Path("postId") Long postId, @Path("commentId") Long commentId);

    /**
     * Deleting returns Call<Void>, so success is judged from the response status alone.
     */
    @DELETE("forums/{forumId}/posts/{postId}/comments/{commentId}")
    Call<Void> deleteFanFeedComment(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                    @Path("postId") Long postId, @Path("commentId") Long commentId);
}
