/*
 * Runs phone-number login as a series of fragments swapped into one container. Each fragment
 * reports back through a listener interface that this activity implements. The step field records
 * the current phase, and back-press handling reads it. A typical pass runs number input, progress
 * page 1, verify page 1, code input, progress page 2, verify page 2, then a session SMS login. A
 * successful login finishes with RESULT_OK. The phone number and entered PIN are kept in fields
 * and handed to the progress fragment as arguments.
 */
package mobi.quarador.music.standard.phoneLogin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

import quarador.android.a637.R;

import io.swagger.client.ApiException;
import io.swagger.client.member.model.MembershipPhoneVerificationRequest;

import kotlin.jvm.internal.Intrinsics;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.SessionManager;
import mobi.quarador.music.standard.util.SmsLogin;
import mobi.quarador.music.standard.util.PinResultCallback;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

import org.json.JSONObject;

public class PhoneLoginActivity extends FragmentActivity implements PhoneLoginConfirmationCodeFragment.OnConfirmationCodePageListener,
        PhoneLoginDidNotGetCodeFragment.OnDidNotGetCodePageListener, PhoneLoginNumberInputFragment.OnNumberInputPageListener,
        PhoneLoginErrorFragment.OnErrorPageListener, PhoneLoginProgressFragment.OnProgressPageListener,
        PhoneLoginVerifyFragment.OnVerifyPageListener {

    private final String TAG = "PhoneLoginActivity";
    /**
     * Set when the send result arrives; getRemainingMillis measures the 30-second resend window
     * from it.
     */
    private long codeRequestTime;
    /**
     * Fragments are created lazily and reused, so each one is built at most once per activity
     * instance.
     */
    private PhoneLoginNumberInputFragment numberInputFragment;
    private PhoneLoginConfirmationCodeFragment confirmationCodeFragment;
    private PhoneLoginProgressFragment progressFragment;
    private PhoneLoginErrorFragment errorFragment;
    private PhoneLoginVerifyFragment voiceCallFragment;

    private PhoneLoginDidNotGetCodeFragment didNotGetCodeFragment;
    String countryCode = "";
    String regionCode = "";
    String phoneNumber = "";
    private String pinCode = "";
    int attemptCount = 0;
    /**
     * The first phase; onCreate also shows the number input.
     */
    PhoneLoginActivity.PhoneStep step = PhoneLoginActivity.PhoneStep.numberInput;

    public PhoneLoginActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.phone_login_activity);
        this.showNumberInput();
    }

    private void showNumberInput() {
        this.step = PhoneLoginActivity.PhoneStep.numberInput;
        if (this.numberInputFragment == null) {
            this.numberInputFragment = new PhoneLoginNumberInputFragment();
        }

        this.showFragment(this.numberInputFragment);
    }

    /**
     * The "smsVeriFailed" argument is set only after a rejected code, so the fragment can show
     * that state.
     */
    private void showCodeInput(boolean smsVerifyFailed) {
        this.step = PhoneLoginActivity.PhoneStep.codeInput;
        if (this.confirmationCodeFragment == null) {
            this.confirmationCodeFragment = new PhoneLoginConfirmationCodeFragment();
        }

        if (smsVerifyFailed) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("smsVeriFailed", true);
            this.confirmationCodeFragment.setArguments(arguments);
        }

        this.showFragment(this.confirmationCodeFragment);
    }

    /**
     * Page 1 sends the number and page 2 checks the code. A fresh bundle carries the number under
     * "e164" and the last entered PIN.
     */
    private void showProgress(int page) {
        if (this.progressFragment == null) {
            this.progressFragment = new PhoneLoginProgressFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        bundle.putString("e164", this.phoneNumber);
        bundle.putString("inputPinCode", this.pinCode);
        this.progressFragment.setArguments(bundle);
        this.showFragment(this.progressFragment);
    }

    /**
     * Page 1 follows a sent number and page 2 follows an accepted code.
     */
    private void showVerify(int page) {
        if (this.voiceCallFragment == null) {
            this.voiceCallFragment = new PhoneLoginVerifyFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        this.voiceCallFragment.setArguments(bundle);
        this.showFragment(this.voiceCallFragment);
    }

    /**
     * For example, if the request was stamped at t and the time is now t+12000, the result is
     * 18000. After 30 seconds the result is negative.
     */
    public final long getRemainingMillis() {
        return 30000L - (System.currentTimeMillis() - this.codeRequestTime);
    }

    /**
     * Replace leaves no back stack, so back navigation goes through onBackPressed. Committing with
     * state loss allowed avoids an exception when a callback arrives after the state is saved.
     */
    private final void showFragment(Fragment fragment) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.flMain, fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public final void onNumberSubmitted(String countryCode, String regionCode, String phoneNumber) {
        // Starts listening for the incoming code SMS. A failure only logs and shows a toast, and
        // the login flow continues either way.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(result -> {
            // nothing to do on success
        });
        task.addOnFailureListener(e -> onSmsRetrieverFailed(e));
        this.countryCode = countryCode;
        this.regionCode = regionCode;
        this.phoneNumber = phoneNumber;
        this.step = PhoneLoginActivity.PhoneStep.numberProgress;
        this.showProgress(1);
    }

    private void onSmsRetrieverFailed(Exception e) {
        Log.e(this.TAG, "startSMSRetriever - onFailure - e: " + e);
        ToastUtil.makeToastFromResource(this, R.string.Oops, 0).show();
    }

    @Override
    public final void onSendResult(boolean success) {
        // The time is stamped on both success and failure, so the resend window restarts even when
        // sending failed.
        this.codeRequestTime = System.currentTimeMillis();
        if (success) {
            this.step = PhoneLoginActivity.PhoneStep.numberVerify;
            this.showVerify(1);
        } else {
            this.step = PhoneLoginActivity.PhoneStep.numberError;
            if (this.errorFragment == null) {
                this.errorFragment = new PhoneLoginErrorFragment();
            }

            this.showFragment(this.errorFragment);
        }

    }

    @Override
    public final void onCodeEntered(String inputPinCode) {
        this.step = PhoneLoginActivity.PhoneStep.codeProgress;
        this.pinCode = inputPinCode;
        this.showProgress(2);
    }

    /**
     * A rejected code returns to code input with the failure flag set.
     */
    @Override
    public final void onVerifyResult(boolean success) {
        if (success) {
            this.step = PhoneLoginActivity.PhoneStep.codeVerify;
            this.showVerify(2);

        } else {
            this.step = PhoneLoginActivity.PhoneStep.codeInvalid;
            this.showCodeInput(true);
        }

    }

    @Override
    public final void onCodeSent() {
        this.showCodeInput(false);
    }

    /**
     * A failed login finishes without setting a result, so the caller gets the activity default of
     * RESULT_CANCELED.
     */
    @Override
    public final void onAccountVerified() {

        SmsLogin smsLogin = SessionManager.INSTANCE.getSessionSms();
        ApiCallback callback = new ApiCallback() {
            @Override
            public final void onSuccess(Object response) {
                PhoneLoginActivity.this.setResult(RESULT_OK);
                PhoneLoginActivity.this.finish();
            }

            @Override
            public final void onFailure(Object response) {
                PhoneLoginActivity.this.finish();
            }
        };
        Intrinsics.checkParameterIsNotNull(callback, "response");
        smsLogin.login(new PinResultCallback(callback));

    }

    @Override
    public final void onBackToNumberInput() {
        this.showNumberInput();
    }

    @Override
    public final void onRetryNumber() {
        this.step = PhoneLoginActivity.PhoneStep.numberProgress;
        this.showProgress(1);
    }

    /**
     * Requests a new PIN by voice call and shows code input at once, without waiting for the
     * response. An error body with code 112007 shows a toast, and any other failure is only
     * logged.
     */
    @Override
    public final void onVoiceCall() {

        final ApiCallback callback = new ApiCallback() {
            @Override
            public final void onFailure(Object response) {
                Log.e("PhoneLoginActivity", "clickVoiceCall onError: " + response);
                if (response instanceof ApiException) {
                    try {
                        ApiException apiException = (ApiException) response;
                        JSONObject responseJson = new JSONObject(apiException.getResponseBody());
                        int code = responseJson.optInt("code");
                        if (code == 112007) {
                            ToastUtil.makeToastFromResource(PhoneLoginActivity.this, R.string.SMSWrongMultiple, 0).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public final void onSuccess(Object response) {
            }

        };
        ApiManager.getInstance().getMembershipApi().createPhonePincode((new MembershipPhoneVerificationRequest())
                .forumId(SysApplication.forumId)
                .phoneNumber(this.phoneNumber)
                .deviceUuid(SysApplication.getInstance().getDeviceUuid()), callback);
        this.showCodeInput(false);
    }

    @Override
    public final void onRetry() {
        this.showNumberInput();
    }

    /**
     * Input, error and invalid-code steps return to number input. Progress and verify steps ignore
     * back while a request is in flight. The didNotGetCode and codeError steps return to code
     * input. Only numberInput cancels and leaves the activity.
     */
    @Override
    public void onBackPressed() {
        switch(this.step) {
            case codeInput:
            case numberError:
            case codeInvalid:
                this.showNumberInput();
                break;
            case numberVerify:
            case numberProgress:
            case codeProgress:
            case codeVerify:
                break;
            case didNotGetCode:
            case codeError:
                this.showCodeInput(false);
                break;
            default:
                this.setResult(RESULT_CANCELED);
                super.onBackPressed();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During codeInput, once the fragment exists, the delete key is consumed here.
        if (this.step == PhoneLoginActivity.PhoneStep.codeInput) {
            PhoneLoginConfirmationCodeFragment fragment = this.confirmationCodeFragment;
            if (fragment != null) {
                // The delete key walks back through the code fields until one of them handles it
                if (keyCode == KeyEvent.KEYCODE_DEL
                        && !PhoneLoginConfirmationCodeFragment.moveFocusIfEmpty(fragment.etConfirmationCode6, fragment.etConfirmationCode5)
                        && !PhoneLoginConfirmationCodeFragment.moveFocusIfEmpty(fragment.etConfirmationCode5, fragment.etConfirmationCode4)
                        && !PhoneLoginConfirmationCodeFragment.moveFocusIfEmpty(fragment.etConfirmationCode4, fragment.etConfirmationCode3)
                        && !PhoneLoginConfirmationCodeFragment.moveFocusIfEmpty(fragment.etConfirmationCode3, fragment.etConfirmationCode2)) {
                    PhoneLoginConfirmationCodeFragment.moveFocusIfEmpty(fragment.etConfirmationCode2, fragment.etConfirmationCode1);
                }
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Recorded as its own step, so back returns to code input rather than number input.
     */
    @Override
    public final void onDidNotGetCode() {
        this.step = PhoneLoginActivity.PhoneStep.didNotGetCode;
        if (this.didNotGetCodeFragment == null) {
            this.didNotGetCodeFragment = new PhoneLoginDidNotGetCodeFragment();
        }

        this.showFragment(this.didNotGetCodeFragment);
    }

    /**
     * Phases of the flow. Transitions set them, and onBackPressed and onKeyDown read them.
     */
    public enum PhoneStep {
        numberInput,
        codeInput,
        numberProgress,
        codeProgress,
        didNotGetCode,
        numberVerify,
        codeVerify,
        codeInvalid,
        numberError,
        codeError
    }
}
