/*
 * Binds CommentReplyActivity's view fields to the views in a source layout, and clears them on
 * unbind. Each lookup uses Butter Knife's required-view helpers. These throw
 * IllegalStateException, naming the field, when the id is missing or the view has the wrong type.
 * A second unbind call throws, because the stored target is then null.
 */
package mobi.quarador.music.standard;

import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.refresh.LoadMoreRecyclerView;

import quarador.android.a637.R;

public class CommentReplyActivity_ViewBinding implements Unbinder {
  /**
   * Held from construction until unbind, which nulls it.
   */
  private CommentReplyActivity target;

  /**
   * Call after the layout is in place; the activity's fields are set only once this constructor
   * has run.
   */
  public CommentReplyActivity_ViewBinding(CommentReplyActivity target, View source) {
    this.target = target;

    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.rootLayout, "field 'rootLayout'", FrameLayout.class);
    target.mainCoverLayout = Utils.findRequiredViewAsType(source, R.id.main_cover_layout, "field 'mainCoverLayout'", RelativeLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.comment_swipelayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.comment_recyclerview, "field 'recyclerView'", LoadMoreRecyclerView.class);
    // The vCommentFooter id is bound to commentEditLayout and must be a LinearLayout in this
    // screen's layout.
    target.commentEditLayout = Utils.findRequiredViewAsType(source, R.id.vCommentFooter, "field 'commentEditLayout'", LinearLayout.class);
    target.boostButton = Utils.findRequiredViewAsType(source, R.id.boost_button, "field 'boostButton'", ImageView.class);
    target.myStarCountView = Utils.findRequiredViewAsType(source, R.id.comment_my_star_count, "field 'myStarCountView'", TextView.class);
    target.articonButton = Utils.findRequiredViewAsType(source, R.id.articon_button, "field 'articonButton'", ImageView.class);
    target.editText = Utils.findRequiredViewAsType(source, R.id.comment_editText, "field 'editText'", EditText.class);
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.send_button, "field 'sendButton'", ImageView.class);
    target.vFooterInput = Utils.findRequiredViewAsType(source, R.id.comment_layout, "field 'vFooterInput'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    CommentReplyActivity target = this.target;
    // unbind works once; later calls throw instead of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field set in the constructor is cleared here, so the two lists must stay in step.
    target.rootLayout = null;
    target.mainCoverLayout = null;
    target.progressBar = null;
    target.mSwipeRefreshLayout = null;
    target.recyclerView = null;
    target.commentEditLayout = null;
    target.boostButton = null;
    target.myStarCountView = null;
    target.articonButton = null;
    target.editText = null;
    target.sendButton = null;
    target.vFooterInput = null;
  }
}
