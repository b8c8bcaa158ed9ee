/*
 * Retrofit builds both calls from their annotations. getMessages reads one page of a forum's
 * inbox, chosen by startIndex and limit, and leaves either out of the query when it is null.
 * updateMessageLabels sends new labels for one message.
 */
package io.swagger.client.inbox.api;

import io.swagger.client.CollectionFormats;
import io.swagger.client.inbox.model.InboxGetMessagesResponse;
import io.swagger.client.inbox.model.InboxUpdatedLabel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Inbox messages, relative to "{api}/inbox/v1/".
 */
public interface InboxMessageApi {
    /**
     * Messages that carry any of the labels, newest first.
     */
    @GET("forums/{forumId}/messages")
    Call<InboxGetMessagesResponse> getMessages(@Path("forumId") String forumId, @Query("labels") CollectionFormats.CSVParams labels,
                                               @Query("startIndex") Integer startIndex, @Query("limit") Integer limit);

    /**
     * The reply is declared as Void, so no body is decoded and only the response status shows
     * whether the update worked.
     */
    @PUT("forums/{forumId}/messages/{messageId}/labels")
    Call<Void> updateMessageLabels(@Path("forumId") String forumId, @Path("messageId") Long messageId, @Body InboxUpdatedLabel body);
}
