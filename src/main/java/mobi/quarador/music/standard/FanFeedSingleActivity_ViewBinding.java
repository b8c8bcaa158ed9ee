/*
 * Binds the views of one fan-feed screen to the fields of a FanFeedSingleActivity and sends their
 * clicks back to it, using ButterKnife's lookup helpers. The constructor does all the work in one
 * pass. Each id is looked up under source, checked against the expected widget type and stored on
 * the target. Clickable views also get a debouncing listener that forwards to target.onClick. The
 * three fan slots and the three comment rows are gathered into ordered lists, so index 0 means
 * slot or row 1 in every list. The binding keeps its own reference to each view it gave a
 * listener.
 */
package mobi.quarador.music.standard;

import android.support.v4.widget.SwipeRefreshLayout;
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
 * Created once per source view tree; the target's fields are usable only after this constructor
 * returns.
 */
public class FanFeedSingleActivity_ViewBinding implements Unbinder {
  /**
   * Captured by every listener below, so each click reaches this same activity instance.
   */
  private FanFeedSingleActivity target;

  /**
   * These view fields hold the clickable views in the order they are bound below, one per
   * listener.
   */
  private View viewVideoLayout;

  private View viewVideoThumbnail;

  private View viewImageGroup;

  private View viewFan1;

  private View viewFan2;

  private View viewFan3;

  private View viewSeeMoreFans;

  private View viewMyStarLayout;

  private View viewArtistIcon;

  private View viewCaption;

  private View viewViewComments;

  private View viewLikeLayout;

  private View viewEditCommentLayout;

  private View viewShare;

  private View viewRepost;

  private View viewMore;

  private View viewCommentLayout;

  /**
   * source must already contain every id below, because each lookup is required. A missing id or a
   * wrong widget type throws partway through. Fields assigned before that point stay set, and
   * their listeners stay attached.
   */
  public FanFeedSingleActivity_ViewBinding(FanFeedSingleActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType does the lookup and the cast in one step; the quoted text names the
    // field in the exception if either fails.
    target.vVideoGroup = Utils.findRequiredViewAsType(source, R.id.video_group_view, "field 'vVideoGroup'", RelativeLayout.class);
    // Clickable views are fetched as plain View first, so the same reference can be cast for the
    // field and also stored and given a listener.
    view = Utils.findRequiredView(source, R.id.video_layout, "field 'flVideo' and method 'onClick'");
    target.flVideo = Utils.castView(view, R.id.video_layout, "field 'flVideo'", AspectRatioFrameLayout.class);
    viewVideoLayout = view;
    // DebouncingOnClickListener drops a click that arrives before an earlier click has been
    // handled. This guards against double taps firing onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        // All listeners call the same onClick with the clicked view, so the activity must tell the
        // sources apart by that view, for example by its id.
        target.onClick(p0);
      }
    });
    // The thumbnail gets its own listener, separate from the video frame around it.
    view = Utils.findRequiredView(source, R.id.video_thumbnail, "field 'ivVideoThumbnail' and method 'onClick'");
    target.ivVideoThumbnail = Utils.castView(view, R.id.video_thumbnail, "field 'ivVideoThumbnail'", SimpleDraweeView.class);
    viewVideoThumbnail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.pbVideo = Utils.findRequiredViewAsType(source, R.id.video_progress_bar, "field 'pbVideo'", ProgressBar.class);
    target.ivVideoShiningStar = Utils.findRequiredViewAsType(source, R.id.video_shining_star_image, "field 'ivVideoShiningStar'", ImageView.class);
    // The image group gets the same click wiring as the video group. Its child views below are
    // bound without listeners, so a click on them reaches onClick only if it is passed up to this
    // group.
    view = Utils.findRequiredView(source, R.id.image_group_view, "field 'vImageGroup' and method 'onClick'");
    target.vImageGroup = Utils.castView(view, R.id.image_group_view, "field 'vImageGroup'", RelativeLayout.class);
    viewImageGroup = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.ivMainImage = Utils.findRequiredViewAsType(source, R.id.image_main_view, "field 'ivMainImage'", SimpleDraweeView.class);
    // Kept as a plain View with no cast, so any layout type is accepted for this id.
    target.vImageLock = Utils.findRequiredView(source, R.id.image_lock_layout, "field 'vImageLock'");
    target.pbImage = Utils.findRequiredViewAsType(source, R.id.image_progress_bar, "field 'pbImage'", ProgressBar.class);
    target.ivImageShiningStar = Utils.findRequiredViewAsType(source, R.id.image_shining_star_image, "field 'ivImageShiningStar'", ImageView.class);
    // The three fan layouts are not stored on individual target fields. They reach the activity
    // only through the vStarLayouts list built after all three are bound.
    view = Utils.findRequiredView(source, R.id.fan_layout_1, "field 'vFan1' and method 'onClick'");
    viewFan1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fan_layout_2, "field 'vFan2' and method 'onClick'");
    viewFan2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fan_layout_3, "field 'vFan3' and method 'onClick'");
    viewFan3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // This list depends on viewFan1 to viewFan3 having been assigned just above. Moving this line
    // earlier would put unset references into the list.
    target.vStarLayouts = Utils.listOf(viewFan1, viewFan2, viewFan3);
    // Avatars, badges and star counts are each listed in slot order 1, 2, 3, so one index
    // addresses one fan across vStarLayouts, ivFanAvatars, ivFanBadges and tvFanStars.
    target.ivFanAvatars = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.fan_icon_1, "field 'ivFanAvatar1'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.fan_icon_2, "field 'ivFanAvatar2'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.fan_icon_3, "field 'ivFanAvatar3'", ImageView.class));
    target.ivFanBadges = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.sub_icon_1, "field 'ivFanBadge1'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.sub_icon_2, "field 'ivFanBadge2'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.sub_icon_3, "field 'ivFanBadge3'", ImageView.class));
    target.tvFanStars = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.fan_star_count_1, "field 'tvFanStar1'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.fan_star_count_2, "field 'tvFanStar2'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.fan_star_count_3, "field 'tvFanStar3'", TextView.class));
    // Clicking this view goes to the shared onClick. pbLoadStarBoard, bound next, is only stored,
    // with no listener.
    view = Utils.findRequiredView(source, R.id.see_more_fans_button, "field 'ivSeeStarBoard' and method 'onClick'");
    target.ivSeeStarBoard = Utils.castView(view, R.id.see_more_fans_button, "field 'ivSeeStarBoard'", ImageView.class);
    viewSeeMoreFans = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.pbLoadStarBoard = Utils.findRequiredViewAsType(source, R.id.load_fans_progress, "field 'pbLoadStarBoard'", AVLoadingIndicatorView.class);
    // Stored as a plain View like vImageLock; the avatar, badge and star count inside it are bound
    // separately as typed fields.
    view = Utils.findRequiredView(source, R.id.my_star_layout, "field 'vMyLayout' and method 'onClick'");
    target.vMyLayout = view;
    viewMyStarLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.ivMyAvatar = Utils.findRequiredViewAsType(source, R.id.my_icon, "field 'ivMyAvatar'", ImageView.class);
    target.ivMyBadge = Utils.findRequiredViewAsType(source, R.id.my_sub_icon, "field 'ivMyBadge'", ImageView.class);
    target.tvMyStar = Utils.findRequiredViewAsType(source, R.id.my_star_count, "field 'tvMyStar'", TextView.class);
    // The author avatar is clickable, but the author name, subscribe badge, post time, id and post
    // type fields after it are not.
    view = Utils.findRequiredView(source, R.id.notzz_artist_icon, "field 'ivAuthorAvatar' and method 'onClick'");
    target.ivAuthorAvatar = Utils.castView(view, R.id.notzz_artist_icon, "field 'ivAuthorAvatar'", ImageView.class);
    viewArtistIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tvAuthorName = Utils.findRequiredViewAsType(source, R.id.tvAuthorName, "field 'tvAuthorName'", TextView.class);
    target.ivSubscribeBadge = Utils.findRequiredViewAsType(source, R.id.ivSubscribeBadge, "field 'ivSubscribeBadge'", ImageView.class);
    target.tvPostTime = Utils.findRequiredViewAsType(source, R.id.notzz_share_time, "field 'tvPostTime'", TextView.class);
    target.tvId = Utils.findRequiredViewAsType(source, R.id.notzz_id, "field 'tvId'", TextView.class);
    target.tvPostType = Utils.findRequiredViewAsType(source, R.id.tvPostType, "field 'tvPostType'", TextView.class);
    // The caption text view is itself clickable, so a tap on the post text goes to the shared
    // onClick.
    view = Utils.findRequiredView(source, R.id.caption, "field 'tvArticle' and method 'onClick'");
    target.tvArticle = Utils.castView(view, R.id.caption, "field 'tvArticle'", TextView.class);
    viewCaption = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvViewComments, "field 'tvViewComments' and method 'onClick'");
    target.tvViewComments = Utils.castView(view, R.id.tvViewComments, "field 'tvViewComments'", TextView.class);
    viewViewComments = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The translate text and its progress bar are bound without listeners.
    target.tvTranslate = Utils.findRequiredViewAsType(source, R.id.tvTranslate, "field 'tvTranslate'", TextView.class);
    target.pbTranslate = Utils.findRequiredViewAsType(source, R.id.pbTranslate, "field 'pbTranslate'", ProgressBar.class);
    // Each comment row and sticker is a separate required lookup, gathered in row order.
    target.vComments = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.notzz_comment_1, "field 'tvComment1'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.notzz_comment_2, "field 'tvComment2'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.notzz_comment_3, "field 'tvComment3'", TextView.class));
    // Sticker index i sits beside comment row i in vComments, so the two lists share an index.
    target.ivCommentStickers = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.notzz_comment_articon_1, "field 'ivSticker1'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.notzz_comment_articon_2, "field 'ivSticker2'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.notzz_comment_articon_3, "field 'ivSticker3'", ImageView.class));
    // The like layout is the click target; its star image and count, bound next, only show state.
    view = Utils.findRequiredView(source, R.id.notzz_like_layout, "field 'vLikeLayout' and method 'onClick'");
    target.vLikeLayout = view;
    viewLikeLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.ivStar = Utils.findRequiredViewAsType(source, R.id.notzz_like_image, "field 'ivStar'", ImageView.class);
    target.tvStarCount = Utils.findRequiredViewAsType(source, R.id.notzz_like_count, "field 'tvStarCount'", TextView.class);
    // This layout is bound as vCommentLayout, while notzz_comment_layout further down is
    // click-only. The two ids are distinct views.
    view = Utils.findRequiredView(source, R.id.notzz_edit_comment_layout, "field 'vCommentLayout' and method 'onClick'");
    target.vCommentLayout = view;
    viewEditCommentLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tvCommentCount = Utils.findRequiredViewAsType(source, R.id.notzz_comment_count, "field 'tvCommentCount'", TextView.class);
    // Share, repost and more buttons follow the same pattern: cast, keep, then attach a listener.
    view = Utils.findRequiredView(source, R.id.feed_share_social_image, "field 'ivShare' and method 'onClick'");
    target.ivShare = Utils.castView(view, R.id.feed_share_social_image, "field 'ivShare'", ImageView.class);
    viewShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.artist_repost_image, "field 'ivRepostButton' and method 'onClick'");
    target.ivRepostButton = Utils.castView(view, R.id.artist_repost_image, "field 'ivRepostButton'", ImageView.class);
    viewRepost = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.more_image, "field 'ivMoreButton' and method 'onClick'");
    target.ivMoreButton = Utils.castView(view, R.id.more_image, "field 'ivMoreButton'", ImageView.class);
    viewMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // These two lookups have no listener. Refresh gestures and the play icon are handled by
    // whatever the activity attaches to these fields.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.ivVideoPlay = Utils.findRequiredViewAsType(source, R.id.ivVideoPlay, "field 'ivVideoPlay'", ImageView.class);
    // This lookup assigns no target field. The view exists here only to receive a listener, and
    // the quoted text names only the method.
    view = Utils.findRequiredView(source, R.id.notzz_comment_layout, "method 'onClick'");
    viewCommentLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Returns without touching the target's fields or the listeners set by the constructor.
   */
  @Override
  public void unbind() {
    // Nothing to release.
  }
}
