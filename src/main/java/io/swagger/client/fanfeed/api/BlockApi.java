/*
 * Declares Retrofit calls that report a user at three levels of a fan post's thread. Each call
 * posts a FanFeedBlockReason and expects no body back. The path grows by one id per level, so the
 * reply call needs the post, comment and reply ids together.
 */
package io.swagger.client.fanfeed.api;

import io.swagger.client.fanfeed.model.FanFeedBlockReason;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Reports of a fan post, comment or reply, relative to "{api}/fanfeed/v1/".
 */
public interface BlockApi {
    @POST("forums/{forumId}/posts/{postId}/block")
    Call<Void> blockUserInPost(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                               @Path("postId") Long postId, @Body FanFeedBlockReason body);

    @POST("forums/{forumId}/posts/{postId}/comments/{commentId}/block")
    Call<Void> blockUserInComment(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                  @Path("postId") Long postId, @Path("commentId") Long commentId, @Body FanFeedBlockReason body);

    @POST("forums/{forumId}/posts/{postId}/comments/{commentId}/replies/{replyId}/block")
    Call<Void> blockUserInReply(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                @Path("postId") Long postId, @Path("commentId") Long commentId, @Path("replyId") Long replyId,
                                @Body FanFeedBlockReason body);
}
