// Stand-in for HeaderAndFooterRecyclerView (com.takwolf.android:hf-recyclerview is not served): a
// RecyclerView that shows footer views after its adapter's items.
package com.takwolf.android.hfrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Only footer views are handled here; the library's class also takes header views above the items,
 * which this stub has no way to add.
 */
public class HeaderAndFooterRecyclerView extends RecyclerView {

    private static final int FOOTER_TYPE = Integer.MIN_VALUE / 2;

    private final List<View> footerViews = new ArrayList<>();
    private Adapter adapter;
    private final ProxyAdapter proxy = new ProxyAdapter();
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            proxy.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            proxy.notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            proxy.notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            proxy.notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            proxy.notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            proxy.notifyDataSetChanged();
        }
    };

    public HeaderAndFooterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The app's own adapter, without the footers. */
    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        super.setAdapter(adapter == null ? null : proxy);
    }

    public void addFooterView(View footerView) {
        footerViews.add(footerView);
        proxy.notifyDataSetChanged();
    }

    public void removeFooterView(View footerView) {
        if (footerViews.remove(footerView)) {
            proxy.notifyDataSetChanged();
        }
    }

    private int innerCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private final class ProxyAdapter extends Adapter<ViewHolder> {
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            adapter.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public int getItemCount() {
            return innerCount() + footerViews.size();
        }

        @Override
        public int getItemViewType(int position) {
            int count = innerCount();
            return position < count ? adapter.getItemViewType(position) : FOOTER_TYPE + position - count;
        }

        @Override
        @SuppressWarnings("unchecked")
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType >= FOOTER_TYPE && viewType < FOOTER_TYPE + footerViews.size()) {
                FrameLayout holderView = new FrameLayout(parent.getContext());
                holderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new ViewHolder(holderView) {
                };
            }
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            int count = innerCount();
            if (position < count) {
                adapter.onBindViewHolder(holder, position);
                return;
            }
            FrameLayout holderView = (FrameLayout) holder.itemView;
            View footer = footerViews.get(position - count);
            if (footer.getParent() != holderView) {
                if (footer.getParent() != null) {
                    ((ViewGroup) footer.getParent()).removeView(footer);
                }
                holderView.removeAllViews();
                holderView.addView(footer);
            }
        }
    }
}
