/*
 * A Retrofit interface with one call: it POSTs a BaboonSearchQuery as the request body to "search"
 * and returns a Call yielding a BaboonSearchResult.
 */
package io.swagger.client.baboon.api;

import io.swagger.client.baboon.model.BaboonSearchQuery;
import io.swagger.client.baboon.model.BaboonSearchResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * User search for tagging, relative to "{api}/baboon/v1/".
 */
public interface BaboonApi {
    @POST("search")
    Call<BaboonSearchResult> searchPost(@Body BaboonSearchQuery body);
}
