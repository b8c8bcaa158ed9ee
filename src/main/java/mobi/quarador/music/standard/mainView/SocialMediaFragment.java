/*
 * Runs a hub tab whose child container switches between a fan-feed list and one reused web
 * fragment that shows social-network links. onCreateView reads five links from default shared
 * preferences, falls back to string resources, binds a click handler for each non-blank link and
 * hides the others, then registers on EventBus; onDestroyView unregisters. A click selects the
 * matching icon, then opens the fan feed (page 1) or loads the link into the web fragment (page
 * 3). Each of these posts the shared FlagEvent, with true for the fan feed and false for a web
 * page. currentPage stops the child fragment from being replaced when it is already on that page.
 */
package mobi.quarador.music.standard.mainView;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import quarador.android.a637.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.EnabledEvent;
import mobi.quarador.music.standard.event.FlagEvent;
import mobi.quarador.music.standard.util.TabFragmentFactory;
import mobi.quarador.music.standard.util.TouchAreaUtils;
import mobi.quarador.music.standard.video.VideoManager;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class SocialMediaFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in the static block from TabFragmentFactory and passed in the arguments under "name".
     */
    private static final String tabName;
    private Activity activity;
    private boolean paused;
    private View tabLayout;
    /**
     * Filled by bindTab in onCreateView and cleared first on each view creation, so icons from an
     * older view don't linger; selectTab walks this list.
     */
    private List<ImageView> tabIcons = new ArrayList();
    /**
     * 0 when reset, 1 when the fan feed is shown, 3 when a social web page is shown.
     */
    public int currentPage;
    /**
     * Each field holds one link, filled in onCreateView: platform holds Twitter, label Facebook,
     * link Instagram, title YouTube and value the web link.
     */
    private ServerContentManager.ServerContentEntry links;
    public FanFeedListFragment fanFeedFragment;
    public WebFragment socialWebFragment;
    /**
     * When set before the view is created, onCreateView clears it, sets currentPage to 0 and opens
     * the fan feed.
     */
    public boolean pendingReset = false;
    /**
     * One event instance is reused for every post; its flag is overwritten just before each post.
     */
    FlagEvent tabVisibilityEvent = new FlagEvent();

    public static SocialMediaFragment newInstance(int position) {
        synchronized (SocialMediaFragment.class) {

            Bundle args = new Bundle();
            // "position" is read back in onResume and compared with MainActivity's current page.
            args.putInt("position", position);
            args.putString("tabName", SysApplication.getInstance().getString(R.string.FanFeed));
            args.putString("tabNormal", "notzz_tab_social_0");
            args.putString("tabFocus", "notzz_tab_social_1");
            args.putString("name", tabName);
            SocialMediaFragment fragment = new SocialMediaFragment();
            fragment.setArguments(args);

            return fragment;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        SysApplication.getInstance();
        super.onCreate(savedInstanceState);
        this.activity = this.getActivity();
        SysApplication.getInstance();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SysApplication.getInstance();
        View view = inflater.inflate(R.layout.hub, container, false);
        this.paused = false;
        this.tabLayout = view.findViewById(R.id.hub_tab_layout);
        this.tabIcons.clear();
        // If the manager has no context, the preference read is skipped and links keeps the values
        // a new ServerContentEntry starts with.
        ServerContentManager manager = ServerContentManager.peekInstance();
        ServerContentManager.ServerContentEntry links = new ServerContentManager.ServerContentEntry();
        // Read the stored social links, falling back to the bundled defaults
        if (manager.context != null) {
            // The preferences are also stored on the manager as a side effect.
            manager.prefs = PreferenceManager.getDefaultSharedPreferences(manager.context);
            links.platform = manager.prefs.getString(ServerContentManager.twitterDataPrefix, null);
            links.label = manager.prefs.getString(ServerContentManager.facebookDataPrefix, null);
            links.link = manager.prefs.getString(ServerContentManager.instagramDataPrefix, null);
            links.title = manager.prefs.getString(ServerContentManager.youtubeDataPrefix, null);
            links.value = manager.prefs.getString(ServerContentManager.webLinkDataPrefix, null);
            if (links.platform == null) {
                links.platform = manager.context.getString(R.string.twitter_link);
            }
            if (links.label == null) {
                links.label = manager.context.getString(R.string.facebook_link);
            }
            if (links.link == null) {
                links.link = manager.context.getString(R.string.instagram_link);
            }
            if (links.title == null) {
                links.title = manager.context.getString(R.string.youtube_link);
            }
            if (links.value == null) {
                links.value = manager.context.getString(R.string.weblink_link);
            }
        }
        this.links = links;
        // The fan-feed tab is always bound; the other five are bound only when their link is
        // non-blank.
        this.bindTab(view, R.id.btnFanFeed);
        this.bindOptionalTab(view, R.id.btnFaceBook, links.label);
        this.bindOptionalTab(view, R.id.btnTwitter, links.platform);
        this.bindOptionalTab(view, R.id.btnInstagram, links.link);
        this.bindOptionalTab(view, R.id.btnYoutube, links.title);
        this.bindOptionalTab(view, R.id.btnWeb, links.value);
        SysApplication.getInstance();
        // Setting currentPage to 0 first makes openFanFeed replace the child fragment, since it
        // does nothing when the page is already 1.
        if (this.pendingReset) {
            this.pendingReset = false;
            this.currentPage = 0;
            this.showFanFeed();
        }

        // The isRegistered check is needed because EventBus throws if the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    private void bindTab(View view, int tabId) {
        ImageView btn = (ImageView) view.findViewById(tabId);
        TouchAreaUtils.expandTouchAreaDp(btn, 10, 10, 10, 10, this.activity);
        this.tabIcons.add(btn);
        btn.setOnClickListener(this);
    }

    private void bindOptionalTab(View view, int tabId, String link) {
        // A link made only of spaces counts as blank, so its button is hidden and never gets a
        // click handler.
        if (link != null && !TextUtils.isEmpty(link.trim())) {
            this.bindTab(view, tabId);
        } else {
            view.findViewById(tabId).setVisibility(View.GONE);
        }

    }

    @Override
    public final void onResume() {
        SysApplication.getInstance();
        super.onResume();
        // Analytics fire only on a resume that follows a pause, and only when this fragment's
        // position is MainActivity's current page; the first resume tracks nothing.
        if (this.paused) {
            this.paused = false;
            if (this.activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) this.activity;
                int position = this.getArguments().getInt("position");
                if (mainActivity.getCurrentPage() == position) {
                    SysApplication.getInstance().amplitudeClient.trackEvent("HubPV");
                }
            }
        }

        SysApplication.getInstance();
    }

    @Override
    public final void onPause() {
        this.paused = true;
        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroyView();
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onMessageEvent(EnabledEvent event) {
        boolean flag = event.flag;
        // Read as (currently visible) != flag, so visibility changes only when it differs from the
        // requested state; 0 is View.VISIBLE.
        if (this.tabLayout != null && this.tabLayout.getVisibility() == View.VISIBLE != flag) {
            this.tabLayout.setVisibility(!flag ? View.GONE : 0);
        }

    }

    private void selectTab(int tabId) {
        Iterator iterator = this.tabIcons.iterator();

        while (iterator.hasNext()) {
            ImageView btn = (ImageView) iterator.next();
            if (btn != null) {
                // Only the icon with the clicked id is selected; an id not in the list leaves
                // every icon unselected.
                btn.setSelected(btn.getId() == tabId);
            }
        }

    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        this.selectTab(id);
        // Each web tab passes its own link field; see the field mapping on links.
        switch (id) {
            case R.id.btnFanFeed:
                this.openFanFeed(true);
                break;
            case R.id.btnTwitter:
                this.openSocialPage(this.links.platform);
                break;
            case R.id.btnFaceBook:
                this.openSocialPage(this.links.label);
                break;
            case R.id.btnInstagram:
                this.openSocialPage(this.links.link);
                break;
            case R.id.btnYoutube:
                this.openSocialPage(this.links.title);
                break;
            case R.id.btnWeb:
                this.openSocialPage(this.links.value);
        }

        // Runs on every tab click, whichever tab it was.
        ServerContentManager.peekInstance().checkAndDownloadPlaylist();
    }

    public final boolean isFanFeedSelected() {
        return this.currentPage == 1;
    }

    public final void showFanFeed() {
        this.selectTab(R.id.btnFanFeed);
        // Tracks FanPV itself and passes false, so openFanFeed does not track it a second time.
        SysApplication.getInstance().amplitudeClient.trackEvent("FanPV");
        this.openFanFeed(false);
    }

    private void openFanFeed(boolean sendAnalytics) {
        try {
            EventBus eventBus = EventBus.getDefault();
            FlagEvent event = this.tabVisibilityEvent;
            event.flag = true;
            eventBus.post(event);
            // When the fan feed is already showing, only the event is posted and the child
            // fragment is not replaced.
            if (this.currentPage != 1) {
                this.currentPage = 1;
                if (this.fanFeedFragment == null) {
                    this.fanFeedFragment = new FanFeedListFragment();
                }

                if (sendAnalytics) {
                    SysApplication.getInstance().amplitudeClient.trackEvent("FanPV");
                }

                // Each switch is added to the back stack; commitAllowingStateLoss lets the commit
                // happen even after the state has been saved.
                this.getChildFragmentManager().beginTransaction().replace(R.id.hub_fragment, this.fanFeedFragment).addToBackStack((String) null).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            // Any failure during the switch is only logged; the tab stays on whatever page it had.
            Log.e("SocialMediaFragment", "goToDefaultPage Exception = " + e);
        }

    }

    private void openSocialPage(String url) {
        try {
            EventBus eventBus = EventBus.getDefault();
            FlagEvent event = this.tabVisibilityEvent;
            boolean create = false;
            event.flag = false;
            eventBus.post(event);
            if (this.currentPage != 3) {
                this.currentPage = 3;
                if (this.socialWebFragment == null) {
                    // The web fragment is built once with the first URL. Later clicks reuse it:
                    // they set webState.url and call reload.
                    this.socialWebFragment = WebFragment.newInstance(url);
                    create = true;
                }

                this.getChildFragmentManager().beginTransaction().replace(R.id.hub_fragment, this.socialWebFragment).addToBackStack((String) null).commitAllowingStateLoss();
            }

            // Example: a first Twitter click creates the fragment and skips the reload. A Facebook
            // click after it finds page 3 already open, so it sets the Facebook link and reloads.
            if (!create && this.socialWebFragment != null) {
                if (this.socialWebFragment.webState != null) {
                    this.socialWebFragment.webState.url = url;
                }
                this.socialWebFragment.reload();
            }
        } catch (Exception e) {
            Log.e("SocialMediaFragment", "goToDefaultPage Exception = " + e);
        }

    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Static flag on MainActivity, updated on every visibility change.
        MainActivity.fanFeedVisible = isVisibleToUser;
        if (isVisibleToUser) {
            if (this.fanFeedFragment != null && this.isFanFeedSelected()) {
                // On becoming visible with the fan feed selected, the feed list schedules a scroll
                // reset.
                this.fanFeedFragment.scheduleScrollReset();
            }
        } else {
            // Becoming hidden always stops video playback.
            VideoManager.getInstance().stopPlayback();
        }

    }

    static {
        tabName = TabFragmentFactory.TabType.SocialMedia.label;
    }
}
