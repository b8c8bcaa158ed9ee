/*
 * Binds one feed post to a RecyclerView row of the feed list and turns taps on that row into
 * starring, opening, sharing, menu and delete actions. The binding methods (bindFans, bindImage,
 * bindClickListeners, bindCommentsSection) build child views and attach listeners. Those listeners
 * funnel through shared gates: a login check that parks the follow-up action in
 * feedAdapter.fragment.currentUser before requesting login, then a subscriber-only check that
 * diverts to the subscribe screen. Single versus double taps on media are told apart with the
 * per-holder likedPosts map and a short DelayTask. Post removal updates both feedAdapter.items and
 * the application's feedPostsViewModel.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.milevio.EventParams;
import com.talmetec.tracking.TrackingCenter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.gesture.image.GestureImage;
import com.gesture.image.OnScaleGestureListener;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import quarador.android.a637.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.application.LoginListener;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.TypedEvent;
import mobi.quarador.music.standard.mainView.NotzzItemViewUtil;
import mobi.quarador.music.standard.mainView.adapter.FeedAdapter;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.delay.DelayTask;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.deeplink.DeepLinkParser;
import mobi.quarador.music.standard.util.extendobject.ParamMap;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.video.VideoPlayerHolder;

import org.greenrobot.eventbus.EventBus;

public class NotzzListViewHolder extends RecyclerView.ViewHolder implements VideoPlayerHolder {
    @BindView(R.id.caption) public TextView tvArticle;
    @BindView(R.id.tvCommentCount) public TextView tvCommentCount;
    @BindView(R.id.tvGo) public TextView tvGo;
    @BindView(R.id.feed_star_count_image) public ImageView ivStar;
    @BindView(R.id.feed_star_count_text) public TextView tvStarCount;
    @BindView(R.id.tvPostTime) public TextView tvPostTime;
    @BindView(R.id.tvId) public TextView tvId;
    @BindView(R.id.tvAuthorName) public TextView tvAuthorName;
    @BindView(R.id.notzz_artist_icon) ImageView ivArtistAvatar;
    @BindView(R.id.ib_my_icon) public ImageView ivMyAvatar;
    @BindView(R.id.translate_textview) public TextView translateTextView;
    @BindView(R.id.pb_translate) public ProgressBar pbTranslate;
    @BindView(R.id.notzz_linear_comment) public LinearLayout linearComment;
    @BindView(R.id.notzz_share_image) public ImageView ivShare;
    @BindView(R.id.iv_badge) public ImageView ivArtistBadge;
    @BindView(R.id.my_icon_badge) public ImageView ivMyBadge;
    @BindView(R.id.notzz_tap_here_text) public TextView tvTapHere;
    @BindView(R.id.rl_media_content) public RelativeLayout rlMediaContent;
    @BindView(R.id.notzz_my_star_textView) public TextView tvMyStar;
    @BindView(R.id.ivFanFeedBadge) public ImageView ivFanFeedBadge;
    public Context context;
    private FeedAdapter feedAdapter;
    /**
     * Not bound by ButterKnife. These three views are public and set from outside;
     * bindClickListeners and the VideoPlayerHolder getters read them, so they must be assigned
     * before either is used.
     */
    public AspectRatioFrameLayout aspectRatioLayout;
    public SimpleDraweeView photoView;
    public ProgressBar progressBar;
    @BindView(R.id.constraintLayout) ConstraintLayout constraintLayout;
    @BindView(R.id.v_my_layout) ConstraintLayout vMyLayout;
    @BindView(R.id.layout_my_star) LinearLayout starboard;
    @BindView(R.id.layout_star_number) LinearLayout vLikeLayout;
    /**
     * Tap state keyed by the post id as a string; true means a first tap is waiting to be paired
     * with a second. Only true or false is ever stored, so unboxing get(key) after containsKey
     * never meets null. Image and video taps on the same post share one entry.
     */
    private Map<String, Boolean> likedPosts = new HashMap<>();

    public NotzzListViewHolder(FeedAdapter feedAdapter, View view) {
        super(view);
        // Binding must come first, because every @BindView field used below is null until bind
        // runs.
        ButterKnife.bind(this, view);
        this.feedAdapter = feedAdapter;
        context = view.getContext();
        final SysApplication app = SysApplication.getInstance();
        ImageLoader.getInstance().displayImage(app.getMyIcon(), ivMyAvatar, app.getAvatarImageOptions());
        OfficialImages.Loader.displayImageRounded(context, ivArtistAvatar);
        // On first launch the tap-here hint is shown and handed to the adapter's bounce animation;
        // otherwise it takes no space.
        if (SysApplication.getInstance().isFirstLaunch()) {
            tvTapHere.setVisibility(View.VISIBLE);
            this.feedAdapter.bounceView(tvTapHere);
        } else {
            tvTapHere.setVisibility(View.GONE);
        }
    }

    @Override
    public final AspectRatioFrameLayout getVideoContainer() {
        return aspectRatioLayout;
    }

    @Override
    public final SimpleDraweeView getCoverView() {
        return photoView;
    }

    @Override
    public final ProgressBar getOverlayView() {
        return progressBar;
    }

    /**
     * Adds one fan view for each of the first three super stars, then a trailing more view if any
     * fan view was added. For example, five stars give three fan views plus more, one star gives
     * one fan view plus more, and a null or empty list gives an empty starboard.
     */
    public final void bindFans(FeedPostBean post) {
        final List<SuperStarBean> stars = post.getSuperStars();
        final int numOfStars = (stars == null) ? 0 : stars.size();
        // Clearing first keeps a recycled holder from stacking fan views from a previously bound
        // post.
        starboard.removeAllViews();
        for (int i = 0; i < 3; ++i) {
            if (numOfStars > i) {
                final View starView = LayoutInflater.from(context)
                        .inflate(R.layout.feed_item_fans, null);
                starboard.addView(starView);
                NotzzItemViewUtil.bindSuperStar(
                        (ImageView) starView.findViewById(R.id.fan_icon),
                        (ImageView) starView.findViewById(R.id.sub_icon),
                        (TextView) starView.findViewById(R.id.fan_star_count),
                        (ImageView) starView.findViewById(R.id.star),
                        (TextView) starView.findViewById(R.id.fan),
                        i, stars.get(i));
                // The index picks the fan tier reported when the view is tapped: 0 is FAN1, 1 is
                // FAN2, 2 is FAN3.
                switch (i) {
                case 0:
                    starView.setOnClickListener(v ->
                            onFirstFanClick(post, v));
                    break;
                case 1:
                    starView.setOnClickListener(v ->
                            onSecondFanClick(post, v));
                    break;
                case 2:
                    starView.setOnClickListener(v ->
                            onThirdFanClick(post, v));
                    break;
                }
            }
        }
        if (starboard.getChildCount() > 0) {
            final View moreView = LayoutInflater.from(context)
                    .inflate(R.layout.feed_item_fans_more, null);
            // In right-to-left layouts the more view is turned 180 degrees so it points the other
            // way.
            if (SysApplication.getInstance().isRtl())
                moreView.setRotation(180);
            starboard.addView(moreView);
            moreView.setOnClickListener(v ->
                    onMoreTapped(post, v));
        }
    }

    /**
     * All three fan handlers differ only in the tier and in the index passed to openFanProfile,
     * which later selects that fan from getSuperStars.
     */
    private void onFirstFanClick(FeedPostBean post, View v) {
        openFanProfile(post, new EventParams().setPostPosition(
                post.getPostId(), post.getSubscriberOnly(),
                EventParams.FanTier.FAN1), 0);
    }

    private void onSecondFanClick(FeedPostBean post, View v) {
        openFanProfile(post, new EventParams().setPostPosition(
                post.getPostId(), post.getSubscriberOnly(),
                EventParams.FanTier.FAN2), 1);
    }

    private void onThirdFanClick(FeedPostBean post, View v) {
        openFanProfile(post, new EventParams().setPostPosition(
                post.getPostId(), post.getSubscriberOnly(),
                EventParams.FanTier.FAN3), 2);
    }

    /**
     * Adds an image container to rlMediaContent and, only when the media URL starts with "http"
     * (which also covers https), sizes it and wires its gestures. With no multimedia or a non-http
     * URL, the empty container is still added.
     */
    public final void bindImage(final FeedPostBean post) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        String url = null;
        final View phContainer = inflater.inflate(R.layout.feed_item_image, null);
        // The container is added before its layout params are read. A view inflated with a null
        // root has no params until a parent adds it and supplies defaults.
        rlMediaContent.addView(phContainer);
        if (post.getMultimedia() != null) {
            url = post.getMultimedia().getMediaPhotoUrl();
        }
        if (null != url && url.startsWith("http")) {
            final ViewGroup.LayoutParams params = phContainer.getLayoutParams();
            params.width = SysApplication.getInstance().getScreenWidth();
            // The height keeps the media's aspect ratio at full screen width; for example, a 1080
            // pixel wide screen and a ratio of 0.75 give 810.
            params.height = (int) (SysApplication.getInstance().getScreenWidth()
                    * FeedUtil.getMediaRatio(post));
            phContainer.setLayoutParams(params);
            GestureImage.ImageLoadBuilder builder = new GestureImage.ImageLoadBuilder(
                    feedAdapter.activity);
            builder.target = phContainer;
            builder = builder.init()
                    .setOnClickListener(v -> onMediaClick(post, v))
                    .setOnDoubleTapListener(v -> onShiningImageClick(phContainer, post, v))
                    .setOnScaleGestureListener(new OnScaleGestureListener() {
                        @Override
                        public final void onScaleBegin() {
                            SysApplication.getInstance().amplitudeClient.trackEvent("FeedPostPinch", new EventParams().setPost(post));
                        }

                        @Override
                        public final void onScaleEnd() {
                        }
                    });
            // Long press to delete is offered only to a logged-in artist; bindLongClick below adds
            // a second long-click path that also requires a positive post id.
            if (SysApplication.getInstance().isArtistLoggedIn()) {
                builder.setOnLongPressListener(v -> onDeleteRequested(post, v));
            }
            NotzzItemViewUtil.bindMainImage(url, post, phContainer,
                    builder);
            bindLongClick(phContainer, post);
            phContainer.setOnClickListener(v ->
                    onLikeTap(post, phContainer, v));
        }
    }

    private void onMediaClick(FeedPostBean post, View v) {
        handleMediaTap(post);
    }

    private void onShiningImageClick(View phContainer, FeedPostBean post, View v) {
        handleLikeTap(phContainer.findViewById(R.id.notzz_like_shining_image), post);
    }

    private void onDeleteRequested(FeedPostBean post, View v) {
        showDeleteConfirm(post);
    }

    /**
     * A logged-in user opens the post at once. Otherwise the same open is stored as the pending
     * currentUser action and login is requested with the feed-content login type.
     */
    private void handleMediaTap(final FeedPostBean post) {
        if (SysApplication.isLogin) {
            openPost(post);
        } else {
            feedAdapter.fragment.currentUser = () ->
                    resumeMediaTap(post);
            ActivityNavigator.requireLogin(context,
                    ApiManager.LoginType2.TYPE_FEED_CONTENT, null);
        }
    }

    private void resumeMediaTap(FeedPostBean post) {
        openPost(post);
    }

    /**
     * A subscriber-only post seen by a non-subscriber is recorded as a locked-post click and leads
     * to the subscribe screen instead of the post.
     */
    private void openPost(FeedPostBean post) {
        if (post.getSubscriberOnly() && !SysApplication.getInstance().isSubscribed()) {
            markLockedPost(post);
            ActivityNavigator.openSubscribe(context);
        } else {
            ActivityNavigator.openCommentEntry(context, post, null);
        }
    }

    /**
     * Uses the same login gate as handleMediaTap, but the parked action replays the like animation
     * rather than opening the post.
     */
    private void handleLikeTap(final View shiningImage, final FeedPostBean post) {
        if (SysApplication.isLogin) {
            showLikeAnimation(shiningImage, post);
        } else {
            feedAdapter.fragment.currentUser = () ->
                    resumeLikeTap(shiningImage, post);
            ActivityNavigator.requireLogin(context,
                    ApiManager.LoginType2.TYPE_FEED_CONTENT, null);
        }
    }

    private void resumeLikeTap(View phContainer, FeedPostBean post) {
        showLikeAnimation(phContainer, post);
    }

    /**
     * For a permitted post, the shining image is made visible, a DelayTask run with 1000 hides it
     * again, and the post is then starred through recordPostView.
     */
    private void showLikeAnimation(View phContainer, FeedPostBean post) {
        if (post.getSubscriberOnly() && !SysApplication.getInstance().isSubscribed()) {
            markLockedPost(post);
            ActivityNavigator.openSubscribe(context);
        } else {
            phContainer.setVisibility(View.VISIBLE);
            (new DelayTask(() -> hideView(phContainer)))
                    .execute(1000);
            recordPostView(post);
        }
    }

    private static void hideView(View phContainer) {
        phContainer.setVisibility(View.GONE);
    }

    /**
     * Selects the post in the shared view model first so later screens and the boost menu work on
     * it. If the user has already boosted it (a non-zero boosted count), the boost menu opens
     * instead of another star request.
     */
    private void recordPostView(FeedPostBean post) {
        SysApplication.getInstance().feedPostsViewModel.selectPost(post);
        if (post.getMe() != null && post.getMe().getBoosted() != 0) {
            feedAdapter.showBoostMenu(this, post);
        } else {
            requestPostStar(post);
        }
    }

    /**
     * Asks the boost manager to apply one star to this post's entry. Notifications are enabled
     * when the call starts and disabled again on cancel or failure. Any status change refreshes
     * this row through the adapter.
     */
    private void requestPostStar(FeedPostBean post) {
        BoostManager.getInstance().callBoostApi(FeedAdapter.getPostEntry(post.getPostId(), 0), 1, new ActionListener() {
            @Override
            public void onEvent(BoostEvent event, HashMap<String, Object> paramMap) {
                switch (event) {
                    case onCallApiStart:
                        SysApplication.getInstance().sendNotifyEnable(true);
                        break;
                    case onCancel:
                        SysApplication.getInstance().sendNotifyEnable(false);
                        break;
                    case onFail:
                        // A failure carrying "isNoCredit" opens the boost menu.
                        if (paramMap != null && paramMap.containsKey("isNoCredit")) {
                            feedAdapter.showBoostMenu(NotzzListViewHolder.this, post);
                        }
                        SysApplication.getInstance().sendNotifyEnable(false);
                        break;
                }
            }

            @Override
            public void onStatusChanged(int i) {
                feedAdapter.refreshPost(NotzzListViewHolder.this, post, SysApplication.getInstance().isFirstLike());
            }
        });
    }

    /**
     * Must be called with the same container that bindImage builds. A post id of zero or less gets
     * no long-click listener, even for an artist.
     */
    public final void bindLongClick(View phContainer, FeedPostBean post) {
        // bind long click to delete post if allowed
        if (SysApplication.getInstance().isArtistLoggedIn() && post.getPostId() > 0) {
            phContainer.setOnLongClickListener(v ->
                    onPostLongPress(post, v));
        }
    }

    /**
     * Returning true consumes the long press, so no click is delivered after it.
     */
    private boolean onPostLongPress(FeedPostBean post, View v) {
        showDeleteConfirm(post);
        return true;
    }

    /**
     * The left button only closes the dialog. The right button deletes on the server in the
     * background and removes the post locally right away, without waiting for the server call.
     */
    private void showDeleteConfirm(final FeedPostBean post) {
        DialogUtil.showTwoButtonDialogDefault(context, null, context.getString(R.string.feed_delete_confirm),
                context.getString(R.string.cancel), context.getString(R.string.DeletePostDBDelete), new DialogUtil.TwoButtonListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
                // delete post
                final long postId = post.getPostId();
                new AsyncTask<Object, Void, Object>() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        // A null callback means the result of the delete is not observed here.
                        EscapeXApi.feedDelete(postId, (EscapeXApi.SyncCallback) null);
                        return null;
                    }
                }.execute();

                // The index is read before removal, because after items.remove the post is no
                // longer found and indexOf would give -1. The view model keeps it as the scroll
                // position.
                final int position = feedAdapter.items.indexOf(post);
                if (post instanceof FeedPostBean) {
                    SysApplication.getInstance().feedPostsViewModel.scrollIndex = position;
                    SysApplication.getInstance().feedPostsViewModel.removePost((FeedPostBean) post);
                }

                feedAdapter.items.remove(post);
                // If the adapter has a handler, a force-play video event is posted 1500 later so
                // playback can restart on the list as it now stands.
                if (null != feedAdapter.handler) {
                    feedAdapter.handler.postDelayed(
                            NotzzListViewHolder::postForcePlayEvent, 1500);
                }
            }
        });
    }

    private static void postForcePlayEvent() { EventBus.getDefault().post(new TypedEvent(Action.forcePlayVideo)); }

    /**
     * Tells a single tap from a double tap. The first tap sets the flag to true and starts a 250
     * delay. A second tap that arrives while the flag is still true clears it and likes the post.
     * If no second tap comes, resetLikeState finds the flag still true and treats the tap as a
     * single one.
     */
    private void onLikeTap(FeedPostBean post, View phContainer, View v) {
        final String key = String.valueOf(post.getPostId());
        if (likedPosts.containsKey(key) && likedPosts.get(key)) {
            likedPosts.put(key, false);
            handleLikeTap(phContainer.findViewById(R.id.notzz_like_shining_image), post);
        } else {
            likedPosts.put(key, true);
            (new DelayTask(() -> resetLikeState(key, post))).execute(250);
        }
    }

    /**
     * The flag is rechecked because a second tap may already have cleared it; in that case the
     * single-tap open is skipped.
     */
    private void resetLikeState(String key, FeedPostBean post) {
        if (likedPosts.containsKey(key) && likedPosts.get(key)) {
            likedPosts.put(key, false);
            handleMediaTap(post);
        }
    }

    /**
     * Uses the same double-tap rule as image posts, applied to both the video frame and its cover.
     * Both views must already be set on this holder.
     */
    public final void bindClickListeners(View phContainer, FeedPostBean post) {
        final View.OnClickListener videoLike = v ->
                onVideoLikeTap(post, phContainer, v);
        aspectRatioLayout.setOnClickListener(videoLike);
        photoView.setOnClickListener(videoLike);
    }

    private void onVideoLikeTap(FeedPostBean post, View phContainer, View v) {
        final String key = String.valueOf(post.getPostId());
        if (likedPosts.containsKey(key) && likedPosts.get(key)) {
            likedPosts.put(key, false);
            // The video layout has its own shining image id, so the container passed in must hold
            // video_notzz_like_shining_image.
            handleLikeTap(phContainer.findViewById(R.id.video_notzz_like_shining_image), post);
        } else {
            likedPosts.put(key, true);
            (new DelayTask(() -> resetVideoLikeState(key, post))).execute(250);
        }
    }

    private void resetVideoLikeState(String key, FeedPostBean post) {
        if (likedPosts.containsKey(key) && likedPosts.get(key)) {
            likedPosts.put(key, false);
            handleMediaTap(post);
        }
    }

    /**
     * If user is not yet logged in, try to log in, and run {@code listener}
     * when login succeeds. If user is logged in, subscription status will
     * be checked, and {@code listener} is run when user is subscribed or
     * subscription is not necessary.
     *
     * @param needSubscription whether the feature is subscriber-only
     */
    private void requireLoginThen(final boolean needSubscription, final LoginListener listener) {
        if (SysApplication.isLogin) {
            runLoginAction(needSubscription, listener);
        } else {
            feedAdapter.fragment.currentUser = () ->
                    resumeLoginAction(needSubscription, listener);
            ActivityNavigator.requireLogin(context,
                    ApiManager.LoginType2.TYPE_FEED_CONTENT, null);
        }
    }

    private void resumeLoginAction(boolean needSubscription, LoginListener listener) {
        runLoginAction(needSubscription, listener);
    }

    /**
     * Unlike the locked-post path in checkLockedPost, this does not record a locked-post click
     * before opening subscribe. A null listener means nothing runs once the checks pass.
     */
    private void runLoginAction(boolean needSubscription, LoginListener listener) {
        if (needSubscription && !SysApplication.getInstance().isSubscribed()) {
            ActivityNavigator.openSubscribe(context);
        } else if (listener != null) {
            listener.loginSuccess();
        }
    }

    @OnClick({ R.id.notzz_artist_icon, R.id.notzz_like_layout,
            R.id.feed_share_social_image, R.id.caption,
            R.id.tvGo, R.id.notzz_edit_comment_layout, R.id.my_star_layout,
            R.id.notzz_comment_layout_linear, R.id.more_image })
    public void onClick(final View v) {
        // The item is looked up by the holder's current adapter position at tap time, so taps act
        // on whatever post the row now shows. Non-post items are ignored.
        final int position = getAdapterPosition();
        final Object obj = feedAdapter.getItem2(position);
        if (obj instanceof FeedPostBean) {
            final FeedPostBean post = (FeedPostBean) obj;
            SysApplication.getInstance().feedPostsViewModel.selectPost(post);
            final long postId = post.getPostId();
            final boolean needSubscription = post.getSubscriberOnly();
            switch (v.getId()) {
            // Portrait, star and my-star taps all go through trackAndOpen, so after the login and
            // lock checks each of them stars or boosts the post through recordPostView.
            case R.id.notzz_artist_icon:
                trackAndOpen(post, "FeedPostPortraitTap",
                        new EventParams().setPostId(post.getPostId())
                                .setLock(post.getSubscriberOnly()));
                break;
            case R.id.notzz_like_layout:
                trackAndOpen(post, "FeedPostStarTap",
                        new EventParams().setPostBoost(post.getPostId(),
                                post.getSubscriberOnly(),
                                (post.getMe() != null) ? post.getMe().getBoosted() : 0));
                break;
            // Caption and comment-area taps both open the post with the zoomVideoToSmall flag,
            // after the login and subscription gate.
            case R.id.caption:
            case R.id.notzz_comment_layout_linear:
                requireLoginThen(needSubscription, () -> openPostDetail(post));
                break;
            case R.id.feed_share_social_image:
                SysApplication.getInstance().amplitudeClient
                        .trackFacebookEvent("FeedPostShareTap",
                        new EventParams().setLock(post.getSubscriberOnly())
                                .setPostId(postId).setFeedPostTypeAs("type"));
                requireLoginThen(needSubscription, () -> shareSharedUrl(post));
                break;
            case R.id.notzz_edit_comment_layout:
                SysApplication.getInstance().amplitudeClient
                        .trackEvent("FeedPostBubbleTap",
                        new EventParams().setPostId(postId)
                                .setLock(needSubscription));
                requireLoginThen(needSubscription, () -> openPostZoomed(post));
                break;
            case R.id.tvGo:
                requireLoginThen(needSubscription, () ->
                        onCtaTap(post, postId, needSubscription));
                break;
            case R.id.my_star_layout:
                trackAndOpen(post, "FeedPostBarTap",
                        new EventParams().setPostPosition(
                                post.getPostId(), post.getSubscriberOnly(),
                                EventParams.FanTier.SELF));
                break;
            case R.id.more_image:
                requireLoginThen(needSubscription, () -> showMoreMenu(post));
                break;
            default:
                break;
            }
        }
    }

    private void openPostZoomed(FeedPostBean post) {
        ActivityNavigator.openCommentEntry(context, post,
                new ParamMap().putParam("zoomVideoToSmall", true));
    }

    private void openPostDetail(FeedPostBean post) {
        ActivityNavigator.openCommentEntry(context, post,
                new ParamMap().putParam("zoomVideoToSmall", true));
    }

    /**
     * The tap is tracked with the raw deep link. An http link opens in the browser. An escape link
     * is parsed and dispatched as organic traffic. A link of any other kind is only tracked.
     */
    private void onCtaTap(FeedPostBean post, long postId, boolean needSubscription) {
        String url = post.getDeepLink();
        SysApplication app = SysApplication.getInstance();
        app.amplitudeClient.trackEvent("FeedPostCTATap",
                new EventParams().setPostId(postId)
                        .setLock(needSubscription)
                        .setUrl(url));
        if (FeedUtil.isHttpUrl(url)) {
            String webUrl = post.getDeepLink();
            if (!TextUtils.isEmpty(webUrl)
                    && webUrl.startsWith("Http")) {
                webUrl = webUrl.replaceFirst("Http", "http");
            }
            ActivityNavigator.openInBrowser(context, Uri.parse(webUrl));
        } else if (FeedUtil.isEscLink(url)) {
            DeepLinkParser.dispatchPageFromSource(context,
                    DeepLinkParser.parse(url),
                    EventParams.TrafficSource.organic);
        }
    }

    /**
     * An empty or null shared URL makes the share tap do nothing once the login gate passes.
     */
    private void shareSharedUrl(FeedPostBean post) {
        final String sharedUrl = post.getSharedUrl();
        if (!TextUtils.isEmpty(sharedUrl)) {
            FeedUtil.shareText(context, sharedUrl);
        }
    }

    private void openFanProfile(FeedPostBean post, EventParams event, final int position) {
        SysApplication.getInstance().amplitudeClient.trackEvent("FeedPostBarTap", event);
        requireLoginThen(post.getSubscriberOnly(), () ->
                openMentionProfile(post, position));
    }

    /**
     * A position past the end of the stars list leaves out the mention parameters. For example,
     * index 2 with two stars opens the plain comment entry; index 1 pre-fills that fan's id and
     * name.
     */
    private void openMentionProfile(FeedPostBean post, int position) {
        final List<SuperStarBean> stars = post.getSuperStars();
        final int numOfStars = stars.size();
        final SuperStarBean user = (position < numOfStars) ?
                stars.get(position) : null;
        ActivityNavigator.openCommentEntry(context, post, (user != null) ?
                new ParamMap()
                        .putParam("mentionUserId", user.userId)
                        .putParam("mentionName", user.getUserName())
                : null);
    }

    /**
     * Tracks the event before any gate, so the tap is counted even when login is still needed or
     * the post is locked.
     */
    private void trackAndOpen(final FeedPostBean post, String event, EventParams param) {
        SysApplication.getInstance().amplitudeClient.trackEvent(event, param);
        if (SysApplication.isLogin) {
            checkLockedPost(post);
        } else {
            feedAdapter.fragment.currentUser = () -> resumeAfterLogin(post);
            ActivityNavigator.requireLogin(context,
                    ApiManager.LoginType2.TYPE_FEED_CONTENT, null);
        }
    }

    private void resumeAfterLogin(final FeedPostBean post) {
        checkLockedPost(post);
    }

    private void checkLockedPost(final FeedPostBean post) {
        if (post.getSubscriberOnly() && !SysApplication.getInstance().isSubscribed()) {
            markLockedPost(post);
            ActivityNavigator.openSubscribe(context);
        } else {
            recordPostView(post);
        }
    }

    /**
     * Besides tracking, this overwrites the static TrackingCenter.userId with the Locked_post
     * prompt-source name.
     */
    private static void markLockedPost(final FeedPostBean post) {
        SysApplication.getInstance().feedPostsViewModel.selectPost(post);
        TrackingCenter.userId = EventParams.PromptSource.Locked_post.name();
        SysApplication.getInstance().amplitudeClient.trackEvent("ClickedLockedPost");
    }

    /**
     * Keeps the two lists aligned: the same string resource id is both the label shown and the
     * action code. So index which in the dialog maps to one entry in each list.
     */
    private void addMenuItem(List<Integer> actionList, List<String> itemList, int singular) {
        itemList.add(context.getString(singular));
        actionList.add(singular);
    }

    private void onMenuItemSelected(final List<String> itemList, final FeedPostBean post, List<Integer> actionList, DialogInterface dialog, int which) {
        final String item = itemList.get(which);
        EventParams eventParam = new EventParams().
                setPostId(post.getPostId()).
                setType(post.getMediaKind());
        new StringBuilder("item: ").append(item);
        // Copy and delete track FeedPostMoreSheetTap here. Report passes the event name and
        // parameters to the report dialog instead.
        switch (actionList.get(which)) {
            case R.string.CopyPostLink:
                eventParam.setOptionName("copy");
                SysApplication.getInstance().amplitudeClient.trackEvent("FeedPostMoreSheetTap", eventParam);
                Object clip = context.getSystemService(Context.CLIPBOARD_SERVICE);
                // If no clipboard service is returned, nothing is copied and no toast is shown.
                if (clip instanceof ClipboardManager) {
                    ClipboardManager clipboard = (ClipboardManager) clip;
                    ClipData clipData = ClipData.newPlainText("Copy link", post.getSharedUrl());
                    clipboard.setPrimaryClip(clipData);
                    ToastUtil.makeToastFromResource(context, R.string.CopyPostLinkToast, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.string.PostActionMoreReportPost:
                eventParam.setOptionName("report");
                DialogUtil.showReportDialog(context, "FeedPostMoreSheetTap", eventParam);
                break;
            case R.string.PostActionMoreDeletePost:
                eventParam.setOptionName("delete");
                SysApplication.getInstance().amplitudeClient.trackEvent("FeedPostMoreSheetTap", eventParam);
                showDeleteConfirm(post);
                break;
        }
        // The dialog is dismissed after every choice, including one that matches no case.
        dialog.dismiss();
    }

    /**
     * Turns the translate text view into a separator that, once the login and subscription gate
     * passes, opens the post with the zoomVideoToSmall flag.
     */
    public final void bindCommentsSection(FeedPostBean post) {
        new StringBuilder("setupViewAllComments - postId: ").append(post.getPostId());
        translateTextView.setVisibility(View.VISIBLE);
        translateTextView.setText(R.string.PostSeparatorText);
        translateTextView.setOnClickListener(v ->
                onViewAllTapped(post, v));
    }

    private void onViewAllTapped(FeedPostBean post, View v) {
        requireLoginThen(post.getSubscriberOnly(), () ->
                openZoomedVideo(post));
    }

    private void openZoomedVideo(FeedPostBean post) {
        ActivityNavigator.openCommentEntry(context, post,
                new ParamMap().putParam("zoomVideoToSmall", true));
    }

    /**
     * The menu has one or two rows. Copy link appears only when a shared URL exists, then delete
     * for a logged-in artist or report for anyone else.
     */
    private void showMoreMenu(FeedPostBean post) {
        List<Integer> actionList = new ArrayList<>();
        List<String> itemList = new ArrayList<>();
        if (!TextUtils.isEmpty(post.getSharedUrl())) {
            addMenuItem(actionList, itemList, R.string.CopyPostLink);
        }
        if (SysApplication.getInstance().isArtistLoggedIn()) {
            addMenuItem(actionList, itemList, R.string.PostActionMoreDeletePost);
        } else {
            addMenuItem(actionList, itemList, R.string.PostActionMoreReportPost);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(null)
                .setItems(itemList.toArray(new CharSequence[itemList.size()]),
                        (dialog, which) ->
                                onMenuItemSelected(itemList, post, actionList, dialog, which));
        AlertDialog d = builder.create();
        // Touching outside cancels the menu, and no item handler runs.
        d.setCanceledOnTouchOutside(true);
        DialogUtil.showDialogSafely(d);
    }

    /**
     * The more view is tracked as tier MORE, and after the gates it opens the star board for this
     * post instead of the comment entry.
     */
    private void onMoreTapped(FeedPostBean post, View v) {
        SysApplication.getInstance().amplitudeClient
                .trackEvent("FeedPostBarTap",
                        new EventParams().setPostPosition(
                                post.getPostId(), post.getSubscriberOnly(),
                                EventParams.FanTier.MORE));
        requireLoginThen(post.getSubscriberOnly(), () -> openSuperstarBoard(post));
    }

    private void openSuperstarBoard(FeedPostBean post) {
        SysApplication.getInstance().amplitudeClient.trackEvent("Superstar_Board");
        ActivityNavigator.openStarBoardFeed(context, post);
    }
}
