/*
 * Binds CommentActivity's view fields to the views in a source layout and clears them again. The
 * constructor looks up each id with Butter Knife's required-view helpers. These throw
 * IllegalStateException, naming the field, when a view is missing or has the wrong type, so every
 * listed id must exist in the layout. unbind nulls every bound field and the stored target.
 */
package mobi.quarador.music.standard;

import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.refresh.LoadMoreRecyclerView;

import quarador.android.a637.R;

public class CommentActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; unbind uses it as its once-only guard.
   */
  private CommentActivity target;

  /**
   * The target's layout must already be in place in source, and the fields below are usable only
   * after this constructor returns.
   */
  public CommentActivity_ViewBinding(CommentActivity target, View source) {
    this.target = target;

    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.rootLayout, "field 'rootLayout'", FrameLayout.class);
    target.mainCoverLayout = Utils.findRequiredViewAsType(source, R.id.main_cover_layout, "field 'mainCoverLayout'", RelativeLayout.class);
    target.header = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'header'", ViewGroup.class);
    target.videoLayout = Utils.findRequiredViewAsType(source, R.id.comment_video_layout, "field 'videoLayout'", AspectRatioFrameLayout.class);
    target.zoomSwitch = Utils.findRequiredViewAsType(source, R.id.zoom_switch, "field 'zoomSwitch'", ImageView.class);
    // videoStub and vCommentFooter are bound as plain View with no cast, so any view type with
    // those ids is accepted.
    target.videoStub = Utils.findRequiredView(source, R.id.video_stub, "field 'videoStub'");
    target.rootViewLayout = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootViewLayout'", RelativeLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.comment_swipelayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.comment_recyclerview, "field 'recyclerView'", LoadMoreRecyclerView.class);
    target.vCommentFooter = Utils.findRequiredView(source, R.id.vCommentFooter, "field 'vCommentFooter'");
    // vFooterInput must be a ConstraintLayout in the layout, or the cast check throws here.
    target.vFooterInput = Utils.findRequiredViewAsType(source, R.id.comment_layout, "field 'vFooterInput'", ConstraintLayout.class);
    target.boostButton = Utils.findRequiredViewAsType(source, R.id.boost_button, "field 'boostButton'", ImageView.class);
    target.myStarCountView = Utils.findRequiredViewAsType(source, R.id.comment_my_star_count, "field 'myStarCountView'", TextView.class);
    target.editText = Utils.findRequiredViewAsType(source, R.id.comment_editText, "field 'editText'", EditText.class);
    target.articonButton = Utils.findRequiredViewAsType(source, R.id.articon_button, "field 'articonButton'", ImageView.class);
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.send_button, "field 'sendButton'", ImageView.class);
  }

  @Override
  public void unbind() {
    CommentActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the fields are cleared, so the activity is no longer
    // held even though its fields are cleared one by one.
    this.target = null;

    // Every field assigned in the constructor is nulled here; a field added there must also be
    // cleared here.
    target.rootLayout = null;
    target.mainCoverLayout = null;
    target.header = null;
    target.videoLayout = null;
    target.zoomSwitch = null;
    target.videoStub = null;
    target.rootViewLayout = null;
    target.progressBar = null;
    target.mSwipeRefreshLayout = null;
    target.recyclerView = null;
    target.vCommentFooter = null;
    target.vFooterInput = null;
    target.boostButton = null;
    target.myStarCountView = null;
    target.editText = null;
    target.articonButton = null;
    target.sendButton = null;
  }
}
