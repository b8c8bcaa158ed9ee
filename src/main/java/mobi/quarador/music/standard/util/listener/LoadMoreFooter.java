package mobi.quarador.music.standard.util.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.takwolf.android.hfrecyclerview.HeaderAndFooterRecyclerView;

import butterknife.ButterKnife;
import quarador.android.a637.R;

/**
 * "Load more" footer of a list. States: 0 hidden (a refresh runs), 1 loading, 2 no more data,
 * 3 idle (reaching the end loads more), 4 failed (tapping the text tries again).
 */
public class LoadMoreFooter {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    ProgressWheel progressWheel;
    TextView tvText;
    public int state;
    private final LoadMoreListener listener;

    public LoadMoreFooter(Context context, HeaderAndFooterRecyclerView recyclerView, LoadMoreListener listener) {
        this.listener = listener;
        // Inflated against a plain parent: CreditHistoryFragment builds the footer before its list
        // has a layout manager, which the list's own layout params need.
        View view = LayoutInflater.from(context).inflate(R.layout.load_more_footer, new FrameLayout(context), false);
        ButterKnife.bind(this, view);
        recyclerView.addFooterView(view);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (state == 3 && !rv.canScrollVertically(1)) loadMore();
            }
        });
        setState(0);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        progressWheel.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        tvText.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
        if (state == 4) tvText.setText(R.string.comment_loading_failed);
    }

    void onBtnTextClick() {
        if (state == 4) loadMore();
    }

    private void loadMore() {
        setState(1);
        listener.onLoadMore();
    }
}
