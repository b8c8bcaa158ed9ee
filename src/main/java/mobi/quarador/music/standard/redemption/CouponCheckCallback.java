/*
 * Handles the coupon-check response for RedemptionCodeFragment as a five-argument Kotlin function.
 * It clears the fragment's checking flag, hides its spinner and logs a RedCodeInputStatus event,
 * then branches. A valid code for a subscribed user gets a dialog whose button closes the screen.
 * A valid code for anyone else goes with its bill request to the fragment's listener. Error codes
 * 520001 and 520002 show inline text, and any other failure shows a toast.
 */
package mobi.quarador.music.standard.redemption;

import android.view.View;
import android.widget.Toast;

import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.billing.model.BillingCreateBillRequest;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Lambda;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

final class CouponCheckCallback extends Lambda implements Function5 {
    final RedemptionCodeFragment fragment;
    /**
     * The code as it was submitted, which is handed to onCodeValidated when the check passes.
     */
    final String code;

    @Override
    public final Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5) {
        // Arguments are cast in order: Boolean result, the bill request, numeric HTTP status,
        // numeric error code, then the message.
        boolean result = (Boolean) p1;
        BillingCreateBillRequest billRequest = (BillingCreateBillRequest) p2;
        int httpStatusCode = ((Number) p3).intValue();
        int errorCode = ((Number) p4).intValue();
        String errorMessage = (String) p5;

        new StringBuilder("checkCoupon ").append(code).append(" - result: ").append(result)
                .append(", httpStatusCode: ").append(httpStatusCode)
                .append(", errorCode: ").append(errorCode)
                .append(", errorMessage: ").append(errorMessage);

        // Cleared before any branch, so the user can submit again whatever the outcome.
        RedemptionCodeFragment.clearChecking(fragment);
        RedemptionCodeFragment.getProgressBar(fragment).setVisibility(View.GONE);

        if (result) {
            SysApplication.getInstance().getAmplitudeClient().logEvent("RedCodeInputStatus", (Map) new EventParams().setSuccess(true));

            RedemptionCodeFragment.getErrorView(fragment).setVisibility(View.GONE);

            if (SysApplication.getInstance().isSubscribed()) {
                // getString and getActivity need an attached fragment, so the dialog is skipped if
                // the fragment has been removed while the request ran.
                if (fragment.isAdded()) {
                    DialogUtil.showDialog(fragment.getActivity(), null,
                            fragment.getString(R.string.RedeemErrorSubscriberDescription),
                            fragment.getString(R.string.ok),
                            false, new CouponErrorDialogListener(this));
                }
            } else {
                RedemptionListener listener = RedemptionCodeFragment.getListener(fragment);
                // The listener is null until the activity sets it in onAttachFragment, and in that
                // case the validated code is dropped.
                if (listener != null) {
                    listener.onCodeValidated(code, billRequest);
                }
            }
        } else {
            // Only these two codes are shown inline: 520002 maps to the code-used text and 520001
            // to the invalid-code text.
            if (errorCode == 520001 || errorCode == 520002) {
                SysApplication.getInstance().getAmplitudeClient().logEvent("RedCodeInputStatus", (Map) new EventParams().setSuccess(false));

                RedemptionCodeFragment.getErrorView(fragment).setText(errorCode == 520002 ? R.string.RedeemErrorCodeUsed : R.string.RedeemErrorCodeInvalid);
                RedemptionCodeFragment.getErrorView(fragment).setVisibility(View.VISIBLE);
            } else {
                SysApplication.getInstance().getAmplitudeClient().logEvent("RedCodeInputStatus", (Map) new EventParams().setSuccess(false));

                // Uses the application context, so the toast does not depend on the fragment still
                // being attached.
                ToastUtil.makeToastFromResource(SysApplication.getInstance(), R.string.Oops, Toast.LENGTH_SHORT).show();
            }
        }
        return Unit.INSTANCE;
    }

    CouponCheckCallback(RedemptionCodeFragment fragment, String code) {
        // 5 is the arity passed to Kotlin's Lambda base class.
        super(5);
        this.fragment = fragment;
        this.code = code;
    }
}
