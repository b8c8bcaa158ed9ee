/*
 * Connects TutorialNotzzCommentViewHolder's annotated fields and its long-press handler to the
 * views of one inflated row, and undoes that on unbind. The constructor looks up each id under
 * source, casts the view to the field's type and assigns it to the target. Seven of the views also
 * get a long-press listener that calls target.onLongClick; they are kept in fields here so unbind
 * can detach those listeners. unbind clears the target's view fields and the listeners, and a
 * second call throws because the target reference is already null.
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

public class TutorialNotzzCommentViewHolder_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value marks the binding as cleared.
   */
  private TutorialNotzzCommentViewHolder target;

  /**
   * This field and the six below hold the views that received long-press listeners; they are
   * needed only to remove those listeners in unbind.
   */
  private View commentLayoutView;

  private View commentIconView;

  private View commentMessageView;

  private View commentArticonView;

  private View commentReplyView;

  private View commentTimeView;

  private View commentReplyMoreView;

  public TutorialNotzzCommentViewHolder_ViewBinding(final TutorialNotzzCommentViewHolder target, View source) {
    this.target = target;

    View view;
    // Utils.findRequiredView fails with an error naming the field and the method when the id is
    // missing, so a layout without any of these ids cannot be bound.
    view = Utils.findRequiredView(source, R.id.comment_layout, "field 'commentLayout' and method 'onLongClick'");
    target.commentLayout = view;
    commentLayoutView = view;
    // Each listener returns whatever target.onLongClick returns, so a false result lets the press
    // pass on to other handlers.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_icon, "field 'iconImageView' and method 'onLongClick'");
    // castView checks the found view against ImageView and fails with the field name if the type
    // does not match.
    target.iconImageView = Utils.castView(view, R.id.comment_icon, "field 'iconImageView'", ImageView.class);
    commentIconView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick();
      }
    });
    // sub_icon is assigned as a plain View because the field is typed View, so no cast is needed.
    target.subIconView = Utils.findRequiredView(source, R.id.sub_icon, "field 'subIconView'");
    view = Utils.findRequiredView(source, R.id.comment_message, "field 'messageTextView' and method 'onLongClick'");
    target.messageTextView = Utils.castView(view, R.id.comment_message, "field 'messageTextView'", TextView.class);
    commentMessageView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_articon, "field 'articonImageView' and method 'onLongClick'");
    target.articonImageView = Utils.castView(view, R.id.comment_articon, "field 'articonImageView'", ImageView.class);
    commentArticonView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_reply, "field 'replyButton' and method 'onLongClick'");
    target.replyButton = Utils.castView(view, R.id.comment_reply, "field 'replyButton'", TextView.class);
    commentReplyView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_time, "field 'timeTextView' and method 'onLongClick'");
    target.timeTextView = Utils.castView(view, R.id.comment_time, "field 'timeTextView'", TextView.class);
    commentTimeView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_reply_more, "field 'replyMoreTextView' and method 'onLongClick'");
    target.replyMoreTextView = Utils.castView(view, R.id.comment_reply_more, "field 'replyMoreTextView'", TextView.class);
    commentReplyMoreView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick();
      }
    });
    // From here on, views are only assigned, with no listeners, so unbind just nulls their fields.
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
    TutorialNotzzCommentViewHolder target = this.target;
    // Guards against a second unbind, since target is nulled right after this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the target's view fields drops the holder's references to the row's views.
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

    // Listeners are detached before the stored views are dropped, so those views no longer call
    // into the holder.
    commentLayoutView.setOnLongClickListener(null);
    commentLayoutView = null;
    commentIconView.setOnLongClickListener(null);
    commentIconView = null;
    commentMessageView.setOnLongClickListener(null);
    commentMessageView = null;
    commentArticonView.setOnLongClickListener(null);
    commentArticonView = null;
    commentReplyView.setOnLongClickListener(null);
    commentReplyView = null;
    commentTimeView.setOnLongClickListener(null);
    commentTimeView = null;
    commentReplyMoreView.setOnLongClickListener(null);
    commentReplyMoreView = null;
  }
}
