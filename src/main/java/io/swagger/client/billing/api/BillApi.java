/*
 * A Retrofit interface for one forum's bills, user credit and coupons. Each method returns a Call
 * that only hits the network once it is executed or enqueued. The forum id fills the {forumId}
 * path segment of every endpoint. Bodies are model objects that the Retrofit converter serializes.
 */
package io.swagger.client.billing.api;

import io.swagger.client.CollectionFormats;
import io.swagger.client.billing.model.BillingBillVerificationRequest;
import io.swagger.client.billing.model.BillingCreateBillRequest;
import io.swagger.client.billing.model.BillingCreateBillResponse;
import io.swagger.client.billing.model.BillingGetBillsResponse;
import io.swagger.client.billing.model.BillingGetCouponResponse;
import io.swagger.client.billing.model.BillingGetUserCreditResponse;
import io.swagger.client.billing.model.BillingResponse;
import io.swagger.client.billing.model.BillingRestoreBillsRequest;
import io.swagger.client.billing.model.BillingVerifyBillResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Bills, credit and coupons, relative to "{api}/billing/v1/".
 */
public interface BillApi {
    /**
     * Each CSVParams filter is sent as one comma-joined value. Retrofit leaves out any query
     * parameter passed as null, so null filters or paging values are simply not sent.
     */
    @GET("forums/{forumId}/bills")
    Call<BillingGetBillsResponse> getBills(@Path("forumId") String forumId, @Query("category") CollectionFormats.CSVParams category,
                                           @Query("type") CollectionFormats.CSVParams type,
                                           @Query("paymentChannel") CollectionFormats.CSVParams paymentChannel,
                                           @Query("billStatus") CollectionFormats.CSVParams billStatus,
                                           @Query("page") Integer page, @Query("itemsPerPage") Integer itemsPerPage);

    @POST("forums/{forumId}/bills")
    Call<BillingCreateBillResponse> createBill(@Path("forumId") String forumId, @Body BillingCreateBillRequest body);

    /**
     * The Long bill id is written into the path with toString; the body carries the payment proof.
     */
    @POST("forums/{forumId}/bills/{billId}/verification")
    Call<BillingVerifyBillResponse> verifyBill(@Path("forumId") String forumId, @Path("billId") Long billId,
                                               @Body BillingBillVerificationRequest body);

    @POST("forums/{forumId}/bills/restoration")
    Call<BillingResponse> restoreBills(@Path("forumId") String forumId, @Body BillingRestoreBillsRequest body);

    @GET("forums/{forumId}/me/credit")
    Call<BillingGetUserCreditResponse> getUserCredit(@Path("forumId") String forumId);

    /**
     * Retrofit URL-encodes path values by default, so a coupon code with reserved characters is
     * escaped rather than breaking the path.
     */
    @GET("forums/{forumId}/coupons/{couponCode}")
    Call<BillingGetCouponResponse> getCoupon(@Path("forumId") String forumId, @Path("couponCode") String couponCode);
}
