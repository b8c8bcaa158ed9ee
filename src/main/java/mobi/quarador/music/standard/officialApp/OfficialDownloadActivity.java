/*
 * Shows a loading screen that fetches the forum configuration through
 * OfficialDownloadConfigService and animates a progress bar through each stage. After the first
 * layout pass, the progress window is shown and startConfigDownload starts the service. Local
 * broadcasts carrying a stage value then set targetProgress, and animateProgress moves the bar one
 * unit per tick toward it. Reaching 90 opens the icon-change dialog, whose listeners call
 * completeProgress to raise the target to 100. Reaching 100 plays a video overlay, and when it
 * finishes MainActivity opens. The broadcast receiver, the handler runnables and the listener
 * classes all share progress, targetProgress, targetReached and configRequested.
 */
package mobi.quarador.music.standard.officialApp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import quarador.android.a637.R;

import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.UserPrefs;
import mobi.quarador.music.standard.util.extendobject.ProgressWindow;
import mobi.quarador.music.standard.video.VideoOverlay;

public final class OfficialDownloadActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion((byte) 0);
    /**
     * Read from UserPrefs in onCreate and passed to the service as the "forumId" extra.
     */
    private String forumId;
    /**
     * The stop the bar is currently moving to. animateProgress copies targetProgress into it only
     * once the bar has caught up, so a new target takes effect at the next stop.
     */
    private int progress;
    private ProgressWindow progressView;
    /**
     * Null until the bar reaches 100; onResume and onPause forward to it only once it is set.
     */
    private VideoOverlay videoOverlay;
    /**
     * True while no animation chain is running. The receiver starts a new chain only when it is
     * true, so a broadcast that arrives mid-chain just changes the target.
     */
    private boolean targetReached = true;
    /**
     * Set when the service is started and cleared by each non-negative broadcast. While it is set,
     * startConfigDownload returns without starting another request.
     */
    private boolean configRequested;
    /**
     * The value the bar should finally rest at: 30 at start, then each broadcast value, then 100
     * from completeProgress.
     */
    private int targetProgress;
    /**
     * Runs the 50 ms animation ticks; onDestroy clears everything it has pending.
     */
    private Handler handler = new Handler();
    /**
     * Fires after the screen is laid out, so rlDownload exists as the window's anchor. It removes
     * itself so that later layout passes neither re-show the window nor start the download again.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = (ViewTreeObserver.OnGlobalLayoutListener) new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            OfficialDownloadActivity.access$getProgressView$p(OfficialDownloadActivity.this).show(OfficialDownloadActivity.this.findViewById(R.id.rlDownload));
            OfficialDownloadActivity.startConfigDownload(OfficialDownloadActivity.this);
            OfficialDownloadActivity.removeLayoutListener(OfficialDownloadActivity.this);
        }
    };
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing extra reads as 0. Any negative value is treated as a server error and
                // leaves the target unchanged.
                int status = intent.getIntExtra("IntentProcess", 0);
                if (status < 0) {
                    OfficialDownloadActivity.showServerErrorDialog(OfficialDownloadActivity.this);
                    return;
                }
                OfficialDownloadActivity.this.targetProgress = status;
                OfficialDownloadActivity.this.configRequested = false;
                // Example: the bar is idle at 30 with targetReached true. A broadcast of 90 sets
                // the target and starts a chain of 60 ticks, about 3 s. If a chain is already
                // running, only targetProgress changes, and the running chain picks it up at its
                // current stop.
                if (OfficialDownloadActivity.this.targetReached) {
                    OfficialDownloadActivity.this.targetReached = false;
                    OfficialDownloadActivity.this.animateProgress();
                }
            }
        }
    };

    /**
     * Static accessors that let the anonymous classes here and the listener classes in this
     * package reach private members.
     */
    public static final void access$animateProgress(OfficialDownloadActivity officialDownloadActivity) {
        officialDownloadActivity.animateProgress();
    }

    public static final void access$completeProgress(OfficialDownloadActivity officialDownloadActivity) {
        officialDownloadActivity.completeProgress();
    }

    public static final ProgressWindow access$getProgressView$p(OfficialDownloadActivity officialDownloadActivity) {
        return officialDownloadActivity.progressView;
    }

    public static final int access$getProgress$p(OfficialDownloadActivity officialDownloadActivity) {
        return officialDownloadActivity.progress;
    }

    public static final int access$getTargetProgress$p(OfficialDownloadActivity officialDownloadActivity) {
        return officialDownloadActivity.targetProgress;
    }

    public static final boolean access$getTargetReached$p(OfficialDownloadActivity officialDownloadActivity) {
        return officialDownloadActivity.targetReached;
    }

    public static final void removeLayoutListener(OfficialDownloadActivity officialDownloadActivity) {
        View findViewById = officialDownloadActivity.findViewById(R.id.rlDownload);
        findViewById.getViewTreeObserver().removeOnGlobalLayoutListener(officialDownloadActivity.layoutListener);
    }

    public static final void access$resetConfigRequested(OfficialDownloadActivity officialDownloadActivity) {
        officialDownloadActivity.configRequested = false;
    }

    public static final void access$setProgress$p(OfficialDownloadActivity officialDownloadActivity, int i) {
        officialDownloadActivity.progress = i;
    }

    public static final void access$setTargetProgress$p(OfficialDownloadActivity officialDownloadActivity, int i) {
        officialDownloadActivity.targetProgress = i;
    }

    public static final void access$setTargetReached$p(OfficialDownloadActivity officialDownloadActivity, boolean z) {
        officialDownloadActivity.targetReached = z;
    }

    /**
     * Called when the bar stops at 90. A positive icon resource id shows the dialog with deny and
     * accept listeners, and both of them end in completeProgress. An id of 0 or less, or an
     * exception while showing the dialog, goes straight to completeProgress, so the flow still
     * moves on to 100.
     */
    public static final void showIconChangeDialog(OfficialDownloadActivity officialDownloadActivity) {
        SysApplication.getInstance();
        SysApplication.loadForumId();
        SysApplication.getInstance().initSwitches(true);
        DecodedForumConfig officialAppConfig = ForumConfigManager.getOfficialAppConfig();
        String artistName = officialAppConfig.getArtistName();
        String forumIdPrefix = ForumConfigManager.getForumIdPrefix();
        int iconResId = ForumConfigManager.getIconResId();
        if (iconResId > 0) {
            try {
                DialogUtil.showOaIconDialog(officialDownloadActivity, artistName, R.drawable.notzz_icon, iconResId, new IconChangeDenyListener(officialDownloadActivity), new IconChangeListener(officialDownloadActivity, forumIdPrefix));
            } catch (Exception e) {
                officialDownloadActivity.completeProgress();
            }
        } else {
            officialDownloadActivity.completeProgress();
        }
    }

    /**
     * Swaps the spinner and message for an error footer with a retry button; the bar stays where
     * it is.
     */
    public static final void showServerErrorDialog(OfficialDownloadActivity officialDownloadActivity) {
        ProgressWindow progressWindow = officialDownloadActivity.progressView;
        progressWindow.setSpinning(false).setProgressMessage((String) null).setFooterTitle(officialDownloadActivity.getString(R.string.err_feed_upload_server_no_response)).setFooterMessage(officialDownloadActivity.getString(R.string.feed_block_notify)).setButton(officialDownloadActivity.getString(R.string.MigrationTimeoutRetry), (View.OnClickListener) new ServerErrorRetryListener(officialDownloadActivity));
    }

    /**
     * Reached when the bar stops at 100. The overlay covers rlDownload, and
     * DownloadOverlayListener takes over from here.
     */
    public static final void showVideoOverlay(OfficialDownloadActivity officialDownloadActivity) {
        officialDownloadActivity.videoOverlay = new VideoOverlay((Activity) officialDownloadActivity, (VideoOverlay.Listener) new DownloadOverlayListener(officialDownloadActivity));
        VideoOverlay videoOverlay2 = officialDownloadActivity.videoOverlay;
        if (videoOverlay2 != null) {
            videoOverlay2.attach((RelativeLayout) officialDownloadActivity.findViewById(R.id.rlDownload));
        }
    }

    /**
     * With a network connection and no request pending, this resets the bar and starts the service
     * with action "downloadConfig". Without a connection it shows a no-internet footer whose retry
     * button calls back here.
     */
    public static final void startConfigDownload(OfficialDownloadActivity officialDownloadActivity) {
        SysApplication instance = SysApplication.getInstance();
        if (instance.isNetworkConnected()) {
            if (!officialDownloadActivity.configRequested) {
                // Trace: progress 0, target 30. The first tick finds the bar at 0 equal to
                // progress but not to the target, so it copies 30 into progress; 30 ticks of +1
                // then take about 1.5 s.
                officialDownloadActivity.progress = 0;
                officialDownloadActivity.targetProgress = 30;
                officialDownloadActivity.targetReached = false;
                officialDownloadActivity.animateProgress();
                officialDownloadActivity.configRequested = true;
                ProgressWindow progressWindow = officialDownloadActivity.progressView;
                ProgressWindow loadingWindow = progressWindow.setFooterTitle(null).setFooterMessage(null).setButton(null, null).setSpinning(true).setProgressMessage(officialDownloadActivity.getString(R.string.OAAppContentloadingtext));
                // The first tick runs 50 ms later and compares against the bar, so putting the bar
                // at 0 here keeps it level with progress.
                loadingWindow.setProgress(0);
                Intent intent = new Intent(officialDownloadActivity, OfficialDownloadConfigService.class);
                officialDownloadActivity.startService(intent.putExtra("forumId", officialDownloadActivity.forumId).setAction("downloadConfig"));
                return;
            }
            return;
        }
        ProgressWindow progressWindow2 = officialDownloadActivity.progressView;
        progressWindow2.setSpinning(false).setProgressMessage((String) null).setFooterTitle(officialDownloadActivity.getString(R.string.WebstoreReceivedError)).setFooterMessage(officialDownloadActivity.getString(R.string.Live_Streaming_No_Internet)).setButton(officialDownloadActivity.getString(R.string.MigrationTimeoutRetry), (View.OnClickListener) new NoInternetRetryListener(officialDownloadActivity));
    }

    /**
     * finish() removes this screen from the back stack, so Back from MainActivity does not return
     * here.
     */
    public static final void openMainActivity(OfficialDownloadActivity officialDownloadActivity) {
        ProgressWindow progressWindow = officialDownloadActivity.progressView;
        progressWindow.setFooterMessage(officialDownloadActivity.getString(R.string.OAInitWaitLongerMsg));
        officialDownloadActivity.startActivity(new Intent(officialDownloadActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        officialDownloadActivity.finish();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_official_download);
        this.forumId = UserPrefs.getForumId(this);
        // Created before the layout listener can fire, because that listener shows this window.
        this.progressView = new ProgressWindow(this);
        View findViewById = findViewById(R.id.rlDownload);
        findViewById.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is resumed, so a stage broadcast sent
        // while it is paused is not delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadReceiver, new IntentFilter("OfficialDownloadIntent"));
        if (this.videoOverlay != null) {
            VideoOverlay videoOverlay2 = this.videoOverlay;
            if (videoOverlay2 != null) {
                videoOverlay2.resume();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Removing pending ticks stops the animation from touching the progress window after the
        // activity is gone.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        ProgressWindow progressWindow = this.progressView;
        progressWindow.dismiss();
    }

    @Override
    public final void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadReceiver);
        if (this.videoOverlay != null) {
            VideoOverlay videoOverlay2 = this.videoOverlay;
            if (videoOverlay2 != null) {
                videoOverlay2.pause();
            }
        }
    }

    // Steps the shown progress by one every 50 ms toward progress; once there,
    // moves on to targetProgress, and at 90 or 100 opens the next screen.
    private void animateProgress() {
        this.handler.postDelayed((Runnable) new Runnable() {
            @Override
            public final void run() {
                // The bar has reached the current stop.
                if (OfficialDownloadActivity.this.progress == OfficialDownloadActivity.access$getProgressView$p(OfficialDownloadActivity.this).getProgress()) {
                    if (OfficialDownloadActivity.this.progress == OfficialDownloadActivity.this.targetProgress) {
                        // The stop equals the target, so this chain ends. The flag lets the next
                        // broadcast start a new chain. A bar at 90 or 100 triggers the next stage,
                        // and any other value waits for a broadcast.
                        OfficialDownloadActivity.this.targetReached = true;
                        if (OfficialDownloadActivity.access$getProgressView$p(OfficialDownloadActivity.this).getProgress() == 90) {
                            OfficialDownloadActivity.showIconChangeDialog(OfficialDownloadActivity.this);
                            return;
                        } else if (OfficialDownloadActivity.access$getProgressView$p(OfficialDownloadActivity.this).getProgress() == 100) {
                            OfficialDownloadActivity.showVideoOverlay(OfficialDownloadActivity.this);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        // The target moved while the bar was travelling, so the target becomes the
                        // new stop and ticking continues.
                        OfficialDownloadActivity.this.progress = OfficialDownloadActivity.this.targetProgress;
                        OfficialDownloadActivity.access$animateProgress(OfficialDownloadActivity.this);
                    }
                } else if (OfficialDownloadActivity.this.progress > OfficialDownloadActivity.access$getProgressView$p(OfficialDownloadActivity.this).getProgress()) {
                    ProgressWindow progressWindow = OfficialDownloadActivity.access$getProgressView$p(OfficialDownloadActivity.this);
                    progressWindow.setProgress(progressWindow.getProgress() + 1);
                    OfficialDownloadActivity.access$animateProgress(OfficialDownloadActivity.this);
                } else {
                    ProgressWindow progressWindow2 = OfficialDownloadActivity.access$getProgressView$p(OfficialDownloadActivity.this);
                    progressWindow2.setProgress(progressWindow2.getProgress() - 1);
                    OfficialDownloadActivity.access$animateProgress(OfficialDownloadActivity.this);
                }
            }
        }, 50);
    }

    /**
     * Used once the icon question is answered. With the bar idle at 90, the first tick moves the
     * stop to 100, ten ticks reach it and one more opens the overlay, about 0.6 s in all.
     */
    private void completeProgress() {
        this.targetProgress = 100;
        animateProgress();
    }
}
