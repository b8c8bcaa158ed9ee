/*
 * Wraps the forum service's config and forum-list endpoints with the same request-and-callback
 * pattern used by the other api classes. The shared retrofit is rebuilt by onResponseReceived and
 * backs only the dynamic-config proxy. The default proxy is built once, against a host taken from
 * the stub.server system property with a built-in fallback, and is never reset. The forum-config
 * call builds a fresh client on every request, so it can switch to a default token once the
 * session token has expired.
 */
package mobi.quarador.music.api;

import io.swagger.client.forum.api.ForumApi;
import io.swagger.client.forum.model.ForumConfigFilteringRequest;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.TokenStore;
import mobi.quarador.music.standard.util.SessionManager;

import retrofit2.Call;
import retrofit2.Retrofit;

public final class ForumApi2 extends ApiBase {

    private Retrofit retrofit;
    private ForumApi tokenApi;
    private ForumApi configApi;
    private ForumApi defaultApi;

    ForumApi2() {
        onResponseReceived();
    }

    @Override
    void onResponseReceived() {
        String accessTicket = ApiManager.getInstance().getAccessTicket();

        retrofit = new Retrofit.Builder()
                .baseUrl(String.format("%s/forum/v1/", EnvManager.getApiUrl()))
                .addConverterFactory(SysApplication.getInstance().getGsonConverterFactory())
                .client(SysApplication.getInstance().getApiClient(accessTicket))
                .build();

        // Only configApi is cleared here. defaultApi keeps the client and ticket it was first
        // built with, and tokenApi is rebuilt on every forum-config call.
        configApi = null;
    }

    private ForumApi getDefaultApi() {
        if (defaultApi == null) {
            // Built on first use only, so later ticket changes do not reach this client.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(String.format("%s/forum/v1/", System.getProperty("stub.server", "https://proapi.company.example")))
                    .addConverterFactory(SysApplication.getInstance().getGsonConverterFactory())
                    .client(SysApplication.getInstance().getApiClient(ApiManager.getInstance().getAccessTicket()))
                    .build();
            defaultApi = retrofit.create(ForumApi.class);
        }
        return defaultApi;
    }

    private Call requestForumConfig(String fields, String accessToken) throws Exception {
        String accessTicket = ApiManager.getInstance().getAccessTicket();
        // expiry is in seconds; once passed, fall back to the default token
        long expiresAt = SessionManager.INSTANCE.getServerToken().expiresAt;
        // A zero expiresAt skips the check and keeps the current ticket. Otherwise the seconds are
        // scaled to milliseconds; for example, expiresAt 1700 switches to the default token once
        // currentTimeMillis reaches 1700000.
        if (expiresAt != 0
                && System.currentTimeMillis() >= expiresAt * 1000) {
            accessTicket = TokenStore.getDefaultToken();
        }

        // A new Retrofit is built per call so that the ticket chosen above, which may differ from
        // the shared client's, is used for this request.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(String.format("%s/forum/v1/", EnvManager.getApiUrl()))
                .addConverterFactory(SysApplication.getInstance().getGsonConverterFactory())
                .client(SysApplication.getInstance().getApiClient(accessTicket))
                .build();
        tokenApi = retrofit.create(ForumApi.class);

        return tokenApi.getForumConfig(fields, accessToken);
    }

    void getForumConfig(String fields, String accessToken, ApiCallback callback) {
        request(callback, () -> requestForumConfig(fields, accessToken));
    }

    private Call requestLegacyCloudConfig() throws Exception {
        // Queries the fixed forum "f100" through the default-host client, not
        // SysApplication.forumId.
        String forumId = "f100";
        String fields = "legacyCloudConfig.check_version";
        ForumConfigFilteringRequest bodyParams = new ForumConfigFilteringRequest()
                .addConfigFiltersItem(fields);
        return getDefaultApi().getForumConfigByFilters(forumId, bodyParams);
    }

    public void getLegacyCloudConfig(ApiCallback callback) {
        request(callback, () -> requestLegacyCloudConfig());
    }

    private Call requestForums(String fields) throws Exception {
        int limit = 100;
        // Asks for up to 100 forums with only fields set; the other arguments are left null.
        return getDefaultApi().getForums(null, null, fields, null, null, limit);
    }

    void getForums(String fields, ApiCallback callback) {
        request(callback, () -> requestForums(fields));
    }

    private Call requestDynamicConfig(String forumId) throws Exception {
        // Created lazily from the shared retrofit and cleared by onResponseReceived, so it follows
        // ticket changes.
        if (configApi == null) {
            configApi = retrofit.create(ForumApi.class);
        }
        String fields = "legacyDynamicConfig";
        ForumConfigFilteringRequest bodyParams = new ForumConfigFilteringRequest()
                .addConfigFiltersItem(fields);
        return configApi.getForumConfigByFilters(forumId, bodyParams);
    }

    public void getDynamicConfig(String forumId, ApiCallback callback) {
        request(callback, () -> requestDynamicConfig(forumId));
    }
}
