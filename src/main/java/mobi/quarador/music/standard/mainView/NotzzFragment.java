/*
 * Shows the home feed as a scrolling list of posts with swipe-to-refresh and load-more paging.
 * Pages of three posts come from ApiManager.getPosts: loadFeedPosts fetches from index 0 and
 * loadFeedHistory from startIndex onward. Both set feedPostsViewModel.viewState and then publish
 * into its shared posts LiveData, and applyFeedUpdate reads that state to choose how FeedAdapter
 * changes before resetting it. The flags isInitLoading, isHistoryLoading and isFinalDownload keep
 * the two requests from overlapping, and pendingReload holds a reload until the view exists.
 * EventBus events and lifecycle callbacks start and stop video playback, and scroll changes feed
 * delayed exposure tracking.
 */
package mobi.quarador.music.standard.mainView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.milevio.EventParams;
import com.talmetec.tracking.TrackingCenter;

import quarador.android.a637.R;

import io.swagger.client.ApiException;
import io.swagger.client.feed.model.FeedGetPostsResponse;
import io.swagger.client.feed.model.FeedPost;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.LoginListener;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.architecture.FeedPostsViewModel;
import mobi.quarador.music.standard.event.ActionWrapper;
import mobi.quarador.music.standard.event.TypedEvent;
import mobi.quarador.music.standard.event2.EventQueue;
import mobi.quarador.music.standard.mainView.adapter.FeedAdapter;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.TabFragmentFactory;
import mobi.quarador.music.standard.util.account.AccountUploadHelper;
import mobi.quarador.music.standard.util.extendobject.VideoRecyclerView;
import mobi.quarador.music.standard.util.listener.EndlessScrollListener;
import mobi.quarador.music.standard.util.listener.LoadMoreFooter;
import mobi.quarador.music.standard.video.VideoManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class NotzzFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoadMoreFooter.LoadMoreListener {
    /**
     * Static, so it is shared by every instance. It is set in onPause and cleared in onCreateView
     * and onResume. onResume re-sends the page view only after a pause, and a successful initial
     * load skips resuming playback while it is set.
     */
    public static boolean isPaused;//是否切換了其他頁

    private static final String pageName = TabFragmentFactory.TabType.Notzz.label;
    @BindView(R.id.list_view)
    VideoRecyclerView notzzListView;
    @BindView(R.id.notzz_list_swipelayout)
    SwipeRefreshLayout notzzSwipeRefreshLayout;
    @BindView(R.id.progressBar)
    ProgressBar notzzProgressBar;
    public LoginListener currentUser;
    private FeedAdapter adapter;
    private LoadMoreFooter loadMoreFooter;
    private RecyclerView.SmoothScroller smoothScroller;
    public LinearLayoutManager layoutManager;
    private Handler handler = new Handler();
    /**
     * Offset of the next history page. loadFeedPosts resets it to 0, and its success sets it to 3.
     * Each successful history page adds 3: after the first page it is 3, so load-more asks for
     * posts 3 to 5 and then moves to 6.
     */
    private int startIndex = 0;//貼文拉到的index的數量

    /**
     * True while an initial-load request is in flight; it blocks a second initial load and any
     * load-more until finishRequest or onDestroyView clears it.
     */
    private boolean isInitLoading; //防呆
    /**
     * True while a history request is in flight; finishHistoryRequest and onDestroyView clear it.
     */
    private boolean isHistoryLoading; //防呆
    /**
     * While true, onLoadMore and loadFeedHistory do nothing; it is cleared whenever an initial
     * load finishes or a history page adds posts.
     */
    private boolean isFinalDownload; //是否已經拉到最後一頁
    /**
     * True between onViewCreated and onDestroyView; reloadWhenReady and setUserVisibleHint use it
     * to tell whether the list exists.
     */
    private boolean viewCreated; //防呆
    /**
     * Set by reloadWhenReady, checked in onCreateView, and cleared only when loadFeedPosts
     * actually starts a request.
     */
    private boolean pendingReload; //登入登出切換帳號時，若觸發時機早於loadFeedPost的API，就等到onCreateView時再傳loadFeedPost

    /**
     * Subtracted from the callback time to give the rtt parameter of the SystemGetFeedPosts event.
     */
    private long requestStartTime = 0; //loadFeedPost Log時間戳用的
    /**
     * Static; while true, every onResume forces a reload. reloadFeed clears it when it posts a
     * load.
     */
    public static boolean isFirstLoadPending;
    /**
     * Set when a fling starts settling and cleared in onPause.
     */
    private static boolean hasSwiped;

    /**
     * Cached in onCreate and used for the adapter, the smooth scroller, the footer, the layout
     * manager and error dialogs.
     */
    private FragmentActivity activity;

    /**
     * The "position" argument is later compared with MainActivity.getCurrentPage() in
     * trackPageView to decide whether this tab is the one on screen.
     */
    public static synchronized NotzzFragment newInstance(int position) {
        NotzzFragment mNotzzFragment = new NotzzFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("tabName", SysApplication.getInstance().getString(R.string.Home));
        args.putString("tabNormal", "notzz_tab_notzz_0");
        args.putString("tabFocus", "notzz_tab_notzz_1");
        args.putString("name", pageName);
        mNotzzFragment.setArguments(args);

        return mNotzzFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance();
        activity = getActivity();
        trackPageView();

        // Snaps the target item to the top of the list; the scrollToTop event uses it to glide to
        // position 0.
        smoothScroller = new LinearSmoothScroller(activity) {
            @Override
            public final int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        adapter = new FeedAdapter(activity, handler, this);
        SysApplication.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SysApplication.getInstance();
        SysApplication.getInstance().feedPostsViewModel.posts.removeObservers(this);
        SysApplication.getInstance().feedPostsViewModel.posts.observe(this, this::applyFeedUpdate);
        SysApplication.getInstance().hideFansViewModel.hiddenFans.removeObservers(this);
        SysApplication.getInstance().hideFansViewModel.hiddenFans.observe(this, this::onUserSetUpdated);

        View view = inflater.inflate(R.layout.feed_fragment, container, false);
        ButterKnife.bind(this, view);
        // stopRefreshing hides this once the first request finishes or is skipped.
        notzzProgressBar.setVisibility(View.VISIBLE);//進場loading動畫

        isPaused = false;
        layoutManager = new LinearLayoutManager(activity);
        notzzListView.setLayoutManager(layoutManager);
        notzzListView.addOnScrollListener(scrollListener);
        notzzListView.setItemViewCacheSize(10);
        notzzListView.setDrawingCacheEnabled(true);
        notzzListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        notzzListView.setAdapter(adapter);

        notzzSwipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        notzzSwipeRefreshLayout.setOnRefreshListener(this);

        // The footer calls onLoadMore. Its state is set to 3 after each request and cached reload,
        // and to 4 by retryLoadMore.
        loadMoreFooter = new LoadMoreFooter(activity, notzzListView, this);

        // With reloadFeed(false), cached posts are reused and only the indicators stop; with no
        // cache, a fetch is started.
        if (SysApplication.isLogin || pendingReload) {
            reloadFeed(false);
        }

        // Guarded because the fragment outlives its view and onCreateView may run again;
        // onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        SysApplication.getInstance();

        return view;
    }

    @Override
    public void onRefresh() {
        if (!(SysApplication.getInstance().showNoInternetIfNeeded(true))) {
            stopRefreshing();
        } else {
            SysApplication.getInstance().amplitudeClient.trackEvent("Feed_Home_Refresh");
            SysApplication.getInstance().feedPostsViewModel.clearSelectedPost();
            reloadFeed(true);
        }
    }

    @Override
    public final void onLoadMore() {
        new StringBuilder("onLoadMore - isInitLoading: ").append(isInitLoading)
                .append(", isHistoryLoading: ").append(isHistoryLoading)
                .append(", isFinalDownload: ").append(isFinalDownload);
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            handler.postDelayed(this::retryLoadMore, 2000);
            return;
        }
        if (isInitLoading || isHistoryLoading || isFinalDownload) {
            return;
        } else {
            if (SysApplication.getInstance().feedPostsViewModel.posts.getValue().size() > 0) {
                loadFeedHistory();
            }
        }
    }

    private void retryLoadMore() {
        loadMoreFooter.setState(4);
    }

    /**
     * 目前頁面為本分頁時送出FeedPV
     */
    private void trackPageView() {
        Bundle args = getArguments();
        if (args != null) {
            if (activity instanceof MainActivity) {
                // Compares the "position" argument from newInstance with the page MainActivity
                // currently shows; the event carries whether this is the first launch.
                if (((MainActivity) activity).getCurrentPage() == args.getInt("position")) {
                    SysApplication.getInstance().amplitudeClient.trackEvent("FeedPV",
                            new EventParams().setHint(SysApplication.getInstance().isFirstLaunch()));
                }
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onResume() {
        super.onResume();
        SysApplication.getInstance();

        if (isPaused) {
            isPaused = false;
            trackPageView();
        }
        if (isFirstLoadPending) {
            reloadFeed(true);
        }
        resumeVideoPlayback();

        refreshAdapterState();
        SysApplication.getInstance();
    }

    /**
     * Resets viewState, scrollIndex and lastPostId after each emission, so a later emission that
     * sets no new state falls through to the full refresh in default.
     */
    private void applyFeedUpdate(List<FeedPostBean> posts) {
        FeedAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }

        FeedPostsViewModel viewModel = SysApplication.getInstance().feedPostsViewModel;
        // viewState is written by the request callbacks just before postValue. Cases 1 to 4 are
        // full replacement, append, single removal and selected-post update; any other value
        // triggers a full redraw.
        switch (viewModel.viewState) {
            case 1: //整份列表換成新資料
                // mergeAds builds the adapter's item list from the posts, starting at feed offset
                // 0; the result replaces every item.
                List<Object> items = adapter.mergeAds(posts, 0);
                adapter.items.clear();
                adapter.items.addAll(items);
                adapter.notifyDataSetChanged();
                new StringBuilder("playVideo - setItemList, notifyDataSetChanged(), playId: ").append(VideoManager.getInstance().feedId);
                break;
            case 2: //新貼文接在列表最後
                // posts is the full list here, because loadFeedHistory prepends the existing
                // posts. adapter.feedSize is passed as the offset, and whatever mergeAds returns
                // is appended. For example, with 5 items shown and 3 returned,
                // notifyItemRangeInserted(5, 3) runs.
                if (posts != null && posts.size() != 0) {
                    int oldSize = adapter.getItemCount();
                    int beforeSize = adapter.feedSize;
                    new StringBuilder("addItems - beforeSize: ").append(beforeSize)
                            .append(", AddItem.size: ").append(posts.size())
                            .append(", finalSize:").append(adapter.feedSize);

                    List<Object> addToPost = adapter.mergeAds(posts, beforeSize);
                    adapter.items.addAll(addToPost);
                    adapter.notifyItemRangeInserted(oldSize, addToPost.size());
                }
                break;
            case 3: //移除單筆
                // scrollIndex is the adapter position to announce as removed; -1 means no
                // position, and nothing is notified.
                if (viewModel.scrollIndex != -1) {
                    adapter.notifyItemRemoved(viewModel.scrollIndex);
                }
                break;
            case 4: //更新選取的貼文
                FeedPostBean selectedPost = SysApplication.getInstance().feedPostsViewModel.selectedPost.getValue();
                if (selectedPost == null) {
                    break;
                }
                // Items whose id is 0 are skipped. The first item whose id matches the selected
                // post is replaced by it and redrawn, and the scan stops there.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    if (adapter.getItemId(i) == 0) {
                        continue;
                    }
                    if (selectedPost.getPostId().equals(adapter.getItemId(i))) {
                        adapter.items.set(i, selectedPost);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
                break;
            default:
                adapter.notifyDataSetChanged();
        }

        viewModel.viewState = 0;
        viewModel.scrollIndex = -1;
        viewModel.lastPostId = 0L;
        // Runs after every emission, so the visible video is looked up again once the list has
        // changed.
        resumeVideoPlayback();
    }

    private void resumeVideoPlayback() {
        // Nothing plays while MainActivity reports the Camera page.
        if ("Camera".equalsIgnoreCase(MainActivity.pageName)) {
            return;
        }
        if (notzzListView != null) {
            // feedId is reset to -1, the same value loadFeedPosts sets before a reload, and
            // playVisibleVideo runs 200 ms later on the main handler.
            VideoManager.getInstance().feedId = -1;
            handler.postDelayed(this::playVisibleVideo, 200);
        }
    }

    private void playVisibleVideo() {
        // A delayed call that fires after another activity became current does nothing.
        if (SysApplication.getInstance().currentActivity instanceof MainActivity) {
            notzzListView.playVisibleVideo();
        }
    }

    @Override
    public void onPause() {
        // Marks the tab as left, so the next onResume re-sends the page view; playback stops and
        // the audio registration is released.
        isPaused = true;
        if (hasSwiped) {
            hasSwiped = false;
        }

        VideoManager.getInstance().stopPlayback();
        VideoManager.getInstance().unregisterAudio();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        new StringBuilder("setUserVisibleHint - isVisibleToUser: ").append(isVisibleToUser).append(", viewCreated: ").append(viewCreated);
        // MainActivity.feedVisible (read by VideoManager) follows this tab's visibility on every call.
        MainActivity.feedVisible = isVisibleToUser;
        if (!getUserVisibleHint() && viewCreated) {
            VideoManager.getInstance().stopPlayback();
        } else {
            if (isVisibleToUser) {
                resumeVideoPlayback();
            }
        }
    }

    /**
     * Adds fling tracking and exposure tracking on top of EndlessScrollListener.
     */
    private RecyclerView.OnScrollListener scrollListener = new EndlessScrollListener() {
        @SuppressLint("ApplySharedPref")
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Only the settling state, which follows a fling, counts as a swipe; a slow drag that
            // stops without settling is not tracked.
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                hasSwiped = true;
                SysApplication.getInstance().amplitudeClient.trackEvent("Feed_Home_swipe");
                EventQueue.instance.logEvent(EventQueue.EventType.TYPE_FEED_UP_DOWN);
            }
        }

        @Override
        public final void onVisibleRangeChanged(int first, int last, int newFirst, int newLast) {
            int start, end;

            if (newFirst >= 0) {
                start = newFirst;
                end = newLast;

                for (; start <= end; start++) {
                    scheduleLoad(start);
                }
            } else {
                if (first == last) {
                    scheduleLoad(first);
                } else {
                    View start1 = layoutManager.findViewByPosition(last);
                    if (start1 != null) {
                        int offset = SysApplication.getInstance().screenHeight / 2;
                        int[] screenPos = new int[2]; // originally is [0, 0]
                        start1.getLocationInWindow(screenPos);
                        int screenY = screenPos[1];
                        if (screenY > offset) {
                            scheduleLoad(first);
                        } else {
                            scheduleLoad(last);
                        }
                    }
                }
            }

            if (adapter != null) {
                adapter.animateGoButtons(first, last);
            }
        }

        // Exposure is reported 1500 ms later, without checking whether the position is still
        // visible then.
        private void scheduleLoad(int position) {
            handler.postDelayed(() -> notifyAdapterLoad(position), 1500);
        }

        // Skipped if the list is gone or MainActivity no longer reports the Notzz page when the
        // delay ends.
        private void notifyAdapterLoad(int position) {
            if (notzzListView != null && "Notzz".equalsIgnoreCase(MainActivity.pageName)) {
                RecyclerView.Adapter recyclerViewAdapter = notzzListView.getAdapter();
                if (recyclerViewAdapter instanceof FeedAdapter) {
                    ((FeedAdapter) recyclerViewAdapter).trackExposure(position);
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        viewCreated = false;
        isInitLoading = false;
        isHistoryLoading = false;
        ImageLoader.getInstance().clearMemoryCache();
        if (adapter != null) {
            if (adapter.popupWindow != null)
                adapter.popupWindow.dismiss();
        }
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionWrapper event) {
        new StringBuilder("onAfterLoginEvent - isOnPause: ").append(isPaused);
        switch (event.action) {
            case loginSuccess:
                loadFeedPosts();
                // A tap that waited for the login runs once.
                if (currentUser != null) {
                    currentUser.loginSuccess();
                    currentUser = null;
                }
                break;
            case loginFail:
                currentUser = null;
                break;
        }
    }

    /**
     * Reloads the feed; when forceReload is false and cached posts exist, only stops the loading indicators
     * @param forceReload reload even if cached posts exist
     */
    private void reloadFeed(boolean forceReload) {
        SysApplication.getInstance();
        // Cached means the shared LiveData holds a non-empty list; a null value counts as empty.
        boolean hasCache = SysApplication.getInstance().feedPostsViewModel.posts.getValue() != null &&
                SysApplication.getInstance().feedPostsViewModel.posts.getValue().size() != 0;
        if (forceReload || !hasCache) {
            isFirstLoadPending = false;
            // The load is posted rather than called, so it runs on a later pass of the main loop,
            // after the current lifecycle callback.
            handler.post(this::loadFeedPosts);
        } else {
            stopRefreshing();
            loadMoreFooter.setState(3);
        }
        SysApplication.getInstance();
    }

    /**
     * Before onViewCreated, the reload is recorded in pendingReload, and the next onCreateView
     * starts it.
     */
    public final void reloadWhenReady() {
        if (viewCreated) {
            handler.post(this::loadFeedPosts);
        } else {
            pendingReload = true;
        }
    }

    private void loadFeedPosts() {
        SysApplication.getInstance();

        // The no-internet notice is shown only when this tab is the current page; a false result
        // stops the indicators and ends the call.
        boolean isNotzzPage = getActivity() instanceof MainActivity && ((MainActivity) getActivity()).getCurrentPage() ==
                MainActivity.notzzPosition;
        if (!SysApplication.getInstance().showNoInternetIfNeeded(isNotzzPage)) {
            stopRefreshing();
            return;
        }

        if (isInitLoading) {
            return;
        }
        pendingReload = false;
        isInitLoading = true;
        startIndex = 0;

        // During a swipe refresh, the swipe spinner is already the indicator, so the progress bar
        // is not shown as well.
        if (!notzzSwipeRefreshLayout.isRefreshing()) {
            notzzProgressBar.setVisibility(View.VISIBLE);
        }
        VideoManager.getInstance().feedId = -1;

        SysApplication.getInstance();
        requestStartTime = System.currentTimeMillis();

        // The first page: offset 0, three posts.
        ApiManager.getInstance().getPosts(0, 3, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                SysApplication.getInstance();
                if (o instanceof FeedGetPostsResponse) {
                    FeedGetPostsResponse response = (FeedGetPostsResponse) o;
                    // TrackingCenter.initialized is set after the first feed result, success or
                    // failure, so only that one is reported.
                    if (!TrackingCenter.initialized) {
                        SysApplication.getInstance().amplitudeClient.trackEvent("SystemGetFeedPosts",
                                new EventParams().setSuccess(true)
                                        .addParam("code", response.getCode())
                                        .addParam("rtt", System.currentTimeMillis() - requestStartTime), true);
                        TrackingCenter.initialized = true;
                    }

                    List<FeedPost> postList = response.getData();

                    List<FeedPostBean> feedData = new ArrayList<>();
                    // A null data list becomes an empty list, which still replaces the whole feed
                    // through viewState 1.
                    if (postList != null) {
                        for (FeedPost item : postList) {
                            feedData.add(new FeedPostBean(item));
                        }
                    }

                    FeedPostsViewModel viewModel = SysApplication.getInstance().feedPostsViewModel;
                    // viewState is set before postValue, which delivers later on the main thread,
                    // so applyFeedUpdate sees 1.
                    viewModel.viewState = 1;
                    viewModel.posts.postValue(feedData);
                    if (adapter != null) {
                        // The next load-more starts after the three posts just requested.
                        startIndex = 3;
                        updateVisibleItemsDelayed(1500);
                        if (!isPaused) {
                            resumeVideoPlayback();
                        }
                    }
                }
                // Runs for any success result, even one that is not a FeedGetPostsResponse, so the
                // loading flags are always cleared.
                finishRequest();
            }

            @Override
            public void onFailure(Object o) {
                SysApplication.getInstance();
                new StringBuilder("onError, o = ").append(o);

                finishRequest();
                if (o instanceof ApiException) {
                    ApiException exception = (ApiException) o;
                    DialogUtil.showApiExceptionDialog(activity, exception);

                    if (!TrackingCenter.initialized) {
                        int code = exception.getCode();
                        //code為0時改從回應內容取"code"，沒有再取"error"
                        if (code == 0) {
                            try {
                                // If the body fails to parse, the exception is caught and the
                                // event is still sent with the code found so far.
                                JSONObject errBody = new JSONObject(exception.getResponseBody());
                                code = errBody.optInt("code");
                                if (code == 0) {
                                    code = errBody.optInt("error");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        SysApplication.getInstance().amplitudeClient.trackEvent("SystemGetFeedPosts",
                                new EventParams().setSuccess(false).addParam("code", code)
                                        .addParam("rtt", System.currentTimeMillis() - requestStartTime), true);
                        TrackingCenter.initialized = true;
                    }
                }
            }

            // Shared by both outcomes: it stops the indicators, clears the initial-load and end
            // flags, resets the footer, and asks ServerContentManager to check the playlist
            // download after every initial request.
            private void finishRequest() {
                stopRefreshing();
                isInitLoading = false;
                isFinalDownload = false;
                loadMoreFooter.setState(3);
                ServerContentManager.peekInstance().checkAndDownloadPlaylist();
            }
        });
    }

    private void stopRefreshing() {
        // The progress bar is hidden only when it is visible.
        notzzSwipeRefreshLayout.setRefreshing(false);
        if (notzzProgressBar.getVisibility() == View.VISIBLE) {
            notzzProgressBar.setVisibility(View.GONE);
        }
    }

    private void loadFeedHistory() {
        SysApplication.getInstance();
        new StringBuilder("loadingFeedHistory - startIndex: ").append(startIndex);
        // Same guard as onLoadMore, because the recursive call below also comes through here.
        if (isInitLoading || isHistoryLoading || isFinalDownload) {
            return;
        }
        isHistoryLoading = true;
        SysApplication.getInstance();
        ApiManager.getInstance().getPosts(startIndex, 3, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                SysApplication.getInstance();
                // Advanced before filtering, so a page made only of duplicates still moves the
                // offset forward.
                startIndex += 3;
                FeedGetPostsResponse response = (FeedGetPostsResponse) o;
                List<FeedPost> postList = response.getData();

                List<FeedPostBean> feedData = new ArrayList<>();
                int originalSize = 0;
                List<FeedPostBean> currentFeedData = SysApplication.getInstance().feedPostsViewModel.posts.getValue();
                if (postList != null) {
                    originalSize = postList.size();
                    for (FeedPost feedPost : postList) {
                        boolean isDupChecked = false;
                        // Posts already present by postId are skipped. For example, with A to F
                        // loaded and a page [F, G, H], only G and H are kept and startIndex
                        // becomes 9.
                        for (FeedPostBean dupCheck : currentFeedData) {
                            if (feedPost.getPostId().equals(dupCheck.getPostId())) {
                                isDupChecked = true;
                                break;
                            }
                        }
                        if (isDupChecked) continue;
                        feedData.add(new FeedPostBean(feedPost));
                    }
                }

                if (feedData.size() > 0) {
                    new StringBuilder("loadingFeedHistory: ").append(o);

                    FeedPostsViewModel viewModel = SysApplication.getInstance().feedPostsViewModel;
                    viewModel.viewState = 2;
                    if (viewModel.posts.getValue() == null) {
                        viewModel.posts.postValue(feedData);
                    } else {
                        // The posted value is the full list, with old posts first; viewState 2
                        // makes applyFeedUpdate append only the new items.
                        feedData.addAll(0, viewModel.posts.getValue());
                        viewModel.posts.postValue(feedData);
                    }
                    isFinalDownload = false;
                } else if (originalSize > 0) { //這一頁內容都跟已有貼文pid重複，就繼續拉下一頁
                    isHistoryLoading = false;
                    loadFeedHistory();
                    return;
                }
                finishHistoryRequest();
            }

            @Override
            public void onFailure(Object o) {
                SysApplication.getInstance();
                new StringBuilder("onError, o = ").append(o);

                finishHistoryRequest();
                if (o instanceof ApiException) {
                    DialogUtil.showApiExceptionDialog(activity, (ApiException) o);
                }
            }

            private void finishHistoryRequest() {
                isHistoryLoading = false;
                loadMoreFooter.setState(3);
            }
        });
    }

    /**
     * Public entry point that forwards to the adapter's refreshTapHere.
     */
    public final void refreshAdapterState() {
        if (adapter != null) {
            adapter.refreshTapHere();
        }
    }

    /**
     * Posted on the list view, so nothing is scheduled if the list does not exist at call time.
     */
    public final void updateVisibleItemsDelayed(long millisecond) {
        if (notzzListView == null) return;
        notzzListView.postDelayed(this::updateVisibleItems, millisecond);
    }

    private void updateVisibleItems() {
        if (adapter != null && layoutManager != null) {
            // Animates the go-buttons over the range the layout manager currently reports as
            // visible.
            adapter.animateGoButtons(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AccountUploadHelper event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TypedEvent event) {
        new StringBuilder("[EventBus] FeedPageEvent: ").append(event.action);
        switch (event.action) {
            case scrollToTop:
                // The smooth scroll starts first; 333 ms later scrollListToTop checks whether it
                // reached the top and jumps there if not.
                smoothScroller.setTargetPosition(0);
                layoutManager.startSmoothScroll(smoothScroller);
                handler.postDelayed(this::scrollListToTop, 333);
                break;
            case notifyDataSetChanged:
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;
            case onNativeLoaded:
                // Called when a native ad finishes loading, so the adapter can place it into the
                // list.
                if (adapter != null)
                    adapter.insertAds();
                break;
            case forcePlayVideo:
                resumeVideoPlayback();
                break;
        }
    }

    /**
     * If the first item is fully visible, playback resumes; otherwise the list jumps to position
     * 0. Errors are logged, and the visible range is re-animated 1 s later in every case.
     */
    private void scrollListToTop() {
        try {
            if (adapter != null && notzzListView != null) {
                RecyclerView.LayoutManager manager = notzzListView.getLayoutManager();
                if (manager instanceof LinearLayoutManager
                        && ((LinearLayoutManager) manager).findFirstCompletelyVisibleItemPosition() == 0) {
                    resumeVideoPlayback();
                } else
                    notzzListView.post(() -> scrollToPosition(0));
            }
        } catch (Exception e) {
            Log.e("NotzzFragment", "scrollMyListViewToPosition err: " + e);
        }
        updateVisibleItemsDelayed(1000);
    }

    private void scrollToPosition(int position) {
        if (adapter != null && notzzListView != null) {
            // Out-of-range positions go to the last item: with 10 items, 15 or -1 becomes 9.
            int adapterSize = adapter.getItemCount() - 1;
            notzzListView.scrollToPosition(position < 0 || position > adapterSize
                    ? adapterSize : position);
        }
    }

    /**
     * A change to the hidden-fans set redraws all rows; the set itself is not read.
     */
    private void onUserSetUpdated(Set staffs) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
