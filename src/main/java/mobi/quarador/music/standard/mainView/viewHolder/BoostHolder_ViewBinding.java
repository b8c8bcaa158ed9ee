/*
 * ButterKnife binding for BoostHolder: it finds the row, thumbnail, progress bar and both text
 * views by id, makes the row the only click target through a debounced listener that calls
 * onClick, and unbind clears the fields and that listener once.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class BoostHolder_ViewBinding implements Unbinder {
    private BoostHolder target;

    /**
     * Held so unbind can detach the click listener after the holder's itemRow is cleared.
     */
    private View itemRowView;

    public BoostHolder_ViewBinding(BoostHolder target, View source) {
        this.target = target;

        View view;
        // A lookup throws when its id is missing from the row, so the layout must contain all five
        // ids.
        view = Utils.findRequiredView(source, R.id.item_row, "field 'itemRow' and method 'onClick'");
        target.itemRow = Utils.castView(view, R.id.item_row, "field 'itemRow'", LinearLayout.class);
        itemRowView = view;
        itemRowView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public final void doClick(View v) {
                    target.onClick(v);
                }
            });

        target.ivThumbnail = Utils.findRequiredViewAsType(source, R.id.ivThumbnail, "field 'ivThumbnail'", ImageView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    }

    @Override
    public void unbind() {
        BoostHolder target = this.target;
        // Calling unbind twice throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.itemRow = null;
        target.ivThumbnail = null;
        target.progressBar = null;
        target.tvTitle = null;
        target.tvTime = null;

        itemRowView.setOnClickListener(null);
        itemRowView = null;
    }
}
