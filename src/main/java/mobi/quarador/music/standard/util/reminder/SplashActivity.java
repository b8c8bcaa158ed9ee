/*
 * Launch screen that routes only after three independent signals. branchDone comes from the Branch
 * session callback, from a 5-second timeout, or at once when no Branch key is set; messageHandled
 * comes from a PingEvent on the EventBus; configReady is set in onResume or, when a non-official
 * build lacks its config, by the OfficialDownloadIntent local broadcast. Every signal calls
 * proceedIfReady, which routes once to artist choice, to download, to the intro video or, through
 * checkServiceTicket, to MainActivity. onResume also runs the update check through ReminderUtil,
 * which shows a dialog or posts the PingEvent. The EventBus subscription spans onStart to onStop,
 * and the download receiver spans onResume to onPause.
 */
package mobi.quarador.music.standard.util.reminder;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.milevio.EventParams;

import quarador.android.a637.R;

import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;
import io.swagger.client.ApiException;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.PingEvent;
import mobi.quarador.music.standard.officialApp.OfficialChoiceArtistActivity;
import mobi.quarador.music.standard.officialApp.OfficialDownloadActivity;
import mobi.quarador.music.standard.officialApp.OfficialDownloadConfigService;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.CloseAppBroadcastReceiver;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.NotificationHelper;
import mobi.quarador.music.standard.util.SessionManager;
import mobi.quarador.music.standard.util.UserPrefs;
import mobi.quarador.music.standard.util.deeplink.DeepLinkBean;
import mobi.quarador.music.standard.util.deeplink.DeepLinkParser;
import mobi.quarador.music.standard.video.VideoManager;
import mobi.quarador.music.standard.video.VideoOverlay;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created on the first showSplashVideo call and reused; it is resumed and paused with the
     * activity.
     */
    private VideoOverlay videoView = null;
    /**
     * The three gate flags only ever change from false to true.
     */
    private boolean branchDone = false;
    private boolean messageHandled = false;
    private boolean configReady = false;
    private boolean routed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SysApplication.getInstance();
        // 创建失败的跟踪
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);

        //amplitude
        if (!SysApplication.getInstance().appBeginLogged) {
            // The flag lives on the application object, so AppBegin is logged once per process
            // rather than once per splash.
            SysApplication.getInstance().amplitudeClient.logEvent("AppBegin");
            SysApplication.getInstance().appBeginLogged = true;
        }

        // handle the first open DeepLink
        Uri data = this.getIntent().getData();
        new StringBuilder("data = ").append(data);
        // Only non-http URIs are parsed here; the parsed link becomes the application's
        // analyticsHelper, which Branch's openPage or a notification deeplink may replace later.
        if (data != null && !TextUtils.isEmpty(data.toString())  && !data.toString().startsWith("http")){
            DeepLinkBean deepLinkBean = DeepLinkParser.parse(data.toString());
            SysApplication.getInstance().analyticsHelper = deepLinkBean;
        }

        // 未设置BranchIOAppKey，跳过
        if (getString(R.string.branch_io_key).equals("key_live_") && getString(R.string.branch_io_key_test).equals("key_test_")) {
            // Both keys equal to their bare prefixes means no key is configured, so the Branch
            // gate is open from the start.
            branchDone = true;
        } else {
            //设置Branch分析参数
            String amplitudeId = com.amplitude.api.Amplitude.getInstance().getDeviceId();
            // The Amplitude ids are stored on SysApplication and passed to Branch as request
            // metadata only when non-null.
            SysApplication.amplitudeDeviceId = amplitudeId;

            SysApplication.getInstance();
            String userId = SysApplication.getDeviceUuid();

            SysApplication.amplitudeUserId = userId;
            if (amplitudeId != null) {
                io.branch.referral.Branch.getInstance().setRequestMetadata("$amplitude_device_id", amplitudeId);
            }
            if (userId != null) {
                io.branch.referral.Branch.getInstance().setRequestMetadata("$amplitude_user_id", userId);
            }

            // aquire deeplink from Branch then delay app showing, but onBranchTimeout(max 5s) is the restricction of this period.
            io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance();
            io.branch.referral.Branch.BranchReferralInitListener branchListener =
                    (jsonObject, referringParams) -> handleBranchData(jsonObject, referringParams);
            // handleBranchData runs when Branch answers; the delayed onBranchTimeout opens the
            // gate after 5000 ms if Branch has not.
            branch.initSession(branchListener, getIntent().getData(), this);

            // 5s后即使Branch没有完成也进入下一环节
            new Handler().postDelayed(this::onBranchTimeout, 5000);
        }

        SysApplication.getInstance();
    }

    private void checkServiceTicket() {
        // expiresAt is in seconds, hence the × 1000 against milliseconds: expiresAt 1000 counts as
        // expired from 1,000,000 ms on. Zero skips the refresh.
        long serverTokenValue = SessionManager.getServerToken().expiresAt;
        if (serverTokenValue != 0 &&
                System.currentTimeMillis() >= serverTokenValue*1000) {
            // Either outcome of the profile request ends in startMainActivity; a failure only
            // shows an error dialog first.
            ApiManager.getInstance().enqueueUserProfileCallback(new ApiCallback() {
                @Override
                public void onSuccess(Object apiResult) {
                    // ignore response
                    AccountHelper.resetCredit();
                    startMainActivity();
                }

                @Override
                public void onFailure(Object error) {
                    // just show a warnning
                    Log.e("SplashActivity", "createServiceTicket - onError");
                    DialogUtil.showApiExceptionDialog(SplashActivity.this, (ApiException) error);
                    startMainActivity();
                }
            });
        } else {
            AccountHelper.resetCredit();
            startMainActivity();
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        SysApplication.getInstance();
        // Finishing removes the splash, so back does not return to it.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent closeApphasIntent = new Intent(getApplicationContext(), CloseAppBroadcastReceiver.class)
                .setAction("mobi.quarador.music.standard.CLOSEAPP")
                .putExtra("packageName", SysApplication.getInstance().getPackageName())
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent.getBroadcast(getApplicationContext(), 0, closeApphasIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // A NullPointerException from cancelling is printed and ignored, so the splash still
            // starts.
            NotificationHelper.getInstance().cancelNotification();
        } catch(NullPointerException e){
            e.printStackTrace();
        }
        // Registering here, before onResume, matters: onResume may post the PingEvent
        // synchronously, and a plain EventBus post reaches only current subscribers.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    private void handleBranchData(JSONObject jsonObject, BranchError referringParams) {
        TextUtils.isEmpty(jsonObject.toString());
        // A callback that arrives after the timeout has already opened the gate is ignored,
        // including its forum id and deep link.
        if (!branchDone) {
            // Branch params seed the forum id and subPlatform only for the official package with
            // no forum id saved and no Branch error.
            if (SysApplication.getInstance().isOfficialPackage && UserPrefs.getForumId(SplashActivity.this).isEmpty() && referringParams == null && jsonObject != null) {
                new StringBuilder("branchIO :").append(jsonObject.toString());
                try {
                    if (jsonObject.has("forumid")) {
                        //save forumId to SP
                        String forumIdParams = jsonObject.getString("forumid");
                        UserPrefs.setForumId(SplashActivity.this, forumIdParams);
                    }

                    if (jsonObject.has("subPlatform")) {
                        String subPlatform = jsonObject.getString("subPlatform");
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit()
                                .putString("subPlatform", subPlatform)
                                .apply();
                        ApiManager.getInstance().releaseAll();
                    }
                } catch (JSONException e) {
                    Log.e("SplashActivity", e.toString());
                }
            } else if (jsonObject != null) {
                // Otherwise an openPage param is parsed as a deep link, replacing any link set in
                // onCreate.
                if (jsonObject.has("openPage")) {
                    try {
                        DeepLinkBean deepLinkBean = DeepLinkParser.parse(jsonObject.getString("openPage"));
                        SysApplication.getInstance().analyticsHelper = deepLinkBean;
                    } catch (JSONException e) {
                        Log.e("SplashActivity", e.toString());
                    }
                }
            }
            branchDone = true;

            // Branch回调后进入的下一环节
            proceedIfReady();
        }
    }

    private void onBranchTimeout() {
        // If the Branch callback already ran, this does nothing, so the Branch gate triggers
        // proceedIfReady only once.
        if (!branchDone) {
            branchDone = true;
            proceedIfReady();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the intent lets onMessageEvent read the notification extras of the latest
        // launch.
        setIntent(intent);
    }

    /**
     * Receives the "OfficialDownloadIntent" broadcast and marks the config as ready.
     */
    private BroadcastReceiver officialDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // initSwitches runs only for a non-null intent, but configReady is set either way;
            // unregistering right after means one broadcast counts once.
            if (intent != null) {
                SysApplication.getInstance().initSwitches(false);
            }
            configReady = true;
            proceedIfReady();
            LocalBroadcastManager.getInstance(SplashActivity.this).unregisterReceiver(officialDownloadReceiver);
        }
    };

    @Override
    public void onResume(){
        super.onResume();

        // Registered before startService below, so the download service's broadcast can be
        // received. onPause removes it, so a broadcast sent while paused is missed, and the next
        // onResume checks the config again.
        LocalBroadcastManager.getInstance(this).registerReceiver(officialDownloadReceiver, new IntentFilter("OfficialDownloadIntent"));

        try {
            // The official package reads versions saved in preferences through checkReminder;
            // other builds compare the remote config's must and newest directly, with the same
            // three outcomes.
            if(SysApplication.getInstance().isOfficialPackage){
                ReminderUtil.getInstance().checkReminder(SplashActivity.this);
            }else{
                ReminderUtil reminderUtil = ReminderUtil.getInstance();
                SysApplication.getInstance();
                long currentVersion = Long.parseLong(ReminderUtil.getCurrentVersion());
                long mandatoryVersion = Long.parseLong(RemoteConfigHolder.config.checkVersion.android.must.replace(".", ""));
                long optionVersion = Long.parseLong(RemoteConfigHolder.config.checkVersion.android.newest.replace(".", ""));
                if (mandatoryVersion > currentVersion) {
                    reminderUtil.showMandatoryDialog(SplashActivity.this);
                } else if (optionVersion > currentVersion) {
                    reminderUtil.showOptionalDialog(SplashActivity.this);
                } else {
                    ReminderUtil.postReminderEvent();
                }
                SysApplication.getInstance();
            }
        } catch (Exception e) {
            // A missing remote config or a non-numeric version ends up here: no dialog is shown
            // and the PingEvent is posted so the splash can go on.
            Log.e("SplashActivity", "onResume Exception e = " + e);
            ReminderUtil.postReminderEvent();

        }
        if (!SysApplication.getInstance().isOfficialPackage) {
            // With no stored config, the service downloads it for SysApplication.forumId and
            // configReady waits for its broadcast.
            if (ForumConfigManager.getOfficialAppConfig() == null) {
                Intent intent = new Intent(this, OfficialDownloadConfigService.class)
                        .putExtra("forumId", SysApplication.forumId)
                        .setAction("downloadSingleArtistConfig");
                startService(intent);
            } else{
                configReady = true;
                proceedIfReady();
            }
        }else{
            configReady = true;
            proceedIfReady();
        }

        if(videoView!=null){
            videoView.resume();
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        try {
            NotificationHelper.getInstance().cancelNotification();
        } catch(NullPointerException e){
            e.printStackTrace();
        }

        super.onStop();
    }

    @Override
    public void onPause() {

        try {
            NotificationHelper.getInstance().cancelNotification();
        } catch(NullPointerException e){
            e.printStackTrace();
        }

        if(videoView!=null){
            videoView.pause();
        }
        super.onPause();
        // Pairs with the registration in onResume; the receiver may already have removed itself.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(officialDownloadReceiver);

    }

    @Override
    public void onDestroy() {
        VideoManager.getInstance().fillScreen = false;
        // Dismissing the optional dialog and clearing the static field keeps the dialog from
        // outliving this activity's window.
        if (ReminderUtil.dialog != null) {
            ReminderUtil.dialog.dismiss();
            ReminderUtil.dialog.cancel();
            ReminderUtil.dialog = null;
        }
        super.onDestroy();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PingEvent event) {
        SysApplication sysApplication = SysApplication.getInstance();

        Intent intent = getIntent();

        // Opened From Notification
        if (intent != null && "NOTIFICATION".equals(intent.getAction())) {
            String messageID = intent.getStringExtra("MESSAGE_ID");
            String deeplink = intent.getStringExtra("DEEP_LINK_SCHEME");
            String context = intent.getStringExtra("CONTEXT");
            EventParams videoEvent = new EventParams();
            if (null != messageID) {
                videoEvent.addParam("messageid", messageID);
                intent.removeExtra("MESSAGE_ID");
            }
            if (null != deeplink) {
                videoEvent.addParam("deeplink", deeplink);
                // A notification deeplink replaces any analyticsHelper set earlier by onCreate or
                // Branch.
                DeepLinkBean deepLinkBean = DeepLinkParser.parse(deeplink);
                sysApplication.analyticsHelper = deepLinkBean;
                intent.removeExtra("DEEP_LINK_SCHEME");
            }
            if (null != context) {
                videoEvent.addParam("context", context);
                intent.removeExtra("CONTEXT");
            }
            sysApplication.amplitudeClient.logEvent("Notification", videoEvent);
            intent.setAction(null);
        }
        // Set on every PingEvent, whether it came from no update being due, from choosing later,
        // or from a failed check.
        messageHandled = true;
        proceedIfReady();
    }

    /**
     * Routes once all three flags are set. The official package goes to artist choice when no
     * forum id is saved, then to download when the config is missing. Other builds skip the video
     * for logged-in users. The flags stay true, but routing happens only once, so a later signal,
     * such as configReady set again on resume, does not route again.
     */
    private void proceedIfReady() {
        if (!routed && messageHandled && branchDone && configReady) {
            routed = true;
            if (SysApplication.getInstance().isOfficialPackage) {
                if (UserPrefs.getForumId(SplashActivity.this).isEmpty()) {
                    openArtistChoice();
                } else if (ForumConfigManager.getOfficialAppConfig() == null) {
                    openOfficialDownload();
                } else {
                    finishSplash();
                }
            } else {
                // Logged-in users go straight to finishSplash; others see the video, whose
                // onVideoFinished calls finishSplash.
                if (SysApplication.isLogin) {
                    finishSplash();
                } else {
                    showSplashVideo();
                }
            }
        }
    }

    private void finishSplash() {
        if (videoView != null) {
            videoView.hide();
        }
        // checkServiceTicket always ends in startMainActivity, possibly after a profile request.
        checkServiceTicket();
    }

    private void showSplashVideo() {
        // The check keeps a second call from attaching another overlay.
        if (videoView == null) {
            videoView = new VideoOverlay(this, new VideoListener());
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rlSplash);
            videoView.attach(relativeLayout);
        }
    }

    private class VideoListener implements VideoOverlay.Listener {
        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoFinished() {
            // Also reset in onDestroy, so the full-screen setting does not carry past the splash.
            VideoManager.getInstance().fillScreen = false;
            finishSplash();
        }
    }

    private void openArtistChoice() {
        startActivity(new Intent(this, OfficialChoiceArtistActivity.class));
        finish();
    }

    private void openOfficialDownload() {
        startActivity(new Intent(this, OfficialDownloadActivity.class));
        finish();
    }

    private Runnable proceedRunnable = () -> proceedAfterDelay();

    private void proceedAfterDelay() {
        finishSplash();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with request code 9050 go to the Google session and Facebook's request codes go
        // to its session; other results are ignored here.
        if (requestCode == 9050) {
            SessionManager.getSessionGoogle().handleSignInIntent(data);
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            SessionManager.getSessionFacebook().onActivityResult(requestCode, resultCode, data);
        }
    }
}
