package mobi.quarador.music.standard;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.appodeal.ads.Appodeal;
import com.flurgle.camerakit.CameraView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.milevio.EventParams;

import io.swagger.client.member.model.MembershipUser;
import io.swagger.client.member.model.MembershipUserPreference;
import io.swagger.client.member.model.MembershipUserPreferencesResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import quarador.android.a637.R;

import mobi.quarador.music.content.DynamicConfigSwitch;
import mobi.quarador.music.playlist.PlaylistAdapter;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.ActionWrapper;
import mobi.quarador.music.standard.event.CountEvent;
import mobi.quarador.music.standard.event.FlagEvent;
import mobi.quarador.music.standard.event.MapEvent;
import mobi.quarador.music.standard.event.MessageEvent;
import mobi.quarador.music.standard.event.ResetEvent;
import mobi.quarador.music.standard.event.ToggleEvent;
import mobi.quarador.music.standard.mainView.ActionFragment;
import mobi.quarador.music.standard.mainView.ImageFragment;
import mobi.quarador.music.standard.mainView.NotzzFragment;
import mobi.quarador.music.standard.mainView.SocialMediaFragment;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.spotify.SpotifyController;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.ForegroundTracker;
import mobi.quarador.music.standard.util.MultiDirectionSlidingDrawer;
import mobi.quarador.music.standard.util.TabFragmentFactory;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.account.EnterUserNameActivtiy;
import mobi.quarador.music.standard.util.deeplink.DeepLinkBean;
import mobi.quarador.music.standard.util.deeplink.DeepLinkParser;
import mobi.quarador.music.standard.util.reminder.ReminderUtil;

/**
 * The tabbed home screen inside the drawer: header, tab pages from TabFragmentFactory, the camera
 * surface under the camera tab and the playlist drawer. It also takes the deep link the splash
 * found, the notification intents and the tab/playlist events on the bus. A guest meets the login
 * screen here; after a login a fresh user names himself and the tutorial runs once.
 * The native ad callbacks are NativeLoadedCallbacks.
 */
public class MainActivity extends DrawerBaseActivity {
  public static List<Fragment> fragments;
  public static int notzzPosition, webPosition, actionPosition, imagePosition, cameraPosition;
  public static int previousPosition;
  /** The "name" argument of the current tab: "Notzz", "SocialMedia", "Action", "Image" or "Camera". */
  public static String pageName;
  public static boolean feedVisible, fanFeedVisible;
  private static MainActivity instance;

  AppBarLayout appBarLayout;
  ConstraintLayout vHeader;
  Button btMenu;
  TextView tvHeaderStars;
  ImageView ivPromotion;
  ImageView ivEmoji;
  ImageView ivSuperFanBadge;
  MultiDirectionSlidingDrawer playlistDrawer;
  View ivPlaylistHandle;
  ExpandableListView lvPlaylist;
  View viewStatus;
  View tabs;
  View main_cover_layout_bg;
  RelativeLayout main_cover_layout;
  View cameraLayout;
  CameraView camera;

  public boolean isAppBarExpanded = true;
  private boolean onWebPage;
  private ViewPager viewPager;
  private View[] notifyDots = new View[0];
  private ImageView[] tabIcons = new ImageView[0];
  private ProgressDialog waitDialog;

  /** The tabs' waits (a boost, the stars fetched after a login) show as a loading dialog here. */
  private final BroadcastReceiver waitReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      showWait(intent.getBooleanExtra("enabled", false));
    }
  };

  public static String getFcmToken() {
    return FirebaseInstanceId.getInstance().getToken();
  }

  public static MainActivity getInstance() {
    return instance;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // the tabs' pages are built anew (setupTabs), as at a start, not restored: Android would
    // restore them before the pager they report to exists, and apart from the pages the tabs keep
    super.onCreate(null);
    instance = this;
    getLayoutInflater().inflate(R.layout.activity_main, contentFrame, true);
    ButterKnife.bind(this);
    viewPager = findViewById(R.id.viewPager);
    viewPager.setSaveEnabled(false); // nor does the pager restore its pages: onCreate selects the saved tab
    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        selectPage(position);
      }
    });
    appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (bar, offset) -> isAppBarExpanded = offset == 0);
    SysApplication.getInstance().creditViewModel.hearts.observe(this, tvHeaderStars::setText);
    EventBus.getDefault().register(this);
    LocalBroadcastManager.getInstance(this).registerReceiver(waitReceiver, new IntentFilter("notify_enable_wait"));
    setupTabs();
    // a rebuilt screen's feed tab is new and shows none of the posts held: it loads them again
    if (savedInstanceState != null) {
      NotzzFragment.isFirstLoadPending = true;
      viewPager.setCurrentItem(savedInstanceState.getInt("tab"), false); // the tab in use, as a tap selects it
    }

    // The playlist drawer's list and adapter, which the content sync and dialogs reach.
    DynamicConfigSwitch playlist = DynamicConfigSwitch.getInstance();
    playlist.recyclerView = lvPlaylist;
    playlist.adapter = new PlaylistAdapter(this, PlaylistManager.getInstance().songList);
    lvPlaylist.setAdapter(playlist.adapter);

    // The music service starts with the main screen (play settings, the incoming-call pause), and
    // the Spotify login and player answer to this screen.
    startService(new Intent(this, MusicService.class).setAction("mobi.quarador.music.standard.STARTMUSICSERVICE"));
    SpotifyController.getDefault().initialize(this);

    // Native ads fill the home feed, except for a logged-in artist.
    if (!SysApplication.getInstance().isArtistLoggedIn()) {
      Appodeal.setNativeCallbacks(new NativeLoadedCallbacks(this));
      Appodeal.initialize(this, getString(R.string.appodeal_ad_key), Appodeal.NATIVE);
    }
    handleIntent(getIntent());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("tab", viewPager.getCurrentItem());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The main screen counts among the app's visible screens, as each header screen does.
    ForegroundTracker.instance.adjustActivityCount(true);
  }

  @Override
  public void onStop() {
    ForegroundTracker.instance.adjustActivityCount(false);
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshHeader();
    // A guest meets the login screen, which closes only on a login; a link that needs one has
    // already opened it and keeps its page as the loginCallback.
    if (SysApplication.getInstance().loginCallback == null) {
      SysApplication.getInstance().checkLoginState(true);
    }
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(waitReceiver);
    showWait(false);
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  /** Builds the pages and their tab icons; called again when the set of tabs changes. */
  private void setupTabs() {
    fragments = TabFragmentFactory.createFragments();
    notzzPosition = webPosition = actionPosition = imagePosition = cameraPosition = -1;
    for (int i = 0; i < fragments.size(); i++) {
      Fragment fragment = fragments.get(i);
      if (fragment instanceof NotzzFragment) notzzPosition = i;
      else if (fragment instanceof SocialMediaFragment) webPosition = i;
      else if (fragment instanceof ActionFragment) actionPosition = i;
      else if (fragment instanceof ImageFragment) imagePosition = i;
      else if (fragment instanceof FanFeedCameraFragment) cameraPosition = i;
    }

    LinearLayout tabBar = (LinearLayout) tabs;
    tabBar.removeAllViews();
    tabIcons = new ImageView[fragments.size()];
    notifyDots = new View[fragments.size()];
    for (int i = 0; i < fragments.size(); i++) {
      final int position = i;
      FrameLayout tab = new FrameLayout(this);
      tab.setContentDescription(fragments.get(i).getArguments().getString("tabName"));
      tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
      tabIcons[i] = new ImageView(this);
      tab.addView(tabIcons[i], new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      notifyDots[i] = new View(this);
      notifyDots[i].setBackgroundColor(Color.RED);
      notifyDots[i].setVisibility(View.GONE);
      int dot = (int) (8 * getResources().getDisplayMetrics().density);
      tab.addView(notifyDots[i], new FrameLayout.LayoutParams(dot, dot, Gravity.TOP | Gravity.END));
      tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
    viewPager.setOffscreenPageLimit(Math.max(1, fragments.size() - 1));
    int start = notzzPosition >= 0 ? notzzPosition : 0;
    viewPager.setCurrentItem(start, false);
    selectPage(start);
  }

  private void selectPage(int position) {
    previousPosition = position;
    pageName = fragments.get(position).getArguments().getString("name");
    feedVisible = position == notzzPosition;
    fanFeedVisible = position == webPosition && !onWebPage;
    for (int i = 0; i < tabIcons.length; i++) {
      String icon = fragments.get(i).getArguments().getString(i == position ? "tabFocus" : "tabNormal");
      tabIcons[i].setImageResource(getResources().getIdentifier(icon, "drawable", getPackageName()));
    }
    // The camera tab has no view of its own: it shows the camera surface over the pages.
    if (position == cameraPosition) {
      cameraLayout.setVisibility(View.VISIBLE);
      ((FanFeedCameraFragment) fragments.get(position)).refreshCameraState();
    } else {
      cameraLayout.setVisibility(View.GONE);
      camera.stop();
    }
  }

  public int getCurrentPage() {
    return viewPager.getCurrentItem();
  }

  public boolean hasNotifyIcon(int position) {
    return position >= 0 && position < notifyDots.length && notifyDots[position].getVisibility() == View.VISIBLE;
  }

  public void setNotifyIconVisible(int position, boolean visible) {
    if (position >= 0 && position < notifyDots.length) {
      notifyDots[position].setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  /** True while the social tab shows a social web page rather than the fan feed. */
  public boolean isOnWebPage() {
    return onWebPage;
  }

  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.backpress_image_btn || id == R.id.header_layout_left) {
      navigationDrawer.drawerLayout.openDrawer(GravityCompat.START);
    } else if (id == R.id.header_layout_middle) {
      SysApplication.getInstance().amplitudeClient.trackEvent("HeaderCreditTap", new EventParams().setStars().setPageSource());
      ActivityNavigator.openActivity(this, HistoryActivity.class, ApiManager.LoginType2.TYPE_CENTER_STAR);
    } else if (id == R.id.ivPromotion) {
      ActivityNavigator.openInBrowser(this, Uri.parse(SysApplication.getInstance().promotionLink));
    } else if (id == R.id.emoji) {
      startActivity(new Intent(this, ArticonActivity.class));
    } else if (id == R.id.superfan) {
      ActivityNavigator.openSubscribe(this);
    }
  }

  private void refreshHeader() {
    ivSuperFanBadge.setVisibility(SysApplication.getInstance().isSubscribed() ? View.VISIBLE : View.GONE);
    ivPromotion.setVisibility(SysApplication.getInstance().isPromotionActive() ? View.VISIBLE : View.GONE);
  }

  private void handleIntent(Intent intent) {
    if ("mobi.quarador.music.standard.GCMFORNOTIFICATION".equals(intent.getAction())) {
      String function = intent.getStringExtra("gcmFunction");
      if ("playlist".equals(function)) {
        playlistDrawer.animateOpen();
      } else if ("notzz".equals(function)) {
        viewPager.setCurrentItem(notzzPosition);
      } else if (intent.getBooleanExtra("mainToMenu", false)) {
        navigationDrawer.drawerLayout.openDrawer(GravityCompat.START);
      }
    } else if (ReminderUtil.OPTIONAL_NOTIFICATION.equals(intent.getAction())) {
      ReminderUtil.getInstance().checkReminder(this);
    }
    // The deep link the splash found (link, Branch or notification) is opened once.
    DeepLinkBean deepLink = SysApplication.getInstance().analyticsHelper;
    if (deepLink != null) {
      SysApplication.getInstance().analyticsHelper = null;
      DeepLinkParser.dispatchPageFromSource(this, deepLink, null);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    SpotifyController.getDefault().onLoginResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The camera tab asks through ActivityCompat with this activity, so the answer comes here.
    if (cameraPosition >= 0) {
      fragments.get(cameraPosition).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCountEvent(CountEvent event) {
    if (event.count >= 0 && event.count < fragments.size()) {
      viewPager.setCurrentItem(event.count);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MessageEvent event) {
    switch (event.action) {
      case playlistDrawerOpen:
        playlistDrawer.animateOpen();
        break;
      case playlistHandleClick:
        playlistDrawer.animateToggle();
        break;
      case showMusicSyncDot:
        setNotifyIconVisible(imagePosition, true);
        break;
      case resetHeaderBadge:
        refreshHeader();
        break;
      default:
        break;
    }
  }

  /** An artist logging in or out gains or loses the camera tab. */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onToggleEvent(ToggleEvent event) {
    setupTabs();
  }

  /**
   * The account changed (a sign-in service's login, a new name or photo): the same feed tab loads
   * again, as new tabs would not show the posts the view model already holds.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onResetEvent(ResetEvent event) {
    if (notzzPosition >= 0) {
      ((NotzzFragment) fragments.get(notzzPosition)).reloadWhenReady();
    }
    refreshHeader();
  }

  /** A deferred deep link from the install attribution ("af_dp"). */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMapEvent(MapEvent event) {
    String link = event.values.get("af_dp");
    if (link != null) {
      DeepLinkParser.dispatchPageFromSource(this, DeepLinkParser.parse(link), null);
    }
  }

  /** flag true: the social tab shows the fan feed; false: a social web page. */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFlagEvent(FlagEvent event) {
    onWebPage = !event.flag;
    fanFeedVisible = event.flag && getCurrentPage() == webPosition;
  }

  /**
   * A login (loginSuccess is posted on logout too, then isLogin is false; the feed tab loads itself):
   * a fresh user is asked for a name first, whose saving runs the loginCallback; then the tutorial.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onActionEvent(ActionWrapper event) {
    if (event.action != Action.loginSuccess || !SysApplication.isLogin || instance != this) {
      return;
    }
    AccountHelper.refreshCreditWith(new ApiCallback() {
      @Override
      public void onSuccess(Object user) {
        if (Boolean.TRUE.equals(((MembershipUser) user).getFreshUser())) {
          SysApplication.getInstance().loginCallback = MainActivity.this::openTutorialUntilDone;
          startActivity(new Intent(MainActivity.this, EnterUserNameActivtiy.class));
        } else {
          openTutorialUntilDone();
        }
      }

      @Override
      public void onFailure(Object error) {
      }
    });
  }

  /** Until TutorialActivity has stored FEED_TUTORIAL_COUNT, it opens on the first feed post once the feed is shown. */
  private void openTutorialUntilDone() {
    ApiManager.getInstance().getUserPreference("FEED_TUTORIAL_COUNT", new ApiCallback() {
      @Override
      public void onSuccess(Object response) {
        MembershipUserPreference count = ((MembershipUserPreferencesResponse) response).getData().get("FEED_TUTORIAL_COUNT");
        if (count != null && count.getPreferenceValue() instanceof Number && ((Number) count.getPreferenceValue()).intValue() > 0) {
          return;
        }
        SysApplication.getInstance().feedPostsViewModel.posts.observe(MainActivity.this, new Observer<List<FeedPostBean>>() {
          @Override
          public void onChanged(List<FeedPostBean> posts) {
            if (posts != null && !posts.isEmpty()) {
              SysApplication.getInstance().feedPostsViewModel.posts.removeObserver(this);
              startActivity(new Intent(MainActivity.this, TutorialActivity.class).putExtra("postId", posts.get(0).getPostId().longValue()));
            }
          }
        });
      }

      @Override
      public void onFailure(Object error) {
      }
    });
  }

  /** As the other screens' loading dialogs: one at a time, dismissed when the wait ends. */
  private void showWait(boolean enabled) {
    if (enabled && waitDialog == null) {
      waitDialog = new ProgressDialog(this);
      waitDialog.setMessage(getString(R.string.list_footer_loading));
      waitDialog.setCanceledOnTouchOutside(false);
      DialogUtil.showDialogSafely(waitDialog);
    } else if (!enabled && waitDialog != null) {
      waitDialog.dismiss();
      waitDialog = null;
    }
  }

  static final class TabPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> pages;

    TabPagerAdapter(FragmentManager manager, List<Fragment> pages) {
      super(manager);
      this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
      return pages.get(position);
    }

    @Override
    public int getCount() {
      return pages.size();
    }
  }
}
