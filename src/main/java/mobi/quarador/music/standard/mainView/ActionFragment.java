/*
 * Shows the activity inbox as a list that is filled by ApiManager.getActivityMessages and can be
 * refreshed by swipe or by EventBus events. The list is also topped up with newer messages and
 * extended at the bottom in steps of 20. initData clears the list and loads the first page,
 * loadNewData fetches offset 0 and prepends only unseen messages, and onLoadMore appends older
 * ones. The flags initRunning, pendingLoad and newDataLoading keep these loads from overlapping; a
 * new-data request made during initData is queued and replayed when initData ends. When the newest
 * message id passes the stored lastActionId, that id is saved to shared preferences and
 * selectHomeTab updates the action tab's notify icon on MainActivity.
 */
package mobi.quarador.music.standard.mainView;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.milevio.EventParams;
import com.takwolf.android.hfrecyclerview.HeaderAndFooterRecyclerView;

import quarador.android.a637.R;

import io.swagger.client.inbox.model.InboxGetMessagesResponse;
import io.swagger.client.inbox.model.InboxMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.ActionEvent;
import mobi.quarador.music.standard.event.ActionWrapper;
import mobi.quarador.music.standard.mainView.adapter.ActionAdapter;
import mobi.quarador.music.standard.util.TabFragmentFactory;
import mobi.quarador.music.standard.util.listener.LoadMoreFooter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own swipe-refresh and load-more listener, so onRefresh and onLoadMore are where user
 * gestures enter.
 */
public class ActionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoadMoreFooter.LoadMoreListener {

    /**
     * Stored under "name" in the arguments built by newInstance.
     */
    private static final String fragmentName = TabFragmentFactory.TabType.Action.label;
    public static int selectedPosition = -1;
    /**
     * Static, so every instance shares it; refreshAdapter clears it and may redraw, on resume and
     * on the notifyDataSetChanged event.
     */
    public static boolean needsRefresh = false;
    @BindView(R.id.recyclerView)
    HeaderAndFooterRecyclerView recyclerView;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.tvNoRecord)
    TextView tvNoData;
    /**
     * Backing list handed to ActionAdapter, so each change here must be followed by a notify call.
     * The code treats index 0 as the highest id and the last item as the lowest.
     */
    List<InboxMessage> messages = new ArrayList<>();
    LoadMoreFooter loadMoreFooter;
    ActionAdapter adapter;
    private LinearLayoutManager layoutManager;
    private boolean wasPaused;
    /**
     * Set when loadNewData is asked for while initData runs; finishInit and the initData success
     * path replay it.
     */
    private boolean pendingLoad;
    /**
     * True from the start of initData until its callback ends; it blocks a second first-page load
     * and makes loadNewData queue itself.
     */
    private boolean initRunning;
    /**
     * Prevents two loadNewData requests from running at once; every exit of that callback clears
     * it again.
     */
    private boolean newDataLoading;
    private Activity activity;
    /**
     * Posts loadNewData, the delayed scroll check and the delayed load error.
     */
    private Handler handler = new Handler();
    private RecyclerView.SmoothScroller smoothScroller;
    /**
     * When scrolling stops with item 0 visible, selectHomeTab(false) hides the tab's notify icon;
     * the settling state logs Activity_Swipe.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() == 0) {
                        selectHomeTab(false);
                    }
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    SysApplication.getInstance().amplitudeClient.logEvent("Activity_Swipe");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Offset of the last page requested. initData resets it to 0, each load-more adds 20, and
     * prepended messages add their count. For example, after 3 new messages are prepended the
     * offset is 3, so the next load-more asks for 23 and gets no repeated items.
     */
    private int pageOffset = 0;

    /**
     * Packs the tab's position, label and icon names into the arguments; onResume reads position
     * back to compare it with MainActivity's current page.
     */
    public synchronized static ActionFragment newInstance(int position) {
        ActionFragment fragment = new ActionFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putString("tabName", SysApplication.getInstance().getString(R.string.activity));
        b.putString("tabNormal", "notzz_tab_activity_0");
        b.putString("tabFocus", "notzz_tab_activity_1");
        b.putString("name", fragmentName);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SysApplication.getInstance();
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // Kept as a field so that every scrollToTop event retargets the same instance.
        smoothScroller = new LinearSmoothScroller(activity) {

            // Align the target item with the top of the list.
            @Override
            public final int getVerticalSnapPreference() {
                return -1;
            }

        };
        SysApplication.getInstance();
    }

    /**
     * Public way to ask for new messages; loadNewData runs on a later handler turn, not inside the
     * caller's stack.
     */
    public final void requestLoadNewData() {
        if (handler == null) {
            return;
        }

        // While initData is in flight the request is only recorded, and initData replays it after
        // its callback finishes.
        if (initRunning) {
            pendingLoad = true;
            return;
        }
        handler.post(() -> ActionFragment.this.loadNewData());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SysApplication.getInstance();
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        ButterKnife.bind(this, view);
        // Reset here, so the first onResume after the view is created logs no page view; only a
        // resume that follows onPause does.
        wasPaused = false;

        swipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        swipeRefreshLayout.setOnRefreshListener(this);
        // layoutManager is kept for the first-visible-item checks in the scroll listener,
        // selectHomeTab and scrollToTop.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter = new ActionAdapter(activity, messages, this));
        recyclerView.addOnScrollListener(scrollListener);
        loadMoreFooter = new LoadMoreFooter(activity, recyclerView, this);

        // With no connection the list starts empty, and a later swipe refresh or loginSuccess
        // event fills it.
        if (SysApplication.getInstance().isNetworkConnected()) {
            initData();
        }
        // The check avoids a second register when the view is recreated; onDestroyView
        // unregisters.
        if (EventBus.getDefault().isRegistered(this) == false) {
            EventBus.getDefault().register(this);
        }
        SysApplication.getInstance();
        return view;
    }

    @Override
    public void onResume() {
        SysApplication.getInstance();
        super.onResume();

        SysApplication.getInstance().sendNotifyEnable(false);

        // ActivityPV is logged only when returning from a pause and only if this tab is the page
        // MainActivity shows; the event carries hasNotifyIcon for the tab.
        if (wasPaused) {
            wasPaused = false;

            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                int currentPage = mainActivity.getCurrentPage();
                int position = getArguments().getInt("position");
                if (currentPage == position) {
                    SysApplication.getInstance().amplitudeClient.logEvent("ActivityPV",
                            new EventParams().addNew(mainActivity.hasNotifyIcon(position)));
                }
            }
        }

        if (needsRefresh) {
            refreshAdapter();
        }
        SysApplication.getInstance();
    }

    @Override
    public void onPause() {
        wasPaused = true;
        SysApplication.getInstance().sendNotifyEnable(false);
        super.onPause();
    }

    /**
     * Clears the flag even when it skips the redraw, so a request that arrives during initData or
     * with an empty list is dropped; initData redraws anyway when it ends.
     */
    private void refreshAdapter() {
        needsRefresh = false;
        if (initRunning == false && adapter != null && messages.size() > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // When the connectivity check returns false, the spinner stops and nothing is loaded.
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            stopRefreshing();
            return;
        }

        initData();
    }

    @Override
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroyView();
    }

    /**
     * With setNotifyIcon false, the action tab's icon is only hidden. With true and the user at
     * the top of this tab, the list jumps to item 0 and the icon stays hidden. Otherwise the icon
     * is shown, and the list is moved to the top only when another tab is current and item 0 is
     * not already fully visible.
     */
    private void selectHomeTab(boolean setNotifyIcon) {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            int currentPosition = mainActivity.getCurrentPage();

            boolean isTopForTabIcon = currentPosition == MainActivity.actionPosition
                    && (layoutManager != null
                    && layoutManager.findFirstVisibleItemPosition() == 0);

            if (setNotifyIcon && isTopForTabIcon == false) {
                if (currentPosition != MainActivity.actionPosition) {
                    scrollToTop(true);
                }
                mainActivity.setNotifyIconVisible(MainActivity.actionPosition, true);
            } else {
                if (setNotifyIcon) {
                    scrollToTop(false);
                }
                mainActivity.setNotifyIconVisible(MainActivity.actionPosition, false);
            }
        }
    }

    /**
     * verifyTop skips the jump when item 0 is already fully visible. The jump is posted to the
     * RecyclerView, so it runs on a later pass of the view's message queue.
     */
    private void scrollToTop(boolean verifyTop) {
        if (adapter != null) {
            if (verifyTop && layoutManager != null &&
                    layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                return;
            }
            recyclerView.post(() -> ActionFragment.this.scrollToPosition(0));
        }
    }

    /**
     * Out-of-range positions are clamped to the last index; for example, 7 with 5 items becomes 4.
     */
    private void scrollToPosition(int position) {
        int lastPosition = adapter.getItemCount() - 1;
        if (position < 0 || position > lastPosition) {
            position = lastPosition;
        }
        recyclerView.scrollToPosition(position);
    }

    private void setNoDataVisible(boolean visible) {
        if (tvNoData != null) {
            tvNoData.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * pendingLoad must be cleared before finishInit. Otherwise finishInit would call loadNewData,
     * which on logout calls resetList again, looping without end.
     */
    private void resetList() {
        messages.clear();
        notifyAdapter();
        pendingLoad = false;
        finishInit();
    }

    /**
     * A logged-out user gets an empty list through resetList, and a call made while a load runs
     * returns at once. Otherwise the list and footer are cleared and offset 0 is requested.
     */
    private void initData() {
        if (!SysApplication.isLogin) {
            resetList();
            return;
        }

        new StringBuilder("initData - isInitRunning: ").append(initRunning);
        if (initRunning) {
            return;
        }
        initRunning = true;
        needsRefresh = false;
        setFooterState(0);
        setNoDataVisible(false);
        messages.clear();
        notifyAdapter();

        ApiManager apiManager = ApiManager.getInstance();
        pageOffset = 0;
        apiManager.getActivityMessages(pageOffset, new ApiCallback() {
            @Override
            public void onSuccess(Object model) {
                if (model instanceof InboxGetMessagesResponse) {
                    List<InboxMessage> data = ((InboxGetMessagesResponse) model).getData();
                    int size = data == null ? 0 : data.size();
                    if (size > 0) {
                        InboxMessage firstMessage = data.get(0);
                        // The newest message counts as unread when its labels lack READ, and only
                        // then does a new lastActionId show the notify icon.
                        boolean unread = !firstMessage.getLabels().contains(InboxMessage.LabelsEnum.READ);
                        SysApplication application = SysApplication.getInstance();
                        // lastActionId is loaded lazily from the default preferences, where -1
                        // means no id was saved, so any id above -1 counts as new.
                        if (application.lastActionId <= 0) {
                            application.lastActionId = PreferenceManager.getDefaultSharedPreferences(application)
                                    .getLong("lastActionId", -1);
                        }
                        if (firstMessage.getMessageId() > application.lastActionId) {
                            application = SysApplication.getInstance();
                            application.lastActionId = firstMessage.getMessageId();
                            PreferenceManager.getDefaultSharedPreferences(application)
                                    .edit().putLong("lastActionId", firstMessage.getMessageId()).apply();
                            if (unread) {
                                selectHomeTab(true);
                            }
                        }
                        messages.addAll(data);

                        // A full page of 20 moves the footer to state 3. A shorter page, such as
                        // 12 messages, leaves it at the 0 set at the start of initData.
                        if (size >= 20) {
                            setFooterState(3);
                        }
                    } else {
                        setNoDataVisible(true);
                    }

                    stopRefreshing();
                    notifyAdapter();
                    // initRunning must be false before the pending load is replayed. Otherwise
                    // loadNewData would just queue it again.
                    initRunning = false;
                    if (pendingLoad) {
                        loadNewData();
                    }
                } else {
                    // A response of any other type ends the load the same way as a failure.
                    finishInit();
                }
            }

            @Override
            public void onFailure(Object error) {
                finishInit();
            }
        });
    }

    /**
     * adapter is null until onCreateView runs, so early calls skip the redraw.
     */
    private void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void setFooterState(int footerState) {
        if (loadMoreFooter != null) {
            loadMoreFooter.setState(footerState);
        }
    }

    /**
     * Common end for a failed or non-response initialisation. It clears initRunning, stops the
     * spinner, shows the no-data text, resets the footer to 0 and replays a queued loadNewData.
     */
    private void finishInit() {
        initRunning = false;
        stopRefreshing();
        setNoDataVisible(true);
        setFooterState(0);
        loadPendingNewData();
    }

    private void loadPendingNewData() {
        if (pendingLoad) {
            loadNewData();
        }
    }

    private void showLoadError() {
        loadMoreFooter.setState(4);
    }

    /**
     * Fetches offset 0 and prepends only messages newer than the current head. If initData is
     * running, the request is queued through pendingLoad; if another loadNewData is already in
     * flight, the request is dropped.
     */
    private void loadNewData() {
        if (!SysApplication.isLogin) {
            newDataLoading = false;
            resetList();
            return;
        }

        new StringBuilder("loadNewData(), isInitRunning:").append(initRunning).append(", isNewDataLoading: ").append(newDataLoading)
                .append(", isWaitLoadNewData: ").append(pendingLoad);
        if (initRunning) {
            newDataLoading = false;
            pendingLoad = true;
            return;
        }

        if (newDataLoading) {
            return;
        }
        newDataLoading = true;
        pendingLoad = false;
        setNoDataVisible(false);

        ApiManager apiManager = ApiManager.getInstance();
        apiManager.getActivityMessages(0, new ApiCallback() {
            @Override
            public void onSuccess(Object model) {
                if (initRunning) {
                    // initData started meanwhile and loads the first page itself.
                    newDataLoading = false;
                    return;
                }
                if (model instanceof InboxGetMessagesResponse) {
                    List<InboxMessage> data = ((InboxGetMessagesResponse) model).getData();
                    // An empty answer leaves the list unchanged and shows the no-data text only
                    // when nothing is listed.
                    if (data == null || data.size() == 0) {
                        newDataLoading = false;
                        if (messages.size() == 0) {
                            setNoDataVisible(true);
                        }
                        return;
                    }

                    List<InboxMessage> rcvMessages = new ArrayList<>();
                    // Items are taken until the first id at or below the current head. For
                    // example, head 100 and server ids 105, 103, 100, 98 give 105 and 103, which
                    // are inserted at position 0. With an empty list the head is -1, so the whole
                    // page is taken.
                    long curMessageId = messages.size() > 0 ? messages.get(0).getMessageId() : -1;
                    for (InboxMessage m : data) {
                        if (m.getMessageId() <= curMessageId) {
                            break;
                        }
                        rcvMessages.add(m);
                    }

                    int size = rcvMessages.size();
                    if (size > 0) {
                        messages.addAll(0, rcvMessages);
                        if (adapter != null) {
                            adapter.notifyItemRangeInserted(0, size);
                        }

                        SysApplication application = SysApplication.getInstance();
                        if (application.lastActionId <= 0) {
                            application.lastActionId = PreferenceManager.getDefaultSharedPreferences(application)
                                    .getLong("lastActionId", -1);
                        }
                        // Unlike initData, a new top id here updates the notify icon without
                        // checking the READ label.
                        if (data.get(0).getMessageId() > application.lastActionId) {
                            application = SysApplication.getInstance();
                            application.lastActionId = data.get(0).getMessageId();
                            PreferenceManager.getDefaultSharedPreferences(application)
                                    .edit().putLong("lastActionId", data.get(0).getMessageId()).apply();
                            selectHomeTab(true);
                        }
                        pageOffset += size;
                    } else if (messages.size() == 0) {
                        finishInit();
                    }
                }
                newDataLoading = false;
            }

            @Override
            public void onFailure(Object error) {
                newDataLoading = false;
            }
        });
    }

    /**
     * loginSuccess triggers a full reload through onRefresh, connectivity check included.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionWrapper event) {
        switch (event.action) {
            case loginSuccess:
                onRefresh();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        switch (event.action) {
            case scrollToTop:
                // Smooth-scrolls to item 0, then 333 ms later jumps there directly unless item 0
                // is already fully visible.
                smoothScroller.setTargetPosition(0);
                layoutManager.startSmoothScroll(smoothScroller);
                handler.postDelayed(ActionFragment.this::scrollToTopSafely, 333);
                break;
            case refresh:
                onRefresh();
                break;
            case notifyDataSetChanged:
                refreshAdapter();
                break;
        }
    }

    private void scrollToTopSafely() {
        scrollToTop(true);
    }

    /**
     * Requests the page 20 past the current offset and appends it. Without a connection, the
     * footer moves to state 4 after 2000 ms.
     */
    @Override
    public final void onLoadMore() {
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            handler.postDelayed(ActionFragment.this::showLoadError, 2000);
            return;
        }

        new StringBuilder("loadMordData() - isInitRunning: ").append(initRunning).append(", loadMoreFooter: ").append(loadMoreFooter.state);
        ApiManager apiManager = ApiManager.getInstance();
        pageOffset += 20;
        apiManager.getActivityMessages(pageOffset, new ApiCallback() {
            @Override
            public void onSuccess(Object model) {
                // initData puts the footer at state 0, so a page that arrives after a refresh has
                // started is discarded.
                if (loadMoreFooter.state == 0) {
                    return; // Refresh is running.
                }

                if (model instanceof InboxGetMessagesResponse) {
                    List<InboxMessage> data = ((InboxGetMessagesResponse) model).getData();

                    if (data != null && data.size() > 0) {
                        int currentListSize = messages.size();

                        // Leading items whose id is at or above the last shown id are dropped as
                        // duplicates, and the first lower id ends the scan. For example, last id
                        // 50 and page ids 52, 50, 49 keep only 49.
                        if (currentListSize > 0) {
                            long lastReadMessageId = messages.get(currentListSize - 1).getMessageId();
                            Iterator<InboxMessage> iterator = data.iterator();
                            while (iterator.hasNext()) {
                                InboxMessage inboxMessage = iterator.next();
                                if (inboxMessage.getMessageId() >= lastReadMessageId) {
                                    iterator.remove();
                                } else {
                                    break;
                                }
                            }
                        }

                        int moreCount = data.size();
                        if (moreCount > 0) {
                            messages.addAll(data);
                            if (adapter != null) {
                                adapter.notifyItemRangeInserted(currentListSize, moreCount);
                            }
                        }

                        // State 3 follows any non-empty page, even one made up entirely of
                        // duplicates; an empty page sets state 2 instead.
                        setFooterState(3);
                    } else {
                        setFooterState(2);
                    }
                } else {
                    // A response of any other type takes the failure path.
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(Object error) {
                // The offset is rolled back so a retry asks for the same page, except at footer
                // state 0, where initData has already reset pageOffset to 0.
                if (loadMoreFooter.state != 0) {
                    pageOffset -= 20;
                }
                setFooterState(4);
            }
        });
    }
}
