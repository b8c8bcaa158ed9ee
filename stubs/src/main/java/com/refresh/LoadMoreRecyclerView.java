// Stand-in for the load-more RecyclerView com.refresh.LoadMoreRecyclerView (no served library has
// it): a RecyclerView that calls its loading listener when it is scrolled to its end, while loading
// is enabled and no earlier call is still loading (loadMoreComplete ends one).
package com.refresh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class LoadMoreRecyclerView extends RecyclerView {

    public interface OnLoadingListener {
        void onLoading();
    }

    private OnLoadingListener loadingListener;
    private boolean enableLoad = true;
    private boolean atEnd;
    private boolean loading;

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean end = dy > 0 && !canScrollVertically(1);
                if (end && !atEnd && enableLoad && !loading && loadingListener != null) {
                    loading = true;
                    loadingListener.onLoading();
                }
                atEnd = end;
            }
        });
    }

    public void setOnLoadingListener(OnLoadingListener listener) {
        loadingListener = listener;
    }

    public void setEnableLoad(boolean enableLoad) {
        this.enableLoad = enableLoad;
    }

    /** Ends the loading the listener was called for, so that the end of the list calls it again. */
    public void loadMoreComplete() {
        loading = false;
    }

    /** Adds a listener that follows the scrolling (the list's endless-scroll listener). */
    public void addEndlessScrollListener(OnScrollListener listener) {
        addOnScrollListener(listener);
    }
}
