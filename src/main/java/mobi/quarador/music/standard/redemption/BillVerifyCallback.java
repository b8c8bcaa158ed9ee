/*
 * Handles the bill-verification response for RedemptionActivity as a four-argument Kotlin
 * function. It clears the activity's submitting flag and hides its progress bar, then shows the
 * success dialog on a true result or a short "Oops" toast otherwise.
 */
package mobi.quarador.music.standard.redemption;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import quarador.android.a637.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import mobi.quarador.music.standard.util.extendobject.ToastUtil;

final class BillVerifyCallback extends Lambda implements Function4 {
    final RedemptionActivity activity;

    @Override
    public final Object invoke(Object p1, Object p2, Object p3, Object p4) {
        // Arguments arrive untyped and are cast in order: Boolean result, numeric HTTP status,
        // numeric error code, then the message string.
        boolean result = (Boolean) p1;
        int httpStatusCode = ((Number) p2).intValue();
        int errorCode = ((Number) p3).intValue();
        String errorMessage = (String) p4;

        new StringBuilder("callBillVerifyAPI - result: ").append(result)
                .append(", httpStatusCode: ").append(httpStatusCode)
                .append(", errorCode: ").append(errorCode)
                .append(", errorMessage: ").append(errorMessage);

        // Reset before branching, so a failed verification leaves the activity free to submit
        // again.
        RedemptionActivity.resetSubmitting(activity);
        ((ProgressBar) activity.findCachedViewById(quarador.android.a637.R.id.progressBar))
                .setVisibility(View.GONE);

        if (result) {
            RedemptionActivity.showSuccessDialog(activity);
        } else {
            ToastUtil.makeToastFromResource(activity, R.string.Oops, Toast.LENGTH_SHORT).show();
        }
        return Unit.INSTANCE;
    }

    BillVerifyCallback(RedemptionActivity activity) {
        // 4 is the arity passed to Kotlin's Lambda base class.
        super(4);
        this.activity = activity;
    }
}
