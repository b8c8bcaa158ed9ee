/*
 * Searches one post's star ranking by user name and shows the matches, for either a fan feed or a
 * feed post chosen by the launching intent. onCreate reads the query, the source and the id from
 * the intent and calls search, which dispatches to searchFanFeed or searchFeed. Both callbacks
 * replace `results` in place and show the list again, with the shared `loading` flag blocking
 * overlapping requests. Submitting a new query or pulling to refresh runs the search again. When
 * no row is marked, Back returns RESULT_OK with the launch intent and adds needReload when that
 * flag is true, which makes the board screen reload.
 */
package mobi.quarador.music.standard;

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
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.event.CheckEvent;
import mobi.quarador.music.standard.mainView.adapter.StarAdapter;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.extendobject.CustomLinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StarBoardSearchActivity extends HeaderBaseActivity {

    /**
     * The adapter's backing list, replaced in place by each successful search.
     */
    private List<SuperStarBean> results = new ArrayList<>();
    private StarAdapter adapter;
    private EditText searchInput;
    /**
     * The last submitted query, which refresh reuses when the box is empty.
     */
    private String keyword;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler handler;

    private RecyclerView recyclerView;
    private CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);

    private ProgressBar progressBar;

    /**
     * Set at the start of each search method and cleared in both of its callbacks.
     */
    boolean loading;

    /**
     * When true, onBackPressed adds needReload to the result data.
     */
    public boolean needReload;

    /**
     * Read from the launch extras, and 0 when an extra is absent.
     */
    public int totalRank;
    public int lastRankStar;

    private long feedId;
    /**
     * Uses the same coding as the board screen and is chosen in onCreate.
     */
    private int sourceType = 2;  // 1: feed, 2: fanFeed

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware Back key goes through onBackPressed, so it gets the same two-step handling
        // as the system Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // While a row is marked, Back scrolls to it and resets the mark after 200 ms instead of
        // leaving.
        if (adapter != null && adapter.boostedPosition != -1) {
            scrollToRank(adapter.boostedPosition);
            if (handler == null) {
                handler = new Handler();
            }
            handler.postDelayed(this::notifyAdapter, 200);
        } else {
            // The launching intent itself becomes the result data, so it still carries searchName,
            // the ids and the rank extras alongside needReload.
            Intent intent = getIntent();
            if (needReload) {
                intent.putExtra("needReload", true);
            }
            // RESULT_OK is always sent, so the board's decision rests only on needReload.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void notifyAdapter() {
        adapter.resetHighlight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_star_list);
        setPageName(R.string.search);

        searchInput = (EditText) findViewById(R.id.user_search);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        Drawable drawableLeft = ContextCompat.getDrawable(this, R.drawable.cover_playlist_mag);
        if (drawableLeft != null) {
            drawableLeft.setBounds(0, 0, 64, 64);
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

        Intent intent = getIntent();
        if (intent != null) {
            // Without searchName nothing is searched, and the list stays empty until the user
            // types a query.
            if (intent.hasExtra("searchName")) {
                keyword = intent.getStringExtra("searchName");
                totalRank = intent.getIntExtra("totalRank", 0);
                lastRankStar = intent.getIntExtra("lastRankStar", 0);

                if (intent.hasExtra("fanFeedId")) {
                    sourceType = 2;
                    feedId = intent.getLongExtra("fanFeedId", 0);
                    // search is called before the adapter is created further down. The callbacks
                    // null-check adapter, and results is the same list later given to it.
                    search(feedId, keyword);
                } else if (intent.hasExtra("feedId")) {
                    sourceType = 1;
                    feedId = intent.getLongExtra("feedId", 0);
                    search(feedId, keyword);
                }
            }
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter = new StarAdapter(this, results));

        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void onRefresh() {
        if (loading) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // 检查搜索框内容
        String query = searchInput.getText().toString();
        // Text in the box takes priority and becomes the new keyword; otherwise the last keyword
        // is searched again, e.g. an empty box after searching "ann" searches "ann" once more.
        if (!TextUtils.isEmpty(query)) {    // 有语义
            keyword = query;
            hideKeyboard();
            search(feedId, query);
            searchInput.setText("");
        } else if (!TextUtils.isEmpty(keyword)) {   // 有keyword
            hideKeyboard();
            search(feedId, keyword);
        } else {                            // 无需刷新，关闭刷新图标
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Takes the same inputs as the board screen and consumes the key even when the box is
        // empty.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            String query = searchInput.getText().toString();
            if (!TextUtils.isEmpty(query)) {
                keyword = query;
                hideKeyboard();
                search(feedId, query);
                searchInput.setText("");
            }
            return true;
        }
        return false;
    }

    private void search(long id, String query) {
        // For any other sourceType nothing is searched and the loading state is untouched.
        if (sourceType == 2) {
            searchFanFeed(id, query);
        } else if (sourceType == 1) {
            searchFeed(id, query);
        }
    }

    private void showLoading() {
        // 隐藏列表，显示progressBar
        recyclerView.setVisibility(View.GONE);
        // The centre progress bar appears only when the pull spinner is not already running.
        if (progressBar != null && (swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing())) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void searchFanFeed(long feedId, String query) {
        if (loading) {
            return;
        }
        loading = true;

        showLoading();

        ApiManager.getInstance()
                .searchFanFeedStars(Collections.singletonList(feedId),
                        SysApplication.getHistoryLimit(),
                        query,
                        new ApiCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                if (progressBar != null) {
                                    if (progressBar.getVisibility() == View.VISIBLE) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                // The result map is keyed by post id. When this id is missing the
                                // value is null and results stay untouched, with the list hidden
                                // since showLoading.
                                List<SuperStarBean> feedStarList = (List<SuperStarBean>) FeedUtil.parseSuperstarLists((List) response).get(feedId);

                                // Any non-null list, even an empty one, replaces results and shows
                                // the list, so a search with no match shows no rows.
                                if (feedStarList != null && feedStarList.size() >= 0) {
                                    results.clear();
                                    results.addAll(feedStarList);
                                    // 更新adapter
                                    recyclerView.setVisibility(View.VISIBLE);
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    loading = false;
                                } else {
                                    loading = false;
                                }
                            }

                            @Override
                            public void onFailure(Object error) {
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                if (progressBar != null) {
                                    if (progressBar.getVisibility() == View.VISIBLE) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                                loading = false;
                            }
                        });
    }

    private void searchFeed(long feedId, String query) {
        if (loading) {
            return;
        }
        loading = true;

        // Only feed-post searches log this analytics event; fan feed searches do not.
        SysApplication.getInstance().amplitudeClient.logEvent("Super_star_search");

        // 隐藏列表
        recyclerView.setVisibility(View.GONE);

        if (progressBar != null && (swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing())) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ApiManager.getInstance().getStarUsersByName(feedId, query, SysApplication.getHistoryLimit(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                if (response instanceof FeedGetStarUsersByPostIdResponse) {
                    List<FeedStarUser> feedStarUsers = ((FeedGetStarUsersByPostIdResponse) response).getData();
                    // Null or empty data leaves the old results in place but keeps the list
                    // hidden, since it was hidden above.
                    if (feedStarUsers != null && feedStarUsers.size() > 0) {
                        results.clear();
                        SuperStarBean superstarBean;
                        for (FeedStarUser su : feedStarUsers) {
                            superstarBean = FeedUtil.toSuperstarEntry(su);
                            // Entries that toSuperstarEntry cannot convert are skipped.
                            if (superstarBean != null) {
                                results.add(superstarBean);
                            }
                        }

                        // 更新adapter
                        recyclerView.setVisibility(View.VISIBLE);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                loading = false;
            }

            @Override
            public void onFailure(Object error) {
                hideLoading();
                loading = false;

                // Only ApiException failures show a dialog.
                if (error instanceof ApiException) {
                    DialogUtil.showApiExceptionDialog(StarBoardSearchActivity.this, (ApiException) error);
                }
            }

            // This helper is local to the feed callback and repeats the steps the fan feed
            // callback does inline.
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
        });
    }

    private void hideKeyboard() {
        // Hides the soft keyboard for the search box before a search runs.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    public final void scrollToRank(final int rank) {
        // Posted so visible positions are read after any pending layout.
        recyclerView.post(() -> ensureVisible(rank));
    }

    private void ensureVisible(int position) {
        // When no row is fully visible both calls return -1, so any position of 0 or more leads to
        // a scroll.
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
        // Out-of-range positions are clamped to the last row, e.g. 4 results and position 7
        // scrolls to 3.
        int lastIndex = adapter.getItemCount() - 1;
        if (position < 0 || position > lastIndex) {
            position = lastIndex;
        }
        recyclerView.scrollToPosition(position);
    }

    @Override
    public void onDestroy() {
        // Guarded like the registration in onCreate, so unregistering happens at most once.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckEvent event) {
        new StringBuilder("[EventBus] Receive ScrollEnableEvent, enable = ").append(event.checked);
        // The event's checked flag switches the list's scrolling on or off.
        layoutManager.scrollEnabled = event.checked;
    }
}
