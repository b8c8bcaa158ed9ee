/*
 * Process-wide login session state: the last login provider, an access token and a refresh token
 * held in separate TokenStores, and lazily created sessions for each provider. doSilentLogin loads
 * the refresh token and either re-checks the provider session or trades the token for new ones
 * through ApiManager; any failure ends in fallbackToLogin. performLogout and
 * resetAppStateWithScreen both clear tokens, sign out of the provider and reset user data in that
 * order, and the reset also wipes cached files, preferences and the launcher alias. Most paths use
 * SysApplication's current activity, so one must exist.
 */
package mobi.quarador.music.standard.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import io.swagger.client.member.model.MembershipAccessTokenResponse;
import io.swagger.client.member.model.MembershipCreateAccessTokenResponse;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.api.LoginActivity;
import mobi.quarador.music.api.LoginType2;
import mobi.quarador.music.articon.RealTimeMessageUtil;
import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.ActionWrapper;
import mobi.quarador.music.standard.mainView.ActionFragment;
import mobi.quarador.music.standard.officialApp.OfficialChoiceArtistActivity;
import mobi.quarador.music.standard.officialApp.OfficialDownloadConfigService;
import mobi.quarador.music.standard.service.MusicService;

import org.greenrobot.eventbus.EventBus;

public final class SessionManager {
    private static final String TAG = "SessionManager";
    /**
     * Single instance for doSilentLogin, the only instance method; every other member is static.
     */
    public static final SessionManager INSTANCE = new SessionManager();
    /**
     * Each provider session is built by its initializer singleton on the first getter call and
     * reused after that.
     */
    private static final Lazy sessionGoogle = LazyKt.lazy(SessionGoogleInitializer.INSTANCE);

    private static final Lazy sessionFacebook = LazyKt.lazy(SessionFacebookInitializer.INSTANCE);

    /**
     * Not final, because resetSmsSession swaps in a fresh Lazy.
     */
    private static Lazy sessionSms = LazyKt.lazy(SessionSmsInitializer.INSTANCE);

    private static final Lazy sessionAccountKit = LazyKt.lazy(SessionAccountKitInitializer.INSTANCE);

    /**
     * Chooses the provider in refreshLoginState and clearLoginType; loadLastLoginType and
     * saveLastLoginToPref set it, and clearLoginType puts it back to TYPE_NONE.
     */
    public static LoginType2 lastLoginType = LoginType2.TYPE_NONE;
    /**
     * Access token store; isLoggedIn tests it, and saveTokenToPref and loadTokenFromPref fill it.
     */
    private static final TokenStore serverTokenStore = new TokenStore(true);
    /**
     * Refresh token store; doSilentLogin chooses its path by whether this still holds the default
     * token.
     */
    private static final TokenStore refreshTokenStore = new TokenStore(false);

    private SessionManager() {
    }

    public static SessionGoogle getSessionGoogle() {
        return (SessionGoogle) sessionGoogle.getValue();
    }

    public static SessionFacebook getSessionFacebook() {
        return (SessionFacebook) sessionFacebook.getValue();
    }

    public static SmsLogin getSessionSms() {
        return (SmsLogin) sessionSms.getValue();
    }

    /** Drops the SMS login, so the next getSessionSms starts a fresh one. */
    public static void resetSmsSession() {
        // Any SmsLogin already built is no longer reachable through getSessionSms.
        sessionSms = LazyKt.lazy(SessionSmsInitializer.INSTANCE);
    }

    public static SessionAccountKit getSessionAccountKit() {
        return (SessionAccountKit) sessionAccountKit.getValue();
    }

    public static LoginType2 getLastLoginType() {
        return lastLoginType;
    }

    public static TokenStore getServerToken() {
        return serverTokenStore;
    }

    /**
     * Only opens the login screen; unlike performLogout, it clears no tokens and keeps the login
     * type.
     */
    public static void logout() {
        ApiManager.LoginType2 entryType = ApiManager.LoginType2.TYPE_NONE;
        startLoginActivity(entryType);
    }

    public static void startLoginActivity(ApiManager.LoginType2 entryType) {
        SysApplication application = SysApplication.getInstance();
        Activity activity = application.getCurrentActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        // Only the enum ordinal travels in the extra, so reordering ApiManager.LoginType2
        // constants changes what the receiver reads.
        intent.putExtra("EXTRA_ENTRY_TYPE", entryType.ordinal());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    public static void logoutWithLoginScreen() {
        performLogout(true);
    }

    public static void performLogout(boolean showLogin) {
        SysApplication application = SysApplication.getInstance();
        Activity activity = application.getCurrentActivity();
        // clearAllTokens removes only the stored login-type preference, not the lastLoginType
        // field, so clearLoginType below still knows which provider to sign out of.
        clearAllTokens();
        clearLoginType();
        // Runs after the provider sign-out, so the user data is reset only once lastLoginType is
        // TYPE_NONE.
        resetUserData(activity);
        // Subscribers get this event only after tokens, login type and user data are already
        // reset.
        EventBus.getDefault().post(new ActionWrapper(Action.loginSuccess));
        if (showLogin) {
            ApiManager.LoginType2 entryType = ApiManager.LoginType2.TYPE_NONE;
            startLoginActivity(entryType);
        }

    }

    public static void resetAppState() {
        resetAppStateWithScreen(true);
    }

    public static void resetAppStateWithScreen(boolean showArtistChoice) {
        SysApplication application = SysApplication.getInstance();
        Activity activity = application.getCurrentActivity();

        clearAllTokens();
        clearLoginType();

        Context context = activity;

        resetUserData(context);

        try {
            // Switch back from a changed launcher icon alias to the default icon.
            if (!TextUtils.isEmpty(UserPrefs.getChangeAlias(activity))) {

                // Android constants: state 2 disables the alias and flag 1 (DONT_KILL_APP) keeps
                // the process alive.
                activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, UserPrefs.getChangeAlias(activity)),
                                2, 1);

                // State 1 re-enables the default icon component, also without killing the app.
                activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, "mobi.quarador.music.standard.DefaultIcon"),
                1, 1);

                UserPrefs.setChangeAlias(activity, "");
            }

        } catch (Exception e) {
            // An icon switch failure is only logged, and the rest of the reset still runs.
            StringBuilder message = new StringBuilder();
            Log.e(TAG, message.append("change icon error : ").append(e).toString());
        }

        // Forum id and cached artist-related preference entries are blanked so that no old
        // artist's assets are reused.
        UserPrefs.setForumId(context, "");
        UserPrefs.setPreference(context, "spotifyBanner", "");
        UserPrefs.setPreference(context, "stickerIcon", "");
        UserPrefs.setPreference(context, "subscriptionBackground", "");
        UserPrefs.setPreference(context, "artistIcon", "");
        UserPrefs.setPreference(context, "artistPhoto", "");

        UserPrefs.setAskChangeIcon(context, false);
        UserPrefs.setChangeAlias(context, "");

        File officialAppDir = new File(activity.getCacheDir(), "/officialApp");
        clearDirectory(officialAppDir);
        // java.io.File collapses the repeated separators, so this resolves to the stickers folder
        // in the cache directory, like the single-slash path above.
        File stickersDir = new File(activity.getCacheDir(), "//stickers");
        clearDirectory(stickersDir);
        File watermarkDir = new File(activity.getCacheDir(), "//watermark");
        clearDirectory(watermarkDir);

        ForumConfigManager forumConfigManager = ForumConfigManager.INSTANCE;
        ForumConfigManager.reset();

        OfficialDownloadConfigService.OfficialConfigUtils configUtils = OfficialDownloadConfigService.OfficialConfigUtils;
        OfficialDownloadConfigService.OfficialConfigUtils.setApiBaseUrlByForum("");

        StickerAssetUtil.clearStickerCache(SysApplication.getAppContext());

        PlaylistManager.peekInstance().resetDatabases();

        if (showArtistChoice) {
            // NEW_TASK with CLEAR_TASK removes the existing back stack, so artist choice becomes
            // the only screen.
            Intent intent = (new Intent(context, OfficialChoiceArtistActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }

    }

    // Deletes the files directly inside the given directory.
    private static void clearDirectory(File directory) {
        // The guard keeps list() from being called on a missing path; only direct children are
        // deleted, and File.delete leaves non-empty subfolders in place.
        if (directory.exists() && directory.isDirectory()) {
            String[] names = directory.list();
            for (String name : names) {
                (new File(directory, name)).delete();
            }

        }
    }

    /**
     * Starts the login check for the stored session, using whichever token state loadRefreshToken
     * reads back.
     */
    public final void doSilentLogin() {
        new StringBuilder("doSilentLogin - lastLoginType: ").append(lastLoginType);
        loadRefreshToken();
        // With no stored refresh token, only the provider session is re-checked; otherwise the
        // server is asked for new tokens.
        if (refreshTokenStore.isDefaultToken()) {
            refreshLoginState();
        } else {
            refreshAuthToken();
        }

    }

    /**
     * For TYPE_FB, TYPE_GOOGLE and TYPE_PHONE, a failed provider check leads to fallbackToLogin;
     * TYPE_SMS and TYPE_NONE do nothing.
     */
    private void refreshLoginState() {
        switch (lastLoginType) {
            case TYPE_FB:
                if (!getSessionFacebook().hasValidToken()) {
                    fallbackToLogin();
                    return;
                }
                break;
            case TYPE_GOOGLE:
                if (!getSessionGoogle().trySilentSignIn()) {
                    fallbackToLogin();
                    return;
                }
                break;
            case TYPE_PHONE:
                if (!getSessionAccountKit().tryExistingToken()) {
                    fallbackToLogin();
                }
                break;
            default:
                break;
        }

    }

    /**
     * performLogout(false) runs only when logged in, so the login screen opens once, from the line
     * below, in either case.
     */
    private static void fallbackToLogin() {
        if (SysApplication.isLogin) {
            performLogout(false);
        }
        ApiManager.LoginType2 entryType = ApiManager.LoginType2.TYPE_NONE;
        startLoginActivity(entryType);
    }

    /**
     * Signs out of the provider named by lastLoginType, then always resets it to TYPE_NONE.
     */
    private static void clearLoginType() {
        switch (lastLoginType) {
            case TYPE_FB:
                // Creates the lazy session before its logout runs.
                getSessionFacebook();
                SessionFacebook.logOut();
                break;
            case TYPE_GOOGLE:
                getSessionGoogle().signOut();
                break;
            case TYPE_PHONE:
                // As for Facebook, the lazy session is created before its static logOut runs.
                getSessionAccountKit();
                SessionAccountKit.logOut();
                break;
            case TYPE_SMS:
                // For SMS only the lazy session is created; no sign-out is called.
                getSessionSms();
                break;
            default:
                break;
        }

        lastLoginType = LoginType2.TYPE_NONE;
    }

    private static void resetUserData(Context context) {
        SysApplication application = SysApplication.getInstance();
        // The artist flag is read before setArtistStatus(false) below clears it; otherwise the
        // channel sync for artists would never run.
        if (application.isArtistFlag()) {
            RealTimeMessageUtil.syncChannels(SysApplication.userId, false);
        }

        application.setLoginStatus(false);
        application.setArtistStatus(false);

        application.getConfig().reset();
        application.getAmplitudeClient().endSession();
        // Credits and subscription level go back to zero along with the login and artist flags.
        application.getCreditViewModel().setHearts(0.0D);
        application.setSubscriptionStatus(0);

        ServerContentManager serverContent = ServerContentManager.getInstance();
        serverContent.setManualSync(false);

        // Profile fields get the placeholder UNKNOWN rather than being removed.
        UserPrefs.setGender(context, "UNKNOWN");
        UserPrefs.setAdmin(context, false);
        UserPrefs.setAuthSource(context, "UNKNOWN");
        UserPrefs.setAge(context, "UNKNOWN");
        ActionFragment.needsRefresh = true;

        // This service action stops playback and cancels the playback notification.
        Intent stopIntent = (new Intent(context, MusicService.class)).setAction("mobi.quarador.music.standard.STOPPLAYANDCANCELNOTIFY");
        context.startService(stopIntent);
        ApiManager.getInstance().releaseAll();
        ApiManager apiManager = ApiManager.getInstance();
        // Runs after releaseAll and records the account for the current device UUID.
        apiManager.saveOldAccount(SysApplication.getDeviceUuid());
    }

    /**
     * expire is in seconds when this is called from refreshAuthToken, which divides milliseconds
     * by 1000.
     */
    public static void saveTokenToPref(String ticket, long expire) {
        new StringBuilder("saveTokenToPref - ticket: ").append(ticket).append(", expire: ").append(expire);
        serverTokenStore.saveToken(ticket, expire);
        // API clients are released after each new access token is saved, just as they are in
        // resetUserData.
        ApiManager.getInstance().releaseAll();
    }

    public static void loadTokenFromPref() {
        serverTokenStore.loadToken();
        new StringBuilder("loadTokenFromPref - serverToken: ").append((Object) serverTokenStore);
    }

    public static void saveRefreshTokenToPref(String token, long expire) {
        new StringBuilder("saveRefreshTokenToPref - token: ").append(token).append(", expire: ").append(expire);
        refreshTokenStore.saveToken(token, expire);
    }

    private static void loadRefreshToken() {
        refreshTokenStore.loadToken();
        new StringBuilder("loadRefreshTokenFromPref - refreshToken: ").append(refreshTokenStore.token);
    }

    /**
     * Trades the stored refresh token for a new access token and refresh token. On success both
     * are saved, with expiries in whole seconds; on failure the error is reported and the user
     * falls back to login.
     */
    private static void refreshAuthToken() {
        ApiManager apiManager = ApiManager.getInstance();
        String refreshTokenValue = refreshTokenStore.token;
        ApiCallback callback = (ApiCallback) (new ApiCallback() {
            @Override
            public final void onSuccess(Object o) {
                MembershipCreateAccessTokenResponse r = (MembershipCreateAccessTokenResponse) o;
                new StringBuilder("refreshAuthToken - onSuccess - r: ").append(r);

                MembershipAccessTokenResponse data = r.getData();
                String accessToken = data.getAccessToken();
                org.joda.time.base.BaseDateTime accessTokenExpiredAt = r.getData().getAccessTokenExpiredAt();

                long accessExpiry = accessTokenExpiredAt.getMillis();
                String refreshToken = r.getData().getRefreshToken();

                org.joda.time.base.BaseDateTime refreshTokenExpiredAt = r.getData().getRefreshTokenExpiredAt();

                long refreshExpiry = refreshTokenExpiredAt.getMillis();

                // Integer division truncates, e.g. an expiry of 5,000,999 ms is stored as 5,000.
                saveTokenToPref(accessToken, accessExpiry / 1000L);
                saveRefreshTokenToPref(refreshToken, refreshExpiry / 1000L);
                // Runs only after both tokens are saved.
                ApiManager.getInstance().clearCallbacks();
            }

            @Override
            public final void onFailure(Object o) {
                new StringBuilder("refreshAuthToken - onError - o: ").append(o);
                ApiManager apiManager = ApiManager.getInstance();
                apiManager.reportCreateTicketError(o);
                fallbackToLogin();
            }
        });
        apiManager.refreshAccessToken(refreshTokenValue, callback);
    }

    public static void loadLastLoginType() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SysApplication.getAppContext());
        String key = "Pref_Last_Login_Type";

        // With no saved value, the name of TYPE_NONE is read back, so lastLoginType becomes
        // TYPE_NONE.
        LoginType2 loginType = LoginType2.fromName(preferences.getString(key, LoginType2.TYPE_NONE.toString()));

        lastLoginType = loginType;
    }

    public static void saveLastLoginToPref(LoginType2 type) {
        new StringBuilder("saveLastLoginToPref - type: ").append(type);
        // The field changes at once, while apply writes the preference asynchronously.
        lastLoginType = type;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SysApplication.getAppContext()).edit();
        editor.putString("Pref_Last_Login_Type", type.toString());
        editor.apply();
    }

    private static void removeLastLoginType() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SysApplication.getAppContext()).edit();
        editor.remove("Pref_Last_Login_Type");
        editor.apply();
    }

    /**
     * Removes the login-type preference and both tokens; the lastLoginType field keeps its value
     * until clearLoginType runs.
     */
    private static void clearAllTokens() {
        removeLastLoginType();
        serverTokenStore.clearToken();
        refreshTokenStore.clearToken();
    }

    /**
     * Only the access token store is checked; a stored refresh token alone does not count as
     * logged in.
     */
    public static boolean isLoggedIn() {
        return !serverTokenStore.isDefaultToken();
    }

}
