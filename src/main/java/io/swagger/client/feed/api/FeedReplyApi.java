/*
 * Retrofit declarations for replies under one comment: a paged list and the translation of a
 * single reply. Each path segment narrows the target, so a reply translation needs all four ids,
 * forum, post, comment and reply, and none of them may be null.
 */
package io.swagger.client.feed.api;

import io.swagger.client.feed.model.FeedGetRepliesResponse;
import io.swagger.client.feed.model.FeedGetTranslationResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Replies to comments on artist feed posts, relative to "{api}/feed/v1/".
 */
public interface FeedReplyApi {
    @GET("forums/{forumId}/posts/{postId}/comments/{commentId}/replies")
    Call<FeedGetRepliesResponse> getReplies(@Path("forumId") String forumId, @Path("postId") Long postId, @Path("commentId") Long commentId,
                                            @Query("startIndex") Integer startIndex, @Query("limit") Integer limit);

    @GET("forums/{forumId}/posts/{postId}/comments/{commentId}/replies/{replyId}/translation")
    Call<FeedGetTranslationResponse> translateReply(@Path("forumId") String forumId, @Path("postId") Long postId,
                                                    @Path("commentId") Long commentId, @Path("replyId") Long replyId);
}
