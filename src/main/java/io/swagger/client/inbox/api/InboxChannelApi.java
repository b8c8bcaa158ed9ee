package io.swagger.client.inbox.api;

import io.swagger.client.inbox.model.InboxGetChannelsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The user's real-time inbox channels, relative to "{api}/inbox/v1/".
 */
public interface InboxChannelApi {
    @GET("forums/{forumId}/channels")
    Call<InboxGetChannelsResponse> getChannels(@Path("forumId") String forumId);
}
