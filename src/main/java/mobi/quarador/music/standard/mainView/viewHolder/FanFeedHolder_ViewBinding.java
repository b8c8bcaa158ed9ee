/*
 * Looks up each child of an inflated feed row by resource id, checks its type, and stores it in
 * the matching field of a FanFeedHolder. All work happens in the constructor, which runs the
 * lookups top to bottom, so a missing or wrongly typed view throws there and leaves the holder
 * only partly filled. Seventeen of the views also get a debouncing click listener, and each
 * listener forwards to the holder's single onClick method. The private View fields keep references
 * to those clickable views for the life of this binding object.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.wang.avi.AVLoadingIndicatorView;

import quarador.android.a637.R;

/**
 * Implements the butterknife Unbinder contract, so whoever builds this binding can later call
 * unbind on it as an Unbinder.
 */
public class FanFeedHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields the constructor fills. The click listeners use the final constructor
   * parameter of the same name, not this field.
   */
  private FanFeedHolder target;

  /**
   * This field and the sixteen after it each keep the view that received a click listener, one per
   * listener set in the constructor.
   */
  private View videoLayoutView;

  private View videoThumbnailView;

  private View imageGroupView;

  private View fanLayout1View;

  private View fanLayout2View;

  private View fanLayout3View;

  private View seeMoreFansView;

  private View myStarLayoutView;

  private View artistIconView;

  private View captionView;

  private View viewCommentsView;

  private View likeLayoutView;

  private View shareView;

  private View repostView;

  private View moreView;

  private View editCommentLayoutView;

  private View commentLayoutView;

  /**
   * The source must be the inflated row layout that contains every id referenced below. The target
   * must expose the fields named in the description strings, plus an onClick(View) method.
   */
  public FanFeedHolder_ViewBinding(final FanFeedHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType combines a lookup with a cast. The description string is placed in
    // the exception message if the id is absent or the view has another type.
    target.vVideoGroup = Utils.findRequiredViewAsType(source, R.id.video_group_view, "field 'vVideoGroup'", RelativeLayout.class);
    // Clickable views are fetched as plain View first, so the same reference can be both cast into
    // the target field and kept for the listener.
    view = Utils.findRequiredView(source, R.id.video_layout, "field 'videoLayout' and method 'onClick'");
    // castView throws if the view found under video_layout is not an AspectRatioFrameLayout. The
    // description string names the field in that error.
    target.videoLayout = Utils.castView(view, R.id.video_layout, "field 'videoLayout'", AspectRatioFrameLayout.class);
    videoLayoutView = view;
    // DebouncingOnClickListener drops rapid repeat clicks before calling doClick, so a double tap
    // reaches onClick once. The clicked view v is passed through unchanged, and that view is the
    // only thing onClick receives to tell the sources apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.video_thumbnail, "field 'ivVideoThumbnail' and method 'onClick'");
    target.ivVideoThumbnail = Utils.castView(view, R.id.video_thumbnail, "field 'ivVideoThumbnail'", SimpleDraweeView.class);
    videoThumbnailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    // Progress bar and star image for the video area are only bound. They get no listener, so taps
    // on them are not forwarded to onClick.
    target.pbVideo = Utils.findRequiredViewAsType(source, R.id.video_progress_bar, "field 'pbVideo'", ProgressBar.class);
    target.ivVideoShiningStar = Utils.findRequiredViewAsType(source, R.id.video_shining_star_image, "field 'ivVideoShiningStar'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.image_group_view, "field 'vImageGroup' and method 'onClick'");
    target.vImageGroup = Utils.castView(view, R.id.image_group_view, "field 'vImageGroup'", RelativeLayout.class);
    imageGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivMainImage = Utils.findRequiredViewAsType(source, R.id.image_main_view, "field 'ivMainImage'", SimpleDraweeView.class);
    // Bound as a plain View with no cast, so any view type under image_lock_layout is accepted.
    target.vImageLock = Utils.findRequiredView(source, R.id.image_lock_layout, "field 'vImageLock'");
    target.pbImage = Utils.findRequiredViewAsType(source, R.id.image_progress_bar, "field 'pbImage'", ProgressBar.class);
    target.ivImageShiningStar = Utils.findRequiredViewAsType(source, R.id.image_shining_star_image, "field 'ivImageShiningStar'", ImageView.class);
    // The three fan rows are stored as plain View and use the same forwarding listener. A click on
    // any of them arrives at onClick with the row itself as v, not the avatar inside it.
    view = Utils.findRequiredView(source, R.id.fan_layout_1, "field 'vFan1' and method 'onClick'");
    target.vFan1 = view;
    fanLayout1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.fan_layout_2, "field 'vFan2' and method 'onClick'");
    target.vFan2 = view;
    fanLayout2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.fan_layout_3, "field 'vFan3' and method 'onClick'");
    target.vFan3 = view;
    fanLayout3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    // The avatar, badge and star-count views of the three fan rows are display-only, bound by
    // index 1 to 3 to the matching ids.
    target.ivFanAvatar1 = Utils.findRequiredViewAsType(source, R.id.fan_icon_1, "field 'ivFanAvatar1'", ImageView.class);
    target.ivFanAvatar2 = Utils.findRequiredViewAsType(source, R.id.fan_icon_2, "field 'ivFanAvatar2'", ImageView.class);
    target.ivFanAvatar3 = Utils.findRequiredViewAsType(source, R.id.fan_icon_3, "field 'ivFanAvatar3'", ImageView.class);
    target.ivFanBadge1 = Utils.findRequiredViewAsType(source, R.id.sub_icon_1, "field 'ivFanBadge1'", ImageView.class);
    target.ivFanBadge2 = Utils.findRequiredViewAsType(source, R.id.sub_icon_2, "field 'ivFanBadge2'", ImageView.class);
    target.ivFanBadge3 = Utils.findRequiredViewAsType(source, R.id.sub_icon_3, "field 'ivFanBadge3'", ImageView.class);
    target.tvFanStar1 = Utils.findRequiredViewAsType(source, R.id.fan_star_count_1, "field 'tvFanStar1'", TextView.class);
    target.tvFanStar2 = Utils.findRequiredViewAsType(source, R.id.fan_star_count_2, "field 'tvFanStar2'", TextView.class);
    target.tvFanStar3 = Utils.findRequiredViewAsType(source, R.id.fan_star_count_3, "field 'tvFanStar3'", TextView.class);
    // The see-more button forwards its clicks. The loading indicator bound just after it is
    // display-only.
    view = Utils.findRequiredView(source, R.id.see_more_fans_button, "field 'ivSeeStarBoard' and method 'onClick'");
    target.ivSeeStarBoard = Utils.castView(view, R.id.see_more_fans_button, "field 'ivSeeStarBoard'", ImageView.class);
    seeMoreFansView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    // AVLoadingIndicatorView comes from the com.wang.avi library. A view of any other type under
    // load_fans_progress makes this lookup throw.
    target.pbLoadStarBoard = Utils.findRequiredViewAsType(source, R.id.load_fans_progress, "field 'pbLoadStarBoard'", AVLoadingIndicatorView.class);
    view = Utils.findRequiredView(source, R.id.my_star_layout, "field 'vMyLayout' and method 'onClick'");
    target.vMyLayout = view;
    myStarLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivMyAvatar = Utils.findRequiredViewAsType(source, R.id.my_icon, "field 'ivMyAvatar'", ImageView.class);
    target.ivMyBadge = Utils.findRequiredViewAsType(source, R.id.my_sub_icon, "field 'ivMyBadge'", ImageView.class);
    target.tvMyStar = Utils.findRequiredViewAsType(source, R.id.my_star_count, "field 'tvMyStar'", TextView.class);
    // The author avatar is clickable. The badge, time, id, type and name text views around it are
    // display-only.
    view = Utils.findRequiredView(source, R.id.notzz_artist_icon, "field 'ivAuthorAvatar' and method 'onClick'");
    target.ivAuthorAvatar = Utils.castView(view, R.id.notzz_artist_icon, "field 'ivAuthorAvatar'", ImageView.class);
    artistIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivSubscribeBadge = Utils.findRequiredViewAsType(source, R.id.ivSubscribeBadge, "field 'ivSubscribeBadge'", ImageView.class);
    target.tvPostTime = Utils.findRequiredViewAsType(source, R.id.notzz_share_time, "field 'tvPostTime'", TextView.class);
    target.tvId = Utils.findRequiredViewAsType(source, R.id.notzz_id, "field 'tvId'", TextView.class);
    target.tvPostType = Utils.findRequiredViewAsType(source, R.id.tvPostType, "field 'tvPostType'", TextView.class);
    // The caption text view is clickable, so a tap on the post text also reaches onClick.
    view = Utils.findRequiredView(source, R.id.caption, "field 'tvArticle' and method 'onClick'");
    target.tvArticle = Utils.castView(view, R.id.caption, "field 'tvArticle'", TextView.class);
    captionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tvAuthorName = Utils.findRequiredViewAsType(source, R.id.tvAuthorName, "field 'tvAuthorName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tvViewComments, "field 'tvViewComments' and method 'onClick'");
    target.tvViewComments = Utils.castView(view, R.id.tvViewComments, "field 'tvViewComments'", TextView.class);
    viewCommentsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    // The translate text and its progress bar, along with the three comment lines and three
    // sticker images, are bound without listeners. Note that they are looked up in order 3, 2, 1.
    target.tvTranslate = Utils.findRequiredViewAsType(source, R.id.tvTranslate, "field 'tvTranslate'", TextView.class);
    target.pbTranslate = Utils.findRequiredViewAsType(source, R.id.pbTranslate, "field 'pbTranslate'", ProgressBar.class);
    target.tvComment3 = Utils.findRequiredViewAsType(source, R.id.notzz_comment_3, "field 'tvComment3'", TextView.class);
    target.tvComment2 = Utils.findRequiredViewAsType(source, R.id.notzz_comment_2, "field 'tvComment2'", TextView.class);
    target.tvComment1 = Utils.findRequiredViewAsType(source, R.id.notzz_comment_1, "field 'tvComment1'", TextView.class);
    target.ivSticker3 = Utils.findRequiredViewAsType(source, R.id.notzz_comment_articon_3, "field 'ivSticker3'", ImageView.class);
    target.ivSticker2 = Utils.findRequiredViewAsType(source, R.id.notzz_comment_articon_2, "field 'ivSticker2'", ImageView.class);
    target.ivSticker1 = Utils.findRequiredViewAsType(source, R.id.notzz_comment_articon_1, "field 'ivSticker1'", ImageView.class);
    // The like layout is stored as a plain View and made clickable. The star image and the counts
    // inside it are bound separately as display-only views.
    view = Utils.findRequiredView(source, R.id.notzz_like_layout, "field 'vLikeLayout' and method 'onClick'");
    target.vLikeLayout = view;
    likeLayoutView = view;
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
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.artist_repost_image, "field 'ivRepostButton' and method 'onClick'");
    target.ivRepostButton = Utils.castView(view, R.id.artist_repost_image, "field 'ivRepostButton'", ImageView.class);
    repostView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.more_image, "field 'ivMoreButton' and method 'onClick'");
    target.ivMoreButton = Utils.castView(view, R.id.more_image, "field 'ivMoreButton'", ImageView.class);
    moreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivVideoPlay = Utils.findRequiredViewAsType(source, R.id.ivVideoPlay, "field 'ivVideoPlay'", ImageView.class);
    // This view and the next one have no target field. They are looked up only to attach a
    // listener, so only the binding's own field keeps a reference to them.
    view = Utils.findRequiredView(source, R.id.notzz_edit_comment_layout, "method 'onClick'");
    editCommentLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    // This is the last lookup. Every earlier binding and listener is already in place before this
    // id is checked.
    view = Utils.findRequiredView(source, R.id.notzz_comment_layout, "method 'onClick'");
    commentLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  /**
   * Changes no state. The target fields, the kept view references and the click listeners all
   * remain as the constructor set them.
   */
  @Override
  public void unbind() {
    // Nothing to release.
  }
}
