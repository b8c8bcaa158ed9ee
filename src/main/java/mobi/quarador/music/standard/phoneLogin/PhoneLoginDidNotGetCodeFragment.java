/*
 * Shows the phone login screen used when the code did not arrive: a title with the number, plus
 * Resend, voice-call and verify-number actions passed to a host that must implement
 * OnDidNotGetCodePageListener. onAttach stores the host as a PhoneLoginActivity, and onCreateView
 * reads the number fields from it and asks how long the resend wait still runs. While time
 * remains, Resend stays disabled and a CountDownTimer shows the seconds left, then resetSendButton
 * re-enables it. The timer is kept in a field so a recreated view or onDestroy can cancel it. All
 * three taps go through one onClick that switches on the view id.
 */
package mobi.quarador.music.standard.phoneLogin;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.ThemeColorUtil;

public class PhoneLoginDidNotGetCodeFragment extends Fragment implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.tvVerifyNumber)
    TextView tvVerifyNumber;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.tvSend)
    TextView tvSend;

    OnDidNotGetCodePageListener listener;

    /**
     * Set in onAttach only when the host is a PhoneLoginActivity; onCreateView reads it for the
     * number and the remaining wait.
     */
    private PhoneLoginActivity activity;
    private String countryCode;
    private String phoneNumber;
    private String e164Number;

    public interface OnDidNotGetCodePageListener {
        //callback when user presses Verify Number
        void onBackToNumberInput();

        //callback when user presses Resend
        void onRetryNumber();

        //callback when user presses call me
        void onVoiceCall();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.phone_login_did_not_get_code, container, false);

        ButterKnife.bind(this, view);

        if (activity != null) {
            countryCode = activity.countryCode;
            phoneNumber = activity.regionCode;
            e164Number = activity.phoneNumber;
        }

        new StringBuilder("countryCode = ").append(countryCode);
        new StringBuilder("phoneNumber = ").append(phoneNumber);
        new StringBuilder("e164 = ").append(e164Number);

        String tips = getString(R.string.VerifyYourNumber);
        String number = ThemeColorUtil.wrapWithPrimaryColor(e164Number);

        tvVerifyNumber.setText(Html.fromHtml(tips + number));

        long remainingMillis = activity.getRemainingMillis();
        // A timer left from an earlier view is cancelled first, so two timers never write to
        // tvSend.
        if (timer != null) {
            timer.cancel();
        }
        //resume the time left
        if (remainingMillis > 0) {
            tvSend.setEnabled(false);
            // Ticks every 1000 ms, and millisUntilFinished / 1000 truncates, so 4500 ms left shows
            // 4.
            timer = new CountDownTimer(remainingMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String str = getString(R.string.ResendSMSCodeIn) + " " + String.valueOf(millisUntilFinished / 1000);
                    tvSend.setText(str);
                }

                @Override
                public void onFinish() {
                    resetSendButton();
                }
            };
            timer.start();
        } else {
            // With no wait left, Resend is enabled right away.
            resetSendButton();
        }

        return view;
    }

    private CountDownTimer timer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PhoneLoginActivity) {
            activity = (PhoneLoginActivity) context;
        }

        // A host without the interface fails here with a ClassCastException naming it.
        try {
            this.listener = (OnDidNotGetCodePageListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDidNotGetCodePageListener");
        }
    }

    @Override
    public void onDestroy() {
        // Stops a running countdown so onTick and onFinish no longer touch tvSend once the
        // fragment is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @OnClick({
            R.id.tvVoiceCall,
            R.id.tvVerifyNumber,
            R.id.tvSend
    })
    @Override
    public void onClick(View v) {
        // With no host callback the tap does nothing, and no analytics event is sent.
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tvVoiceCall:
                SysApplication.getInstance().amplitudeClient.trackEvent("CallMeButtonTap");
                listener.onVoiceCall();
                break;

            case R.id.tvVerifyNumber:
                this.listener.onBackToNumberInput();
                break;

            case R.id.tvSend:
                SysApplication.getInstance().amplitudeClient.trackEvent("ResendSMSTap");
                this.listener.onRetryNumber();
                break;

            default:
                break;
        }
    }

    /**
     * Restores the enabled colours and the Resend label after the countdown, or at once when no
     * wait remains.
     */
    final void resetSendButton() {
        tvSend.setEnabled(true);
        tvSend.setBackgroundColor(getResources().getColor(R.color.phone_login_primary_color));
        tvSend.setTextColor(getResources().getColor(R.color.white));
        tvSend.setText(R.string.ResendSMSCode);
    }
}
