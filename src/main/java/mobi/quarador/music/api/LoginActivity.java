/*
 * Shows the login screen with only the sign-in buttons that remote config enables, and starts the
 * Google, Facebook, phone or SMS flow the user taps. Page views, taps, successes and failures go
 * to the analytics client. While a flow runs, every control is unclickable; onActivityResult and
 * the flow callbacks make them clickable again on a cancel or failure. onMessageEvent handles
 * loginSuccess and loginFail events: it finishes the screen, or it reports the failure and
 * re-enables the controls. The static loginType records the last chosen option for those events.
 */
package mobi.quarador.music.api;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.milevio.EventParams;
import com.milevio.UserProfile;
import com.talmetec.tracking.TrackingCenter;

import quarador.android.a637.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.content.PermissionHelper;
import mobi.quarador.music.permission.PermissionRequest;
import mobi.quarador.music.standard.HeaderBaseActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.ActionWrapper;
import mobi.quarador.music.standard.event.ResetEvent;
import mobi.quarador.music.standard.util.SessionAccountKit;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.SessionFacebook;
import mobi.quarador.music.standard.util.SessionGoogle;
import mobi.quarador.music.standard.util.SessionManager;
import mobi.quarador.music.standard.util.SmsLogin;
import mobi.quarador.music.standard.util.TouchAreaUtils;
import mobi.quarador.music.standard.util.UserPrefs;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends HeaderBaseActivity implements PermissionHelper.PermissionCallbacks {

    private Button facebookButton;
    private Button googleButton;
    private Button phoneButton;
    private Button backButton;
    private TextView remindView;
    private TextView descriptionView;
    private ProgressDialog progressDialog;

    /**
     * Picks the flow behind the phone button: true starts the account-kit phone login, false the
     * SMS login. onCreate sets it from remote config.
     */
    private boolean usePhoneLogin = false;
    /**
     * Time of the last accepted terms tap, on the elapsedRealtime clock.
     */
    private long lastTosClickTime = 0;

    /**
     * Static, so its value outlives one instance. It holds "FACEBOOK", "GOOGLE", "PHONE" or the
     * initial "loginType", and onMessageEvent reads it.
     */
    private static String loginType = "loginType";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        facebookButton = (Button) findViewById(R.id.facebook_login);
        googleButton = (Button) findViewById(R.id.google_login);
        phoneButton = (Button) findViewById(R.id.phone_login);

        // Every button starts hidden, so only the options named in the remote config appear.
        phoneButton.setVisibility(View.GONE);
        googleButton.setVisibility(View.GONE);
        facebookButton.setVisibility(View.GONE);

        int enabledLoginCount = 0;

        // Matching ignores case, and unknown names are skipped. PHONE and SMS share one button,
        // and whichever comes last sets usePhoneLogin; for example ["phone", "sms"] shows the
        // button and selects the SMS flow.
        for (String loginType : RemoteConfigHolder.config.login.loginOptions) {
            switch (loginType.toUpperCase()) {
                case "FACEBOOK":
                    facebookButton.setVisibility(View.VISIBLE);
                    enabledLoginCount++;
                    break;
                case "GOOGLE":
                    googleButton.setVisibility(View.VISIBLE);
                    enabledLoginCount++;
                    break;
                case "PHONE":
                    phoneButton.setVisibility(View.VISIBLE);
                    enabledLoginCount++;
                    usePhoneLogin = true;
                    break;
                case "SMS":
                    phoneButton.setVisibility(View.VISIBLE);
                    enabledLoginCount++;
                    usePhoneLogin = false;
                    break;
            }
        }

        // If no option is recognized, the phone button is still shown. usePhoneLogin stays false,
        // so the button starts the SMS flow.
        if (enabledLoginCount == 0)
            phoneButton.setVisibility(View.VISIBLE);

        // Builds the terms line from plain text, a space and an underlined link text, both in the
        // same color. Tapping anywhere in the view opens the legal page, not only on the link.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        SpannableString plainText = new SpannableString(getString(R.string.eula_plain));
        plainText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.fb_custom_text)), 0, plainText.length(), 0);
        builder.append(plainText);

        builder.append(" ");

        SpannableString linkText = new SpannableString(getString(R.string.eula_link));
        linkText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.fb_custom_text)), 0, linkText.length(), 0);
        linkText.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
        builder.append(linkText);

        remindView = (TextView) findViewById(R.id.login_remind);
        remindView.setText(builder, TextView.BufferType.SPANNABLE);

        // The extra must be a valid ordinal of LoginType2; without it, ordinal 0 is used.
        int type = getIntent().getIntExtra("EXTRA_ENTRY_TYPE", 0);
        ApiManager.LoginType2 entryType = ApiManager.LoginType2.values()[type];
        String loginDescription = getLoginDescription(entryType);

        descriptionView = (TextView) findViewById(R.id.login_description);
        descriptionView.setText(loginDescription);

        // Resets the shared static value, so an event handled before the user picks an option does
        // not see a choice made on an earlier instance of this screen.
        loginType = "loginType";

        backButton = (Button) findViewById(R.id.btnBackPress);

        // mutate gives this button its own drawable state, so the white tint does not spread to
        // other views with the same background resource.
        Drawable wrappedDrawable = backButton.getBackground().mutate();
        wrappedDrawable.setColorFilter(ContextCompat.getColor(LoginActivity.this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        // Widens the tap target by 100 dp on each side.
        TouchAreaUtils.expandTouchAreaDp(backButton, 100, 100, 100, 100, LoginActivity.this);

        googleButton.setOnClickListener(v -> onGoogleLoginClick(v));
        facebookButton.setOnClickListener(v -> onFacebookLoginClick(v));
        phoneButton.setOnClickListener(v -> onPhoneLoginClick(v));
        backButton.setOnClickListener(v -> onBackButtonClick(v));
        remindView.setOnClickListener(v -> onTermsClick(v));
        // The back button is hidden and onBackPressed does nothing, so going back never leaves
        // this screen.
        backButton.setVisibility(View.GONE);

        // Guarded because EventBus refuses to register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9050 is the request code onGoogleLoginClick uses. A cancel only re-enables the buttons.
        // An accepted result shows the progress dialog and leaves the outcome to onMessageEvent.
        // Any other result counts as a failure.
        if (requestCode == 9050) {
            if (resultCode == Activity.RESULT_CANCELED) {
                setButtonsClickable(true);
                return;
            } else if (resultCode == Activity.RESULT_OK && SessionManager.INSTANCE.getSessionGoogle().handleSignInIntent(data)) {
                showProgress(true);
                return;
            }
            // Duration is measured from the time trackOptionTap stored; a tap at 10,000 ms and a
            // failure at 13,500 ms give 3,500.
            SysApplication.getInstance().amplitudeClient.trackEvent("LoginFailure", new EventParams().setSource("google").setDuration(System.currentTimeMillis() - TrackingCenter.lastSessionStart));
            showConnectionError();
            setButtonsClickable(true);
            return;
        }

        // On success the SMS login finishes the screen here, not through an event. Any code other
        // than cancel or OK is logged as an SMS failure.
        if (requestCode == 9051) {
            if (resultCode == Activity.RESULT_CANCELED) {
                setButtonsClickable(true);
            } else if (resultCode == Activity.RESULT_OK) {
                finish();
            } else {
                SysApplication.getInstance().amplitudeClient.trackEvent("LoginFailure", new EventParams().setSource("sms").setDuration(System.currentTimeMillis() - TrackingCenter.lastSessionStart));
                showConnectionError();
                setButtonsClickable(true);
            }

            return;
        }

        // Result of the account-kit phone login. A null or cancelled result only re-enables the
        // buttons. An error, or a result with neither an error nor a token, ends in the
        // connection-error toast.
        if (requestCode == 9052) {
            AccountKitLoginResult loginResult = AccountKit.loginResultWithIntent(data);

            if (loginResult == null || loginResult.wasCancelled()) {
                setButtonsClickable(true);
                return;
            } else if (loginResult.getError() != null) {
                AccountKitError accountKitError = loginResult.getError();
                Log.e("LoginActivity", "AccountKit login error message = " + accountKitError.getErrorType().getMessage());

                SysApplication.getInstance().amplitudeClient.trackEvent("LoginFailure", new EventParams().setSource("phone").setDuration(System.currentTimeMillis() - TrackingCenter.lastSessionStart));

            } else if (loginResult.getAccessToken() != null) {
                new StringBuilder("AccountKit login - Success - token: ").append(loginResult.getAccessToken().getToken());
                SessionAccountKit accountKitLogin = SessionManager.INSTANCE.getSessionAccountKit();
                AccessToken accessToken = loginResult.getAccessToken();
                new StringBuilder("doAccountKitResult - ").append(accessToken.getToken());
                // With a token, "Phone" is stored as the auth source in the profile and in
                // preferences and synced before the success event. The token then goes to the
                // session, and the progress dialog stays up.
                UserProfile userProperty = UserProfile.getInstance();
                userProperty.authSource = "Phone";
                UserPrefs.setAuthSource(SysApplication.getInstance(), "Phone");
                SysApplication.getInstance().amplitudeClient.syncUserProperties();
                SysApplication.getInstance().amplitudeClient.trackEvent("LoginSuccess", new EventParams().setSource("phone").setDuration(System.currentTimeMillis() - TrackingCenter.lastSessionStart));
                accountKitLogin.loginWithToken(accessToken.getToken());
                showProgress(true);
                return;
            }

            showConnectionError();
            setButtonsClickable(true);
            return;
        }

        // Other request codes go to the Facebook session only when the SDK recognizes them as its
        // own.
        if (FacebookSdk.isFacebookRequestCode(requestCode))
            SessionManager.INSTANCE.getSessionFacebook().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        // Dismissing the dialog before super.onDestroy keeps its window from staying attached to a
        // destroyed activity.
        showProgress(false);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    private void startLogin() {
        if (usePhoneLogin) {
            SessionManager.INSTANCE.getSessionAccountKit().startPhoneLogin(LoginActivity.this);
        } else {
            SessionManager.INSTANCE.resetSmsSession();
            SmsLogin.startPhoneLogin(LoginActivity.this);
        }
    }

    private String getLoginDescription(ApiManager.LoginType2 loginType) {
        String loginDescription;

        // Analytics channel names indexed by LoginType2 ordinal; ordinal 4 gives "Star" and
        // ordinal 0 gives an empty string.
        String[] channelByType = new String[]{
                "",
                "Activity",
                "Menu",
                "Menu",
                "Star",
                "Feed",
                "BottomFanfeedCreate",
                "Fanfeed",
                "Menu_Star",
                "Menu_Subscription",
                "DeepLink",
                "FeedcornerSuperfan"
        };

        // An ordinal past the end of the table throws ArrayIndexOutOfBoundsException, which is
        // caught so the page view is tracked as "Others".
        try {
            String channel = channelByType[loginType.ordinal()];
            trackLoginPageView(channel);
        } catch (Exception ignored) {
            trackLoginPageView("Others");
        }

        // Only two entry types have their own text; the fanfeed text fills two more strings into
        // its template.
        switch (loginType) {
            case TYPE_FANFEED_FAB:
                loginDescription = String.format(getString(R.string.LoginFanfeed), getString(R.string.FanFeed), getString(R.string.CurrencyBasic));
                break;
            case TYPE_MENU_FANBOARD:
                loginDescription = getString(R.string.LoginFanboard);
                break;
            default:
                loginDescription = getString(R.string.LoginEngaging_1);
                break;
        }

        return loginDescription;
    }

    private static void trackLoginPageView(String value) {
        Map<String, Object> params = new HashMap<>();
        params.put("channel", value);

        SysApplication.getInstance().amplitudeClient.trackEvent("LoginPV", params);
    }

    private static void trackOptionTap(String option) {
        SysApplication.getInstance().amplitudeClient.trackEvent("LoginOptionTap",
                new EventParams().addParam("option", option));

        // Stores the tap time as the start of the duration sent with later LoginSuccess and
        // LoginFailure events.
        TrackingCenter.lastSessionStart = System.currentTimeMillis();
    }

    @Override
    public final void onPermissionsGranted(int requestCode, List<String> perms) {

        new StringBuilder("onPermissionsGranted:").append(requestCode).append(":").append(perms.size());
    }

    @Override
    public final void onPermissionsDenied(int requestCode, List<String> perms) {

        new StringBuilder("onPermissionsDenied:").append(requestCode).append(":").append(perms.size());

        // A denied SMS permission does not block login; the flow starts anyway.
        startLogin();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper turns the raw result into onPermissionsGranted or onPermissionsDenied
        // calls on this activity.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * If RECEIVE_SMS is already granted, login starts at once. Otherwise the request uses code
     * 300, the same as the annotation, and the answer comes back through
     * onRequestPermissionsResult.
     */
    @PermissionRequest(requestCode = 300)
    private void checkSMSPermission() {
        final String[] SMS_PERMISSIONS = new String[]{Manifest.permission.RECEIVE_SMS};
        if (PermissionHelper.hasPermissions(this, SMS_PERMISSIONS)) {
            startLogin();
        } else {
            PermissionHelper.requestPermissions(this, 300, SMS_PERMISSIONS);
        }
    }

    /**
     * Disabling every control during a flow keeps a second login from starting. Re-enabling also
     * hides the progress dialog.
     */
    private void setButtonsClickable(boolean b) {
        facebookButton.setClickable(b);
        phoneButton.setClickable(b);
        googleButton.setClickable(b);
        backButton.setClickable(b);
        remindView.setClickable(b);

        if (b)
            showProgress(false);
    }

    private void onGoogleLoginClick(View v) {
        setButtonsClickable(false);
        loginType = "GOOGLE";
        trackOptionTap("google");
        SessionGoogle sessionGoogle = SessionManager.INSTANCE.getSessionGoogle();
        new StringBuilder("doSignIn - activity: ").append(this);
        sessionGoogle.initSignInClient();
        GoogleSignInClient signInClient = sessionGoogle.signInClient;
        Intent intent = signInClient.getSignInIntent();
        // The result comes back to onActivityResult under request code 9050.
        startActivityForResult(intent, 9050);
    }

    private void onFacebookLoginClick(View v) {
        setButtonsClickable(false);
        loginType = "FACEBOOK";
        trackOptionTap("facebook");
        SessionFacebook facebookLogin = SessionManager.INSTANCE.getSessionFacebook();
        // Reacts only to the Facebook step: success shows the progress dialog, cancel re-enables
        // the buttons, and error re-enables them and shows a toast.
        FacebookCallback facebookCallback = new FacebookCallback() {
            @Override
            public void onSuccess(Object result) {
                showProgress(true);
            }

            @Override
            public void onCancel() {
                setButtonsClickable(true);
            }

            @Override
            public void onError(FacebookException error) {
                showConnectionError();
                setButtonsClickable(true);
            }
        };
        // Each attempt stores a new callback manager on the session.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        facebookLogin.callbackManager = callbackManager;
        Activity currentActivity = SysApplication.getInstance().currentActivity;
        com.facebook.AccessToken currentAccessToken = com.facebook.AccessToken.getCurrentAccessToken();
        // A cached token that has not expired skips the permission dialog and signs in with that
        // token directly; this path shows no progress dialog.
        if (currentAccessToken != null) {
            new StringBuilder("doSignIn - token: ").append(currentAccessToken.getToken());
            if (!currentAccessToken.isExpired()) {
                facebookLogin.signInWithCurrentToken();
                return;
            }
        }
        // Starts the read-permission login on the app's current activity, then registers the
        // callback, wrapped in SessionFacebook.LoginCallback, with the stored callback manager.
        LoginManager.getInstance().logInWithReadPermissions(currentActivity, Arrays.asList("public_profile", "email"));
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(facebookLogin.callbackManager, new SessionFacebook.LoginCallback(facebookLogin, facebookCallback));
    }

    private void onPhoneLoginClick(View v) {
        setButtonsClickable(false);
        loginType = "PHONE";

        // loginType is "PHONE" for both flows; only the tracked option tells phone and SMS apart.
        if (usePhoneLogin)
            trackOptionTap("phone");
        else
            trackOptionTap("sms");

        startLogin();
    }

    private void onBackButtonClick(View v) {
        onBackPressed();
    }

    private void onTermsClick(View v) {
        // Ignores taps within one second of the last accepted one. After a tap at 5,000 ms, a tap
        // at 5,600 is dropped and a tap at 6,100 opens the page.
        if (SystemClock.elapsedRealtime() - lastTosClickTime < 1000)
            return;

        trackOptionTap("tos");

        lastTosClickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.legal_link)));
        startActivity(intent);
    }

    private void showProgress(boolean isShow) {
        // Each show builds a new dialog that cannot be cancelled. Hiding dismisses only a dialog
        // that is showing, then drops the reference.
        if (isShow) {
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage(getString(R.string.loading_content));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            DialogUtil.showDialogSafely(progressDialog);
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    final void showConnectionError() {
        ToastUtil.makeToastFromResource(LoginActivity.this, R.string.err_feed_upload_cant_connect_server, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionWrapper event) {
        switch (event.action) {
            case loginSuccess:
                // Only Facebook and Google logins post a ResetEvent; every success closes the
                // screen.
                if ("FACEBOOK".equals(loginType) || "GOOGLE".equals(loginType)) {
                    EventBus.getDefault().post(new ResetEvent());
                }

                finish();
                break;
            case loginFail:
                // The source is loginType in lower case: "GOOGLE" becomes "google", and "PHONE"
                // becomes "phone" for both phone and SMS attempts.
                SysApplication.getInstance().amplitudeClient.trackEvent("LoginFailure", new EventParams().setSource(loginType.toLowerCase()).setDuration(System.currentTimeMillis() - TrackingCenter.lastSessionStart));
                showConnectionError();
                setButtonsClickable(true);
            default:
                break;
        }
    }
}
