package mobi.quarador.music.standard.util;

import io.swagger.client.member.model.MembershipAccessTokenResponse;
import io.swagger.client.member.model.MembershipCreateAccessTokenResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.api.LoginType2;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.ActionWrapper;

import org.greenrobot.eventbus.EventBus;

/**
 * Common part of the login providers: trades a provider token (or an SMS pin) for the app's
 * access and refresh tokens, then loads the user and posts loginSuccess or loginFail.
 */
public abstract class LoginHelper {
    final LoginType2 loginType;

    protected LoginHelper(LoginType2 loginType) {
        this.loginType = loginType;
    }

    /** Signs in with the provider's token; the outcome arrives as a loginSuccess/loginFail event. */
    public final void loginWithToken(String token) {
        ApiManager.getInstance().loginWithThirdParty(loginType, token, new ResultCallback(this, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean ok) {
                if (ok) {
                    login(null);
                } else {
                    EventBus.getDefault().post(new ActionWrapper(Action.loginFail));
                }
                return Unit.INSTANCE;
            }
        }));
    }

    /**
     * With the tokens saved, marks the app logged in (before the user's artist flag arrives, whose
     * ToggleEvent rebuilds MainActivity's tabs), loads the user and posts loginSuccess;
     * result (may be null) gets true, or false after loginFail.
     */
    public final void login(final Function1 result) {
        SysApplication.getInstance().setLoginStatus(true);
        ApiManager.getInstance().getUserProfile(new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                EventBus.getDefault().post(new ActionWrapper(Action.loginSuccess));
                SysApplication.getInstance().runPendingLoginSuccess();
                if (result != null) result.invoke(true);
            }

            @Override
            public void onFailure(Object error) {
                EventBus.getDefault().post(new ActionWrapper(Action.loginFail));
                if (result != null) result.invoke(false);
            }
        });
    }

    /** Reloads the user from the server; result gets whether that worked. */
    public final void syncUserProfile(final Function1 result) {
        ApiManager.getInstance().getUserProfile(new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                result.invoke(true);
            }

            @Override
            public void onFailure(Object error) {
                result.invoke(false);
            }
        });
    }

    /**
     * Answer of a token request: on success saves both tokens (expiry in seconds) and the login
     * type, then gives true to the result; on failure gives false.
     */
    public static final class ResultCallback implements ApiCallback {
        private final LoginHelper helper;
        private final Function1 result;

        public ResultCallback(LoginHelper helper, Function1 result) {
            this.helper = helper;
            this.result = result;
        }

        @Override
        public void onSuccess(Object o) {
            MembershipAccessTokenResponse data = ((MembershipCreateAccessTokenResponse) o).getData();
            SessionManager.saveTokenToPref(data.getAccessToken(), data.getAccessTokenExpiredAt().getMillis() / 1000L);
            SessionManager.saveRefreshTokenToPref(data.getRefreshToken(), data.getRefreshTokenExpiredAt().getMillis() / 1000L);
            SessionManager.saveLastLoginToPref(helper.loginType);
            result.invoke(true);
        }

        @Override
        public void onFailure(Object o) {
            result.invoke(false);
        }
    }
}
