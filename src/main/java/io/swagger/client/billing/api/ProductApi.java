/*
 * A Retrofit interface with one GET that lists a forum's products, optionally filtered by category
 * and type.
 */
package io.swagger.client.billing.api;

import io.swagger.client.CollectionFormats;
import io.swagger.client.billing.model.BillingGetProductsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Products on sale, relative to "{api}/billing/v1/".
 */
public interface ProductApi {
    /**
     * Each filter is one comma-joined value, and a null filter is left out of the query.
     */
    @GET("forums/{forumId}/products")
    Call<BillingGetProductsResponse> getProducts(@Path("forumId") String forumId, @Query("category") CollectionFormats.CSVParams category,
                                                 @Query("type") CollectionFormats.CSVParams type);
}
