/*
 * Shows the user's billing bills in a pull-to-refresh list that pages through the server in steps
 * of 50. onCreateView binds the recycler view, adapter, load-more footer and refresh layout, then
 * calls initData; onRefresh also goes through initData, which empties the list, resets the offset
 * to 0 and fetches the first page. onLoadMore advances the offset and appends only bills whose id
 * is below the last one shown. The isInitRunning flag and footer state 0 keep the two paths apart:
 * a load-more reply that arrives while the footer is at 0 is dropped. The static accessors let the
 * anonymous callbacks reach the late-bound views.
 */
package mobi.quarador.music.standard.mainView;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.takwolf.android.hfrecyclerview.HeaderAndFooterRecyclerView;

import quarador.android.a637.R;

import io.swagger.client.billing.model.BillingBill;
import io.swagger.client.billing.model.BillingGetBillsResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.adapter.BillAdapter;
import mobi.quarador.music.standard.util.listener.LoadMoreFooter;

public final class CreditHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        LoadMoreFooter.LoadMoreListener {

    public static final Companion Companion = new Companion((byte) 0);

    /**
     * Set when a first-page request is sent and cleared in both of its callbacks; while it is set,
     * initData returns without sending a second request, so repeated pulls can't fill the list
     * twice.
     */
    private boolean isInitRunning;

    private HeaderAndFooterRecyclerView recyclerView;
    private BillAdapter adapter;
    private LoadMoreFooter loadMoreFooter;
    private TextView tvNoRecord;
    /**
     * The callbacks append to this list and then notify the adapter; initData empties it with
     * clear() rather than replacing it, so it stays the same instance that was handed to
     * BillAdapter.
     */
    private ArrayList<BillingBill> bills = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Offset of the latest requested page: 0 for the first page, then 50, 100 and so on as
     * onLoadMore runs; a failed load-more takes it back by 50.
     */
    private int offset;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");

        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        View findViewById = view.findViewById(R.id.recyclerView);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "view.findViewById(R.id.recyclerView)");
        this.recyclerView = (HeaderAndFooterRecyclerView) findViewById;
        View findViewById2 = view.findViewById(R.id.swipeRefreshLayout);
        Intrinsics.checkExpressionValueIsNotNull(findViewById2, "view.findViewById(R.id.swipeRefreshLayout)");
        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById2;
        View findViewById3 = view.findViewById(R.id.tvNoRecord);
        Intrinsics.checkExpressionValueIsNotNull(findViewById3, "view.findViewById(R.id.tvNoRecord)");
        this.tvNoRecord = (TextView) findViewById3;

        // Each of these checks throws Kotlin's uninitialized-property exception rather than a null
        // pointer error; here the field was assigned just above, so it passes.
        TextView textView = this.tvNoRecord;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvNoRecord");
        }
        textView.setText(R.string.CreditHistoryNoRecord);
        this.adapter = new BillAdapter(this.bills);

        LoadMoreFooter.LoadMoreListener loadMoreListener = this;

        Context context = inflater.getContext();
        HeaderAndFooterRecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
        }
        // The footer attaches to the recycler view and calls onLoadMore on this fragment, so it
        // has to be built after recyclerView is bound.
        this.loadMoreFooter = new LoadMoreFooter(context, recyclerView, loadMoreListener);

        SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
        if (swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
        }
        swipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        SwipeRefreshLayout swipeRefreshLayout2 = this.swipeRefreshLayout;
        if (swipeRefreshLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
        }
        swipeRefreshLayout2.setOnRefreshListener(this);

        HeaderAndFooterRecyclerView recyclerView2 = this.recyclerView;
        if (recyclerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
        }
        recyclerView2.setLayoutManager(new LinearLayoutManager(getActivity()));
        HeaderAndFooterRecyclerView recyclerView3 = this.recyclerView;
        if (recyclerView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
        }
        BillAdapter billAdapter = this.adapter;
        if (billAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        recyclerView3.setAdapter(billAdapter);

        // Because the first load starts here, each recreated view fetches again from offset 0.
        initData();
        return view;
    }

    @Override
    public final void onRefresh() {
        // Pull to refresh reloads from scratch; the spinner is stopped by the request callbacks or
        // by the no-connection branch below.
        initData();
    }

    private final void initData() {
        // When showNoInternetIfNeeded returns false, no request is sent and the spinner is stopped
        // here; otherwise it would keep spinning with no callback to end it.
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
            if (swipeRefreshLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
            }
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        new StringBuilder("initData - isInitRunning: ").append(this.isInitRunning);

        // A refresh while a first-page request is still running is ignored; that request's
        // callback stops the spinner.
        if (this.isInitRunning) return;
        this.isInitRunning = true;
        LoadMoreFooter loadMoreFooter = this.loadMoreFooter;
        if (loadMoreFooter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadMoreFooter");
        }
        // Footer state 0 marks a fresh load: onLoadMore's success callback drops any reply that
        // arrives while the footer is still at 0, so a page requested before the reset can't be
        // appended to the new list.
        loadMoreFooter.setState(0);
        this.offset = 0;
        // The list is emptied and the adapter notified before the request, so old bills vanish at
        // once.
        this.bills.clear();
        BillAdapter billAdapter = this.adapter;
        if (billAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        billAdapter.notifyDataSetChanged();

        TextView textView = this.tvNoRecord;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvNoRecord");
        }
        // The empty-list text stays hidden until a reply shows there are no bills.
        textView.setVisibility(View.GONE);

        ApiManager.getInstance().queryBills(this.offset, new ApiCallback() {
            @Override
            public final void onSuccess(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");

                // A reply of any other type leaves the list empty and the text hidden; only the
                // spinner and the flag are reset.
                if (o instanceof BillingGetBillsResponse) {
                    BillingGetBillsResponse billingGetBillsResponse = (BillingGetBillsResponse) o;
                    List<BillingBill> data = billingGetBillsResponse.getData();
                    // For example, a first page of 20 bills fills the list with 20 and moves the
                    // footer to state 3; null or empty data shows the no-record text and leaves
                    // the footer at 0.
                    if (data != null && data.size() > 0) {
                        CreditHistoryFragment.this.bills.addAll(data);
                        CreditHistoryFragment.getAdapter(CreditHistoryFragment.this).notifyDataSetChanged();
                        CreditHistoryFragment.getLoadMoreFooter(CreditHistoryFragment.this).setState(3);
                    } else {
                        CreditHistoryFragment.getTvNoRecord(CreditHistoryFragment.this).setVisibility(View.VISIBLE);
                    }
                }
                // Both callbacks clear isInitRunning; if one didn't, every later refresh would
                // return at the guard above.
                CreditHistoryFragment.getSwipeRefreshLayout(CreditHistoryFragment.this).setRefreshing(false);
                CreditHistoryFragment.this.isInitRunning = false;
            }

            @Override
            public final void onFailure(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                CreditHistoryFragment.getSwipeRefreshLayout(CreditHistoryFragment.this).setRefreshing(false);
                CreditHistoryFragment.this.isInitRunning = false;
            }
        });
    }

    @Override
    public final void onLoadMore() {
        new StringBuilder("loadMoreData state: ").append(CreditHistoryFragment.getLoadMoreFooter(this).getState());

        // The offset moves before the request: the first load-more asks for 50, the next for 100.
        this.offset += 50;
        // Captured so the failure callback can tell whether the offset has changed since this
        // request was sent.
        final int requestedOffset = this.offset;
        ApiManager.getInstance().queryBills(this.offset, new ApiCallback() {
            @Override
            public final void onSuccess(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");

                // State 0 means initData reset the list after this request went out, so the stale
                // page is dropped.
                if (CreditHistoryFragment.getLoadMoreFooter(CreditHistoryFragment.this).getState() == 0) {
                    return;
                }
                // A reply of an unexpected type is handled like an empty page: footer state 2.
                if (!(o instanceof BillingGetBillsResponse)) {
                    CreditHistoryFragment.getLoadMoreFooter(CreditHistoryFragment.this).setState(2);
                    return;
                }
                BillingGetBillsResponse billingGetBillsResponse = (BillingGetBillsResponse) o;
                List<BillingBill> data = billingGetBillsResponse.getData();
                if (data != null && data.size() != 0) {
                    int itemCount = CreditHistoryFragment.this.bills.size();
                    List currentBills = CreditHistoryFragment.this.bills;
                    Intrinsics.checkParameterIsNotNull(currentBills, "receiver$0");
                    // Mirrors Kotlin's last(), which throws NoSuchElementException on an empty
                    // list; the last bill's id becomes the cutoff.
                    if (currentBills.isEmpty()) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    Intrinsics.checkParameterIsNotNull(currentBills, "receiver$0");
                    final Long lastId = ((BillingBill) currentBills.get(currentBills.size() - 1)).getBillId();
                    // Keep only bills older than the last one already shown
                    Iterable newBills = data;
                    Collection olderBills = new ArrayList();
                    Iterator iterator = newBills.iterator();
                    while (iterator.hasNext()) {
                        Object element;
                        BillingBill it = (BillingBill) (element = iterator.next());
                        Intrinsics.checkExpressionValueIsNotNull(it, "it");
                        long billId = it.getBillId();
                        Intrinsics.checkExpressionValueIsNotNull(lastId, "lastId");
                        // Example: with 1000 as the last shown id and a page holding ids 1005, 999
                        // and 990, only 999 and 990 are kept.
                        final boolean older = billId < lastId;
                        if (older) {
                            olderBills.add(element);
                        }
                    }
                    List<BillingBill> list = (List) olderBills;
                    Collection indices = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                    // i counts the bills appended here. With 50 bills already shown and 48 kept,
                    // notifyItemRangeInserted(50, 48) is called, since itemCount holds the size
                    // from before the append.
                    int i = 0;
                    for (BillingBill billingBill : list) {
                        CreditHistoryFragment.this.bills.add(billingBill);
                        indices.add(i);
                        i++;
                    }
                    // If the filter keeps nothing, no rows are announced, yet the footer still
                    // goes back to 3 so another load-more can fire.
                    if (i > 0) {
                        CreditHistoryFragment.getAdapter(CreditHistoryFragment.this).notifyItemRangeInserted(itemCount, i);
                    }
                    CreditHistoryFragment.getLoadMoreFooter(CreditHistoryFragment.this).setState(3);
                    return;
                }
                // Null or empty data sets state 2, the same as a reply of the wrong type.
                CreditHistoryFragment.getLoadMoreFooter(CreditHistoryFragment.this).setState(2);
            }

            @Override
            public final void onFailure(Object o) {
                Intrinsics.checkParameterIsNotNull(o, "o");
                // A failed request sets footer state 4 and takes its page back, so a retry asks
                // for the same page.
                if (CreditHistoryFragment.this.offset == requestedOffset) {
                    // Example: a request for 100 fails after a refresh has reset the offset to 0;
                    // the offset no longer equals 100, so it stays at 0.
                    CreditHistoryFragment.this.offset -= 50;
                }
                CreditHistoryFragment.getLoadMoreFooter(CreditHistoryFragment.this).setState(4);
            }
        });
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

    /**
     * Static accessors used by the anonymous callbacks; each one that reads a view field throws
     * the uninitialized-property exception if that field was never bound.
     */
    public static final ArrayList getBills(CreditHistoryFragment $this) {
        return $this.bills;
    }

    public static final BillAdapter getAdapter(CreditHistoryFragment $this) {
        BillAdapter billAdapter = $this.adapter;
        if (billAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        return billAdapter;
    }

    public static final LoadMoreFooter getLoadMoreFooter(CreditHistoryFragment $this) {
        LoadMoreFooter loadMoreFooter = $this.loadMoreFooter;
        if (loadMoreFooter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadMoreFooter");
        }
        return loadMoreFooter;
    }

    public static final TextView getTvNoRecord(CreditHistoryFragment $this) {
        TextView textView = $this.tvNoRecord;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvNoRecord");
        }
        return textView;
    }

    public static final SwipeRefreshLayout getSwipeRefreshLayout(CreditHistoryFragment $this) {
        SwipeRefreshLayout swipeRefreshLayout = $this.swipeRefreshLayout;
        if (swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
        }
        return swipeRefreshLayout;
    }

    /**
     * Clears isInitRunning, which lets initData send a request again.
     */
    public static final void clearInitRunning(CreditHistoryFragment $this) {
        $this.isInitRunning = false;
    }


    private HashMap viewCache;
}
