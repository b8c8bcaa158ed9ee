/*
 * Lists boost messages from ApiManager.getBoostMessages in pages of 20, with swipe-to-refresh and
 * load-more at the bottom. initData clears the list and fetches offset 0, while onLoadMore
 * advances pageOffset by 20 and appends older messages, skipping leading ones already shown.
 * initRunning stops first-page loads from overlapping. A load-more answer that arrives while the
 * footer is at state 0, which initData sets, is discarded.
 */
package mobi.quarador.music.standard.mainView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.takwolf.android.hfrecyclerview.HeaderAndFooterRecyclerView;

import quarador.android.a637.R;

import io.swagger.client.inbox.model.InboxGetMessagesResponse;
import io.swagger.client.inbox.model.InboxMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.adapter.BoostAdapter;
import mobi.quarador.music.standard.util.listener.LoadMoreFooter;

public class BoostFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoadMoreFooter.LoadMoreListener {

    /**
     * Backing list shared with BoostAdapter; each change must be followed by a notify call on the
     * adapter.
     */
    List<InboxMessage> messages = new ArrayList<>();
    @BindView(R.id.recyclerView)
    HeaderAndFooterRecyclerView recyclerView;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.tvNoRecord)
    TextView tvNoRecord;
    LoadMoreFooter loadMoreFooter;
    /**
     * True while a first-page request is in flight; the success and failure callbacks clear it.
     */
    boolean initRunning;

    BoostAdapter adapter;

    /**
     * Offset of the last page requested: 0 after initData, plus 20 for each load-more that has not
     * been rolled back.
     */
    private int pageOffset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        ButterKnife.bind(this, view);
        swipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter = new BoostAdapter(messages));
        loadMoreFooter = new LoadMoreFooter(inflater.getContext(), recyclerView, this);
        tvNoRecord.setText(R.string.CreditRedemptionNoRecord);
        initData();

        return view;
    }

    /**
     * The connectivity check comes first, so an offline refresh only stops the spinner and keeps
     * the current list.
     */
    private void initData() {
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        new StringBuilder("initData - isInitRunning: ").append(initRunning);
        if (initRunning) {
            return;
        }
        initRunning = true;
        loadMoreFooter.setState(0);
        tvNoRecord.setVisibility(View.GONE);
        messages.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        ApiManager apiManager = ApiManager.getInstance();
        pageOffset = 0;
        apiManager.getBoostMessages(pageOffset, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof InboxGetMessagesResponse) {
                    List<InboxMessage> messageList = ((InboxGetMessagesResponse) result).getData();
                    // A non-empty first page moves the footer to state 3. An empty one shows the
                    // no-records text, which onCreateView set to the credit redemption message.
                    if (messageList.size() > 0) {
                        messages.addAll(messageList);
                        if (adapter != null) {
                            BoostFragment.this.adapter.notifyDataSetChanged();
                        }
                        loadMoreFooter.setState(3);
                    } else {
                        tvNoRecord.setVisibility(View.VISIBLE);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    initRunning = false;
                }
            }

            @Override
            public void onFailure(Object error) {
                swipeRefreshLayout.setRefreshing(false);
                initRunning = false;
            }
        });
    }

    @Override
    public void onRefresh() {
        new StringBuilder("onRefresh - isInitRunning: ").append(initRunning);
        initData();
    }

    @Override
    public final void onLoadMore() {
        new StringBuilder("onLoadMore - isInitRunning: ").append(initRunning);
        ApiManager apiManager = ApiManager.getInstance();
        pageOffset += 20;
        // Records which page this call asked for, so a failure rolls back only if pageOffset has
        // not moved since. For example, 20 becomes 40 and the call fails, so it returns to 20; if
        // initData has meanwhile reset it to 0, it stays 0.
        final int requestedOffset = pageOffset;
        apiManager.getBoostMessages(pageOffset, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // initData sets the footer to 0, so a page that arrives after a refresh has
                // started is dropped.
                if (loadMoreFooter.state == 0) {
                    return; // Refresh is running.
                }

                if (result instanceof InboxGetMessagesResponse) {
                    List<InboxMessage> newPostList = ((InboxGetMessagesResponse) result).getData();

                    if (newPostList.size() > 0) {
                        int currentListSize = messages.size();

                        // Leading items with an id at or above the last listed id are removed as
                        // duplicates, and the first lower id stops the scan. For example, last id
                        // 50 and page ids 52, 50, 49 leave only 49.
                        if (currentListSize > 0) {
                            long lastReadMessageId = messages.get(currentListSize - 1).getMessageId();
                            Iterator<InboxMessage> iterator = newPostList.iterator();
                            while (iterator.hasNext()) {
                                InboxMessage message = iterator.next();
                                if (message.getMessageId() >= lastReadMessageId) {
                                    iterator.remove();
                                } else {
                                    break;
                                }
                            }
                        }

                        int moreCount = newPostList.size();
                        if (moreCount > 0) {
                            messages.addAll(newPostList);
                            if (adapter != null) {
                                adapter.notifyItemRangeInserted(currentListSize, moreCount);
                            }
                        }

                        // State 3 follows any non-empty page, even one that was all duplicates; an
                        // empty page sets state 2.
                        loadMoreFooter.setState(3);
                    } else {
                        loadMoreFooter.setState(2);
                    }
                } else {
                    // A response of any other type is handled as a failure, which also rolls back
                    // the offset.
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(Object error) {
                Log.e("BoostFragment", "loadMordData() - onError: ".concat(String.valueOf(error)));
                if (pageOffset == requestedOffset) {
                    pageOffset -= 20;
                }
                loadMoreFooter.setState(4);
            }
        });
    }

}
