/*
 * Hosts the redemption flow in one frame layout: a code screen, then a delivery screen
 * (RedemptionInfoFragment), then a RedemptionFragment built with the coupon and delivery as
 * arguments. onAttachFragment gives each fragment this activity as its listener or navigator. The
 * activity keeps the coupon code, bill request and delivery as shared state between steps.
 * submitOrder creates the bill, and on success verifyPayment verifies it with the coupon. The
 * submitting flag blocks a second request until each response clears it.
 */
package mobi.quarador.music.standard.redemption;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import quarador.android.a637.R;

import io.swagger.client.billing.model.BillingBillVerificationRequest;
import io.swagger.client.billing.model.BillingCreateBillPaymentMethod;
import io.swagger.client.billing.model.BillingCreateBillRequest;
import io.swagger.client.billing.model.BillingShippingDetails;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function5;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.SessionManager;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

public final class RedemptionActivity extends FragmentActivity implements RedemptionListener {
    public static final Companion Companion = new Companion();

    /**
     * Set in onCodeValidated and later sent as the coupon in the verification request.
     */
    private String couponCode;
    /**
     * Null until a code is validated; submitOrder does nothing while it is null.
     */
    private BillingCreateBillRequest billRequest;
    private RedemptionDelivery delivery;

    /**
     * Created up front because onCreate shows it first and showCodeFragment reuses this instance.
     */
    private RedemptionCodeFragment codeFragment = new RedemptionCodeFragment();
    /**
     * Created on the first validated code and reused afterwards, so going back returns to the same
     * instance.
     */
    private RedemptionInfoFragment deliveryFragment;
    /**
     * True while a create or verify request is in flight; each response path sets it back to
     * false.
     */
    private boolean submitting;
    /**
     * Maps a view id to its looked-up view for findCachedViewById.
     */
    private HashMap viewCache;

    /**
     * Static so the callback classes in this package can clear the private flag.
     */
    public static final void resetSubmitting(RedemptionActivity activity) {
        activity.submitting = false;
    }

    @Override
    public final void onBackPressed() {
        // Screens are swapped with replace and no back stack, so back is handled here. super is
        // never called, so back on the code screen or any other fragment is ignored.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.vFrameLayout);
        if (fragment instanceof RedemptionInfoFragment) {
            showCodeFragment();
        } else if (fragment instanceof RedemptionFragment) {
            showDeliveryFragment();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.redemption_activity);

        // The code screen is shown even when the login screen is launched below, so it is in place
        // after login.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.vFrameLayout, codeFragment)
                .commit();

        if (!SysApplication.isLogin) {
            SessionManager.startLoginActivity(ApiManager.LoginType2.TYPE_NONE);
        }
    }

    @Override
    public final void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Runs for each fragment attached to this activity, so each has its callback before it can
        // report anything.
        if (fragment instanceof RedemptionCodeFragment) {
            ((RedemptionCodeFragment) fragment).listener = this;
        } else if (fragment instanceof RedemptionInfoFragment) {
            ((RedemptionInfoFragment) fragment).navigator = this;
        } else if (fragment instanceof RedemptionFragment) {
            ((RedemptionFragment) fragment).listener = this;
        }
    }

    @Override
    public final void onCodeValidated(String redeemCode, BillingCreateBillRequest billRequest) {
        // Both values are kept for submitOrder and verifyPayment, which run later from other
        // screens.
        couponCode = redeemCode;
        this.billRequest = billRequest;

        if (deliveryFragment == null) {
            deliveryFragment = new RedemptionInfoFragment();
        }
        showFragment(deliveryFragment);
    }

    @Override
    public final void onDeliverySubmitted(RedemptionDelivery delivery) {
        this.delivery = delivery;
        String couponCode = this.couponCode;
        // The confirmation screen receives the coupon and the delivery through arguments under
        // "coupon_key" and "delivery_key"; the delivery must therefore be Serializable.
        Bundle bundle = new Bundle();
        bundle.putString("coupon_key", couponCode);
        bundle.putSerializable("delivery_key", delivery);
        // A fresh fragment is built on every submission, so it always carries the latest details.
        RedemptionFragment fragment = new RedemptionFragment();
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    @Override
    public final void showDeliveryFragment() {
        showFragment(deliveryFragment);
    }

    @Override
    public final void showCodeFragment() {
        showFragment(codeFragment);
    }

    @Override
    public final void submitOrder() {
        // Drops repeated taps while a request is pending.
        if (submitting) return;
        final BillingCreateBillRequest bill = billRequest;
        // Returns before showing progress if no code has been validated yet.
        if (bill == null) return;

        submitting = true;
        ((ProgressBar) findCachedViewById(quarador.android.a637.R.id.progressBar))
                .setVisibility(View.VISIBLE);

        // Copies the delivery into the bill request; with a null delivery every shipping field is
        // sent as null.
        bill.setShippingDetails(new BillingShippingDetails()
                .displayName(delivery != null ? delivery.name : null)
                .email(delivery != null ? delivery.email : null)
                .phoneNumber(delivery != null ? delivery.phone : null)
                .province(delivery != null ? delivery.province : null)
                .city(delivery != null ? delivery.city : null)
                .district(delivery != null ? delivery.district : null)
                .subDistrict(delivery != null ? delivery.subDistrict : null)
                .address(delivery != null ? delivery.address : null)
                .postalCode(delivery != null ? delivery.postalCode : null));

        // Response order is result, bill id, HTTP status, error code, message.
        RedemptionUtil.createBill(bill,
                new Function5<Boolean, Long, Integer, Integer, String, Unit>() {
            @Override public Unit invoke(Boolean result, Long billId, Integer httpStatusCode,
                                      Integer errorCode, String errorMessage) {
                new StringBuilder("onCallBillCreateAPI - result: ").append(result)
                        .append(", billId: ").append(billId)
                        .append(", httpStatusCode: ").append(httpStatusCode)
                        .append(", errorCode: ").append(errorCode)
                        .append(", errorMessage: ").append(errorMessage);

                // Must be cleared first, because verifyPayment refuses to start while submitting
                // is true.
                resetSubmitting(RedemptionActivity.this);
                ((ProgressBar) findCachedViewById(quarador.android.a637.R.id.progressBar))
                        .setVisibility(View.GONE);

                if (result) {
                    BillingCreateBillPaymentMethod paymentMethod = bill.getPaymentMethod();
                    // The payment method id is taken from the same bill request and sent as a
                    // decimal string, for example 42L becomes "42".
                    verifyPayment(RedemptionActivity.this, billId,
                            String.valueOf(paymentMethod.getMethodId().longValue()));
                } else {
                    ToastUtil.makeToastFromResource(RedemptionActivity.this, R.string.Oops, Toast.LENGTH_SHORT).show();
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Replace without adding to the back stack, so the previous screen's fragment is removed
     * rather than kept.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.vFrameLayout, fragment)
                .commit();
    }

    /**
     * Sends the created bill's id with the payment method id and the stored coupon code;
     * BillVerifyCallback clears submitting and hides the progress bar when the response arrives.
     * If a request is already running, the call does nothing.
     */
    public static final void verifyPayment(RedemptionActivity activity, long billId, String paymentMethodId) {
        if (!activity.submitting) {
            activity.submitting = true;
            ((ProgressBar) activity.findCachedViewById(quarador.android.a637.R.id.progressBar))
                    .setVisibility(View.VISIBLE);

            RedemptionUtil.verifyBill(billId, new BillingBillVerificationRequest()
                            .paymentMethodBillId(paymentMethodId)
                            .couponCode(activity.couponCode),
                    new BillVerifyCallback(activity));
        }
    }

    /**
     * The dialog's button is handled by RedeemSuccessListener, which posts a count event and
     * closes this activity.
     */
    public static final void showSuccessDialog(RedemptionActivity activity) {
        DialogUtil.showDialog(activity,
                activity.getString(R.string.RedeemSuccessHeader),
                activity.getString(R.string.RedeemSuccessDescription),
                activity.getString(R.string.ok),
                false, new RedeemSuccessListener(activity));
    }

    /**
     * Looks each id up once with findViewById and keeps the result keyed by the boxed id. A null
     * result is also stored, but get cannot tell it from a missing entry, so that id is looked up
     * again next time.
     */
    public final View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Shipping details collected on the delivery screen. It is Serializable so it can travel in a
     * fragment's argument Bundle.
     */
    public static final class RedemptionDelivery implements Serializable {
        public static final Companion Companion = new Companion();

        String name;
        String email;
        String phone;
        String province;
        String city;
        String district;
        String subDistrict;
        String address;
        String postalCode;

        public RedemptionDelivery(String name, String email, String phone, String province,
                                  String city, String district, String subDistrict,
                                  String address, String postal) {
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.province = province;
            this.city = city;
            this.district = district;
            this.subDistrict = subDistrict;
            this.address = address;
            this.postalCode = postal;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RedemptionDelivery)) return false;
            // Two deliveries are equal only when all nine fields match, with two nulls counting as
            // equal.
            return Objects.equals(name, ((RedemptionDelivery) other).name) &&
                    Objects.equals(email, ((RedemptionDelivery) other).email) &&
                    Objects.equals(phone, ((RedemptionDelivery) other).phone) &&
                    Objects.equals(province, ((RedemptionDelivery) other).province) &&
                    Objects.equals(city, ((RedemptionDelivery) other).city) &&
                    Objects.equals(district, ((RedemptionDelivery) other).district) &&
                    Objects.equals(subDistrict, ((RedemptionDelivery) other).subDistrict) &&
                    Objects.equals(address, ((RedemptionDelivery) other).address) &&
                    Objects.equals(postalCode, ((RedemptionDelivery) other).postalCode);
        }

        @Override
        public final int hashCode() {
            // Combines the nine fields in declaration order with factor 31, and null counts as 0.
            // For example, with only postalCode set to "1", every earlier step stays 0 and the
            // result is "1".hashCode(), which is 49.
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (email != null ? email.hashCode() : 0);
            result = 31 * result + (phone != null ? phone.hashCode() : 0);
            result = 31 * result + (province != null ? province.hashCode() : 0);
            result = 31 * result + (city != null ? city.hashCode() : 0);
            result = 31 * result + (district != null ? district.hashCode() : 0);
            result = 31 * result + (subDistrict != null ? subDistrict.hashCode() : 0);
            result = 31 * result + (address != null ? address.hashCode() : 0);
            result = 31 * result + (postalCode != null ? postalCode.hashCode() : 0);
            return result;
        }

        @Override
        public final String toString() {
            // Prints the postal code under the label "postal".
            return "RedemptionDelivery(name=" + name + ", email=" + email +
                    ", phone=" + phone + ", province=" + province + ", city=" + city +
                    ", district=" + district + ", subDistrict=" + subDistrict +
                    ", address=" + address + ", postal=" + postalCode + ")";
        }

        public static final class Companion {
            private Companion() {}
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
