/*
 * Declares Retrofit sign-in calls, each a POST with a JSON body. createPhonePincode and
 * sendPhoneVerificationPincodeByVoiceCall take a phone number, verificationPincode checks a code,
 * and createToken asks for tokens. The three pincode calls return MembershipResponse, which
 * declares no fields, so only the response status carries their outcome.
 */
package io.swagger.client.member.api;

import io.swagger.client.member.model.MembershipAccessTokenRequest;
import io.swagger.client.member.model.MembershipCreateAccessTokenResponse;
import io.swagger.client.member.model.MembershipPhoneVerificationRequest;
import io.swagger.client.member.model.MembershipPincodeVerificationRequest;
import io.swagger.client.member.model.MembershipResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Sign-in, relative to "{api}/membership/v1/". ApiBase recognises these paths by name.
 */
public interface AuthApi {
    @POST("auth/tokens")
    Call<MembershipCreateAccessTokenResponse> createToken(@Body MembershipAccessTokenRequest body);

    @POST("auth/phonepincodes")
    Call<MembershipResponse> createPhonePincode(@Body MembershipPhoneVerificationRequest body);

    @POST("auth/pincodeverifications")
    Call<MembershipResponse> verificationPincode(@Body MembershipPincodeVerificationRequest body);

    @POST("auth/pincodephonecalls")
    Call<MembershipResponse> sendPhoneVerificationPincodeByVoiceCall(@Body MembershipPhoneVerificationRequest body);
}
