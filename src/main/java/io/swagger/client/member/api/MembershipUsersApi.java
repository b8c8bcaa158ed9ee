/*
 * Declares Retrofit calls on the signed-in user, addressed as "users/me" so no user id is passed.
 * They read and patch the profile, read and replace preferences, and list a forum's delivery
 * areas. getUser and updateUser both decode their reply as MembershipGetUserResponse.
 */
package io.swagger.client.member.api;

import io.swagger.client.member.model.MembershipGetUserResponse;
import io.swagger.client.member.model.MembershipLogisticsAreasResponse;
import io.swagger.client.member.model.MembershipUpdatedUser;
import io.swagger.client.member.model.MembershipUserPreference;
import io.swagger.client.member.model.MembershipUserPreferencesResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The signed-in user, relative to "{api}/membership/v1/".
 */
public interface MembershipUsersApi {
    @GET("users/me")
    Call<MembershipGetUserResponse> getUser();

    @PATCH("users/me")
    Call<MembershipGetUserResponse> updateUser(@Body MembershipUpdatedUser body);

    /**
     * Retrofit leaves the preferenceKey query out when it is null.
     */
    @GET("users/me/preferences")
    Call<MembershipUserPreferencesResponse> getUserPreference(@Query("preferenceKey") String preferenceKey);

    /**
     * Sends the whole list as a JSON array body; the reply is decoded as the same preferences
     * response that the read returns.
     */
    @PUT("users/me/preferences")
    Call<MembershipUserPreferencesResponse> updateUserPreference(@Body List<MembershipUserPreference> body);

    /**
     * Delivery areas below the given ones: countries, then provinces of a country, then cities of
     * a province. Null parameters are left out of the query.
     */
    @GET("forums/{forumId}/logisticsareas")
    Call<MembershipLogisticsAreasResponse> getLogisticsAreas(@Path("forumId") String forumId, @Query("locale") String locale,
                                                             @Query("country") String country, @Query("province") String province,
                                                             @Query("city") String city);
}
