/*
 * Google sign-in for the app, turning a Google account into an ID token that goes to the inherited
 * loginWithToken. A sign-in result intent goes through handleSignInIntent, which also records the
 * auth source and analytics; trySilentSignIn reuses a stored, unexpired account instead.
 * signInClient is shared state built by initSignInClient from the current activity and a server
 * ID-token request, so that method needs a live activity. signOut builds the client on demand and
 * sends an asynchronous sign-out whose result is ignored.
 */
package mobi.quarador.music.standard.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.milevio.EventParams;
import com.milevio.UserProfile;
import com.talmetec.tracking.TrackingCenter;

import quarador.android.a637.R;

import mobi.quarador.music.api.LoginType2;
import mobi.quarador.music.standard.application.SysApplication;

/**
 * Google login flow, registered with LoginHelper under LoginType2.TYPE_GOOGLE.
 */
public final class SessionGoogle extends LoginHelper {
    private static final String TAG = "SessionGoogle";
    public static final Companion Companion = new Companion();
    /**
     * Null until initSignInClient runs; signOut creates it if still null, and it stays bound to
     * the activity that was current then.
     */
    public GoogleSignInClient signInClient;

    public SessionGoogle() {
        super(LoginType2.TYPE_GOOGLE);
    }

    /**
     * Signs out of Google; SessionManager.clearLoginType calls this when the last login was Google.
     * The client is built on first use, so a current activity must exist.
     */
    public final void signOut() {
        if (signInClient == null) {
            initSignInClient();
        }
        Task<Void> task = signInClient.signOut();
        SysApplication application = SysApplication.getInstance();
        Activity activity = application.getCurrentActivity();
        // With the Activity overload, Play services drops the listener when that activity stops;
        // the activity must be non-null here.
        task.addOnCompleteListener(activity, SignOutListener.INSTANCE);
    }

    public final boolean handleSignInIntent(Intent data) {
        // Yields a task that holds either the signed-in account or the failure, which getResult
        // below rethrows as ApiException.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        return handleSignInTask(task);
    }

    private boolean handleSignInTask(Task<GoogleSignInAccount> completedTask) {
        try {
            // A failed sign-in throws ApiException here, so none of the profile, preference or
            // analytics updates below run.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            UserProfile.getInstance().setAuthSource("Google");
            UserPrefs.setAuthSource(SysApplication.getInstance(), "Google");
            SysApplication.getInstance().getAmplitudeClient().startSession();
            // Duration is the time since TrackingCenter.lastSessionStart, e.g. a start at 1,000 ms
            // and a success at 6,000 ms reports 5,000.
            SysApplication.getInstance()
                    .getAmplitudeClient().trackEvent("LoginSuccess", new EventParams()
                            .setSource("google")
                            .setDuration(System.currentTimeMillis() - TrackingCenter.lastSessionStart));
            // Stays null when no account came back, and loginWithToken is then called with null.
            String accessToken = null;
            if (account != null) {
                accessToken = account.getIdToken();
            }
            loginWithToken(accessToken);
            return true;
        } catch (ApiException e) {
            // Only the status code is logged; false tells the caller that no login was started.
            Log.e(TAG, "signInResult:failed code=" + e.getStatusCode());
            return false;
        }
    }

    public final void initSignInClient() {
        SysApplication application = SysApplication.getInstance();
        Activity activity = application.getCurrentActivity();
        // requestIdToken with the server client ID from resources makes the returned account carry
        // the ID token that both login paths send on; requestEmail adds the email scope.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.Google_SignIn_IdToken))
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(activity, gso);
    }

    /**
     * Uses the application context, so it works without a current activity. Returns false when
     * there is no stored account or when the account is expired.
     */
    public final boolean trySilentSignIn() {
        SysApplication application = SysApplication.getInstance();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(application);
        // An expired stored account is treated like no account, so the caller must fall back to
        // another login path.
        if (account == null || account.isExpired()) {
            return false;
        }
        String accessToken = account.getIdToken();

        loginWithToken(accessToken);
        return true;
    }

    static final class SignOutListener<TResult> implements OnCompleteListener<Void> {
        /**
         * One stateless listener is shared by every sign-out call.
         */
        public static final SignOutListener INSTANCE = new SignOutListener<Void>();

        @Override
        public final void onComplete(Task<Void> task) {
            // The result of the request is not used.
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
