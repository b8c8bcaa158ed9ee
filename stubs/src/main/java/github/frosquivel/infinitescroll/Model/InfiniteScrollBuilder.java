// Stand-in for frosquivel InfiniteScroll's Model.InfiniteScrollBuilder (github.frosquivel:
// infinitescroll is not served): builds the settings of an endless list.
package github.frosquivel.infinitescroll.Model;

import android.app.Activity;

public class InfiniteScrollBuilder {

    final Activity activity;
    int currentPage = 1;
    int minimunNumberRowLoadingMore = 3;

    public InfiniteScrollBuilder(Activity activity) {
        this.activity = activity;
    }

    public InfiniteScrollBuilder setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        return this;
    }

    public InfiniteScrollBuilder setMinimunNumberRowLoadingMore(int minimunNumberRowLoadingMore) {
        this.minimunNumberRowLoadingMore = minimunNumberRowLoadingMore;
        return this;
    }

    public InfiniteScrollObject build() {
        return new InfiniteScrollObject(this);
    }
}
