package mobi.quarador.music.standard.util;

import android.app.Activity;
import android.content.Intent;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.ui.AccountKitActivity;

import mobi.quarador.music.api.LoginType2;

/**
 * Phone login through Account Kit, registered with LoginHelper under LoginType2.TYPE_PHONE.
 * LoginActivity gets the screen's answer under request code 9052.
 */
public final class SessionAccountKit extends LoginHelper {

    public SessionAccountKit() {
        super(LoginType2.TYPE_PHONE);
    }

    public static void logOut() {
        AccountKit.logOut();
    }

    /** Signs in with the token Account Kit already holds; false when it holds none. */
    public boolean tryExistingToken() {
        AccessToken token = AccountKit.getCurrentAccessToken();
        if (token == null) {
            return false;
        }
        loginWithToken(token.getToken());
        return true;
    }

    public void startPhoneLogin(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AccountKitActivity.class), 9052);
    }
}
