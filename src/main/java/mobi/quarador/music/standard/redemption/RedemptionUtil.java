/*
 * Wraps four asynchronous calls made through ApiManager: coupon lookup, bill creation, bill
 * verification and logistics-area lookup. Each method turns its ApiCallback result into exactly
 * one call of a Kotlin function callback. That callback receives a success flag, a payload where
 * the call has one, a status code, a server error code and a message. An ApiException passes its
 * status code plus the code and message parsed from its JSON body, while a timeout or any other
 * failure passes 999 and 999. The types let a caller feed the request from checkCouponValid into
 * createBill and the bill id from createBill into verifyBill, but the code itself enforces no
 * order.
 */
package mobi.quarador.music.standard.redemption;

import android.util.Log;

import io.swagger.client.ApiException;
import io.swagger.client.billing.model.BillingBillVerificationRequest;
import io.swagger.client.billing.model.BillingCreateBillPaymentMethod;
import io.swagger.client.billing.model.BillingCreateBillProduct;
import io.swagger.client.billing.model.BillingCreateBillRequest;
import io.swagger.client.billing.model.BillingCreateBillResponse;
import io.swagger.client.billing.model.BillingCreateBillResponseData;
import io.swagger.client.billing.model.BillingGetCouponResponse;
import io.swagger.client.billing.model.BillingPaymentMethod;
import io.swagger.client.billing.model.BillingProductDetail;
import io.swagger.client.billing.model.BillingVerifyBillResponse;
import io.swagger.client.member.model.MembershipLogisticsAreasResponse;

import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Intrinsics;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class RedemptionUtil {

    /**
     * Private so that the instance field below holds the only object; every method is static and
     * needs no instance to be called.
     */
    private RedemptionUtil() {}

    public static final RedemptionUtil instance = new RedemptionUtil();

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception is thrown
        // unchanged. Call sites infer T as RuntimeException, which lets them skip a throws clause,
        // and the return type lets them write throw sneakyThrow(ex) so the compiler treats the
        // branch as ending.
        throw (T) thrown;
    }

    /**
     * Looks up a coupon and, when its product carries the PHYSICAL_CONTENT label, passes back a
     * BillingCreateBillRequest ready for createBill; on every false result the request argument is
     * null.
     */
    public static void checkCouponValid(String couponCode, final Function5<? super Boolean, ? super BillingCreateBillRequest, ? super Integer, ? super Integer, ? super String, Unit> doResult) {
        // Both checks throw at once on a null argument, before any network call starts.
        Intrinsics.checkParameterIsNotNull(couponCode, "couponCode");
        Intrinsics.checkParameterIsNotNull(doResult, "doResult");
        ApiManager.getInstance().queryCoupon(couponCode, new ApiCallback() {
            @Override // mobi.quarador.music.api.ApiCallback
            public void onSuccess(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                // A success result of any other type is reported as false with status 200 and the
                // message Unknown error.
                if (o instanceof BillingGetCouponResponse) {
                    StringBuilder sb = new StringBuilder("checkCouponValid - onSuccess - o:");
                    sb.append(o);
                    BillingProductDetail product = ((BillingGetCouponResponse) o).getData().getProduct();
                    Intrinsics.checkExpressionValueIsNotNull(product, "detail");
                    // Products without this label end with false and the message LabelType is NOT
                    // available, so only physical-content products yield a bill request.
                    if (product.getLabelTypes().contains(BillingProductDetail.LabelTypesEnum.PHYSICAL_CONTENT)) {
                        BillingCreateBillRequest billingCreateBillRequest = new BillingCreateBillRequest();
                        billingCreateBillRequest.setProduct(new BillingCreateBillProduct().productId(product.getProductId()));
                        BillingCreateBillPaymentMethod billingCreateBillPaymentMethod = new BillingCreateBillPaymentMethod();
                        List<BillingPaymentMethod> paymentMethods = product.getPaymentMethods();
                        // The first payment method in the product's list is chosen; when the list
                        // is null the request carries a null method id.
                        BillingPaymentMethod billingPaymentMethod = paymentMethods != null ? paymentMethods.get(0) : null;
                        billingCreateBillRequest.setPaymentMethod(billingCreateBillPaymentMethod.methodId(billingPaymentMethod != null ? billingPaymentMethod.getMethodId() : null));
                        billingCreateBillRequest.setBillPrice(product.getProductPrice());
                        // Status 200, error code 0 and an empty message mark success in every
                        // method here.
                        doResult.invoke(Boolean.TRUE, billingCreateBillRequest, 200, 0, "");
                        return;
                    }
                    doResult.invoke(Boolean.FALSE, null, 200, 0, "LabelType is NOT available");
                    return;
                }
                doResult.invoke(Boolean.FALSE, null, 200, 0, "Unknown error");
            }

            @Override // mobi.quarador.music.api.ApiCallback
            public void onFailure(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                Log.e("RedemptionUtil", "checkCouponValid - onError, o = ".concat(String.valueOf(o)));
                // For an ApiException the response body is read as JSON, and optInt and optString
                // fall back to 0 and an empty string when a field is absent. For example, status
                // 400 with body {"code":1234,"message":"x"} yields doResult(false, null, 400,
                // 1234, "x").
                if (o instanceof ApiException) {
                    ApiException apiException = (ApiException) o;
                    JSONObject json;
                    try {
                        // A body that is not valid JSON raises JSONException, which sneakyThrow
                        // rethrows out of onFailure, and doResult is then not called.
                        json = new JSONObject(apiException.getResponseBody());
                    } catch (JSONException ex) {
                        throw sneakyThrow(ex);
                    }
                    int errorCode = json.optInt("code");
                    String errorMessage = json.optString("message");
                    Function5<? super Boolean, ? super BillingCreateBillRequest, ? super Integer, ? super Integer, ? super String, Unit> callback = doResult;
                    Boolean success = Boolean.FALSE;
                    // getCode on the swagger ApiException is the HTTP status of the failed
                    // response and becomes the third callback argument.
                    Integer code = apiException.getCode();
                    Intrinsics.checkExpressionValueIsNotNull(errorMessage, "errorMessage");
                    callback.invoke(success, null, code, Integer.valueOf(errorCode), errorMessage);
                    return;
                } else if (o instanceof SocketTimeoutException) {
                    doResult.invoke(Boolean.FALSE, null, 999, 999, "Timeout");
                    return;
                } else {
                    doResult.invoke(Boolean.FALSE, null, 999, 999, "Unknown error");
                    return;
                }
            }
        });
    }

    /**
     * Submits a bill and reports its id. The id argument is -1 on every path that reports false.
     */
    public static void createBill(BillingCreateBillRequest billingCreateBillRequest, final Function5<? super Boolean, ? super Long, ? super Integer, ? super Integer, ? super String, Unit> doResult) {
        Intrinsics.checkParameterIsNotNull(billingCreateBillRequest, "bill");
        Intrinsics.checkParameterIsNotNull(doResult, "doResult");
        ApiManager.getInstance().createBill(billingCreateBillRequest, new ApiCallback() {
            @Override // mobi.quarador.music.api.ApiCallback
            public void onSuccess(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                if (o instanceof BillingCreateBillResponse) {
                    StringBuilder sb = new StringBuilder("billCreate - onSuccess - o:");
                    sb.append(o);
                    Function5 callback = doResult;
                    Boolean success = Boolean.TRUE;
                    BillingCreateBillResponseData data = ((BillingCreateBillResponse) o).getData();
                    // These not-null checks throw if the response has no data or no bill id, and
                    // doResult is then not called.
                    Intrinsics.checkExpressionValueIsNotNull(data, "o.data");
                    Long billId = data.getBillId();
                    Intrinsics.checkExpressionValueIsNotNull(billId, "o.data.billId");
                    callback.invoke(success, billId, 200, 0, "");
                    return;
                }
                doResult.invoke(Boolean.FALSE, -1L, 200, 0, "Unknown error");
            }

            @Override // mobi.quarador.music.api.ApiCallback
            public void onFailure(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                Log.e("RedemptionUtil", "billCreate - onError, o = ".concat(String.valueOf(o)));
                if (o instanceof ApiException) {
                    ApiException apiException = (ApiException) o;
                    JSONObject json;
                    try {
                        json = new JSONObject(apiException.getResponseBody());
                    } catch (JSONException ex) {
                        throw sneakyThrow(ex);
                    }
                    int errorCode = json.optInt("code");
                    String errorMessage = json.optString("message");
                    Function5 callback = doResult;
                    Boolean success = Boolean.FALSE;
                    Long noBillId = -1L;
                    Integer code = apiException.getCode();
                    Intrinsics.checkExpressionValueIsNotNull(errorMessage, "errorMessage");
                    callback.invoke(success, noBillId, code, Integer.valueOf(errorCode), errorMessage);
                } else if (o instanceof SocketTimeoutException) {
                    doResult.invoke(Boolean.FALSE, -1L, 999, 999, "Timeout");
                } else {
                    doResult.invoke(Boolean.FALSE, -1L, 999, 999, "Unknown error");
                }
            }
        });
    }

    /**
     * Verifies an existing bill by id. Only a BillingVerifyBillResponse counts as success, and the
     * callback carries no payload, just the flag, status, error code and message.
     */
    public static void verifyBill(long billId, BillingBillVerificationRequest billingBillVerificationRequest, final Function4<? super Boolean, ? super Integer, ? super Integer, ? super String, Unit> doResult) {
        Intrinsics.checkParameterIsNotNull(billingBillVerificationRequest, "request");
        Intrinsics.checkParameterIsNotNull(doResult, "doResult");
        ApiManager.getInstance().verifyBill(billId, billingBillVerificationRequest, new ApiCallback() {
            @Override // mobi.quarador.music.api.ApiCallback
            public void onSuccess(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                if (o instanceof BillingVerifyBillResponse) {
                    StringBuilder sb = new StringBuilder("billVerification - onSuccess - o:");
                    sb.append(o);
                    doResult.invoke(Boolean.TRUE, 200, 0, "");
                    return;
                }
                doResult.invoke(Boolean.FALSE, 200, 0, "Unknown error");
            }

            @Override // mobi.quarador.music.api.ApiCallback
            public void onFailure(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                Log.e("RedemptionUtil", "billVerification - onError, o = ".concat(String.valueOf(o)));
                if (o instanceof ApiException) {
                    ApiException apiException = (ApiException) o;
                    JSONObject json;
                    try {
                        json = new JSONObject(apiException.getResponseBody());
                    } catch (JSONException ex) {
                        throw sneakyThrow(ex);
                    }
                    int errorCode = json.optInt("code");
                    String errorMessage = json.optString("message");
                    Function4 callback = doResult;
                    Boolean success = Boolean.FALSE;
                    Integer code = apiException.getCode();
                    Intrinsics.checkExpressionValueIsNotNull(errorMessage, "errorMessage");
                    callback.invoke(success, code, Integer.valueOf(errorCode), errorMessage);
                } else if (o instanceof SocketTimeoutException) {
                    doResult.invoke(Boolean.FALSE, 999, 999, "Timeout");
                } else {
                    doResult.invoke(Boolean.FALSE, 999, 999, "Unknown error");
                }
            }
        });
    }

    /**
     * Fetches logistics areas for the given location parts, which are passed on without null
     * checks. The result is reported as a map of string keys to string lists.
     */
    public static void getLogisticsAreas(String country, String province, String city, final Function5<? super Boolean, ? super LinkedHashMap<String, List<String>>, ? super Integer, ? super Integer, ? super String, Unit> doResult) {
        Intrinsics.checkParameterIsNotNull(doResult, "doResult");
        ApiManager.getInstance().getLogisticsAreas(country, province, city, new ApiCallback() {
            @Override // mobi.quarador.music.api.ApiCallback
            public void onSuccess(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                if (o instanceof MembershipLogisticsAreasResponse) {
                    StringBuilder sb = new StringBuilder("getLogisticsAreas - onSuccess - o:");
                    sb.append(o);
                    // The response data is copied into a new LinkedHashMap in the source map's
                    // iteration order, so the callback gets its own map.
                    doResult.invoke(Boolean.TRUE, new LinkedHashMap<String, List<String>>(((MembershipLogisticsAreasResponse) o).getData()), 200, 0, "");
                    return;
                }
                // Every false result gets a new empty map rather than null, so callers can iterate
                // the payload without a null check.
                doResult.invoke(Boolean.FALSE, new LinkedHashMap<String, List<String>>(), 200, 0, "Unknown error");
            }

            @Override // mobi.quarador.music.api.ApiCallback
            public void onFailure(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                Log.e("RedemptionUtil", "getLogisticsAreas - onError, o = ".concat(String.valueOf(o)));
                if (o instanceof ApiException) {
                    ApiException apiException = (ApiException) o;
                    JSONObject json;
                    try {
                        json = new JSONObject(apiException.getResponseBody());
                    } catch (JSONException ex) {
                        throw sneakyThrow(ex);
                    }
                    int errorCode = json.optInt("code");
                    String errorMessage = json.optString("message");
                    Function5 callback = doResult;
                    Boolean success = Boolean.FALSE;
                    LinkedHashMap areas = new LinkedHashMap();
                    Integer code = apiException.getCode();
                    Intrinsics.checkExpressionValueIsNotNull(errorMessage, "errorMessage");
                    callback.invoke(success, areas, code, Integer.valueOf(errorCode), errorMessage);
                } else if (o instanceof SocketTimeoutException) {
                    doResult.invoke(Boolean.FALSE, new LinkedHashMap<String, List<String>>(), 999, 999, "Timeout");
                } else {
                    doResult.invoke(Boolean.FALSE, new LinkedHashMap<String, List<String>>(), 999, 999, "Unknown error");
                }
            }
        });
    }
}
