package mobi.quarador.music.standard.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;

/**
 * Runs after the first step (the PIN's verification, verifyPincode) succeeds. It records the login
 * and then signs in with the number and PIN (loginWithSms), and the caller is told the outcome
 * through the first step's response.
 */
public final class PinVerifyCallback implements ApiCallback {

    final SmsLogin smsLogin;

    final String phoneNumber;

    final String pinCode;

    final ApiCallback callback;

    @Override
    public final void onSuccess(final Object o) {
        Intrinsics.checkParameterIsNotNull(o, "o");
        // LoginSuccess is tracked before loginWithSms runs, so it is recorded even if that call
        // later reports failure.
        SmsLogin.trackLoginSuccess();
        SmsLogin login = this.smsLogin;
        String phoneNumber = this.phoneNumber;
        String pinCode = this.pinCode;
        // reports the verification result to the callback with the original response
        final class PinResultHandler extends Lambda implements Function1 {
            @Override
            public final Object invoke(Object result) {
                if ((Boolean) result) {
                    callback.onSuccess(o);
                } else {
                    callback.onFailure(o);
                }
                return Unit.INSTANCE;
            }

            PinResultHandler() {
                super(1);
            }
        }
        Function1 doResult = (Function1) new PinResultHandler();
        Intrinsics.checkParameterIsNotNull(phoneNumber, "phoneNumber");
        Intrinsics.checkParameterIsNotNull(pinCode, "pinCode");
        Intrinsics.checkParameterIsNotNull(doResult, "doResult");
        // ResultCallback gets the SmsLogin instance and passes a Boolean to doResult.
        ApiManager.getInstance().loginWithSms(phoneNumber, pinCode, (ApiCallback) new LoginHelper.ResultCallback(login, doResult));
    }

    public PinVerifyCallback(SmsLogin smsLogin, String str, String str2, ApiCallback apiCallback) {
        this.smsLogin = smsLogin;
        this.phoneNumber = str;
        this.pinCode = str2;
        this.callback = apiCallback;
    }

    @Override
    public final void onFailure(Object o) {
        Intrinsics.checkParameterIsNotNull(o, "o");
        // A failure in the first step is passed on unchanged, and loginWithSms is never called.
        this.callback.onFailure(o);
    }
}
