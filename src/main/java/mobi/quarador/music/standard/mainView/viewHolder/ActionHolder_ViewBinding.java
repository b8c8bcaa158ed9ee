/*
 * ButterKnife binding for ActionHolder: the constructor finds each required view in the row by id,
 * assigns it to the holder and attaches click listeners to the event text, the thumbnail and the
 * source user layout, each forwarding to onClick. unbind undoes this once, clearing the holder's
 * fields and detaching the listeners.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class ActionHolder_ViewBinding implements Unbinder {
    private ActionHolder target;

    /**
     * Kept apart from the holder's fields so unbind can still detach listeners after clearing
     * them; source_user_layout has no holder field at all.
     */
    private View eventView;
    private View notzzView;
    private View sourceUserView;

    public ActionHolder_ViewBinding(ActionHolder target, View source) {
        this.target = target;

        // A lookup throws with the quoted description when the id is absent from source, so any
        // layout used with ActionHolder must contain every one of these ids.
        target.itemRow = Utils.findRequiredViewAsType(source, R.id.item_row, "field 'itemRow'", LinearLayout.class);
        target.vItemContent = Utils.findRequiredView(source, R.id.item_layout, "field 'vItemContent'");
        target.fanIconView = Utils.findRequiredViewAsType(source, R.id.source_user_icon, "field 'fanIconView'", ImageView.class);
        target.subIconView = Utils.findRequiredViewAsType(source, R.id.source_user_sub_icon, "field 'subIconView'", ImageView.class);

        target.tvDebug = Utils.findRequiredViewAsType(source, R.id.tvDebug, "field 'tvDebug'", TextView.class);

        View view;
        view = Utils.findRequiredView(source, R.id.event, "field 'eventTextView' and method 'onClick'");
        target.eventTextView = Utils.castView(view, R.id.event, "field 'eventTextView'", TextView.class);
        eventView = view;
        // DebouncingOnClickListener drops a further click arriving in the same frame as the
        // previous one, so a quick double tap runs onClick once.
        eventView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public final void doClick(View v) {
                    target.onClick(v);
                }
            });

        view = Utils.findRequiredView(source, R.id.notzz_thumbnail, "field 'notzzImageView' and method 'onClick'");
        target.notzzImageView = Utils.castView(view, R.id.notzz_thumbnail, "field 'notzzImageView'", ImageView.class);
        notzzView = view;
        notzzView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public final void doClick(View v) {
                    target.onClick(v);
                }
            });

        view = Utils.findRequiredView(source, R.id.source_user_layout, "method 'onClick'");
        sourceUserView = view;
        sourceUserView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public final void doClick(View v) {
                    target.onClick(v);
                }
            });
    }

    @Override
    public void unbind() {
        ActionHolder target = this.target;
        // A second unbind throws instead of quietly doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.itemRow = null;
        target.vItemContent = null;
        target.fanIconView = null;
        target.subIconView = null;

        target.tvDebug = null;
        target.eventTextView = null;
        target.notzzImageView = null;

        // Removing the listeners stops the views from keeping this binding and the holder
        // reachable.
        eventView.setOnClickListener(null);
        eventView = null;
        notzzView.setOnClickListener(null);
        notzzView = null;
        sourceUserView.setOnClickListener(null);
        sourceUserView = null;
    }
}
