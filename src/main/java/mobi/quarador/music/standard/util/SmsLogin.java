/*
 * Handles phone-number login: it opens the phone-login screen, asks the server to send a PIN by
 * SMS, and records a successful SMS login for analytics and for later launches. The calls go in
 * order: startPhoneLogin, then requestPinCode for the number, then PinVerifyCallback drives
 * verification and loginWithSms, calling trackLoginSuccess on the way. An instance only fixes the
 * login type to TYPE_SMS for LoginHelper.
 */
package mobi.quarador.music.standard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.milevio.EventParams;
import com.milevio.UserProfile;
import com.talmetec.tracking.TrackingCenter;

import io.swagger.client.member.model.MembershipResponse;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.api.LoginType2;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.phoneLogin.PhoneLoginActivity;

public final class SmsLogin extends LoginHelper {

    /**
     * Holder with no members; the byte argument to its constructor is ignored.
     */
    public static final Companion Companion = new Companion((byte) 0);
    public static void startPhoneLogin(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        // The calling activity gets the phone-login screen's result in onActivityResult under
        // request code 9051.
        activity.startActivityForResult(new Intent((Context) activity, PhoneLoginActivity.class), 9051);
    }
    public static void requestPinCode(String str, final ApiCallback apiCallback) {
        Intrinsics.checkParameterIsNotNull(str, "phoneNumber");
        // Both arguments are checked first, so a null throws before any request is sent.
        Intrinsics.checkParameterIsNotNull(apiCallback, "response");
        ApiManager.getInstance().requestSmsCode(str, (ApiCallback) new ApiCallback() {
            @Override
            public final void onSuccess(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                // Success hands the payload on as a MembershipResponse, while failure passes the
                // raw object through unchanged.
                MembershipResponse r = (MembershipResponse) o;
                "requestPinCode - onSuccess - r:".concat(String.valueOf(r));
                apiCallback.onSuccess(r);
            }

            @Override
            public final void onFailure(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                "requestPinCode - onError - o: ".concat(String.valueOf(o));
                apiCallback.onFailure(o);
            }
        });
    }

    /**
     * The auth source is set both in UserProfile and in the stored prefs, so the "Sms" value is
     * kept for later launches too.
     */
    public static void trackLoginSuccess() {
        UserProfile instance = UserProfile.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(instance, "UserProfile.getInstance()");
        instance.setAuthSource("Sms");
        UserPrefs.setAuthSource((Context) SysApplication.getInstance(), "Sms");
        SysApplication instance2 = SysApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(instance2, "SysApplication.getInstance()");
        // The analytics session is started before LoginSuccess is tracked. The duration sent is
        // the time in milliseconds since TrackingCenter.lastSessionStart.
        instance2.getAmplitudeClient().startSession();
        SysApplication instance3 = SysApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(instance3, "SysApplication.getInstance()");
        instance3.getAmplitudeClient().trackEvent("LoginSuccess", (Map) new EventParams().setSource("sms").setDuration(System.currentTimeMillis() - TrackingCenter.lastSessionStart));
    }

    public SmsLogin() {
        // Fixes this helper to the SMS login type through LoginHelper's constructor.
        super(LoginType2.TYPE_SMS);
    }

    /**
     * Has no state or methods; the public byte constructor only forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
