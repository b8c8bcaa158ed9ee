// Stand-in for frosquivel InfiniteScroll's Logic.InfiniteListOnScrollListener (github.frosquivel:
// infinitescroll is not served): a ListView scroll listener that asks for the next page once no
// more than the set number of rows remain below the view, then waits until the list has grown.
package github.frosquivel.infinitescroll.Logic;

import android.widget.AbsListView;
import android.widget.ListView;

import github.frosquivel.infinitescroll.Model.InfiniteScrollObject;

public abstract class InfiniteListOnScrollListener implements AbsListView.OnScrollListener {

    private final int threshold;
    private int page;
    private int previousTotal;
    private boolean loading;

    public InfiniteListOnScrollListener(InfiniteScrollObject infiniteScrollObject) {
        page = infiniteScrollObject.getCurrentPage();
        threshold = infiniteScrollObject.getMinimunNumberRowLoadingMore();
    }

    /** Asks for the given page; returns how many items that page brought. */
    public abstract int onLoadMoreData(int page, int totalItemsCount, ListView view);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading && totalItemCount != previousTotal) {
            loading = false;
        }
        previousTotal = totalItemCount;
        if (!loading && totalItemCount > 0 && totalItemCount - (firstVisibleItem + visibleItemCount) <= threshold) {
            loading = true;
            page++;
            onLoadMoreData(page, totalItemCount, (ListView) view);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
