/*
 * Queries the inbox channels for the current forum through a Retrofit client built with the access
 * ticket. onResponseReceived rebuilds the client and clears the cached proxy, which
 * fetchChannelsCall recreates on its next use.
 */
package mobi.quarador.music.api;

import io.swagger.client.inbox.api.InboxChannelApi;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;

import retrofit2.Call;
import retrofit2.Retrofit;

final class InboxService extends ApiBase {

    private Retrofit retrofit;
    private InboxChannelApi inboxChannelApi;

    InboxService() {
        onResponseReceived();
    }

    @Override
    final void onResponseReceived() {
        String ticket = ApiManager.getInstance().getAccessTicket();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(String.format("%s/inbox/v1/", EnvManager.getApiUrl()));
        retrofit = builder.addConverterFactory(SysApplication.getInstance().getGsonConverterFactory()).client(SysApplication.getInstance().getApiClient(ticket)).build();
        inboxChannelApi = null;
    }

    /**
     * Creates the channel proxy lazily from the current client; the forum id comes from
     * SysApplication.
     */
    private Call fetchChannelsCall() throws Exception {
        if (inboxChannelApi == null) {
            inboxChannelApi = retrofit.create(InboxChannelApi.class);
        }
        return inboxChannelApi.getChannels(SysApplication.forumId);
    }

    final void queryChannels(ApiCallback apiCallback) {
        request(apiCallback, () -> fetchChannelsCall());
    }
}
