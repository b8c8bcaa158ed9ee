// Stand-in for frosquivel InfiniteScroll's Model.InfiniteScrollObject (github.frosquivel:
// infinitescroll is not served): the settings of an endless list: the page to start from and how
// many rows may remain below the view before the next page is asked for.
package github.frosquivel.infinitescroll.Model;

public class InfiniteScrollObject {

    private final int currentPage;
    private final int minimunNumberRowLoadingMore;

    InfiniteScrollObject(InfiniteScrollBuilder builder) {
        currentPage = builder.currentPage;
        minimunNumberRowLoadingMore = builder.minimunNumberRowLoadingMore;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getMinimunNumberRowLoadingMore() {
        return minimunNumberRowLoadingMore;
    }
}
