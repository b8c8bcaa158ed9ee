/*
 * Looks up the views of one comment row inside a source view, stores them on a
 * NotzzCommentViewHolder, and sends long presses on seven of those views to the holder's single
 * onLongClick. The constructor runs once per holder and unbind undoes it once. unbind nulls the
 * holder's twenty view fields, removes the seven long-click listeners through this class's private
 * copies of those views, and clears target so that a second call throws IllegalStateException. The
 * private View fields at the end of the class exist so unbind can still reach the listener-bearing
 * views after it has nulled the holder's own fields.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class NotzzCommentViewHolder_ViewBinding implements Unbinder {
    /**
     * Non-null from the constructor until unbind; null marks the binding as released.
     */
    private NotzzCommentViewHolder target;

    /**
     * Every lookup is required, so a layout that lacks any of the twenty IDs, or has a widget of
     * the wrong class at one of them, fails here with an exception naming the field instead of
     * leaving a null field for later.
     */
    public NotzzCommentViewHolder_ViewBinding(NotzzCommentViewHolder target, View source) {
        this.target = target;

        View view;
        // The description string is used only in the error message when the ID is absent, and it
        // names both the field and the method that this view serves.
        view = Utils.findRequiredView(source, R.id.comment_layout, "field 'commentLayout' and method 'onLongClick'");
        target.commentLayout = view;
        // This separate copy is the handle unbind uses to detach the listener, because the
        // holder's commentLayout field is nulled first.
        commentLayout = view;
        // The listener ignores which view was pressed and returns the holder's onLongClick result;
        // a true result tells Android the long press was consumed.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View p0) {
                return target.onLongClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.comment_icon, "field 'iconImageView' and method 'onLongClick'");
        // The view is found once and then cast. castView throws if something other than an
        // ImageView sits at this ID.
        target.iconImageView = Utils.castView(view, R.id.comment_icon, "field 'iconImageView'", ImageView.class);
        iconView = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View p0) {
                return target.onLongClick();
            }
        });
        // subIconView is a plain View and gets no listener of its own, so unbind only nulls it.
        target.subIconView = Utils.findRequiredView(source, R.id.sub_icon, "field 'subIconView'");
        view = Utils.findRequiredView(source, R.id.comment_message, "field 'messageTextView' and method 'onLongClick'");
        target.messageTextView = Utils.castView(view, R.id.comment_message, "field 'messageTextView'", TextView.class);
        messageView = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View p0) {
                return target.onLongClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.comment_articon, "field 'articonImageView' and method 'onLongClick'");
        target.articonImageView = Utils.castView(view, R.id.comment_articon, "field 'articonImageView'", ImageView.class);
        articonView = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View p0) {
                return target.onLongClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.comment_reply, "field 'replyButton' and method 'onLongClick'");
        target.replyButton = Utils.castView(view, R.id.comment_reply, "field 'replyButton'", TextView.class);
        replyButtonView = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View p0) {
                return target.onLongClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.comment_time, "field 'timeTextView' and method 'onLongClick'");
        target.timeTextView = Utils.castView(view, R.id.comment_time, "field 'timeTextView'", TextView.class);
        timeView = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View p0) {
                return target.onLongClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.comment_reply_more, "field 'replyMoreTextView' and method 'onLongClick'");
        target.replyMoreTextView = Utils.castView(view, R.id.comment_reply_more, "field 'replyMoreTextView'", TextView.class);
        replyMoreView = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View p0) {
                return target.onLongClick();
            }
        });
        // From here to the end of the constructor, fields are only looked up and typed, with no
        // listener, so unbind has nothing to detach for them.
        target.translateTextView = Utils.findRequiredViewAsType(source, R.id.comment_translate, "field 'translateTextView'", TextView.class);
        target.pbTranslate = Utils.findRequiredViewAsType(source, R.id.pbTranslate, "field 'pbTranslate'", ProgressBar.class);
        target.debugId = Utils.findRequiredViewAsType(source, R.id.debug_id, "field 'debugId'", TextView.class);
        target.deleteLayout = Utils.findRequiredViewAsType(source, R.id.comment_delete_layout, "field 'deleteLayout'", LinearLayout.class);
        target.blockLayout = Utils.findRequiredViewAsType(source, R.id.comment_block_layout, "field 'blockLayout'", LinearLayout.class);
        target.rankTextView = Utils.findRequiredViewAsType(source, R.id.superstar_rank, "field 'rankTextView'", TextView.class);
        target.superstarLayout = Utils.findRequiredView(source, R.id.superstar_layout, "field 'superstarLayout'");
        target.superstarCount = Utils.findRequiredViewAsType(source, R.id.superstar_count, "field 'superstarCount'", TextView.class);
        target.superStarOptionLayout = Utils.findRequiredViewAsType(source, R.id.vBoostOptionLayout, "field 'superStarOptionLayout'", LinearLayout.class);
        target.replyLayout = Utils.findRequiredView(source, R.id.comment_reply_layout, "field 'replyLayout'");
        target.replyMessageTextView = Utils.findRequiredViewAsType(source, R.id.comment_reply_message, "field 'replyMessageTextView'", TextView.class);
        target.replyArticonImageView = Utils.findRequiredViewAsType(source, R.id.comment_reply_articon, "field 'replyArticonImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        NotzzCommentViewHolder target = this.target;
        // Guards against unbinding twice, because target was set to null by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before any field is nulled, so the binding counts as released from
        // this point on.
        this.target = null;

        target.commentLayout = null;
        target.iconImageView = null;
        target.subIconView = null;
        target.messageTextView = null;
        target.articonImageView = null;
        target.replyButton = null;
        target.timeTextView = null;
        target.replyMoreTextView = null;
        target.translateTextView = null;
        target.pbTranslate = null;
        target.debugId = null;
        target.deleteLayout = null;
        target.blockLayout = null;
        target.rankTextView = null;
        target.superstarLayout = null;
        target.superstarCount = null;
        target.superStarOptionLayout = null;
        target.replyLayout = null;
        target.replyMessageTextView = null;
        target.replyArticonImageView = null;

        // The holder's fields were nulled above, so the private copies are this class's only
        // remaining handles for removing the seven listeners.
        commentLayout.setOnLongClickListener(null);
        commentLayout = null;
        iconView.setOnLongClickListener(null);
        iconView = null;
        messageView.setOnLongClickListener(null);
        messageView = null;
        articonView.setOnLongClickListener(null);
        articonView = null;
        replyButtonView.setOnLongClickListener(null);
        replyButtonView = null;
        timeView.setOnLongClickListener(null);
        timeView = null;
        replyMoreView.setOnLongClickListener(null);
        replyMoreView = null;
    }

    private View commentLayout;
    private View iconView;
    private View messageView;
    private View articonView;
    private View replyButtonView;
    private View timeView;
    private View replyMoreView;
}
