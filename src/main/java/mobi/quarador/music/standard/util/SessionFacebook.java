package mobi.quarador.music.standard.util;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.milevio.EventParams;
import com.milevio.UserProfile;
import com.talmetec.tracking.TrackingCenter;

import mobi.quarador.music.api.LoginType2;
import mobi.quarador.music.standard.application.SysApplication;

/**
 * Facebook login flow, registered with LoginHelper under LoginType2.TYPE_FB. LoginActivity sets
 * callbackManager on each tap and forwards the Facebook activity results to it.
 */
public final class SessionFacebook extends LoginHelper {
    public CallbackManager callbackManager;

    public SessionFacebook() {
        super(LoginType2.TYPE_FB);
    }

    public static void logOut() {
        LoginManager.getInstance().logOut();
    }

    /** True when Facebook holds an unexpired token. */
    public boolean hasValidToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired();
    }

    /** Signs in with the token Facebook already holds. */
    public void signInWithCurrentToken() {
        UserProfile.getInstance().setAuthSource("Facebook");
        UserPrefs.setAuthSource(SysApplication.getInstance(), "Facebook");
        SysApplication.getInstance().getAmplitudeClient().startSession();
        SysApplication.getInstance().getAmplitudeClient().trackEvent("LoginSuccess", new EventParams()
                .setSource("facebook")
                .setDuration(System.currentTimeMillis() - TrackingCenter.lastSessionStart));
        loginWithToken(AccessToken.getCurrentAccessToken().getToken());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Result of the Facebook login screen: a login signs in with the new token, then the caller's
     * callback hears of it.
     */
    public static final class LoginCallback implements FacebookCallback {
        private final SessionFacebook session;
        private final FacebookCallback callback;

        public LoginCallback(SessionFacebook session, FacebookCallback callback) {
            this.session = session;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object result) {
            session.signInWithCurrentToken();
            callback.onSuccess(result);
        }

        @Override
        public void onCancel() {
            callback.onCancel();
        }

        @Override
        public void onError(FacebookException error) {
            callback.onError(error);
        }
    }
}
