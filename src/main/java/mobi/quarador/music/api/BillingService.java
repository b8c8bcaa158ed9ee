/*
 * Wraps the billing endpoints for products, bills, user credit, coupons and restoring bills,
 * reporting results through ApiCallback. onResponseReceived builds a Retrofit client on the
 * billing path with the current access ticket. The two API proxies are created from that client on
 * first use, and a rebuild clears them so the next call makes fresh proxies on the new client.
 * Each request method hands ApiBase.request a lambda that builds the Call, and every request
 * carries SysApplication.forumId. The enums hold the filter strings that callers such as
 * ApiManager.queryBills pass in.
 */
package mobi.quarador.music.api;

import io.swagger.client.billing.api.BillApi;
import io.swagger.client.billing.api.ProductApi;
import io.swagger.client.billing.model.BillingBillVerificationRequest;
import io.swagger.client.billing.model.BillingCreateBillRequest;
import io.swagger.client.billing.model.BillingRestoreBillsRequest;

import java.util.List;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.TextFormatUtil;

import retrofit2.Call;
import retrofit2.Retrofit;

public final class BillingService extends ApiBase {
    private BillApi billApi;
    private ProductApi productApi;
    private Retrofit retrofit;
    /**
     * The ticket read at the last rebuild.
     */
    private String clientTicket;

    /**
     * Builds the client during construction, so a service created after login already carries the
     * current ticket.
     */
    BillingService() {
        onResponseReceived();
    }

    @Override
    final void onResponseReceived() {
        clientTicket = ApiManager.getInstance().getAccessTicket();
        new StringBuilder("setClientTicket: ").append(clientTicket);
        // The base URL is the environment's API URL followed by "/billing/v1/", and the paths in
        // BillApi and ProductApi are resolved against it.
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(String.format("%s/billing/v1/", EnvManager.getApiUrl()));
        retrofit = builder.addConverterFactory(SysApplication.getInstance().getGsonConverterFactory()).client(SysApplication.getInstance().getApiClient(clientTicket)).build();

        // Drops the proxies tied to the previous client; otherwise calls would keep going through
        // the client built with the old ticket.
        billApi = null;
        productApi = null;
    }

    /**
     * Lazily creates the bill proxy from whichever client is current.
     */
    private BillApi getBillApi() {
        if (billApi == null) {
            billApi = retrofit.create(BillApi.class);
        }
        return billApi;
    }

    /**
     * Each constant's value is the string used as a filter; toString returns that value, so the
     * constant prints as that string.
     */
    public enum ProductCategory {
        CREDIT("CREDIT"), SUBSCRIPTION("SUBSCRIPTION");
        public String value;

        ProductCategory(String v) {
            value = v;
        }

        @Override
        public final String toString() {
            return String.valueOf(value);
        }
    }

    public enum ProductType {
        CONSUMABLE("CONSUMABLE"), RENEWABLE_SUBSCRIPTION("RENEWABLE_SUBSCRIPTION"), NON_RENEWABLE_SUBSCRIPTION("NON_RENEWABLE_SUBSCRIPTION");
        public String value;

        ProductType(String v) {
            value = v;
        }

        @Override
        public final String toString() {
            return String.valueOf(value);
        }
    }

    public enum PaymentChannel {
        GOOGLE_PLAY("GOOGLE_PLAY"), APP_STORE("APP_STORE"), GO_PAY("GO_PAY");
        String value;

        PaymentChannel(String v) {
            value = v;
        }

        @Override
        public final String toString() {
            return String.valueOf(value);
        }
    }

    public enum BillStatus {
        ACTIVE("ACTIVE"), FAILED("FAILED"), PENDING("PENDING");
        String value;

        BillStatus(String v) {
            value = v;
        }

        @Override
        public final String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * ProductApi is created here inline rather than by a getter; toCsvParams turns each filter
     * list into one parameter.
     */
    private Call fetchProductsCall(List<String> category, List<String> type) throws Exception {
        if (productApi == null) {
            productApi = retrofit.create(ProductApi.class);
        }
        return productApi.getProducts(SysApplication.forumId, TextFormatUtil.toCsvParams(category), TextFormatUtil.toCsvParams(type));
    }

    final void queryProducts(List<String> productCategory, List<String> productType, ApiCallback apiCallback) {
        request(apiCallback, () -> fetchProductsCall(productCategory, productType));
    }

    /**
     * All four filter lists go through toCsvParams, and the page and page size are passed as they
     * are.
     */
    private Call fetchBillsCall(List<String> category, List<String> type, List<String> paymentChannel, List<String> billStatus, int page, int itemsPerPage) throws Exception {
        return getBillApi().getBills(SysApplication.forumId, TextFormatUtil.toCsvParams(category), TextFormatUtil.toCsvParams(type), TextFormatUtil.toCsvParams(paymentChannel),TextFormatUtil.toCsvParams(billStatus), page, itemsPerPage);
    }

    /**
     * The page size is fixed at 50.
     */
    final void queryBills(List<String> productCategory, List<String> productType, List<String> paymentChannel, List<String> billStatus, int page, ApiCallback apiCallback) {
        request(apiCallback, () -> fetchBillsCall(productCategory, productType, paymentChannel, billStatus, page, 50));
    }

    private Call createBillCall(final BillingCreateBillRequest body) throws Exception {
        return getBillApi().createBill(SysApplication.forumId, body);
    }

    final void createBill(final BillingCreateBillRequest body, final ApiCallback callback) {
        request(callback, () -> createBillCall(body));
    }

    private Call verifyBillCall(long billId, final BillingBillVerificationRequest body) throws Exception {
        return getBillApi().verifyBill(SysApplication.forumId, billId, body);
    }

    final void verifyBill(long billId, final BillingBillVerificationRequest body, final ApiCallback callback) {
        request(callback, () -> verifyBillCall(billId, body));
    }

    private Call fetchUserCreditCall() throws Exception {
        return getBillApi().getUserCredit(SysApplication.forumId);
    }

    final void queryUserCredit(ApiCallback apiCallback) {
        request(apiCallback, () -> fetchUserCreditCall());
    }

    private Call fetchCouponCall(String couponCode) throws Exception {
        return getBillApi().getCoupon(SysApplication.forumId, couponCode);
    }

    final void queryCoupon(String couponCode, ApiCallback apiCallback) {
        request(apiCallback, () -> fetchCouponCall(couponCode));
    }

    private Call restoreBillsCall(final BillingRestoreBillsRequest body) throws Exception {
        return getBillApi().restoreBills(SysApplication.forumId, body);
    }

    /**
     * Public, unlike the other request methods, which are package-private and reached through
     * ApiManager.
     */
    public final void restoreBills(final BillingRestoreBillsRequest body, final ApiCallback callback) {
        request(callback, () -> restoreBillsCall(body));
    }
}
