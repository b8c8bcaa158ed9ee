/*
 * First screen of the redemption flow. It reads a coupon code, rejects empty input with inline
 * text, and otherwise sends the code to RedemptionUtil.checkCouponValid with a
 * CouponCheckCallback. The static accessors let that callback, a separate class, reach the private
 * views, listener and checking flag. checking is set when a request starts and cleared by the
 * callback, so taps during a pending check are ignored.
 */
package mobi.quarador.music.standard.redemption;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarador.android.a637.R;

import java.util.HashMap;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.extendobject.InputTransformationMethod;

public final class RedemptionCodeFragment extends Fragment {
    private EditText codeInput;
    private TextView errorView;
    private ProgressBar progressBar;
    /**
     * Package-visible so RedemptionActivity can assign itself here in onAttachFragment.
     */
    RedemptionListener listener;
    /**
     * True from submitCode until CouponCheckCallback calls clearChecking.
     */
    private boolean checking;
    private HashMap viewCache;

    public static final Companion Companion = new Companion();

    public static final EditText getCodeInput(RedemptionCodeFragment fragment) {
        return fragment.codeInput;
    }

    public static final TextView getErrorView(RedemptionCodeFragment fragment) {
        return fragment.errorView;
    }

    public static final void clearChecking(RedemptionCodeFragment fragment) {
        fragment.checking = false;
    }

    public static final ProgressBar getProgressBar(RedemptionCodeFragment fragment) {
        return fragment.progressBar;
    }

    public static final RedemptionListener getListener(RedemptionCodeFragment fragment) {
        return fragment.listener;
    }

    public static final class Companion {
        private Companion() {}
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.redemption_code, container, false);

        codeInput = (EditText) view.findViewById(R.id.etRedeemCode);
        codeInput.setTransformationMethod(new InputTransformationMethod());
        errorView = (TextView) view.findViewById(R.id.tvError);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        View confirmButton = view.findViewById(R.id.tvConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                // TextUtils.isEmpty treats only null or zero length as empty, so a code of spaces
                // is sent as typed.
                String code = getCodeInput(RedemptionCodeFragment.this).getText().toString();
                if (TextUtils.isEmpty(code)) {
                    getErrorView(RedemptionCodeFragment.this).setText(R.string.RedeemErrorCodeEmpty);
                    getErrorView(RedemptionCodeFragment.this).setVisibility(View.VISIBLE);
                    return;
                }
                // Hides any earlier error before a new check starts.
                getErrorView(RedemptionCodeFragment.this).setVisibility(View.GONE);
                submitCode(RedemptionCodeFragment.this, code);
            }
        });

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Logs a page view each time the fragment starts, including on return to this screen.
        SysApplication.getInstance().getAmplitudeClient().logEvent("RedCodePV");
    }

    /**
     * Static so it can be called with the fragment passed explicitly, like the other accessors;
     * the progress bar is shown only when a request is actually sent.
     */
    public static final void submitCode(RedemptionCodeFragment fragment, String code) {
        if (!fragment.checking) {
            fragment.checking = true;
            fragment.progressBar.setVisibility(View.VISIBLE);

            RedemptionUtil.checkCouponValid(code, new CouponCheckCallback(fragment, code));
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (viewCache != null) viewCache.clear();
    }
}
