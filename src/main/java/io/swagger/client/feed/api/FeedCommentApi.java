/*
 * Retrofit declarations for reading feed comments: two paged lists, one comment by id, and the
 * translation of one comment. Paging uses startIndex and limit, both optional, and a null value is
 * dropped from the query string; the path ids must be non-null because Retrofit rejects a null
 * path value.
 */
package io.swagger.client.feed.api;

import io.swagger.client.feed.model.FeedGetCommentResponse;
import io.swagger.client.feed.model.FeedGetCommentsResponse;
import io.swagger.client.feed.model.FeedGetTranslationResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Comments on artist feed posts, relative to "{api}/feed/v1/".
 */
public interface FeedCommentApi {
    /**
     * includeStarUserComments is a nullable Boolean, so passing null omits it from the query
     * entirely.
     */
    @GET("forums/{forumId}/posts/{postId}/comments")
    Call<FeedGetCommentsResponse> getComments(@Path("forumId") String forumId, @Path("postId") Long postId,
                                              @Query("includeStarUserComments") Boolean includeStarUserComments,
                                              @Query("startIndex") Integer startIndex, @Query("limit") Integer limit);

    @GET("forums/{forumId}/posts/{postId}/starusercomments")
    Call<FeedGetCommentsResponse> getStarUserComments(@Path("forumId") String forumId, @Path("postId") Long postId,
                                                      @Query("startIndex") Integer startIndex, @Query("limit") Integer limit);

    @GET("forums/{forumId}/posts/{postId}/comments/{commentId}")
    Call<FeedGetCommentResponse> getComment(@Path("forumId") String forumId, @Path("postId") Long postId, @Path("commentId") Long commentId);

    /**
     * The translated text arrives as a FeedMessageContext inside FeedGetTranslationResponse.
     */
    @GET("forums/{forumId}/posts/{postId}/comments/{commentId}/translation")
    Call<FeedGetTranslationResponse> translateComment(@Path("forumId") String forumId, @Path("postId") Long postId, @Path("commentId") Long commentId);
}
