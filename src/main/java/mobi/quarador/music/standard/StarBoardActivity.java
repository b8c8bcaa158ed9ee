/*
 * Shows the ranked list of users who starred one post, for either a fan feed or a feed post,
 * depending on which extra the launching intent carries. onCreate picks the source and either
 * shows the fan feed's cached stars directly or calls loadStars, which clears the list and
 * dispatches to loadFanStars or loadFeedStars. Both callbacks end in showStars, which copies up to
 * rankLimit entries into the list the adapter reads and records the current user's row. The shared
 * `loading` flag keeps requests from overlapping, and both swipe-to-refresh and a search result
 * that asks for a reload go back through loadStars. Submitting a query opens
 * StarBoardSearchActivity with the board's bounds, while live-data observers and CheckEvent
 * messages refresh rows or toggle scrolling.
 */
package mobi.quarador.music.standard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarador.android.a637.R;

import io.swagger.client.ApiException;
import io.swagger.client.feed.model.FeedGetStarUsersByPostIdResponse;
import io.swagger.client.feed.model.FeedStarUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.event.CheckEvent;
import mobi.quarador.music.standard.mainView.adapter.StarAdapter;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.extendobject.CustomLinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StarBoardActivity extends HeaderBaseActivity {
    /**
     * Request code for the search screen; onActivityResult reloads only for results that come back
     * under this code.
     */
    private static final int SEARCH_REQUEST_CODE = 100;

    /**
     * The same list object is handed to StarAdapter, and it is cleared and refilled in place, so
     * each change must be followed by notifyDataSetChanged.
     */
    private List<SuperStarBean> stars = new ArrayList<>();
    private StarAdapter adapter;
    private EditText searchInput;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;

    private long feedId;
    /**
     * Set in onCreate from whichever extra is present; loadStars and the search intent both branch
     * on it.
     */
    public int sourceType = 2;  // 1: feed, 2: fanFeed

    private CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);

    /**
     * Upper bound on the rows showStars keeps, read once when the activity object is built.
     */
    private int rankLimit = SysApplication.getHistoryLimit();

    /**
     * Set when a request starts and cleared in every success and failure callback; loadStars and
     * onRefresh return early while it is set.
     */
    boolean loading;

    private Handler handler;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == SEARCH_REQUEST_CODE) {
                // Only the presence of needReload is checked, not its value.
                if (data.hasExtra("needReload")) {
                    loadStars();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_star_list);
        setPageName(R.string.starboard);

        // Any change to the selected post or fan feed just rebinds the visible rows; the emitted
        // object itself is not read.
        SysApplication.getInstance().feedPostsViewModel.selectedPost.observe(this, this::onRankUpdate);
        SysApplication.getInstance().fanFeedListViewModel.selectedFanFeedLiveData.observe(this, this::onFanUpdate);

        searchInput = (EditText) findViewById(R.id.user_search);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        Drawable drawableLeft = ContextCompat.getDrawable(this, R.drawable.cover_playlist_mag);
        if (drawableLeft != null) {
            // setCompoundDrawables draws nothing without explicit bounds, so the icon is given a
            // fixed 64x64 px box.
            drawableLeft.setBounds(0, 0, 64, 64);
            // In right-to-left layouts the icon goes on the right, which keeps it at the start of
            // the text.
            if (SysApplication.getInstance().isRtl()) {
                searchInput.setCompoundDrawables(null, null, drawableLeft, null);
            } else {
                searchInput.setCompoundDrawables(drawableLeft, null, null, null);
            }
        }
        Drawable background = searchInput.getBackground();
        background.setColorFilter(ContextCompat.getColor(this, R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        searchInput.setTypeface(SysApplication.appTypeface);
        searchInput.setOnEditorActionListener(this::onEditorAction);

        recyclerView.setLayoutManager(layoutManager);
        // The adapter has to exist before the intent branch below, because showStars can run
        // synchronously with cached fan feed data and notifies it.
        recyclerView.setAdapter(adapter = new StarAdapter(this, stars));

        Intent intent = getIntent();
        if (intent != null) {
            // If both extras are present, fanFeedId wins. A cached fan feed is shown with no
            // network call; only a cache miss falls back to loadStars.
            if (intent.hasExtra("fanFeedId")) {
                sourceType = 2;
                feedId = intent.getLongExtra("fanFeedId", 0);
                FanFeedBean fanFeedBean = SysApplication.getInstance().fanFeedListViewModel.findFanFeedById(feedId);
                if (fanFeedBean != null) {
                    showStars(fanFeedBean.getSuperStars());
                } else {
                    loadStars();
                }
            } else if (intent.hasExtra("feedId")) {
                sourceType = 1;
                feedId = intent.getLongExtra("feedId", 0);
                loadStars();
            }
        }

        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void onRankUpdate(FeedPostBean postBeanLiveData) {
        refreshAdapter();
    }

    private void onFanUpdate(FanFeedBean fanFeedBean) {
        refreshAdapter();
    }

    private void onRefresh() {
        // A pull during a running request only stops the spinner, and the running request's result
        // stands.
        if (loading) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        loadStars();
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Accepts the Search or Done IME action and a hardware Enter key-down. It returns true
        // even for an empty query, so the key is consumed without leaving the screen.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            String query = searchInput.getText().toString();
            if (!TextUtils.isEmpty(query)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                Intent intent = new Intent(this, StarBoardSearchActivity.class);
                if (sourceType == 2) {
                    intent.putExtra("fanFeedId", feedId);
                } else {
                    intent.putExtra("feedId", feedId);
                }
                intent.putExtra("searchName", query);
                // The board size and the first and last entries' star counts travel with the
                // query. With an empty board no star extras are put, and the search screen's reads
                // fall back to 0.
                int totalRank = stars.size();
                intent.putExtra("totalRank", totalRank);
                if (totalRank > 0) {
                    SuperStarBean firstRankStar = stars.get(0);
                    intent.putExtra("firstRankStar", firstRankStar.starCount);
                    intent.putExtra("firstRankUserId", firstRankStar.userId);
                    intent.putExtra("lastRankStar", stars.get(totalRank - 1).starCount);
                }
                startActivityForResult(intent, SEARCH_REQUEST_CODE);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                // The box is cleared once the search screen is launched.
                searchInput.setText("");
            }
            return true;
        }
        return false;
    }

    private void hideLoading() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void loadStars() {
        if (loading) {
            return;
        }

        loading = true;
        // The centre progress bar appears only when the pull-to-refresh spinner is not already
        // showing.
        if (progressBar != null && (swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing())) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The list stays hidden until showStars gets a non-empty list, so an empty or failed
        // response leaves the screen with no rows.
        recyclerView.setVisibility(View.GONE);
        stars.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (sourceType == 2) {
            loadFanStars();
        } else if (sourceType == 1) {
            loadFeedStars();
        } else {
            // For any other sourceType nothing is requested, so the loading state is undone at
            // once.
            hideLoading();
            loading = false;
        }
    }

    private void loadFanStars() {
        ApiManager.getInstance().getPostSuperstars(Collections.singletonList(feedId),
                rankLimit,
                new ApiCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        hideLoading();

                        // parseSuperstarLists yields a map keyed by post id, and the response is
                        // cast to a raw List. get returns null when this id is absent, and
                        // showStars then returns without changes.
                        List<SuperStarBean> starList = (List<SuperStarBean>) FeedUtil.parseSuperstarLists((List) response).get(feedId);
                        showStars(starList);
                        FanFeedBean fanFeedBean = SysApplication.getInstance().fanFeedListViewModel.findFanFeedById(feedId);
                        // The fresh list is also written back into the cached fan feed, which is
                        // what later onCreate calls reuse instead of the network.
                        FeedUtil.updateSuperstarList(fanFeedBean, starList, false);

                        // The flag is cleared only after the list and cache are updated, so a
                        // refresh cannot start in between.
                        loading = false;
                    }

                    @Override
                    public void onFailure(Object error) {
                        hideLoading();
                        loading = false;
                    }
                });
    }

    private void loadFeedStars() {
        ApiManager.getInstance().getStarUsers(feedId, SysApplication.getHistoryLimit(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();

                if (response instanceof FeedGetStarUsersByPostIdResponse) {
                    List<FeedStarUser> starUsers = ((FeedGetStarUsersByPostIdResponse) response).getData();
                    // Null or empty data changes nothing further, so the list loadStars cleared
                    // stays empty and hidden.
                    if (starUsers != null && starUsers.size() > 0) {
                        List<SuperStarBean> starList = new ArrayList<>();
                        SuperStarBean superstarBean;
                        for (FeedStarUser su : starUsers) {
                            superstarBean = FeedUtil.toSuperstarEntry(su);
                            // Entries that toSuperstarEntry cannot convert are dropped, so later
                            // entries move up one rank each.
                            if (superstarBean != null) {
                                starList.add(superstarBean);
                            }
                        }
                        showStars(starList);
                        // The converted list is also stored on the cached post found by id.
                        FeedPostBean feed = SysApplication.getInstance().feedPostsViewModel.findPost(feedId);
                        FeedUtil.updateSuperstarList(feed, starList, true);
                    }
                }

                loading = false;
            }

            @Override
            public void onFailure(Object error) {
                hideLoading();
                loading = false;
                // Only ApiException failures show a dialog; other failures end silently.
                if (error instanceof ApiException) {
                    DialogUtil.showApiExceptionDialog(StarBoardActivity.this, (ApiException) error);
                }
            }
        });
    }

    /**
     * Null or empty input returns after hiding the spinners, leaving the list as loadStars left
     * it. Longer input is cut at rankLimit, e.g. 80 entries with a limit of 50 keeps entries 0 to
     * 49.
     */
    private void showStars(List<SuperStarBean> starList) {
        hideLoading();
        if (starList == null) {
            return;
        }
        int size = starList.size();
        if (size == 0) {
            return;
        }
        if (size > rankLimit) {
            size = rankLimit;
        }
        stars.clear();
        if (adapter != null) {
            // The marked index is reset before the scan so a stale one cannot survive. If the
            // current user matched more than once, the last match would be kept.
            adapter.boostedPosition = -1;
        }

        SuperStarBean starRank;
        for (int i = 0; i < size; i++) {
            starRank = starList.get(i);
            stars.add(starRank);
            if (starRank.userId == SysApplication.userId && adapter != null) {
                adapter.boostedPosition = i;
            }
        }
        recyclerView.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // A scroll is requested only for a match at index 1 or later.
            if (adapter.boostedPosition > 0) {
                scrollToRank(adapter.boostedPosition);
            }
        }
    }

    public final void scrollToRank(final int rank) {
        // Posted so the check runs after the layout pass queued by notifyDataSetChanged, when
        // visible positions are known.
        recyclerView.post(() -> ensureVisible(rank));
    }

    private void ensureVisible(int position) {
        // With nothing fully visible both calls return RecyclerView.NO_POSITION (-1), so any
        // position of 0 or more counts as out of view and triggers a scroll.
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();

        new StringBuilder("scrollPositionInView - position: ").append(position)
                .append(", firstPosition: ").append(firstPosition)
                .append(", lastPosition: ").append(lastPosition);

        if (position < firstPosition || position > lastPosition) {
            if (adapter != null) {
                // Posted again so the scroll runs on a later main-thread pass.
                recyclerView.post(() -> scrollToPosition(position));
            }
        }
    }

    private void scrollToPosition(int position) {
        // Out-of-range positions are clamped to the last row, e.g. 10 items and position 15
        // scrolls to 9.
        int lastIndex = adapter.getItemCount() - 1;
        if (position < 0 || position > lastIndex) {
            position = lastIndex;
        }
        recyclerView.scrollToPosition(position);
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onBackPressed() {
        // While a row is highlighted, Back scrolls to it and clears the highlight after 200 ms
        // instead of leaving. The activity only closes when boostedPosition is -1.
        if (adapter != null && adapter.boostedPosition != -1) {
            scrollToRank(adapter.boostedPosition);

            if (handler == null) {
                // Created on the main thread, so the delayed reset runs there.
                handler = new Handler();
            }
            // The 200 ms delay lets the scroll start before the highlight is reset; each further
            // Back press posts another reset.
            handler.postDelayed(this::resetHighlight, 200);
        } else {
            super.onBackPressed();
        }
    }

    private void resetHighlight() {
        adapter.resetHighlight();
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            // Both the register and unregister calls are guarded with isRegistered, so each
            // happens at most once per activity.
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckEvent event) {
        new StringBuilder("[EventBus] Receive ScrollEnableEvent, enable = ").append(event.checked);
        // Runs on the main thread; the event's checked flag switches the custom layout manager's
        // scrolling on or off.
        layoutManager.scrollEnabled = event.checked;
    }
}
