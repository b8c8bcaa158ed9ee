/*
 * Gives the app the membership service's user profile, logistics-area, preference, phone pincode,
 * voice-call and token endpoints. One Retrofit client is rebuilt from the current access ticket on
 * construction and in onResponseReceived. It backs two lazily created proxies, both cleared at
 * each rebuild, so calls made after a ticket change use the new client. Each method wraps a
 * private Call builder in a lambda and hands it, with the caller's callback, to the inherited
 * request helper.
 */
package mobi.quarador.music.api;

import io.swagger.client.member.api.AuthApi;
import io.swagger.client.member.api.MembershipUsersApi;
import io.swagger.client.member.model.MembershipAccessTokenRequest;
import io.swagger.client.member.model.MembershipPhoneVerificationRequest;
import io.swagger.client.member.model.MembershipPincodeVerificationRequest;
import io.swagger.client.member.model.MembershipUpdatedUser;
import io.swagger.client.member.model.MembershipUserPreference;

import java.util.List;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;

import retrofit2.Call;
import retrofit2.Retrofit;

public final class MembershipApi extends ApiBase {

    private Retrofit retrofit;
    private MembershipUsersApi usersApi;
    private AuthApi authApi;

    MembershipApi() {
        onResponseReceived();
    }

    @Override
    void onResponseReceived() {
        String accessTicket = ApiManager.getInstance().getAccessTicket();

        retrofit = new Retrofit.Builder()
                .baseUrl(String.format("%s/membership/v1/", EnvManager.getApiUrl()))
                .addConverterFactory(SysApplication.getInstance().getGsonConverterFactory())
                .client(SysApplication.getInstance().getApiClient(accessTicket))
                .build();

        usersApi = null;
        // Both proxies are reset together, since either one left in place would keep sending
        // through the previous client.
        authApi = null;
    }

    private MembershipUsersApi getUsersApi() {
        if (usersApi == null) {
            usersApi = retrofit.create(MembershipUsersApi.class);
        }
        return usersApi;
    }

    private AuthApi getAuthApi() {
        if (authApi == null) {
            authApi = retrofit.create(AuthApi.class);
        }
        return authApi;
    }

    private Call requestUser() throws Exception {
        return getUsersApi().getUser();
    }

    void getUser(ApiCallback callback) {
        request(callback, () -> requestUser());
    }

    private Call requestLogisticsAreas(String fields, String nextToken, String type) throws Exception {
        // Only this call is scoped by SysApplication.forumId. The second argument is passed as
        // null, and nextToken and type come unchanged from the caller.
        return getUsersApi().getLogisticsAreas(SysApplication.forumId, null, fields, nextToken, type);
    }

    void getLogisticsAreas(String fields, String nextToken, String type, ApiCallback callback) {
        request(callback, () -> requestLogisticsAreas(fields, nextToken, type));
    }

    private Call requestUserPreference(String countryCode) throws Exception {
        // The preference lookup is keyed only by the country code the caller supplies.
        return getUsersApi().getUserPreference(countryCode);
    }

    void getUserPreference(String countryCode, ApiCallback callback) {
        request(callback, () -> requestUserPreference(countryCode));
    }

    /**
     * Takes a raw List. The typed List<MembershipUserPreference> is enforced only at
     * updateUserPreference.
     */
    private Call requestUpdateUserPreference(List params) throws Exception {
        return getUsersApi().updateUserPreference(params);
    }

    void updateUserPreference(final List<MembershipUserPreference> params, ApiCallback callback) {
        request(callback, () -> requestUpdateUserPreference(params));
    }

    private Call requestUpdateUser(MembershipUpdatedUser params) throws Exception {
        return getUsersApi().updateUser(params);
    }

    void updateUser(MembershipUpdatedUser params, ApiCallback callback) {
        request(callback, () -> requestUpdateUser(params));
    }

    private Call requestPhonePincode(MembershipPhoneVerificationRequest body) throws Exception {
        // Pincode creation, verification, token creation and voice-call verification all go
        // through the auth proxy rather than the users proxy.
        return getAuthApi().createPhonePincode(body);
    }

    public void createPhonePincode(MembershipPhoneVerificationRequest body, ApiCallback callback) {
        request(callback, () -> requestPhonePincode(body));
    }

    private Call requestPincodeVerification(MembershipPincodeVerificationRequest body) throws Exception {
        return getAuthApi().verificationPincode(body);
    }

    public void verifyPincode(MembershipPincodeVerificationRequest body, ApiCallback callback) {
        request(callback, () -> requestPincodeVerification(body));
    }

    private Call requestToken(MembershipAccessTokenRequest body) throws Exception {
        return getAuthApi().createToken(body);
    }

    /**
     * Package-private, unlike the other auth calls, so only code in this package can request a
     * token.
     */
    void createToken(MembershipAccessTokenRequest body, ApiCallback callback) {
        request(callback, () -> requestToken(body));
    }

    private Call requestVoiceCall(MembershipPhoneVerificationRequest body) throws Exception {
        return getAuthApi().sendPhoneVerificationPincodeByVoiceCall(body);
    }

    public void sendVoiceCall(MembershipPhoneVerificationRequest body, ApiCallback callback) {
        request(callback, () -> requestVoiceCall(body));
    }
}
