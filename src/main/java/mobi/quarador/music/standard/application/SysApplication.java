/*
 * Serves as the process-wide Application object. Its onCreate stores the singleton and context in
 * statics and registers lifecycle callbacks that count started activities, posting an ongoing
 * playback notification when the last one stops. It then wires up image loaders, SDKs, managers
 * and view models, and starts analytics along a path chosen by the package type. Afterwards, other
 * code reaches it through getInstance() as a shared store. It holds login, artist and subscription
 * flags cached from default shared preferences, limits and promotion checks derived from
 * RemoteConfigHolder.config, and a per-feed SuperStarBean cache. It also builds a cached OkHttp
 * client and Gson converter that add custom request headers. Most getters read
 * RemoteConfigHolder.config directly, so that config must be populated before they are called.
 */
package mobi.quarador.music.standard.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.milevio.SessionInfo;
import com.milevio.UserProfile;
import com.talmetec.tracking.TrackingCenter;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.accountkit.AccountKit;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializer;

import quarador.android.a637.R;

import io.swagger.client.billing.model.BillingProductDetail;
import io.swagger.client.device.model.DeviceCreateOrUpdateOwnDeviceResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import mobi.quarador.music.content.DynamicConfigSwitch;
import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.data.album.AlbumManager;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.api.FeedApiCallbackA;
import mobi.quarador.music.api.SuccessCallback;
import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.config.PromotionConfig;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.config.StoreConfig;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.architecture.CreditViewModel;
import mobi.quarador.music.standard.architecture.FanFeedListViewModel;
import mobi.quarador.music.standard.architecture.FeedPostsViewModel;
import mobi.quarador.music.standard.architecture.HideFansViewModel;
import mobi.quarador.music.standard.architecture.PlayMusicViewModel;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.ActionEvent;
import mobi.quarador.music.standard.event.MessageEvent;
import mobi.quarador.music.standard.event.ToggleEvent;
import mobi.quarador.music.standard.event.TypedEvent;
import mobi.quarador.music.standard.event2.EventQueue;
import mobi.quarador.music.standard.event2.FlushTimer;
import mobi.quarador.music.standard.session.SessionTracker;
import mobi.quarador.music.standard.model.PurchaseBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.officialApp.OfficialDownloadConfigService;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.service.PreLaunchService;
import mobi.quarador.music.standard.spotify.SpotifyController;
import mobi.quarador.music.standard.util.AESDecrypt;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.AppSettings;
import mobi.quarador.music.standard.util.FeedTranslator;
import mobi.quarador.music.standard.util.FileUtil;
import mobi.quarador.music.standard.util.ForegroundTracker;
import mobi.quarador.music.standard.util.MusicPlayer;
import mobi.quarador.music.standard.util.NetworkTypeUtils;
import mobi.quarador.music.standard.util.NotificationHelper;
import mobi.quarador.music.standard.util.UserPrefs;
import mobi.quarador.music.standard.util.audio.AudioHelper;
import mobi.quarador.music.standard.util.deeplink.DeepLinkBean;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.video.VideoManager;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements both Google API client callback interfaces so that connectGoogleClient can register
 * the application itself. onConnected then copies age and gender from the signed-in person into
 * the profile and preferences.
 */
public class SysApplication extends MultiDexApplication implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Autoplay choices read in initSwitches from stored preferences, with defaults taken from the
     * remote misc config.
     */
    public static boolean switchPlayOnStart;
    public static boolean switchVideoPlayOnStart;
    /**
     * Restored from the "userId" preference in onCreate; 0 when nothing is stored.
     */
    public static long userId;
    public static String account;
    public static String sharedTitle;
    public static String sharedMessage;

    static final String TAG = "SysApplication";
    /**
     * Assigned as the first step of onCreate; getInstance() and every static helper that uses it
     * see null before that.
     */
    private static SysApplication instance;

    private static Context appContext;
    /**
     * Static and null-checked in onCreate, so the ImageLoader singleton is initialised at most
     * once per process.
     */
    private static ImageLoaderConfiguration imageLoaderConfig;
    /**
     * Read from "switch_all_notification" in onCreate, defaulting to true.
     */
    public static boolean switchAllNotification;
    /**
     * Shared client returned by getApiClient while the requested forum id and the stored sub
     * platform still equal cachedForumKey and cachedPlatformKey.
     */
    private static OkHttpClient okHttpClient;
    /**
     * Built lazily by getGsonConverterFactory and reused afterwards.
     */
    private static GsonConverterFactory gsonConverterFactory;
    /**
     * Created in onCreate from the asset whose path is the font_type string.
     */
    public static Typeface appTypeface;
    /**
     * Pixel size of the default display, measured once in onCreate; used as the target size for
     * the background bitmap.
     */
    public int screenWidth, screenHeight;
    /**
     * True only for the one package name compared in onCreate; it selects the analytics, config
     * and notification paths and the "OA" or "FanClubApp" sub platform.
     */
    public boolean isOfficialPackage;
    public PurchaseBean currentPromotion;
    public int promotionIndex;
    public List<PurchaseBean> promotionList;
    public List<BillingProductDetail> billingProductDetails;
    public long lastRefreshTime;
    public String promotionLink;
    public String promotionName;
    /**
     * The UserProfile singleton, stored by initAnalytics and returned by getConfig; null until
     * initAnalytics has run.
     */
    private UserProfile config;
    public static String sharedLink;
    /**
     * Downsampled cover_bg decoded once in onCreate and shared by every view handed to
     * setBackgroundBitmap.
     */
    private Bitmap backgroundBitmap;
    /**
     * Created only when connectGoogleClient needs the gender or age; onConnected reads the current
     * person through it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Number of activities between onStart and onStop. A change from 0 to 1 marks the app coming
     * to the foreground, and a change from 1 to 0 marks it leaving.
     */
    int activityStartCount;
    /**
     * Forum id and sub platform that the static okHttpClient was built with; both must match for
     * getApiClient to reuse it.
     */
    private String cachedForumKey;
    private String cachedPlatformKey;
    /**
     * Boolean caches such as this one use null to mean not yet read from storage; the first getter
     * call loads and keeps the value.
     */
    private Boolean isFirstLaunchFlag;
    /**
     * Null until isArtistFlag or isArtistLoggedIn reads the "isArtist" preference; setArtistStatus
     * overwrites it directly.
     */
    private Boolean isArtist;
    /**
     * Both option sets are built on first request and then reused.
     */
    private DisplayImageOptions normalImageOptions;
    private DisplayImageOptions avatarImageOptions;
    /**
     * Loaded lazily from the JSON string stored under "fanFeedHideIds"; stays null while nothing
     * is stored.
     */
    private List<Long> fanFeedHideIds;
    private Boolean isFirstLikeNotice;
    public AppSettings preferenceHelper;
    public Map<String, Drawable> drawableCache;
    public SessionTracker imageLoaderHelper;
    public DeepLinkBean analyticsHelper;
    public TrackingCenter amplitudeClient;
    /**
     * Mirrors the "isLogin" preference. onCreate and initAnalytics read it, and setLoginStatus
     * writes both the preference and this field.
     */
    public static boolean isLogin;
    public static String amplitudeApiKey;
    /**
     * Empty until onCreate derives it from the package name; loadForumId may replace it with the
     * official config's forum id.
     */
    public static String forumId = "";
    public boolean optionEnabled;
    /**
     * Set by initSwitches when the remote misc config has enableMusicTab equal to 0; shouldShowAds
     * and isHideMusicPlayer depend on it.
     */
    public boolean isLowDataMode;
    /**
     * Consumed once by runPendingLoginSuccess, which clears it after calling it.
     */
    public LoginListener loginCallback;
    public CreditViewModel creditViewModel;
    public PlayMusicViewModel playMusicViewModel;
    public FeedPostsViewModel feedPostsViewModel;
    public FanFeedListViewModel fanFeedListViewModel;
    public HideFansViewModel hideFansViewModel;
    /**
     * Updated each time an activity resumes.
     */
    public Activity currentActivity;
    /**
     * addActivity appends here.
     */
    public List<Activity> activities = new LinkedList<>();

    public boolean startupHandled = false;

    public boolean homeLoaded = false;

    /**
     * Guards startPreLaunchService so the service is started at most once for this application
     * object.
     */
    private boolean preLaunchStarted = false;

    public boolean promptShown = false;

    public boolean isPromoForced = false;

    /**
     * Created while the application object is being constructed on the main thread, so posted work
     * such as the no-internet toast runs there.
     */
    private Handler mainHandler = new Handler();

    /**
     * A value of -1 means the status has not been read yet. After the first read it holds the
     * stored value, where only 1 counts as subscribed.
     */
    public int subscriptionStatus = -1;

    public boolean musicPaused;
    public boolean launchPending;
    public boolean playbackStopped;
    public boolean skipForegroundRefresh;
    public boolean appBeginLogged;
    public static String amplitudeDeviceId;
    public static String amplitudeUserId;
    public long lastActionId;
    private boolean pendingCommentOpen;

    /**
     * Null until setShowActionDot is called.
     */
    public Boolean showActionDot = null;
    /**
     * Keyed by buildFeedKey. Each value maps a superstar id to its cached SuperStarBean for one
     * feed.
     */
    private Map<String, LongSparseArray<SuperStarBean>> feedLongSparseArrays = new HashMap<>();
    public static SysApplication getInstance() {
        return instance;
    }

    /**
     * Smaller side of the measured screen; for example, 1080 x 1920 gives 1080.
     */
    public final int getMinScreenSize() {
        return Math.min(this.screenWidth, this.screenHeight);
    }

    public final int getScreenWidth() {
        return this.screenWidth;
    }

    public final CreditViewModel getCreditViewModel() {
        return this.creditViewModel;
    }

    public final HideFansViewModel getHideFansViewModel() {
        return this.hideFansViewModel;
    }

    /**
     * MultiDex.install runs here, before onCreate, so that classes in secondary dex files can be
     * loaded during onCreate.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    public static Context getAppContext() {
        return SysApplication.appContext;
    }

    /**
     * True when the current configuration lays out views right to left.
     */
    public final boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }



    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        // These two statics are set before anything else because later steps rely on them. The
        // lifecycle callbacks call getInstance(), clearExternalCaches uses getAppContext(), and
        // getDeviceUuid() reads appContext.
        SysApplication.instance = this;
        SysApplication.appContext = getApplicationContext();
        // Exact string comparison; every other package name is treated as a fan club build.
        this.isOfficialPackage = getPackageName().equals("quarador.android.f100");
        // The forum id is the text after the last dot of the package name. For example,
        // "quarador.android.f100" gives "f100". With no dot, lastIndexOf returns -1 and the
        // whole name is used. loadForumId may replace this value later.
        SysApplication.forumId = getPackageName().substring(getPackageName().lastIndexOf(".") + 1);


        // These callbacks live for the whole process and keep activityStartCount and
        // currentActivity current.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override // android.app.Application.ActivityLifecycleCallbacks
            public final void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public final void onActivityStarted(Activity activity) {
                SysApplication.this.activityStartCount++;
                // The first start after every activity had stopped means the app is back in front.
                // It sends a CLOSEACTIVE broadcast carrying this package name and removes the
                // background notification.
                if (SysApplication.this.activityStartCount == 1) {
                    Intent localIntent = new Intent("mobi.quarador.music.standard.CLOSEACTIVE").
                            putExtra("mobi.quarador.music.standard.CLOSEACTIVE", getInstance().getPackageName());
                    SysApplication.this.sendBroadcast(localIntent);
                    NotificationHelper.getInstance().cancelNotification();
                }
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public final void onActivityResumed(Activity activity) {
                new StringBuilder("ActivityLifeCycle - onActivityResumed - activity: ").append(activity);
                // Later code reads this through getCurrentActivity to reach the visible screen.
                SysApplication.this.currentActivity = activity;
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public final void onActivityPaused(Activity activity) {
                new StringBuilder("ActivityLifeCycle - onActivityPaused - activity: ").append(activity);

            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public final void onActivityStopped(Activity activity) {
                SysApplication.this.activityStartCount--;
                // When the count reaches 0, no activity is started, so an ongoing notification
                // with playback controls stands in for the UI.
                if (SysApplication.this.activityStartCount == 0) {
                    NotificationHelper notiHelper = NotificationHelper.getInstance();

                    // The background notification is only shown when neither low data mode nor ads apply
                    if (getInstance().shouldShowAds()) return;
                    // In the official package the notification also needs a stored forum id and an
                    // official app config with a legacy dynamic config; if any is missing, nothing
                    // is posted.
                    if ((getInstance().isOfficialPackage)) {
                        if (UserPrefs.getForumId(SysApplication.getAppContext()).isEmpty()
                                || (ForumConfigManager.getOfficialAppConfig() == null)
                                || (ForumConfigManager.getOfficialAppConfig().getLegacyDynamicConfig() == null)) {
                            return;
                        }
                    }
                    notiHelper.notificationShown = true;
                    // The small icon depends on the API level: background_icon from API 21 and
                    // notzz_icon below it.
                    NotificationHelper.notificationBuilder.setSmallIcon(Build.VERSION.SDK_INT >= 21 ? R.drawable.background_icon : R.drawable.notzz_icon);
                    Intent intent = new Intent(SysApplication.getAppContext(), MainActivity.class);
                    // Request code 1 with FLAG_UPDATE_CURRENT keeps reusing one PendingIntent that
                    // reopens MainActivity, updating its extras on each call.
                    PendingIntent pIntent = PendingIntent.getActivity(SysApplication.getAppContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationHelper.notificationBuilder.setContentIntent(pIntent).setOngoing(true);
                    // The notification is built first. The custom remoteViews, carrying play state
                    // and artist image, is attached afterwards through notification.contentView,
                    // so the edits below still appear.
                    Notification notification = NotificationHelper.notificationBuilder.build();
                    // The play button shows the pause icon while playMusicViewModel reports
                    // playback, and the play icon otherwise.
                    boolean playing = getInstance().playMusicViewModel.isPlaying();
                    NotificationHelper.remoteViews.setInt(R.id.notifyNormalPlay, "setImageResource", playing ? R.drawable.noti_pause : R.drawable.noti_play);
                    NotificationHelper.remoteViews.setImageViewBitmap(R.id.notifyNormalImage, OfficialImages.Loader.getRoundedArtistBitmap(getAppContext()));
                    // With the Spotify player, the button is set again from SpotifyController's
                    // own playing flag, overriding the value above. Other players get the previous
                    // button made visible instead.
                    if (MusicService.getCurrentPlayer() == MusicService.PlayerType.SPOTIFY) {
                        if (SpotifyController.getDefault().playing) {
                            NotificationHelper.remoteViews.setInt(R.id.notifyNormalPlay, "setImageResource", R.drawable.noti_pause);
                        } else {
                            NotificationHelper.remoteViews.setInt(R.id.notifyNormalPlay, "setImageResource", R.drawable.noti_play);
                        }
                    } else {
                        NotificationHelper.remoteViews.setViewVisibility(R.id.notifyNormalPrevious, View.VISIBLE);
                    }
                    notification.contentView = NotificationHelper.remoteViews;
                    NotificationHelper.setClickIntents();
                    notiHelper.notificationManager = (NotificationManager) SysApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Uses notification id 1, so each post replaces the previous ongoing
                    // notification instead of adding another.
                    notiHelper.notificationManager.notify(1, notification);
                }
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public final void onActivityDestroyed(Activity activity) {
                new StringBuilder("ActivityLifeCycle - onActivityDestroyed - activity: ").append(activity);
                // Only the destruction of MainActivity removes the notification; other activities
                // leave it in place.
                if (activity instanceof MainActivity) {
                    NotificationHelper.getInstance().cancelNotification();
                }
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
        });

        // The managers below receive the application context before anything else in onCreate uses
        // them; several are created here when their static instance is still null.
        EnvManager.initialize();
        if (AccountHelper.instance == null) {
            AccountHelper.instance = new AccountHelper();
        }
        AccountHelper.instance.context = getApplicationContext();


        Fresco.initialize(this);
        FacebookSdk.sdkInitialize(getApplicationContext());

        AppEventsLogger.activateApp(this);

        this.imageLoaderHelper = new SessionTracker();

        // Loaded once and shared through the static appTypeface.
        appTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_type));


        Context context = getApplicationContext();
        if (imageLoaderConfig == null) {
            // The disk cache holds 50 * 1024 * 1024 bytes (50 MB) under MD5 file names. LIFO
            // ordering loads the most recently requested images first, and only one size of each
            // image is kept in memory.
            imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            ImageLoader.getInstance().init(imageLoaderConfig);
        }

        // The screen must be measured before decodeSampledCoverBitmap, which uses the width and
        // height as its target size.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        this.backgroundBitmap = decodeSampledCoverBitmap(this, this.screenWidth, this.screenHeight);
        // Deletes the native_cache_image and native_video folders under external files storage on
        // every launch.
        SysApplication.clearExternalCaches();


        DynamicConfigSwitch.getInstance().init(this);

        if (AlbumManager.instance == null) {
            AlbumManager.instance = new AlbumManager();
        }
        AlbumManager.instance.context = getApplicationContext();

        PlaylistManager.getInstance().context = getApplicationContext();

        ServerContentManager.getInstance().context = getApplicationContext();
        ServerContentManager.getInstance().register();

        if (ForegroundTracker.instance == null) {
            ForegroundTracker.instance = new ForegroundTracker();
        }
        ForegroundTracker.instance.context = getApplicationContext();
        AESDecrypt.getOrCreateInstance().context = getApplicationContext();
        // init must run before initControls on the same MusicPlayer singleton.
        MusicPlayer.getInstance().init(this);
        MusicPlayer.getInstance().initControls();
        if (EventQueue.instance == null) {
            EventQueue.instance = new EventQueue();
        }
        // The queue is initialised and its limits loaded before the flush timer starts draining
        // it.
        EventQueue.instance.init(this);
        EventQueue.instance.loadLimits();
        // The flush timer sends the queued events every interval, in the background too.
        FlushTimer.getInstance().start();
        VideoManager.obtain().setContext(this);

        SpotifyController.getInstance();

        // preferenceHelper must be set before initAnalytics runs, because initAnalytics reads
        // preferenceHelper.preferences.
        this.preferenceHelper = AppSettings.getInstance(getApplicationContext());
        ApiManager.getInstance();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Login state and user id come back from the default preferences; with nothing stored, the
        // user starts logged out with userId 0.
        SysApplication.isLogin = sp.getBoolean("isLogin", false);
        SysApplication.switchAllNotification = sp.getBoolean("switch_all_notification", true);
        SysApplication.userId = sp.getLong("userId", 0);
        SysApplication.account = AccountHelper.instance.getUserAccount();

        new StringBuilder("initStatus: isLogin = ").append(SysApplication.isLogin);
        new StringBuilder("initStatus: userId = ").append(SysApplication.userId);
        new StringBuilder("initStatus: account = ").append(SysApplication.account);

        // Resets ForegroundTracker to a foreground state with no visible activities counted and
        // points it at this application.
        ForegroundTracker foregroundTracker = ForegroundTracker.instance;
        foregroundTracker.app = (SysApplication) foregroundTracker.context.getApplicationContext();
        foregroundTracker.lastForegroundState = true;
        foregroundTracker.visibleActivityCount = 0;
        // Each view model takes this application and is created before the analytics and switch
        // setup below.
        creditViewModel = new CreditViewModel(this);
        playMusicViewModel = new PlayMusicViewModel(this);
        feedPostsViewModel = new FeedPostsViewModel(this);
        fanFeedListViewModel = new FanFeedListViewModel(this);
        hideFansViewModel = new HideFansViewModel(this);
        // In the official package, a legacy cloud config request starts asynchronously. If an
        // official config is already cached, the forum id is taken from it before analytics start,
        // then the switches are read and the forum config refreshed. Otherwise analytics start
        // under the app name.
        if (isOfficialPackage) {
            ApiManager apiManager = ApiManager.getInstance();
            apiManager.getInfoService().getLegacyCloudConfig(new FeedApiCallbackA(apiManager));

            if (ForumConfigManager.getOfficialAppConfig() != null) {
                loadForumId();
                initAnalytics(SysApplication.forumId);
                initSwitches(false);
                OfficialDownloadConfigService.OfficialConfigUtils.refreshForumConfig(UserPrefs.getForumId(this), ForumConfigManager.getOfficialAppConfig().getUpdatedAt());
            } else {
                initAnalytics(getString(R.string.app_name));
            }
        } else {
            // Other packages delete config.txt and use forumId for analytics only when it is
            // longer than 4 characters. For example, "f100" has exactly 4, so the app name is used
            // instead.
            getInstance().deleteFile("config.txt");
            initAnalytics(SysApplication.forumId.length() > 4 ? SysApplication.forumId : getString(R.string.app_name));
            if (ForumConfigManager.getOfficialAppConfig() != null) {
                initSwitches(false);
                OfficialDownloadConfigService.OfficialConfigUtils.refreshForumConfig(forumId, ForumConfigManager.getOfficialAppConfig().getUpdatedAt());
            }
        }

        // Branch is set up when either key resource holds more than its bare prefix. Test mode is
        // enabled only when getReleaseSuffix returns text.
        if (!getString(R.string.branch_io_key).equals("key_live_") || !getString(R.string.branch_io_key_test).equals("key_test_")) {
            if (!TextUtils.isEmpty(getReleaseSuffix())) {
                io.branch.referral.Branch.enableTestMode();
            }

            io.branch.referral.Branch.enableLogging();
            io.branch.referral.Branch.getAutoInstance(this);
        }
    }

    /**
     * Creates a throwaway EGL display, a 64 x 64 pbuffer surface and an OpenGL ES 1 context only
     * to query GL_MAX_TEXTURE_SIZE, because glGetIntegerv needs a current context. All of them are
     * released before returning. The result is 1024 when the query yields 0 or any step throws.
     */
    @SuppressWarnings("deprecation")
    public static int getMaxTextureSize() {
        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();

            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            // Receives the EGL major and minor version, which are not used afterwards.
            egl.eglInitialize(display, version);

            int[] configAttributes = {
                    EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                    EGL10.EGL_LEVEL, 0,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL10.EGL_NONE
            };

            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfig = new int[1];
            // Only one matching config is requested, and configs[0] is used as returned.
            egl.eglChooseConfig(display, configAttributes, configs, 1, numConfig);
            EGLConfig config = configs[0];

            int[] surfAttr = {
                    EGL10.EGL_WIDTH, 64,
                    EGL10.EGL_HEIGHT, 64,
                    EGL10.EGL_NONE
            };

            EGLSurface surf = egl.eglCreatePbufferSurface(display, config, surfAttr);

            final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
            int[] ctxAttrib = {
                    EGL_CONTEXT_CLIENT_VERSION, 1,
                    EGL10.EGL_NONE
            };

            EGLContext ctx = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, ctxAttrib);

            // The context has to be current on this thread for the GL query below to return a
            // value.
            egl.eglMakeCurrent(display, surf, surf, ctx);

            int[] maxSize = new int[1];

            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

            // Unbinds first, then destroys the surface and context and terminates the display, so
            // no EGL objects outlive the call.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surf);
            egl.eglDestroyContext(display, ctx);
            egl.eglTerminate(display);
            if (maxSize[0] == 0) {
                maxSize[0] = 1024;
            }
            return maxSize[0];
        } catch (Exception e) {
            return 1024;
        }
    }

    /**
     * Any failure, including an unreadable directory listing, is caught and printed, so startup
     * continues.
     */
    private static void clearExternalCaches() {
        try {
            File dir = SysApplication.getAppContext().getExternalFilesDir(null);
            if (dir != null) {
                for (File child : dir.listFiles()) {
                    // Only directories are removed, and their names are compared without regard to
                    // case.
                    if (child.isDirectory() && ((child.getName().equalsIgnoreCase("native_cache_image")) || child.getName().equalsIgnoreCase("native_video"))) {
                        FileUtil.deleteRecursively(child);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves forumId unchanged when no official app config is cached.
     */
    public static void loadForumId() {
        if (ForumConfigManager.getOfficialAppConfig() != null) {
            SysApplication.forumId = ForumConfigManager.getOfficialAppConfig().getForumId();
        }
    }

    /**
     * Stored user choices win. When a key is absent, the default comes from the remote misc
     * config, where any nonzero value means on. This must run after initAnalytics, because it
     * starts a session on amplitudeClient, which initAnalytics creates. With isStart set, the
     * profile's appId is also reset to forumId.
     */
    public final void initSwitches(final boolean isStart) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SysApplication.switchPlayOnStart = sp.getBoolean("switch_music_play_on_start_2", RemoteConfigHolder.config.misc.autoPlayMusic != 0);
        SysApplication.switchVideoPlayOnStart = sp.getBoolean("switch_video_play_on_start", RemoteConfigHolder.config.misc.autoPlayVideo != 0);
        new StringBuilder("initStatus: switchAllNotification = ").append(SysApplication.switchAllNotification);
        new StringBuilder("initStatus: switchPlayOnStart = ").append(SysApplication.switchPlayOnStart);
        new StringBuilder("initStatus: switchVideoPlayOnStart = ").append(SysApplication.switchVideoPlayOnStart);
        // Low data mode follows the remote config each time this runs, not a stored preference.
        isLowDataMode = RemoteConfigHolder.config.misc.enableMusicTab == 0;

        UserProfile.getInstance().musicAuto = SysApplication.switchPlayOnStart;
        if (isStart) {
            UserProfile.getInstance().appId = SysApplication.forumId;
        }
        instance.amplitudeClient.startSession();
    }

    /**
     * Fills the UserProfile singleton with device, network, playback and login details. It then
     * creates amplitudeClient from a SessionInfo holding the production key string and the device
     * uuid.
     */
    private void initAnalytics(final String appId) {
        this.config = UserProfile.getInstance();

        // The video and notification switches default to true here when no value is stored.
        SharedPreferences sp = preferenceHelper.preferences;


        this.config.appId = appId;
        this.config.deviceUdid = getDeviceUuid();
        this.config.subscriber = isSubscribed();
        this.config.networkType = NetworkTypeUtils.getNetworkTypeName();
        this.config.spotify = SpotifyController.getDefault().isSpotifyInstalled();
        this.config.mute = AudioHelper.getInstance().isSilentMode(this);


        this.config.videoAuto = sp.getBoolean("switch_video_play_on_start", true);
        this.config.notification = sp.getBoolean("switch_all_notification", true);

        // Re-reads login from the default preferences, so the profile reflects the stored state
        // even if the static was changed.
        SysApplication.isLogin = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isLogin", false);
        this.config.admin = UserPrefs.isAdmin(getApplicationContext());
        this.config.verified = SysApplication.isLogin;
        this.config.subPlatform = isOfficialPackage ? "OA" : "FanClubApp";
        this.config.googlePlay = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Member, gender, age and name details are filled only for a logged-in user; otherwise
        // they keep whatever the profile already held.
        if (SysApplication.isLogin) {
            this.config.setGender(UserPrefs.getGender(getApplicationContext()));
            this.config.setAge(UserPrefs.getAge(getApplicationContext()));
            this.config.memberCode = AccountHelper.instance.getUserAccount();
            this.config.memberId = UserPrefs.getMemberId(getApplicationContext());
            this.config.displayName = getMyNickName();

            this.config.userId = String.valueOf(sp.getLong("userId", 0));

            // A current Facebook token wins, then an AccountKit token, and either one is saved as
            // the new stored source. Without both, the previously stored source is used.
            if (AccessToken.getCurrentAccessToken() != null) {
                this.config.authSource = "Facebook";
                UserPrefs.setAuthSource(getApplicationContext(), "Facebook");
            } else if (AccountKit.getCurrentAccessToken() != null) {
                this.config.authSource = "Phone";
                UserPrefs.setAuthSource(getApplicationContext(), "Phone");
            } else {
                this.config.authSource = UserPrefs.getAuthSource(getApplicationContext());
            }

            // Gender and age lookups start only for the Facebook and Google sources; other sources
            // keep the stored values.
            if (this.config.authSource.equalsIgnoreCase("Facebook")) {
                fetchFacebookGender();
            } else if (config.authSource.equalsIgnoreCase("Google")) {
                connectGoogleClient();
            }
        }
        amplitudeApiKey = getString(R.string.amplitude_api_key_prod);
        SessionInfo si = SessionInfo.getInstance();
        si.token = amplitudeApiKey;
        si.sessionKey = getDeviceUuid();
        this.amplitudeClient = TrackingCenter.init(this, si);
    }

    /**
     * Runs only while the stored gender or age is "UNKNOWN". It asks the Graph API asynchronously
     * for gender and age_range; on success only gender is read and stored, and the profile takes
     * it back from UserPrefs.
     */
    private void fetchFacebookGender() {

        if (UserPrefs.getGender(getApplicationContext()).equalsIgnoreCase("UNKNOWN") || UserPrefs.getAge(getApplicationContext()).equalsIgnoreCase("UNKNOWN")) {
            GraphRequest _request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public final void onCompleted(JSONObject object, GraphResponse response) {
                    if (response.getError() == null) {
                        String gender = object.optString("gender");
                        UserPrefs.setGender(getApplicationContext(), gender);
                        SysApplication.this.config.setGender(UserPrefs.getGender(getApplicationContext()));
                    }

                }
            });

            Bundle params = new Bundle();
            params.putString("fields", "gender,age_range");
            _request.setParameters(params);
            _request.executeAsync();
        }

    }

    /**
     * Runs under the same "UNKNOWN" condition as fetchFacebookGender. It builds a client with the
     * Plus API and login scope and connects; results arrive in onConnected, while failures reach
     * the empty onConnectionFailed.
     */
    private void connectGoogleClient() {
        if (UserPrefs.getGender(getApplicationContext()).equalsIgnoreCase("UNKNOWN") || UserPrefs.getAge(getApplicationContext()).equalsIgnoreCase("UNKNOWN")) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .build();
            googleApiClient.connect();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onTerminate() {
        // Also removes the ongoing playback notification.
        super.onTerminate();
        NotificationHelper.getInstance().cancelNotification();
    }

    /**
     * The package name is added as a category on the intent that starts PreLaunchService.
     */
    public final void startPreLaunchService() {
        if (!this.preLaunchStarted) {
            this.preLaunchStarted = true;

            Intent intent = new Intent(this, PreLaunchService.class);
            intent.addCategory(this.getPackageName());
            this.startService(intent);
        }
    }

    /**
     * Asks MusicService to move on to the next song, as the notification's next button does.
     */
    public static void switchToNextSong() {
        // Uses the static instance, so it works only after onCreate has run.
        instance.startService(new Intent(instance, MusicService.class).setAction("mobi.quarador.music.standard.CHANGE_NEXT"));
    }

    /**
     * Kept only in memory, so the flag is lost when the process ends.
     */
    public final boolean hasPendingCommentOpen() {
        return pendingCommentOpen;
    }

    public final void setPendingCommentOpen(boolean pending) {
        pendingCommentOpen = pending;
    }

    /**
     * Whether the user is logged in; if not and openLogin is set, the login screen is opened.
     */
    public final boolean checkLoginState(boolean openLogin) {
        // The returned value is the state before any login screen opens, so callers see false and
        // must wait for the login flow.
        if (!isLogin && openLogin) {
            mobi.quarador.music.standard.util.SessionManager.startLoginActivity(ApiManager.LoginType2.TYPE_NONE);
        }
        return isLogin;
    }

    /**
     * The boost acceleration from the remote feed config (boost_accelerate); 2 when it has none.
     */
    public static int getBoostSpeed() {
        Integer speed = RemoteConfigHolder.config.feed.boostAccelerate;
        // Zero or negative values also fall back to 2; for example, 0 gives 2 and 5 gives 5.
        return speed == null || speed <= 0 ? 2 : speed;
    }

    public final void addActivity(final Activity activity) {
        this.activities.add(activity);
    }


    /**
     * Makes two passes over the raw cover_bg resource. The first decodes bounds only to learn the
     * source size; the second reopens the stream, because the first was consumed and closed, and
     * decodes at a sample size derived from that size.
     */
    private static Bitmap decodeSampledCoverBitmap(Context context, float destWidth, float destHeight) {
        new StringBuilder("getBitmapFromLocal - destWidth: ").append(destWidth).append(", destHeight: ").append(destHeight);

        InputStream inputStream = context.getResources().openRawResource(R.drawable.cover_bg);
        BitmapFactory.Options options = new BitmapFactory.Options();

        int inSampleSize = 1;
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "getBitmapFromLocal - IOException: " + e);
        }
        inputStream = context.getResources().openRawResource(R.drawable.cover_bg);

        float srcWidth = options.outWidth;
        float srcHeight = options.outHeight;
        new StringBuilder("getBitmapFromLocal - srcWidth: ").append(srcWidth).append(", srcHeight: ").append(srcHeight);

        // The shorter source side is compared with the matching target side: a landscape source
        // compares heights, otherwise widths. For example, 2160 x 3840 on a 1080 x 1920 screen
        // gives round(2160 / 1080) = 2. A ratio that rounds to 1, such as 1200 x 2000 against 1080
        // x 1920, is raised to 4.
        if (srcHeight > destHeight || srcWidth > destWidth) {
            if (srcWidth > srcHeight) {
                inSampleSize = Math.round(srcHeight / destHeight);
            } else {
                inSampleSize = Math.round(srcWidth / destWidth);
            }

            if (inSampleSize == 1) {
                inSampleSize = 4;
            }
        }
        // New options are created so that inJustDecodeBounds is false for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "getBitmapFromLocal - IOException: " + e);
            }
        }
    }

    /**
     * Counts any active network as connected; it does not check whether that network reaches the
     * internet.
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * The toast is posted to mainHandler, so callers on any thread can request it; the connection
     * state is returned in either case.
     */
    public final boolean showNoInternetIfNeeded(boolean showToast) {
        boolean isNetworkConnected = isNetworkConnected();
        if (!isNetworkConnected && showToast) {
            mainHandler.post(() -> showNoInternetToast());
        }
        return isNetworkConnected;
    }

    private void showNoInternetToast() {
        ToastUtil.makeToastFromResource(this, R.string.err_no_internet, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // Without a current person, nothing is stored and no session is started.
        Person person = Plus.PeopleApi.getCurrentPerson(this.googleApiClient);
        if (person != null) {
            Context context = getApplicationContext();
            Person.AgeRange ageRange = person.getAgeRange();
            if (ageRange != null) {
                int age = ageRange.getMin();
                int maxAge = ageRange.getMax();
                // The midpoint is used when both ends are positive; for example, 18 and 24 give
                // 21. A missing minimum gives the maximum, such as 0 and 17 giving 17. A missing
                // maximum keeps the minimum, such as 21 and 0 giving 21.
                if (age > 0 && maxAge > 0) {
                    age = (maxAge + age) / 2;
                } else if (age <= 0) {
                    age = maxAge;
                }
                UserProfile.getInstance().setAge(String.valueOf(age));
                UserPrefs.setAge(context, String.valueOf(age));
            }

            int gender = person.getGender();
            // Gender code 0 becomes "male", 1 becomes "female", and any other code becomes
            // "other". Each is written to both the profile and preferences.
            if (gender == 0) {
                UserProfile.getInstance().setGender("male");
                UserPrefs.setGender(context, "male");
            } else if (gender == 1) {
                UserProfile.getInstance().setGender("female");
                UserPrefs.setGender(context, "female");
            } else {
                UserProfile.getInstance().setGender("other");
                UserPrefs.setGender(context, "other");
            }

            // A new session starts once the profile holds the new age and gender.
            this.amplitudeClient.startSession();
        }
    }

    /**
     * Built once and reused. It caches on disk only, decodes as RGB_565 at 2 bytes per pixel
     * instead of 4, subsamples by an integer factor to fit the view, and respects EXIF
     * orientation.
     */
    public final DisplayImageOptions getNormalImageOptions() {
        if (this.normalImageOptions == null) {
            DisplayImageOptions.Builder cfg = new DisplayImageOptions.Builder();
            cfg.cacheInMemory(false);
            cfg.cacheOnDisk(true);
            cfg.resetViewBeforeLoading(true);
            cfg.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT);
            cfg.considerExifParams(true);
            this.normalImageOptions = cfg.bitmapConfig(Bitmap.Config.RGB_565).build();
        }
        return this.normalImageOptions;
    }

    /**
     * Same settings as the normal options, plus a RoundedBitmapDisplayer with a 360-pixel corner
     * radius. default_avatar is shown for empty or failed URIs.
     */
    public final DisplayImageOptions getAvatarImageOptions() {
        if (avatarImageOptions == null) {
            DisplayImageOptions.Builder cfg = new DisplayImageOptions.Builder();
            cfg.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(360));
            cfg.showImageForEmptyUri(R.drawable.default_avatar);
            cfg.showImageOnFail(R.drawable.default_avatar);
            cfg.cacheInMemory(false);
            cfg.cacheOnDisk(true);
            cfg.resetViewBeforeLoading(true);
            cfg.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT);
            cfg.considerExifParams(true);
            avatarImageOptions = cfg.bitmapConfig(Bitmap.Config.RGB_565).build();
        }
        return avatarImageOptions;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Runs pending finalizers and requests a garbage collection in addition to the default
        // low-memory handling.
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }


    /**
     * The first literal comparison is between equal strings, so the condition is false and this
     * returns an empty string. The other branch would join EnvManager's short code with the
     * version text.
     */
    public static String getReleaseSuffix() {
        if ((!"release_env".equals("release_env")) && (!"release_india_env".equals("release_env"))) {
            return EnvManager.getShortCode() + ",1.9381.0001,R";
        }
        return "";
    }

    /**
     * Reads the static appContext, so it needs onCreate to have run; initAnalytics uses it for
     * both the profile and the session key.
     */
    public static String getDeviceUuid() {
        InstanceID instanceID = InstanceID.getInstance(appContext);
        return instanceID.getId();
    }

    /**
     * In the official package with a cached config, it reports the package name from that config
     * rather than the installed one.
     */
    public final String getDisplayPackageName() {
        if (isOfficialPackage && ForumConfigManager.getOfficialAppConfig() != null) {
            return ForumConfigManager.getOfficialAppConfig().getPackageName();
        }
        return getPackageName();
    }

    public final String getPackageNameValue() {
        return getPackageName();
    }

    /**
     * startsWith is case-sensitive. For example, manufacturer "acme" with model "acme X1" gives
     * "Acme X1", while model "Z9" gives "Acme Z9".
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        }
        return capitalizeFirst(manufacturer) + " " + model;
    }

    /**
     * Null or empty input gives an empty string, and text that already starts in upper case is
     * returned unchanged.
     */
    private static String capitalizeFirst(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char charAt = str.charAt(0);
        if (Character.isUpperCase(charAt)) {
            return str;
        }
        return Character.toUpperCase(charAt) + str.substring(1);
    }

    /**
     * True when the manufacturer matches the literal compared here and the model is either the
     * exact name given or any name starting with "KF".
     */
    public static boolean isKindleFire() {
        return Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    /**
     * A package counts as installed when getPackageInfo succeeds; NameNotFoundException maps to
     * false.
     */
    public final boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Each call wraps the same shared bitmap in a new drawable; null views are ignored.
     */
    public final void setBackgroundBitmap(View view) {
        if (view == null) {
            return;
        }
        view.setBackground(new BitmapDrawable(getResources(), this.backgroundBitmap));
    }

    /**
     * The cast truncates: 60 dp at density 2.75 gives 165, and 3 dp at 1.33 gives 3.99, which
     * becomes 3.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public final String getMyIcon() {
        String myIcon = PreferenceManager.getDefaultSharedPreferences(this).getString("myIcon", null);
        return TextUtils.isEmpty(myIcon) ? "drawable://2131230968" : myIcon;
    }

    /**
     * A missing nickname is returned as an empty string, never null.
     */
    public final String getMyNickName() {
        String myNickName = PreferenceManager.getDefaultSharedPreferences(this).getString("myNickName", null);
        return myNickName == null ? "" : myNickName;
    }

    /**
     * A guest is a user who is neither subscribed nor a logged-in artist.
     */
    public final boolean isGuest() {
        return !isSubscribed() && !isArtistLoggedIn();
    }

    /**
     * Returns false while subscriptions are disabled in remote config, without reading the cache.
     * Otherwise the stored status is read once, defaulting to 0, and cached; only 1 counts as
     * subscribed.
     */
    public final boolean isSubscribed() {
        if (!RemoteConfigHolder.config.subscription.isEnabled()) {
            return false;
        }
        if (subscriptionStatus >= 0) {
            return subscriptionStatus == 1;
        }
        subscriptionStatus = PreferenceManager.getDefaultSharedPreferences(this).getInt("subscriptionStatus", 0);
        return subscriptionStatus == 1;
    }

    /**
     * When ads apply, server content is stopped and cleared; otherwise the dynamic config is
     * downloaded again.
     */
    public static void refreshPlayerState() {
        if (instance.isAdEnabled()) {
            ServerContentManager.peekInstance().stopAndClear();
        } else {
            ServerContentManager.peekInstance().downloadDynamicConfig(true);
        }
    }

    @SuppressLint("ApplySharedPref")
    public final void setSubscriptionStatus(int newStatus) {
        if (subscriptionStatus != newStatus) {
            subscriptionStatus = newStatus;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putInt("subscriptionStatus", newStatus).commit();
            org.greenrobot.eventbus.EventBus.getDefault().post(new TypedEvent(Action.notifyDataSetChanged));
            org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(Action.notifyDataSetChanged));
            org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(Action.resetHeaderBadge));
        }
    }

    public final boolean isArtistFlag() {
        if (isArtist == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            isArtist = prefs.getBoolean("isArtist", false);
        }
        return isArtist;
    }

    /**
     * Uses the same lazy read of "isArtist" as isArtistFlag, but is true only while the user is
     * also logged in.
     */
    public final boolean isArtistLoggedIn() {
        if (isArtist == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            isArtist = prefs.getBoolean("isArtist", false);
        }
        return isArtist && isLogin;
    }

    @SuppressLint("ApplySharedPref")
    public final void setArtistStatus(boolean _isArtist) {
        isArtist = _isArtist;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("isArtist", _isArtist).commit();
        org.greenrobot.eventbus.EventBus.getDefault().post(new ToggleEvent(_isArtist && isLogin));


        if (_isArtist) {
            UserProfile.getInstance().admin = true;
            UserPrefs.setAdmin(getApplicationContext(), true);
            instance.amplitudeClient.startSession();
        }
    }

    /**
     * apply() writes asynchronously, while the in-memory field changes at once.
     */
    public final void setShowActionDot(boolean isShow) {
        showActionDot = isShow;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("isShowActionDot", isShow).apply();
    }


    /**
     * Fetches hidden ids from the server when none were ever fetched (stored time -1) or the last
     * fetch is over 24 hours old, that is, 86,400,000 ms. The timestamp is saved only after the
     * list has been stored.
     */
    public final void initFanFeedHideIds() {
        long hideTime = PreferenceManager.getDefaultSharedPreferences(this).getLong("fanFeedHideTime", -1);
        if (hideTime < 0 || System.currentTimeMillis() - hideTime > 24 * 60 * 60 * 1000) {
            ApiManager.getInstance().fetchFanFeedHideIds(new SuccessCallback() {
                @Override
                public final void onSuccess(Object response) {
                    try {
                        // The cast checks only that the response is a List. Any other type throws
                        // ClassCastException, which is caught, leaving the timestamp unchanged so
                        // the next call fetches again.
                        List<Long> idList = (List<Long>) response;
                        saveFanFeedHideIds(idList);
                        PreferenceManager.getDefaultSharedPreferences(SysApplication.this).edit().putLong("fanFeedHideTime", System.currentTimeMillis()).apply();
                    } catch (Exception e) {
                        new StringBuilder("initFanFeedHideIds() - Exception: ").append(e);
                    }
                }
            });
        }
    }

    /**
     * Parses the stored JSON at most once and may return null while nothing is stored. The cached
     * list itself is returned, so changes made by the caller alter the cache.
     */
    public final List<Long> getFanFeedHideIds() {
        if (fanFeedHideIds == null) {
            String hideIdsStr = PreferenceManager.getDefaultSharedPreferences(this).getString("fanFeedHideIds", null);
            if (!TextUtils.isEmpty(hideIdsStr)) {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                Type type = new com.google.gson.reflect.TypeToken<List<Long>>() {
                }.getType();
                fanFeedHideIds = (List<Long>) gson.fromJson(hideIdsStr, type);
            }
        }
        return fanFeedHideIds;
    }

    /**
     * Null lists are ignored. Otherwise the list becomes the cache and is stored as JSON, such as
     * "[3,7]" for ids 3 and 7.
     */
    public final void saveFanFeedHideIds(List<Long> idList) {
        if (idList == null) {
            return;
        }
        fanFeedHideIds = idList;
        String idsStr = new com.google.gson.Gson().toJson(idList);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("fanFeedHideIds", idsStr).apply();
    }

    /**
     * Ids of zero or below are ignored. An id already present is appended again, and the whole
     * list is re-saved.
     */
    public final void addFanFeedHideId(long id) {
        if (id <= 0) {
            return;
        }
        List<Long> idList = getFanFeedHideIds();
        if (idList == null) {
            idList = new ArrayList<>();
        }
        idList.add(id);

        saveFanFeedHideIds(idList);
    }

    /**
     * Stores an empty list as "[]", so later reads get an empty list rather than null.
     */
    public final void clearFanFeedHideIds() {
        saveFanFeedHideIds(new ArrayList<>());
    }

    /**
     * Type 0 gives "Feed-<id>" and type 1 gives "FanFeed-<id>"; for example, (1, 42) gives
     * "FanFeed-42". Any other type gives an empty key, so all such types share one cache entry.
     */
    private static String buildFeedKey(int feedType, long feedOrMessageId) {
        String key = "";
        if (feedType == 0) {
            key = "Feed-" + feedOrMessageId;
        } else if (feedType == 1) {
            key = "FanFeed-" + feedOrMessageId;
        }
        return key;
    }

    /**
     * Creates the feed's entry if it is absent, then empties it; the entry itself stays in the
     * map.
     */
    public final void clearFeedCache(int feedType, long feedId) {
        getFeedArray(feedType, feedId).clear();
    }

    /**
     * Get-or-create: a missing key gets a new empty array, stored before it is returned.
     */
    private LongSparseArray<SuperStarBean> getFeedArray(int feedType, long feedId) {
        String key = buildFeedKey(feedType, feedId);
        LongSparseArray<SuperStarBean> feedObjectArray;
        feedObjectArray = feedLongSparseArrays.get(key);
        if (feedObjectArray == null) {
            feedObjectArray = new LongSparseArray<>();
            feedLongSparseArrays.put(key, feedObjectArray);
        }
        return feedObjectArray;
    }

    /**
     * Ids of zero or below return null without creating an entry for the feed.
     */
    public final SuperStarBean getFeedCacheItem(int feedType, long feedId, long superStarId) {
        if (!(feedId <= 0 || superStarId <= 0)) {
            return getFeedArray(feedType, feedId).get(superStarId);
        }
        return null;
    }

    /**
     * Accepts any ids, but items stored under an id of zero or below cannot be read back through
     * getFeedCacheItem.
     */
    public final void putFeedCacheItem(int feedType, long feedId, long superStarId, SuperStarBean superStar) {
        getFeedArray(feedType, feedId).put(superStarId, superStar);
    }

    /**
     * Defaults to true when "isFirstLikeNotzz" has never been written.
     */
    public final boolean isFirstLike() {
        if (isFirstLikeNotice == null) {
            isFirstLikeNotice = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isFirstLikeNotzz", true);
        }
        return isFirstLikeNotice;
    }

    /**
     * Clears both the cached flag and the stored preference, so the notice stays off after a
     * restart.
     */
    public final void clearFirstLike() {
        isFirstLikeNotice = false;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isFirstLikeNotzz", false).apply();
    }

    /**
     * Read from UserPrefs.isTapHere once and cached.
     */
    public final boolean isFirstLaunch() {
        if (isFirstLaunchFlag == null) {
            isFirstLaunchFlag = UserPrefs.isTapHere(this);
        }
        return isFirstLaunchFlag;
    }

    /**
     * Updates both the cached flag returned by isFirstLaunch and the stored TapHere preference, so
     * the two stay in step.
     */
    public final void setLowDataMode(boolean isLowData) {
        isFirstLaunchFlag = isLowData;
        UserPrefs.setTapHere(this, isLowData);
    }

    public final UserProfile getConfig() {
        return this.config;
    }

    public final TrackingCenter getAmplitudeClient() {
        return this.amplitudeClient;
    }

    /**
     * Returns the path of the app's private files directory.
     */
    public final String getFilesDirPath() {
        return new ContextWrapper(getApplicationContext()).getFilesDir().getPath();
    }

    /**
     * The first comparison is between equal literals, so this returns true.
     */
    private static boolean isTestEnv() {
        return "release_env".equals("release_env") || "release_india_env".equals("release_env");
    }

    /**
     * A non-empty remote key wins. An empty one falls back to the string resource because
     * isTestEnv returns true; a null remote key also counts as empty.
     */
    public final String getPubnubPublishKey() {
        String key = RemoteConfigHolder.config.notification.publishKey;
        if (TextUtils.isEmpty(key) && isTestEnv()) {
            return getString(R.string.PubnubPublishKey);
        }
        return key;
    }

    /**
     * Same fallback rule as getPubnubPublishKey, applied to the subscribe key.
     */
    public final String getPubnubSubscribeKey() {
        String key = RemoteConfigHolder.config.notification.subscribeKey;
        if (TextUtils.isEmpty(key) && isTestEnv()) {
            return getString(R.string.PubnubSubscribeKey);
        }
        return key;
    }

    /**
     * The literal comparisons make the second part false, so the result equals isPromoForced.
     */
    public final boolean isTestEnvironment() {
        return isPromoForced || (!"release_env".equals("release_env") && !"release_india_env".equals("release_env"));
    }

    @SuppressLint("ApplySharedPref")
    public final void setLoginStatus(boolean newIsLogin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("isLogin", newIsLogin).commit();
        isLogin = newIsLogin;

        if (isLogin) {
            ApiManager apiManager = ApiManager.getInstance();
            SuccessCallback callback = new SuccessCallback() {
                @Override
                public final void onSuccess(Object response) {
                    // Only a DeviceCreateOrUpdateOwnDeviceResponse is used; any other response
                    // leaves the stored device id as it was.
                    if (response instanceof DeviceCreateOrUpdateOwnDeviceResponse) {
                        DeviceCreateOrUpdateOwnDeviceResponse responseBody = (DeviceCreateOrUpdateOwnDeviceResponse) response;
                        long deviceId = responseBody.getData().getDeviceId();
                        PreferenceManager.getDefaultSharedPreferences(SysApplication.this).edit().putLong("deviceId", deviceId).commit();
                    }
                }
            };
            apiManager.getDeviceService().createDevice(callback);
        }

        if (!isLogin) {
            if (RemoteConfigHolder.config.subscription.isEnabled()) {
                ServerContentManager.peekInstance().stopAndClear();
            }
        }
    }

    /**
     * Returns an empty string when the package info cannot be found.
     */
    public final String getAppVersionName() {
        String appVersionName = "";
        try {
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion - version name not found");
        }
        return appVersionName;
    }

    /**
     * Returns 0 when the package info cannot be found.
     */
    public final int getAppVersionCode() {
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion - version name not found");
        }
        return version;
    }

    /**
     * Sends a local broadcast, so only receivers registered with LocalBroadcastManager in this
     * process get the "enabled" extra.
     */
    public final void sendNotifyEnable(boolean command) {
        Intent intent = new Intent("notify_enable_wait");
        intent.putExtra("enabled", command);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Calls the pending callback at most once, since it is cleared after running; when none is
     * set, nothing happens.
     */
    public final void runPendingLoginSuccess() {
        if (loginCallback != null) {
            loginCallback.loginSuccess();
            loginCallback = null;
        }
    }

    /**
     * Built once; its Gson registers a deserializer so that Joda DateTime fields parse from their
     * string form.
     */
    public static GsonConverterFactory getGsonConverterFactory() {
        if (gsonConverterFactory == null) {
            com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
            builder.registerTypeAdapter(org.joda.time.DateTime.class, (JsonDeserializer<org.joda.time.DateTime>) (json, typeOfT, context) -> deserializeDateTime(json, typeOfT, context));
            com.google.gson.Gson gson = builder.create();
            gsonConverterFactory = GsonConverterFactory.create(gson);
        }
        return gsonConverterFactory;
    }

    /**
     * Passes the JSON string to the DateTime constructor, which reads ISO-8601 text; other formats
     * throw IllegalArgumentException.
     */
    private static org.joda.time.DateTime deserializeDateTime(com.google.gson.JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        return new org.joda.time.DateTime(json.getAsString());
    }

    /**
     * Returns the static client only when the forum id and the stored sub platform both equal the
     * values it was built with. Otherwise it builds a replacement with BASIC logging, a
     * header-adding interceptor, 30-second connect and read timeouts and a 10 MB okhttp-cache
     * directory.
     */
    public final OkHttpClient getApiClient(String apiForumId) {
        String subPlatform = UserPrefs.getSubPlatform(this);

        if (!TextUtils.isEmpty(cachedForumKey) && cachedForumKey.equals(apiForumId) &&
                okHttpClient != null && !TextUtils.isEmpty(cachedPlatformKey) &&
                cachedPlatformKey.equals(subPlatform)) {

            return okHttpClient;
        } else {
            okhttp3.logging.HttpLoggingInterceptor logging = new okhttp3.logging.HttpLoggingInterceptor();
            logging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BASIC);

            OkHttpClient.Builder client = new OkHttpClient.Builder();
            client.interceptors().add(logging);
            // The lambda captures apiForumId and subPlatform, so every request from this client
            // carries the values current when it was built.
            client = client.addInterceptor(chain -> buildAuthorizedRequest(apiForumId, subPlatform, chain))
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS);
            client.cache(new okhttp3.Cache(new File(getCacheDir(), "okhttp-cache"), 10 * 1024 * 1024));

            okHttpClient = client.build();

            // The keys are recorded only after the new client is assigned, so the next call can
            // reuse it.
            cachedForumKey = apiForumId;
            cachedPlatformKey = subPlatform;
            return okHttpClient;
        }
    }

    /**
     * header() replaces any existing value with the same name. The forum id is sent as the bearer
     * token, alongside the platform, device model, fixed app version string, language from
     * getUserPlatform and sub platform; the method and body are carried over unchanged.
     */
    private Response buildAuthorizedRequest(String apiForumId, String subPlatform, Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        Request request = original.newBuilder()
                .header("Authorization", "Bearer " + apiForumId)
                .header("ESCAPEX-PLATFORM", "ANDROID")
                .header("ESCAPEX-DEVICE-MODEL", getDeviceModelName())
                .header("ESCAPEX-DEVICE-APP-VERSION", "1.9381.0001")
                .header("ESCAPEX-ACCEPT-LANGUAGE", getInstance().getUserPlatform().getMobileLang())
                .header("ESCAPEX-SUB-PLATFORM", subPlatform)
                .method(original.method(), original.body())
                .build();

        return chain.proceed(request);
    }

    /**
     * Zero, negative or missing values fall back to 50; for example, 0 gives 50 and 80 gives 80.
     */
    public static int getHistoryLimit() {
        Integer historyLimit = RemoteConfigHolder.config.feed.superstarLength;

        return historyLimit == null || historyLimit <= 0 ? 50 : historyLimit;
    }

    /**
     * Zero, negative or missing values fall back to 20.
     */
    public static int getPageSize() {
        Integer pageSize = RemoteConfigHolder.config.feed.pageSize;

        return pageSize == null || pageSize <= 0 ? 20 : pageSize;
    }

    /**
     * promotionName is assigned during the checks, and promotionLink too once the earlier checks
     * pass, even if the promotion then turns out inactive. Active means the current time is
     * strictly between the parsed start and end; unparseable times give false.
     */
    public final boolean isPromotionActive() {
        if (RemoteConfigHolder.config.promotion != null) {
            PromotionConfig config = RemoteConfigHolder.config.promotion;
            if (!TextUtils.isEmpty(promotionName = config.campaign) &&
                    !TextUtils.isEmpty(config.startTime) &&
                    !TextUtils.isEmpty(config.endTime) &&
                    !TextUtils.isEmpty(promotionLink = config.url)) {
                long now = System.currentTimeMillis();
                new StringBuilder("Promotion: ").append(config);
                try {
                    return now > org.joda.time.DateTime.parse(config.startTime).getMillis() && now < org.joda.time.DateTime.parse(config.endTime).getMillis();

                } catch (Exception ignored) {
                    Log.e(TAG, "Promotion", ignored);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Each call returns a new listener. It sizes the view to 60 dp tall, keeping the bitmap's
     * aspect ratio with integer division; for example, 300 x 100 at a height of 165 px gives a
     * width of 495. A bitmap with no width or height hides the view.
     */
    public final com.nostra13.universalimageloader.core.listener.ImageLoadingListener getBitmapLoadingListener() {
        return new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public final void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                int bitmapHeight = loadedImage.getHeight();
                int bitmapWidth = loadedImage.getWidth();
                if (bitmapHeight > 0 && bitmapWidth > 0) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    int height = SysApplication.getInstance().dpToPx(60);
                    layoutParams.height = height;
                    layoutParams.width = (height * bitmapWidth) / bitmapHeight;
                    view.setLayoutParams(layoutParams);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Runs pending finalizers and then requests a garbage collection, the same steps as
     * onLowMemory.
     */
    public static void forceGarbageCollect() {
        System.runFinalization();
        System.gc();
    }

    public final Activity getCurrentActivity() {
        return this.currentActivity;
    }

    /**
     * The store menu is enabled only when the remote store config exists, has isEnableMenu set and
     * has a non-empty url.
     */
    public static boolean isPromotionEnabled() {
        StoreConfig config = RemoteConfigHolder.config.store;
        return config != null && config.isEnableMenu && !TextUtils.isEmpty(config.url);
    }

    /**
     * The store widget also needs isEnableWidget and is hidden from logged-in artists.
     */
    public final boolean isPromotionVisible() {
        StoreConfig config = RemoteConfigHolder.config.store;
        return !isArtistLoggedIn() && config != null && config.isEnableWidget && !TextUtils.isEmpty(config.url);
    }

    private FeedTranslator userPlatform;

    /**
     * Created on first use; buildAuthorizedRequest reads its mobile language for every request.
     */
    public final FeedTranslator getUserPlatform() {
        if (userPlatform == null) {
            userPlatform = new FeedTranslator();
        }
        return userPlatform;
    }

    /**
     * Returns an empty string when no promotion is selected.
     */
    public final String getCurrentPromotionTitle() {
        if (currentPromotion != null) {
            return currentPromotion.productName;
        } else {
            return "";
        }
    }

    public final boolean isOfficialApp() {
        return this.isOfficialPackage;
    }

    /**
     * Ads apply only with subscriptions enabled, and only for users who are neither logged-in
     * artists nor subscribed.
     */
    public final boolean isAdEnabled() {
        return RemoteConfigHolder.config.subscription.isEnabled() && !isArtistLoggedIn() && !isSubscribed();
    }

    /**
     * The music player tab is left out, as TabFragmentFactory decides.
     */
    public final boolean isHideMusicPlayer() {
        // True only in low data mode and when the remote config does not enable the music tab for
        // subscription listening.
        return !RemoteConfigHolder.config.subscription.enableMusicTabForSubscriptionListen && isLowDataMode;
    }

    /**
     * Either low data mode or isAdEnabled is enough; onActivityStopped skips the background
     * notification whenever this is true.
     */
    public final boolean shouldShowAds() {
        return isLowDataMode || isAdEnabled();
    }

    // com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
    }

    // com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
    @Override
    public final void onConnectionSuspended(int i) {
    }
}
