/*
 * Declares Retrofit calls for replies, one level below comments: list, create and delete. Each
 * call is addressed by forum, post and comment in its path and carries the caller's Authorization
 * header, so every call needs the full path of the parent comment.
 */
package io.swagger.client.fanfeed.api;

import io.swagger.client.fanfeed.model.FanFeedContentRequest;
import io.swagger.client.fanfeed.model.FanFeedReply;
import io.swagger.client.fanfeed.model.FanFeedReplyListResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Replies to comments on fan posts, relative to "{api}/fanfeed/v1/".
 */
public interface ReplyApi {
    /**
     * start and limit page through the replies. Retrofit drops a null value here rather than
     * sending it.
     */
    @GET("forums/{forumId}/posts/{postId}/comments/{commentId}/replies")
    Call<FanFeedReplyListResponse> listAllReplies(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                                  @Path("postId") Long postId, @Path("commentId") Long commentId,
                                                  @Query("start") Integer start, @Query("limit") Integer limit);

    @POST("forums/{forumId}/posts/{postId}/comments/{commentId}/replies")
    Call<FanFeedReply> createCommentReply(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                          @Path("postId") Long postId, @Path("commentId") Long commentId, @Body FanFeedContentRequest body);

    /**
     * All four path ids are needed. A successful delete carries no body, so the call returns
     * Call<Void>.
     */
    @DELETE("forums/{forumId}/posts/{postId}/comments/{commentId}/replies/{replyId}")
    Call<Void> deleteCommentReply(@Header("Authorization") String authorization, @Path("forumId") String forumId,
                                  @Path("postId") Long postId, @Path("commentId") Long commentId, @Path("replyId") Long replyId);
}
