/*
 * Connects a FanFeedCommentHolder to its comment row: each field is looked up by a required id,
 * and seven views (the layout, icon, message, articon, reply button, time and reply-more text) get
 * long-press listeners that all call the holder's no-argument onLongClick. No click listeners are
 * attached here. unbind, allowed once, clears all twenty holder fields and then detaches the seven
 * listeners through view references kept in this object.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class FanFeedCommentHolder_ViewBinding implements Unbinder {
    private FanFeedCommentHolder target;

    /**
     * One reference per long-pressable view, so unbind can remove each listener after the holder's
     * fields are cleared.
     */
    private View commentLayoutView;
    private View iconView;
    private View messageView;
    private View articonView;
    private View replyView;
    private View timeView;
    private View replyMoreView;

    public FanFeedCommentHolder_ViewBinding(FanFeedCommentHolder target, View source) {
        this.target = target;

        View view;
        // commentLayout is a plain View, so no cast is needed; the other View-typed fields below
        // are found the same way.
        view = Utils.findRequiredView(source, R.id.comment_layout, "field 'commentLayout' and method 'onLongClick'");
        target.commentLayout = view;
        commentLayoutView = view;
        // A plain OnLongClickListener, not debounced; the boolean from onLongClick tells Android
        // whether the press was consumed, and when it is true no ordinary click follows.
        commentLayoutView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    // The pressed view is not passed on, so the holder cannot tell which of the
                    // seven views was held; they all share one behavior.
                    return target.onLongClick();
                }
            });

        view = Utils.findRequiredView(source, R.id.comment_icon, "field 'iconImageView' and method 'onLongClick'");
        target.iconImageView = Utils.castView(view, R.id.comment_icon, "field 'iconImageView'", ImageView.class);
        iconView = view;
        iconView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    return target.onLongClick();
                }
            });

        target.subIconView = Utils.findRequiredView(source, R.id.sub_icon, "field 'subIconView'");

        view = Utils.findRequiredView(source, R.id.comment_message, "field 'messageTextView' and method 'onLongClick'");
        target.messageTextView = Utils.castView(view, R.id.comment_message, "field 'messageTextView'", TextView.class);
        messageView = view;
        messageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    return target.onLongClick();
                }
            });

        view = Utils.findRequiredView(source, R.id.comment_articon, "field 'articonImageView' and method 'onLongClick'");
        target.articonImageView = Utils.castView(view, R.id.comment_articon, "field 'articonImageView'", ImageView.class);
        articonView = view;
        articonView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    return target.onLongClick();
                }
            });

        // The reply button gets only this long-press listener here, the same one as the rest of
        // the comment.
        view = Utils.findRequiredView(source, R.id.comment_reply, "field 'replyButton' and method 'onLongClick'");
        target.replyButton = Utils.castView(view, R.id.comment_reply, "field 'replyButton'", TextView.class);
        replyView = view;
        replyView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    return target.onLongClick();
                }
            });

        view = Utils.findRequiredView(source, R.id.comment_time, "field 'timeTextView' and method 'onLongClick'");
        target.timeTextView = Utils.castView(view, R.id.comment_time, "field 'timeTextView'", TextView.class);
        timeView = view;
        timeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    return target.onLongClick();
                }
            });

        view = Utils.findRequiredView(source, R.id.comment_reply_more, "field 'replyMoreTextView' and method 'onLongClick'");
        target.replyMoreTextView = Utils.castView(view, R.id.comment_reply_more, "field 'replyMoreTextView'", TextView.class);
        replyMoreView = view;
        replyMoreView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    return target.onLongClick();
                }
            });

        // From here on views are only assigned, with no listener; a missing id still throws, so
        // the layout must hold every one of them.
        target.translateTextView = Utils.findRequiredViewAsType(source, R.id.comment_translate, "field 'translateTextView'", TextView.class);
        target.pbTranslate = Utils.findRequiredViewAsType(source, R.id.pbTranslate, "field 'pbTranslate'", ProgressBar.class);
        target.deleteLayout = Utils.findRequiredView(source, R.id.comment_delete_layout, "field 'deleteLayout'");
        target.blockLayout = Utils.findRequiredView(source, R.id.comment_block_layout, "field 'blockLayout'");
        target.rankTextView = Utils.findRequiredViewAsType(source, R.id.superstar_rank, "field 'rankTextView'", TextView.class);
        target.superstarLayout = Utils.findRequiredView(source, R.id.superstar_layout, "field 'superstarLayout'");
        target.superstarCount = Utils.findRequiredViewAsType(source, R.id.superstar_count, "field 'superstarCount'", TextView.class);
        target.debugId = Utils.findRequiredViewAsType(source, R.id.debug_id, "field 'debugId'", TextView.class);
        // The field name and id differ: superStarOptionLayout comes from vBoostOptionLayout, so
        // search the layout by the id.
        target.superStarOptionLayout = Utils.findRequiredView(source, R.id.vBoostOptionLayout, "field 'superStarOptionLayout'");
        target.replyLayout = Utils.findRequiredView(source, R.id.comment_reply_layout, "field 'replyLayout'");
        target.replyMessageTextView = Utils.findRequiredViewAsType(source, R.id.comment_reply_message, "field 'replyMessageTextView'", TextView.class);
        target.replyArticonImageView = Utils.findRequiredViewAsType(source, R.id.comment_reply_articon, "field 'replyArticonImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        FanFeedCommentHolder target = this.target;
        // Throws on a second call, since the target reference is already gone.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Fields are cleared in the order they were set, before the listeners are removed;
        // dropping the listeners lets the views release their reference to the holder.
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
        target.deleteLayout = null;
        target.blockLayout = null;
        target.rankTextView = null;
        target.superstarLayout = null;
        target.superstarCount = null;
        target.debugId = null;
        target.superStarOptionLayout = null;
        target.replyLayout = null;
        target.replyMessageTextView = null;
        target.replyArticonImageView = null;

        commentLayoutView.setOnLongClickListener(null);
        commentLayoutView = null;
        iconView.setOnLongClickListener(null);
        iconView = null;
        messageView.setOnLongClickListener(null);
        messageView = null;
        articonView.setOnLongClickListener(null);
        articonView = null;
        replyView.setOnLongClickListener(null);
        replyView = null;
        timeView.setOnLongClickListener(null);
        timeView = null;
        replyMoreView.setOnLongClickListener(null);
        replyMoreView = null;
    }
}
