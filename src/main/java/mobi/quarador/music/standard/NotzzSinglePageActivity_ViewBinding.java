/*
 * Wires NotzzSinglePageActivity's layout into the activity by finding each view by id in source,
 * storing it in a field, and, for nine views, attaching a click listener. Every listener forwards
 * to the single target.onClick(View), so that method must branch on the clicked view's id.
 * ButterKnife's Utils throws IllegalStateException with the quoted field or method text when an id
 * is absent or a cast fails. Any such failure stops binding partway, leaving later fields null.
 * Build this only after the content view holding all these ids is set.
 */
package mobi.quarador.music.standard;

import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class NotzzSinglePageActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled in; it is assigned before any lookup runs.
   */
  private NotzzSinglePageActivity target;

  /**
   * Each clickable view is recorded here as its listener is attached; the last two have no
   * matching activity field.
   */
  private View viewLinearComment;
  private View viewTvGo;
  private View viewMyLayout;
  private View viewIvArtistAvatar;
  private View viewTvArticle;
  private View viewLikeLayout;
  private View viewIvShare;
  private View viewEditCommentLayout;
  private View viewMoreImage;

  public NotzzSinglePageActivity_ViewBinding(final NotzzSinglePageActivity target, View source) {
    this.target = target;

    // Holds each clickable view between findRequiredView and castView. That way one lookup serves
    // both the field and the listener, and a missing id is reported for both at once.
    View view;
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
    target.rlMediaContent = Utils.findRequiredViewAsType(source, R.id.rlMediaContent, "field 'rlMediaContent'", RelativeLayout.class);
    target.starboard = Utils.findRequiredViewAsType(source, R.id.starboard, "field 'starboard'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.notzz_comment_layout_linear, "field 'linearComment' and method 'onClick'");
    target.linearComment = Utils.castView(view, R.id.notzz_comment_layout_linear, "field 'linearComment'", LinearLayout.class);
    viewLinearComment = view;
    // The debouncing listener ignores clicks arriving before the main thread clears its shared
    // flag. Two taps within one frame, even on different bound views here, call onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvGo, "field 'tvGo' and method 'onClick'");
    target.tvGo = Utils.castView(view, R.id.tvGo, "field 'tvGo'", TextView.class);
    viewTvGo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.my_star_layout, "field 'vMyLayout' and method 'onClick'");
    // The cast is to ConstraintLayout, so the layout must use that class for my_star_layout or the
    // cast throws.
    target.vMyLayout = Utils.castView(view, R.id.my_star_layout, "field 'vMyLayout'", ConstraintLayout.class);
    viewMyLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    // These three views only display data; they get fields but no listener.
    target.ivMyAvatar = Utils.findRequiredViewAsType(source, R.id.my_icon, "field 'ivMyAvatar'", ImageView.class);
    target.ivMyBadge = Utils.findRequiredViewAsType(source, R.id.my_sub_icon, "field 'ivMyBadge'", ImageView.class);
    target.tvMyStar = Utils.findRequiredViewAsType(source, R.id.my_star_count, "field 'tvMyStar'", TextView.class);
    view = Utils.findRequiredView(source, R.id.notzz_artist_icon, "field 'ivArtistAvatar' and method 'onClick'");
    target.ivArtistAvatar = Utils.castView(view, R.id.notzz_artist_icon, "field 'ivArtistAvatar'", ImageView.class);
    viewIvArtistAvatar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivArtistBadge = Utils.findRequiredViewAsType(source, R.id.artist_badge, "field 'ivArtistBadge'", ImageView.class);
    target.ivFanFeedBadge = Utils.findRequiredViewAsType(source, R.id.ivFanFeedBadge, "field 'ivFanFeedBadge'", ImageView.class);
    target.tvPostTime = Utils.findRequiredViewAsType(source, R.id.notzz_share_time, "field 'tvPostTime'", TextView.class);
    target.tvId = Utils.findRequiredViewAsType(source, R.id.notzz_id, "field 'tvId'", TextView.class);
    // The caption text view is clickable and shares the same onClick entry as the other bound
    // views.
    view = Utils.findRequiredView(source, R.id.caption, "field 'tvArticle' and method 'onClick'");
    target.tvArticle = Utils.castView(view, R.id.caption, "field 'tvArticle'", TextView.class);
    viewTvArticle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tvAuthorName = Utils.findRequiredViewAsType(source, R.id.tvAuthorName, "field 'tvAuthorName'", TextView.class);
    target.translateTextView = Utils.findRequiredViewAsType(source, R.id.feed_translate, "field 'translateTextView'", TextView.class);
    // pbTranslate and translateTextView are both bound, so the activity can show the progress bar
    // and the translated text separately.
    target.pbTranslate = Utils.findRequiredViewAsType(source, R.id.pbTranslate, "field 'pbTranslate'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.notzz_like_layout, "field 'vLikeLayout' and method 'onClick'");
    target.vLikeLayout = Utils.castView(view, R.id.notzz_like_layout, "field 'vLikeLayout'", LinearLayout.class);
    viewLikeLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivStar = Utils.findRequiredViewAsType(source, R.id.notzz_like_image, "field 'ivStar'", ImageView.class);
    target.tvStarCount = Utils.findRequiredViewAsType(source, R.id.notzz_like_count, "field 'tvStarCount'", TextView.class);
    target.tvCommentCount = Utils.findRequiredViewAsType(source, R.id.notzz_comment_count, "field 'tvCommentCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.feed_share_social_image, "field 'ivShare' and method 'onClick'");
    target.ivShare = Utils.castView(view, R.id.feed_share_social_image, "field 'ivShare'", ImageView.class);
    viewIvShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    // tvTapHere and swipeRefreshLayout are the last fields set; a failure at any earlier lookup
    // leaves them null.
    target.tvTapHere = Utils.findRequiredViewAsType(source, R.id.tvTapHere, "field 'tvTapHere'", TextView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    // Only a listener is attached here; the activity holds no field for this layout, so it can
    // identify the view only through the View passed to onClick.
    view = Utils.findRequiredView(source, R.id.notzz_edit_comment_layout, "method 'onClick'");
    viewEditCommentLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    // Same click-only binding as above; a missing more_image id still throws, because the lookup
    // is required.
    view = Utils.findRequiredView(source, R.id.more_image, "method 'onClick'");
    viewMoreImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // Nothing to release.
  }
}
