/*
 * Shows one feed post on its own screen, with its image or video, text, up to three superstar
 * fans, comments and boost controls, and sends each tap through a login and subscriber check
 * before acting. onCreate reads the post id from the "postId" or "notzzId" extra, observes the
 * shared selected-post and hidden-fans LiveData, and takes any cached copy of the post from the
 * view model; onResume or pull-to-refresh then fetches the post when needed and pushes it into the
 * view model, whose observer calls bindPost to rebuild the views. Actions that need a signed-in
 * user are parked in pendingLoginAction and replayed from the EventBus login event after the
 * user's own boost count is reloaded. Boosting goes through BoostManager, either as a single
 * direct boost or through a popup of boost options, with the shared progress dialog shown and
 * hidden around each call, and deletion is handed to DeletePostTask.
 */
package mobi.quarador.music.standard;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gesture.image.OnDoubleTapListener;
import com.gesture.image.OnLongPressListener;
import com.gesture.image.OnClickListener;
import com.gesture.image.OnScaleGestureListener;
import com.gesture.image.GestureImage;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.feed.model.FeedBoost;
import io.swagger.client.feed.model.FeedGetBoostsResponse;
import io.swagger.client.feed.model.FeedGetPostResponse;
import io.swagger.client.feed.model.FeedPost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.application.LoginListener;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.ActionWrapper;
import mobi.quarador.music.standard.mainView.NotzzItemViewUtil;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.model.SuperStarHolder;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedTranslator;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.TextFormatUtils;
import mobi.quarador.music.standard.util.delay.DelayTask;
import mobi.quarador.music.standard.util.deeplink.DeepLinkParser;
import mobi.quarador.music.standard.util.extendobject.ParamMap;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.video.PlayerVideoView;
import mobi.quarador.music.standard.video.VideoManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotzzSinglePageActivity extends HeaderBaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Created lazily by setProgressVisible and set back to null when it is hidden while showing,
     * so a non-null value normally means the loading dialog is up.
     */
    private ProgressDialog progressDialog;

    /**
     * Read from the launch intent in onCreate; any value below 1 makes the screen finish at once,
     * so later code can rely on a positive id.
     */
    private long postId;
    /**
     * Package-visible so DeletePostTask can remove it from the view model. It stays null until a
     * cached or loaded post is available, which is why onClick, refreshBoostPopup and
     * showDeleteConfirm check it first.
     */
    FeedPostBean currentPost;

    /**
     * Taken from the intent and consumed the first time the window gains focus, which shows the
     * superstar explanation popup once.
     */
    private boolean showSuperstarExplain;
    /**
     * True between a first tap on the media and either a second tap or the end of the 250 ms wait
     * in onCreditHeaderClicked.
     */
    private boolean tapPending;
    /**
     * Stops overlapping getPost requests; both loadPost callbacks clear it.
     */
    private boolean loadInFlight;

    /**
     * Kept while it is showing so later refreshes rebind the same popup instead of stacking new
     * ones; dismissed in onDestroy.
     */
    PopupWindow boostPopup;
    /**
     * Holds at most one action deferred until login; the login event runs and clears it, a failed
     * login drops it.
     */
    LoginListener pendingLoginAction;

    @BindView(R.id.iv_artist_avatar)
    ImageView ivArtistAvatar;
    @BindView(R.id.iv_artist_badge)
    ImageView ivArtistBadge;
    @BindView(R.id.ivFanFeedBadge)
    ImageView ivFanFeedBadge;
    @BindView(R.id.iv_my_avatar)
    ImageView ivMyAvatar;
    @BindView(R.id.iv_my_badge)
    ImageView ivMyBadge;
    @BindView(R.id.iv_share)
    ImageView ivShare;
    @BindView(R.id.iv_star)
    ImageView ivStar;

    @BindView(R.id.pb_translate)
    ProgressBar pbTranslate;
    @BindView(R.id.rlMediaContent)
    RelativeLayout rlMediaContent;

    @BindView(R.id.constraintLayout)
    ConstraintLayout constraintLayout;
    @BindView(R.id.tv_article)
    TextView tvArticle;
    @BindView(R.id.tv_author_name)
    TextView tvAuthorName;
    @BindView(R.id.tv_comment_count)
    TextView tvCommentCount;
    @BindView(R.id.tv_go)
    TextView tvGo;
    @BindView(R.id.tv_id)
    TextView tvId;
    @BindView(R.id.tv_my_star)
    TextView tvMyStar;
    @BindView(R.id.tv_post_time)
    TextView tvPostTime;
    @BindView(R.id.tv_star_count)
    TextView tvStarCount;
    @BindView(R.id.tv_tap_here)
    TextView tvTapHere;

    @BindView(R.id.linear_comment)
    LinearLayout linearComment;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.starboard)
    LinearLayout starboard;
    @BindView(R.id.notzz_like_layout)
    LinearLayout vLikeLayout;
    @BindView(R.id.my_star_layout)
    ConstraintLayout vMyLayout;
    @BindView(R.id.translate_text)
    TextView translateTextView;

    private SimpleDraweeView videoThumbnail;
    private ProgressBar videoProgressBar;
    private AspectRatioFrameLayout videoLayout;

    /**
     * Keeps at most one loading dialog: a show request while one already exists does nothing, and
     * a hide request only acts on a dialog that is showing. The boost callbacks call it with true
     * before an API call and false on success, failure or cancel.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage(this.getString(R.string.list_footer_loading));
                this.progressDialog.setCanceledOnTouchOutside(false);
                DialogUtil.showDialogSafely(this.progressDialog);
            }
        } else {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.notzz_gallery_single_page);
        this.setPageName(R.string.menu_notzz);

        Intent intent = this.getIntent();
        // The id can arrive under either extra name; getLongExtra returns the 0 default when a
        // name is absent, so a missing "postId" falls back to "notzzId".
        this.postId = intent.getLongExtra("postId", 0L);
        if (this.postId < 1L) {
            new StringBuilder("postId: ").append(this.postId);
            this.postId = intent.getLongExtra("notzzId", 0L);
        }

        if (this.postId < 1L) {
            new StringBuilder("postId: ").append(this.postId);
            this.finish();
            return;
        }

        final NotzzSinglePageActivity activity = this;

        // Every change of the shared selected post rebinds this screen, including the value that
        // loadPost pushes after a fetch; the observer is tied to this activity's lifecycle.
        SysApplication.getInstance().feedPostsViewModel.selectedPost.observe(this, new Observer<FeedPostBean>() {
            @Override
            public void onChanged(final FeedPostBean post) {
                activity.bindPost(post);
            }
        });

        // When the set of hidden fans changes, the comment list is rebuilt from the current post.
        SysApplication.getInstance().hideFansViewModel.hiddenFans.observe(this, new Observer<Set<Long>>() {
            @Override
            public void onChanged(final Set<Long> hiddenUsers) {
                activity.onTopCommentsChanged(hiddenUsers);
            }
        });

        // May be null when the view model has no cached copy; onResume then loads the post from
        // the server.
        this.currentPost = SysApplication.getInstance().feedPostsViewModel.findPost(this.postId);
        this.showSuperstarExplain = intent.getBooleanExtra("isPopupSuperstarExplain", false);

        // The @BindView fields are only usable after this call, so the swipe layout and avatar
        // setup must come after it.
        ButterKnife.bind(this);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        OfficialImages.instance.displayImageRounded(this, this.ivArtistAvatar);

        // Guarded because EventBus throws if the same subscriber registers twice, which could
        // happen if onCreate runs again on this instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Rebuilds the whole screen from a post. A null post or one with a different id is ignored
     * apart from resetting the view model's new-post counter, so selections made elsewhere do not
     * overwrite this screen.
     */
    private void bindPost(final FeedPostBean post) {
        if (post == null || !post.getPostId().equals(this.postId)) {
            SysApplication.getInstance().feedPostsViewModel.newPostCount = 0;
            return;
        }
        this.currentPost = post;
        final NotzzSinglePageActivity activity = this;

        boolean isVideo = (this.currentPost.getPostType() == FeedPost.PostTypeEnum.VIDEO ||
                this.currentPost.getPostType() == FeedPost.PostTypeEnum.LIVE);

        // Media views are recreated on every bind, so switching between an image post and a video
        // post never leaves the old layout behind.
        this.rlMediaContent.removeAllViews();
        if (!isVideo) {
            View inflate = LayoutInflater.from(this).inflate(R.layout.feed_item_image, null);

            this.rlMediaContent.addView(inflate);
            String largeUrl = this.currentPost.getMultimedia() == null ? null : this.currentPost.getMultimedia().getMediaPhotoUrl();
            // Only URLs starting with "http" (which includes https) get the sized gesture image
            // and its listeners; otherwise the inflated image layout stays empty.
            if (largeUrl != null && largeUrl.startsWith("http")) {
                ViewGroup.LayoutParams layoutParams = inflate.getLayoutParams();
                // Width is the smaller screen dimension and height scales by the post's media
                // ratio; for example a 1080 px width at ratio 0.75 gives a height of 810 px.
                layoutParams.width = SysApplication.getInstance().getMinScreenSize();
                layoutParams.height = (int) (SysApplication.getInstance().getMinScreenSize() * FeedUtil.getMediaRatio(this.currentPost));
                inflate.setLayoutParams(layoutParams);

                GestureImage.ImageLoadBuilder imageLoadBuilder = new GestureImage.ImageLoadBuilder(this);
                imageLoadBuilder.target = inflate;
                // A single tap on the gesture image opens the comment entry screen, a double tap
                // boosts with the shine effect, and a pinch only logs an analytics event.
                GestureImage.ImageLoadBuilder imageListeners = imageLoadBuilder.init().setOnClickListener(new OnClickListener() {
                    public final void onClick(final View view) {
                        activity.onMediaPinched(view);
                    }
                })
                        .setOnDoubleTapListener(new OnDoubleTapListener() {
                    public final void onDoubleTap(final View view) {
                        activity.onImageDoubleTap(inflate, view);
                    }
                })
                        .setOnScaleGestureListener(new OnScaleGestureListener() {
                    public final void onScaleBegin() {
                        SysApplication.getInstance().amplitudeClient.logEvent("FeedPostPinch", new EventParams().setPost(activity.currentPost));
                    }

                    public final void onScaleEnd() {
                    }
                });

                // Long press leads to the delete confirmation, so it is wired only while an artist
                // account is logged in.
                if (SysApplication.getInstance().isArtistLoggedIn()) {
                    imageListeners.setOnLongPressListener(new OnLongPressListener() {
                        public final void onLongPress(final View view) {
                            activity.onImageLongPressed(view);
                        }
                    });
                }

                NotzzItemViewUtil.bindMainImage(largeUrl, this.currentPost, inflate, imageListeners);
                if (SysApplication.getInstance().isArtistLoggedIn()) {
                    inflate.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return activity.onImageLongPress(v);
                        }
                    });
                }

                // Plain taps on the image container go through the tap timer in
                // onCreditHeaderClicked, which tells single taps from double taps.
                inflate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onImageTapShine(inflate, v);
                    }
                });
            }
        } else {
            View inflate2 = LayoutInflater.from(this).inflate(R.layout.feed_item_video, null);
            this.rlMediaContent.addView(inflate2);
            // These three views are kept in fields because onVideoPrepared later uses them to
            // switch off the loading state.
            this.videoLayout = (AspectRatioFrameLayout) inflate2.findViewById(R.id.video_layout);
            this.videoThumbnail = (SimpleDraweeView) inflate2.findViewById(R.id.video_thumbnail);
            this.videoProgressBar = (ProgressBar) inflate2.findViewById(R.id.video_progress_bar);

            String thumbnailUrl = this.currentPost.getMultimedia().getMediaPhotoUrl();
            NotzzItemViewUtil.bindVideo(this.currentPost, this, thumbnailUrl, this.videoLayout, this.videoThumbnail, this.videoProgressBar, inflate2);
            // Long press on either the thumbnail or the video area opens the delete confirmation,
            // again only for a logged-in artist.
            if (SysApplication.getInstance().isArtistLoggedIn()) {
                this.videoThumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return activity.onVideoThumbnailLongPress(v);
                    }
                });
                this.videoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return activity.onVideoLayoutLongPress(v);
                    }
                });
            }
            this.videoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showVideoLikeShine(inflate2, v);
                }
            });
            this.videoThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onVideoClicked(inflate2, v);
                }
            });

            // With autoplay on, the shared player view for this post is moved into this layout; it
            // is first removed from any previous parent because Android allows a view only one
            // parent and addView would throw otherwise.
            if (SysApplication.switchVideoPlayOnStart) {
                this.videoLayout.setVisibility(View.VISIBLE);
                this.videoLayout.removeAllViews();

                VideoManager videoManager = VideoManager.getInstance();
                // The cover URL is set on the shared VideoManager before the player view is
                // fetched for this post id.
                videoManager.audioUrl = this.currentPost.getCoverUrl();
                final PlayerVideoView videoView = videoManager.getVideoView(this.currentPost.getPostId());
                videoView.setOnPreparedListener(new com.devbrackets.android.exomedia.listener.OnPreparedListener() {
                    @Override
                    public void onPrepared() {
                        activity.onVideoPrepared(videoView, videoManager);
                    }
                });
                videoView.setOnCompletionListener(new com.devbrackets.android.exomedia.listener.OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        onVideoCompleted(videoView, videoManager);
                    }
                });
                videoView.setOnErrorListener(new com.devbrackets.android.exomedia.listener.OnErrorListener() {
                    @Override
                    public boolean onError(Exception error) {
                        return ignoreError(error);
                    }
                });

                ViewGroup viewGroup = (ViewGroup) videoView.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(videoView);
                }

                this.videoLayout.addView(videoView);
                // The player starts in its loading state; onVideoPrepared clears it once the video
                // is ready.
                videoView.setLoadingState(true, this.videoThumbnail, this.videoProgressBar, this.videoLayout);
                // An empty video URL leaves the player without a source, so no prepared callback
                // follows and the loading state stays.
                if (!TextUtils.isEmpty(this.currentPost.getVideoUrl())) {
                    videoView.setVideoURI(Uri.parse(this.currentPost.getVideoUrl()));
                }
            }
        }

        new StringBuilder("initData(): ").append(this.currentPost);
        NotzzItemViewUtil.showFeedId(this.currentPost, this.tvPostTime);
        this.bindFans(this.currentPost);
        // The own-star row reflects how many times the current user has boosted this post.
        NotzzItemViewUtil.bindMyStar(this.currentPost.getMe().getBoosted(), this.ivMyAvatar, this.ivMyBadge, this.tvMyStar, this.ivStar);

        NotzzItemViewUtil.bindArticleText(this.currentPost.getContext().getMessage(),
                this.currentPost.getContext().getMacroArguments(),
                this.currentPost.getSubscriberOnly(),
                this.currentPost.getPinned(), this.tvAuthorName, this.tvArticle);
        this.ivArtistBadge.setVisibility(
                this.currentPost.getSubscriberOnly() ?
                        View.VISIBLE : View.GONE);
        // Post age is measured against the device clock at bind time, so it is only refreshed when
        // the post is bound again.
        this.tvPostTime.setText(
                TextFormatUtils.buildTimeAgo(System.currentTimeMillis(),
                this.currentPost.getCreatedAt().getMillis(), false));

        // The Go button appears only for deep links FeedUtil accepts as app or http links, and the
        // fan-feed badge is added only for fan-feed links.
        if (FeedUtil.isEscOrHttpUrl(this.currentPost.getDeepLink())) {
            this.tvGo.setVisibility(View.VISIBLE);
            this.ivFanFeedBadge.setVisibility(
                    FeedUtil.isFanFeedLink(this.currentPost.getDeepLink()) ?
                            View.VISIBLE : View.GONE);
            ValueAnimator valueAnimator = (ValueAnimator) ObjectAnimator.ofInt(this.tvGo, "backgroundColor", ContextCompat.getColor(this, R.color.color_go_start), ContextCompat.getColor(this, R.color.color_go_end));
            valueAnimator.setDuration(300L);
            // ArgbEvaluator makes the int animation blend each colour channel over the 300 ms
            // instead of stepping through raw integer values.
            valueAnimator.setEvaluator(new ArgbEvaluator());
            valueAnimator.start();
        } else {
            this.ivFanFeedBadge.setVisibility(View.GONE);
            this.tvGo.setVisibility(View.GONE);
        }

        NotzzItemViewUtil.bindComments(this.currentPost.getTopComments(), this.currentPost.getEngagementCount(),
                this.linearComment, this.tvCommentCount, this);
        this.tvStarCount.setText(String.valueOf(this.currentPost.getSuperstarCount()));
        this.ivShare.setVisibility(TextUtils.isEmpty(this.currentPost.getSharedUrl()) ?
                View.GONE : View.VISIBLE);

        // Hidden first; then either the translate control or, when no translation applies, the
        // view-all-comments link may reuse this same TextView.
        this.translateTextView.setVisibility(View.GONE);
        if (SysApplication.getInstance().getUserPlatform().shouldTranslate(-1L, true,
                this.currentPost.getContext().getLocale(), FeedTranslator.TranslateType.FEED_POST)) {
            NotzzItemViewUtil.bindTranslate(this.currentPost,
                    this.translateTextView,
                    this.pbTranslate,
                    this.tvAuthorName,
                    this.tvArticle);
        } else {
            this.setupViewAllComments(this.currentPost);
        }
        // Reset after a successful bind as well as on the early return above.
        SysApplication.getInstance().feedPostsViewModel.newPostCount = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only loads when no post is known yet, so a cached post found in onCreate avoids a
        // network call on every resume.
        if (this.currentPost == null) {
            this.loadPost();
        }
    }

    @Override
    public void onRefresh() {
        this.loadPost();
    }

    /**
     * Fetches the post by id. On success the bean is stored and pushed into the view model, which
     * fires the observer and bindPost; any other payload type, or a failure, shows the
     * deleted-post toast and closes the screen.
     */
    private void loadPost() {
        if (this.loadInFlight) {
            return;
        }

        this.loadInFlight = true;
        // During a pull-to-refresh the swipe spinner already shows progress, so the dialog is used
        // only for other loads.
        if (!this.swipeRefreshLayout.isRefreshing()) {
            this.setProgressVisible(true);
        }

        final NotzzSinglePageActivity activity = this;
        ApiManager.getInstance().getPost(this.postId, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data instanceof FeedGetPostResponse) {
                    FeedPost post = ((FeedGetPostResponse) data).getData();
                    FeedPostBean feedPostBean = new FeedPostBean(post);

                    activity.setProgressVisible(false);
                    activity.currentPost = feedPostBean;

                    // Setting currentPost first means bindPost also sees the new bean when the
                    // observer fires.
                    SysApplication.getInstance().feedPostsViewModel.selectPost(feedPostBean);
                    activity.swipeRefreshLayout.setRefreshing(false);
                    activity.loadInFlight = false;
                } else {
                    // A payload of the wrong type reuses the failure path, so loadInFlight is
                    // cleared and the screen closes in both cases.
                    this.onFailure(data);
                }
            }

            @Override
            public void onFailure(Object error) {
                activity.setProgressVisible(false);
                activity.swipeRefreshLayout.setRefreshing(false);
                activity.loadInFlight = false;
                ToastUtil.makeToastFromResource(activity, R.string.DisplayPostDeletedStatus, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        });
    }

    /**
     * Despite its name this is the gesture image's click handler; after the login and subscriber
     * checks it opens the comment entry screen for the post.
     */
    private void onMediaPinched(View view) {
        final NotzzSinglePageActivity activity = this;
        this.requireLogin(currentPost.getSubscriberOnly(), new LoginListener() {
            @Override
            public void loginSuccess() {
                activity.openPostDetail();
            }
        });
    }

    private void openPostDetail() {
        ActivityNavigator.openCommentEntry(this, currentPost, null);
    }

    /**
     * A double tap skips the 250 ms tap timer and, after the login check, shows the shine and
     * boosts immediately.
     */
    private void onImageDoubleTap(View view, View view2) {
        final NotzzSinglePageActivity activity = this;
        this.requireLogin(currentPost.getSubscriberOnly(), new LoginListener() {
            @Override
            public void loginSuccess() {
                activity.showImageLikeShine(view);
            }
        });
    }

    private void showImageLikeShine(View cardView) {
        this.onLeftHeaderClicked(cardView.findViewById(R.id.notzz_like_shining_image));
    }

    /**
     * Reached only when an artist is logged in, since the listener is wired only in that case.
     */
    private void onImageLongPressed(View view) {
        showDeleteConfirm();
    }

    /**
     * Image taps and video taps all feed the same tap timer, each passing its own shine view.
     */
    private void onImageTapShine(final View cardView, View view) {
        this.onCreditHeaderClicked(cardView.findViewById(R.id.notzz_like_shining_image));
    }

    private void showVideoLikeShine(View linearLayout, View view) {
        this.onCreditHeaderClicked(linearLayout.findViewById(R.id.video_notzz_like_shining_image));
    }

    private void onVideoClicked(View linearLayout, View view) {
        this.onCreditHeaderClicked(linearLayout.findViewById(R.id.video_notzz_like_shining_image));
    }

    /**
     * Hides the thumbnail and spinner, then starts playback muted and registers audio with
     * VideoManager.
     */
    private void onVideoPrepared(PlayerVideoView videoView, VideoManager videoManager) {
        videoView.setLoadingState(false, this.videoThumbnail, this.videoProgressBar, this.videoLayout);
        videoView.start();
        videoManager.setMuted(true);
        videoManager.registerAudio();
    }

    /**
     * Rewinds so the next start plays from the beginning, and releases the audio registration made
     * in onVideoPrepared.
     */
    private static void onVideoCompleted(PlayerVideoView videoView, VideoManager videoManager) {
        videoView.seekTo(0);
        videoManager.unregisterAudio();
    }

    private static boolean ignoreError(Exception error) {
        return false;
    }

    /**
     * Dialogs wait until the window actually has focus; the flag is cleared before showing so the
     * popup appears only once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && this.showSuperstarExplain) {
            this.showSuperstarExplain = false;
            this.showSuperstarDialog();
        }
    }

    /**
     * Shows up to three superstar entries, each with its own tap handler carrying its rank, then a
     * "more" item only when at least one fan was added. For example, with two superstars the loop
     * adds items 0 and 1, skips 2, and appends the more item; with none, the starboard stays
     * empty.
     */
    private void bindFans(final FeedPostBean post) {
        final int MAX_FANS_CNT_ON_CARD = 3;
        List<SuperStarBean> superStars = post.getSuperStars();
        int fanCount = (superStars == null) ? 0 : superStars.size();
        starboard.removeAllViews();
        final NotzzSinglePageActivity activity = this;

        for (int i = 0; i < MAX_FANS_CNT_ON_CARD; ++i) {
            if (fanCount > i) {
                View fanItem = LayoutInflater.from(this).inflate(R.layout.feed_item_fans, null);
                this.starboard.addView(fanItem);
                ImageView fanImage = (ImageView) fanItem.findViewById(R.id.fan_icon);
                ImageView artistImage = (ImageView) fanItem.findViewById(R.id.sub_icon);
                TextView count = (TextView) fanItem.findViewById(R.id.fan_star_count);
                ImageView countImage = (ImageView) fanItem.findViewById(R.id.star);
                TextView fanText = (TextView) fanItem.findViewById(R.id.fan);
                NotzzItemViewUtil.bindSuperStar(fanImage, artistImage, count, countImage, fanText, i, superStars.get(i));

                switch (i) {
                    case 0:
                        fanItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onFanOneTapped(post, v);
                            }
                        });
                        break;
                    case 1:
                        fanItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onFanTwoTapped(post, v);
                            }
                        });
                        break;
                    case 2:
                        fanItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onFanThreeTapped(post, v);
                            }
                        });
                        break;
                }
            }
        }

        if (this.starboard.getChildCount() > 0) {
            View moreItem = LayoutInflater.from(this).inflate(R.layout.feed_item_fans_more, null);
            // The more item is rotated 180 degrees in right-to-left layouts so it is mirrored for
            // that direction.
            if (SysApplication.getInstance().isRtl()) {
                moreItem.setRotation(180.0F);
            }

            this.starboard.addView(moreItem);
            moreItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onMoreTapped(post, v);
                }
            });
        }
    }

    /**
     * Each fan handler differs only in the analytics tier and the list index passed on: FAN1 uses
     * 0, FAN2 uses 1, FAN3 uses 2.
     */
    private void onFanOneTapped(FeedPostBean post, View view) {
        this.sendFanTapAndOpen(post, new EventParams()
                .setPostPosition(post.getPostId(), post.getSubscriberOnly(), EventParams.FanTier.FAN1), 0);
    }

    private void onFanTwoTapped(FeedPostBean post, View view) {
        this.sendFanTapAndOpen(post, new EventParams()
                .setPostPosition(post.getPostId(), post.getSubscriberOnly(), EventParams.FanTier.FAN2), 1);
    }

    private void onFanThreeTapped(FeedPostBean post, View view) {
        this.sendFanTapAndOpen(post, new EventParams()
                .setPostPosition(post.getPostId(), post.getSubscriberOnly(), EventParams.FanTier.FAN3), 2);
    }

    /**
     * Logs the tap before the login check, so the event is recorded even if the user then cancels
     * login.
     */
    private void sendFanTapAndOpen(FeedPostBean post, EventParams eventParams, int starIndex) {
        SysApplication.getInstance().amplitudeClient.logEvent("FeedPostBarTap", eventParams);
        final NotzzSinglePageActivity activity = this;
        this.requireLogin(post.getSubscriberOnly(), new LoginListener() {
            @Override
            public void loginSuccess() {
                activity.mentionUser(post, starIndex);
            }
        });
    }

    private void mentionUser(FeedPostBean post, int starIndex) {
        List<SuperStarBean> stars = post.getSuperStars();
        // The index is checked against the list as it is now; an index past the end opens the
        // comment entry with no mention parameters.
        SuperStarBean targetStar = (starIndex >= stars.size()) ? null : stars.get(starIndex);
        ActivityNavigator.openCommentEntry(this,
                post,
                targetStar == null ? null :
                        new ParamMap().putParam("mentionUserId", targetStar.userId)
                                .putParam("mentionName", targetStar.getUserName()));
    }

    /**
     * Runs the action at once when logged in; otherwise stores it in pendingLoginAction and opens
     * login. Only one deferred action is kept, so a second tap before login completes replaces the
     * first. Either way runLoginAction still sends guests to the subscribe screen for
     * subscriber-only posts.
     */
    private void requireLogin(final boolean isSubOnly, final LoginListener loginListener) {
        if (SysApplication.isLogin) {
            this.runLoginAction(isSubOnly, loginListener);
        } else {
            final NotzzSinglePageActivity activity = this;
            this.pendingLoginAction = new LoginListener() {
                @Override
                public void loginSuccess() {
                    activity.runLoginActionNow(isSubOnly, loginListener);
                }
            };
            ActivityNavigator.requireLogin(this, ApiManager.LoginType2.TYPE_FEED_CONTENT, null);
        }
    }

    private void runLoginActionNow(boolean isSubOnly, LoginListener loginListener) {
        this.runLoginAction(isSubOnly, loginListener);
    }

    /**
     * Logs the board event and opens the full superstar board for the post.
     */
    private void openSuperstarBoard(final FeedPostBean post) {
        SysApplication.getInstance().amplitudeClient.logEvent("Superstar_Board");
        ActivityNavigator.openStarBoardFeed(this, post);
    }

    /**
     * For subscriber-only posts a guest is sent to the subscribe screen instead of running the
     * action; a null listener is allowed and then nothing runs.
     */
    private void runLoginAction(boolean isSubOnly, LoginListener loginListener) {
        if (isSubOnly && SysApplication.getInstance().isGuest()) {
            ActivityNavigator.openSubscribe(this);
        } else {
            if (loginListener != null) {
                loginListener.loginSuccess();
            }
        }
    }

    /**
     * Every branch needs a loaded post, and view ids not listed are ignored. Taps on the star
     * count, the artist icon and the user's own boost row all end in onStarTapped, each logging a
     * different analytics event first.
     */
    @Override
    @OnClick
    public void onClick(View view) {
        if (this.currentPost == null) {
            return;
        }

        // Copied into finals so the deferred login actions use the values seen at the moment of
        // the tap.
        final boolean isSubOnly = this.currentPost.getSubscriberOnly();
        final long postId = this.currentPost.getPostId();

        switch (view.getId()) {
            case R.id.tvGo:
                // Go button
                {
                    final NotzzSinglePageActivity activity = this;
                    this.requireLogin(isSubOnly, new LoginListener() {
                        @Override
                        public void loginSuccess() {
                            activity.openFeedCallToAction(postId, isSubOnly);
                        }
                    });
                    break;
                }
            case R.id.feed_share_social_image:
                // Share link
                {
                    SysApplication.getInstance().amplitudeClient
                            .trackEvent("FeedPostShareTap",
                                    new EventParams()
                                            .setLock(this.currentPost.getSubscriberOnly())
                                            .setPostId(postId)
                                            .setFeedPostTypeAs("type"));

                    final NotzzSinglePageActivity activity = this;
                    this.requireLogin(isSubOnly, new LoginListener() {
                        @Override
                        public void loginSuccess() {
                            activity.shareLink();
                        }
                    });
                    break;
                }
            case R.id.more_image: {
                final NotzzSinglePageActivity activity = this;
                this.requireLogin(isSubOnly, new LoginListener() {
                    @Override
                    public void loginSuccess() {
                        activity.showMoreMenu();
                    }
                });
                break;
            }
            // Caption and comment area share one handler that opens the comment entry with the
            // small-video zoom flag.
            case R.id.caption:
            case R.id.notzz_comment_layout_linear:
                // Video text layout
                {
                    final NotzzSinglePageActivity activity = this;
                    this.requireLogin(isSubOnly, new LoginListener() {
                        @Override
                        public void loginSuccess() {
                            activity.openVideoZoomed();
                        }
                    });
                    break;
                }
            case R.id.notzz_like_layout:
                // Star count
                {
                    SysApplication.getInstance()
                            .amplitudeClient
                            .logEvent("FeedPostStarTap",
                                    new EventParams().setPostBoost(postId, isSubOnly, this.currentPost.getMe().getBoosted()));

                    final NotzzSinglePageActivity activity = this;
                    this.requireLogin(isSubOnly, new LoginListener() {
                        @Override
                        public void loginSuccess() {
                            activity.onStarTapped();
                        }
                    });
                    break;
                }
            case R.id.notzz_artist_icon:
                // Artist profile image/star
                {
                    SysApplication.getInstance()
                            .amplitudeClient
                            .logEvent("FeedPostPortraitTap",
                                    new EventParams().setPostId(postId).setLock(isSubOnly));

                    final NotzzSinglePageActivity activity = this;
                    this.requireLogin(isSubOnly, new LoginListener() {
                        @Override
                        public void loginSuccess() {
                            activity.onStarTapped();
                        }
                    });
                    break;
                }
            case R.id.notzz_edit_comment_layout:
                // Text bubble
                {
                    SysApplication.getInstance()
                            .amplitudeClient
                            .logEvent("FeedPostBubbleTap",
                                    new EventParams().setPostId(postId).setLock(isSubOnly));

                    final NotzzSinglePageActivity activity = this;
                    this.requireLogin(isSubOnly, new LoginListener() {
                        @Override
                        public void loginSuccess() {
                            activity.openPostZoomed();
                        }
                    });
                    break;
                }
            case R.id.my_star_layout:
                // My boost count
                {
                    SysApplication.getInstance().amplitudeClient
                            .logEvent("FeedPostBarTap",
                                    new EventParams()
                                            .setPostPosition(postId, isSubOnly, EventParams.FanTier.SELF));

                    final NotzzSinglePageActivity activity = this;
                    this.requireLogin(isSubOnly, new LoginListener() {
                        @Override
                        public void loginSuccess() {
                            activity.onStarTapped();
                        }
                    });
                    break;
                }
        }
    }

    /**
     * Passes zoomVideoToSmall so the comment entry screen opens with the video shrunk;
     * openPostZoomed sends the same parameters.
     */
    private void openVideoZoomed() {
        ActivityNavigator.openCommentEntry(
                this,
                this.currentPost,
                new ParamMap().putParam("zoomVideoToSmall", Boolean.TRUE));
    }

    private void openPostZoomed() {
        ActivityNavigator.openCommentEntry(
                this,
                this.currentPost,
                new ParamMap().putParam("zoomVideoToSmall", Boolean.TRUE));
    }

    /**
     * Links matching neither check do nothing after the analytics event is logged.
     */
    private void openFeedCallToAction(long postId, boolean isSubOnly) {
        String deepLink = this.currentPost.getDeepLink();

        SysApplication.getInstance().amplitudeClient
                .logEvent("FeedPostCTATap",
                        new EventParams().setPostId(postId).setLock(isSubOnly).setUrl(deepLink));

        if (FeedUtil.isHttpUrl(deepLink)) {
            // Browser link
            String httpLink = this.currentPost.getDeepLink();
            // A leading capital "Http" is lowered because URI scheme matching for Android intents
            // is case-sensitive and would not resolve "Http".
            if (!TextUtils.isEmpty(httpLink) && httpLink.startsWith("Http")) {
                httpLink = httpLink.replaceFirst("Http", "http");
            }

            ActivityNavigator.openInBrowser(this, Uri.parse(httpLink));
        } else if (FeedUtil.isEscLink(deepLink)) {
            // ESC page
            DeepLinkParser.dispatchPageFromSource(this, DeepLinkParser.parse(deepLink), EventParams.TrafficSource.organic);
        }
    }

    /**
     * Does nothing when the post has no shared URL; the share icon is also hidden in that case by
     * bindPost.
     */
    private void shareLink() {
        String sharedUrl = this.currentPost.getSharedUrl();
        if (TextUtils.isEmpty(sharedUrl)) {
            return;
        }
        FeedUtil.shareText(this, sharedUrl);
    }

    /**
     * Builds two parallel lists, display strings and their resource ids, so the tapped index maps
     * back to an option without comparing text. Copy link appears only when a shared URL exists;
     * artists see delete and everyone else sees report. For example, a non-artist on a post with a
     * shared URL gets copy and report, and tapping index 1 yields PostActionMoreReportPost.
     */
    @SuppressWarnings("unchecked")
    private void showMoreMenu() {
        FeedPostBean post = this.currentPost;

        List<Integer> optionValues = new ArrayList<>();
        List<String> optionNames = new ArrayList<>();

        if (!TextUtils.isEmpty(post.getSharedUrl())) {
            this.addMoreOption(optionValues, optionNames, R.string.CopyPostLink);
        }

        if (SysApplication.getInstance().isArtistLoggedIn()) {
            this.addMoreOption(optionValues, optionNames, R.string.PostActionMoreDeletePost);
        } else {
            this.addMoreOption(optionValues, optionNames, R.string.PostActionMoreReportPost);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final NotzzSinglePageActivity activity = this;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.onMoreOptionSelected(optionNames, post, optionValues, dialog, which);
            }
        };

        // A null title keeps the dialog to the item list alone; touching outside cancels it.
        builder.setTitle(null).setItems(optionNames.toArray(new CharSequence[optionNames.size()]), listener);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        DialogUtil.showDialogSafely(dialog);
    }

    // A second tap within 250 ms boosts the post; a single tap opens the post.
    private void onCreditHeaderClicked(View view) {
        // Second tap: clearing the flag makes the pending delayed check do nothing, and the shine
        // and boost run instead.
        if (this.tapPending) {
            this.tapPending = false;
            final NotzzSinglePageActivity activity = this;
            this.requireLogin(currentPost.getSubscriberOnly(), new LoginListener() {
                @Override
                public void loginSuccess() {
                    activity.onTapConfirmed(view);
                }
            });
        } else {
            // First tap: the flag is armed and checked again when the 250 ms DelayTask completes.
            this.tapPending = true;
            final NotzzSinglePageActivity activity = this;
            (new DelayTask(new DelayTask.OnCompleteListener2() {
                @Override
                public void onComplete() {
                    activity.onDelayedTapConfirmed();
                }
            })).execute(new Integer[]{250});
        }
    }

    private void onTapConfirmed(View view) {
        this.onLeftHeaderClicked(view);
    }

    /**
     * If the flag is still set when the delay ends, no second tap arrived, so the tap counts as a
     * single tap and opens the post after the login check.
     */
    private void onDelayedTapConfirmed() {
        if (this.tapPending) {
            this.tapPending = false;
            final NotzzSinglePageActivity activity = this;
            this.requireLogin(currentPost.getSubscriberOnly(), new LoginListener() {
                @Override
                public void loginSuccess() {
                    activity.openPostDetailAfterTap();
                }
            });
        }
    }

    private void openPostDetailAfterTap() {
        ActivityNavigator.openCommentEntry(this, this.currentPost, null);
    }

    /**
     * Appends to both lists together so an index into one always matches the other.
     */
    private void addMoreOption(List<Integer> optionValues, List<String> optionNames, int resId) {
        optionNames.add(this.getString(resId));
        optionValues.add(resId);
    }

    /**
     * The dialog's which index reads both lists, which stay aligned only because addMoreOption
     * appended to them in step.
     */
    private void onMoreOptionSelected(List optionNames, FeedPostBean post, List optionValues, DialogInterface dialog, int which) {
        String name = (String) optionNames.get(which);
        new StringBuilder("item: ").append(name);

        EventParams eventParams = (new EventParams())
                .setPostId(post.getPostId())
                .setType(post.getMediaKind());

        switch ((Integer) optionValues.get(which)) {
            case R.string.CopyPostLink:
                SysApplication.getInstance().amplitudeClient.logEvent("FeedPostMoreSheetTap", eventParams.setOptionName("copy"));
                Object clipboardService = this.getSystemService(CLIPBOARD_SERVICE);
                // The clipboard cast is guarded; if no ClipboardManager is returned, nothing is
                // copied and no toast is shown.
                if (clipboardService instanceof ClipboardManager) {
                    ClipboardManager clipboardManager = (ClipboardManager) clipboardService;
                    String sharedUrl = post.getSharedUrl();
                    ClipData clipData = ClipData.newPlainText("Copy link", sharedUrl);
                    clipboardManager.setPrimaryClip(clipData);
                    ToastUtil.makeToastFromResource(this, R.string.CopyPostLinkToast, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.string.PostActionMoreDeletePost:
                SysApplication.getInstance().amplitudeClient.logEvent("FeedPostMoreSheetTap", eventParams.setOptionName("delete"));
                this.showDeleteConfirm();
                break;
            case R.string.PostActionMoreReportPost:
                // Report hands off to DialogUtil with its own event name and the report option
                // name.
                DialogUtil.showReportDialog(this, "FeedPostMoreSheetTap", eventParams.setOptionName("report"));
                break;
        }

        // Dismissed for every option, including any value not matched above.
        dialog.dismiss();
    }

    /**
     * Same deferral as requireLogin but without the subscriber check, so a logged-out tap boosts
     * only after the login event replays it.
     */
    private void onStarTapped() {
        if (SysApplication.isLogin) {
            this.boostPost();
        } else {
            final NotzzSinglePageActivity activity = this;
            this.pendingLoginAction = new LoginListener() {
                @Override
                public void loginSuccess() {
                    activity.boostPost();
                }
            };
            ActivityNavigator.requireLogin(this, ApiManager.LoginType2.TYPE_FEED_CONTENT, null);
        }
    }

    /**
     * Shows the shine view for 1000 ms, hidden again by a DelayTask, and starts the boost at the
     * same time.
     */
    private void onLeftHeaderClicked(final View lightView) {
        lightView.setVisibility(View.VISIBLE);
        (new DelayTask(new DelayTask.OnCompleteListener2() {
            @Override
            public void onComplete() {
                NotzzSinglePageActivity.hideView(lightView);
            }
        })).execute(new Integer[]{1000});
        this.boostPost();
    }

    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Returning true consumes the long press, so the view's click listener does not also fire and
     * start the tap timer.
     */
    private boolean onVideoThumbnailLongPress(View view) {
        this.showDeleteConfirm();
        return true;
    }

    private boolean onVideoLayoutLongPress(View view) {
        this.showDeleteConfirm();
        return true;
    }

    private boolean onImageLongPress(View view) {
        this.showDeleteConfirm();
        return true;
    }

    /**
     * Audio registration is released before the superclass pause, so playback does not hold audio
     * while the screen is hidden.
     */
    @Override
    public void onPause() {
        VideoManager videoManager = VideoManager.getInstance();
        if (videoManager != null) {
            videoManager.unregisterAudio();
        }

        super.onPause();
    }


    /**
     * Returns the signed-in user's entry for this post from the app's feed cache, creating it from
     * the user's profile and caching it on a miss. The star count is overwritten on every call, so
     * the returned object carries the value passed in, e.g. 0 from boostPost or the current boost
     * count from refreshBoostPopup.
     */
    private static SuperStarBean getMentionEntry(long postId, int starCount) {
        long userId = SysApplication.userId;
        SuperStarBean superStarBean = SysApplication.getInstance().getFeedCacheItem(0, postId, userId);
        if (superStarBean == null) {
            SuperStarBean star = new SuperStarBean();
            star.postId = postId;
            star.userId = userId;
            superStarBean = star.loadMyProfile();
            SysApplication.getInstance().putFeedCacheItem(0, postId, userId, superStarBean);
        }

        superStarBean.starCount = starCount;
        return superStarBean;
    }

    /**
     * A user with no boosts on this post gets one boost sent directly; a user who has boosted
     * already gets the boost options popup instead.
     */
    private void boostPost() {
        if (this.currentPost.getMe().getBoosted() == 0) {
            BoostManager boostManager = BoostManager.getInstance();
            SuperStarBean star = getMentionEntry(this.currentPost.getPostId(), 0);

            final NotzzSinglePageActivity activity = this;
            boostManager.callBoostApi(star, 1, new ActionListener() {
                @Override
                public void onEvent(BoostEvent event, HashMap<String, Object> data) {
                    switch (event) {
                        case onCallApiStart:
                            setProgressVisible(true);
                            break;
                        // A failure falls through to onCancel so the progress dialog is always
                        // hidden. The popup is shown for a no-credit failure.
                        case onFail:
                            if (data != null && data.containsKey("isNoCredit")) {
                                activity.refreshBoostPopup();
                            }
                        case onCancel:
                            setProgressVisible(false);
                            break;
                    }
                }

                @Override
                public void onStatusChanged(int effectiveSuperstar) {
                    tvStarCount.setText(String.valueOf(currentPost.getSuperstarCount()));
                    bindFans(currentPost);

                    int boosted = currentPost.getMe().getBoosted();
                    // A negative count is shown as 0, both in the text and in the star icon
                    // choice.
                    if (boosted < 0) {
                        boosted = 0;
                    }

                    tvMyStar.setText(TextFormatUtils.formatCount(boosted));
                    ivStar.setImageResource(boosted > 0 ?
                            R.drawable.superstar : R.drawable.notzz_unlike);

                    // After the first-ever successful boost the explanation popup is shown, and
                    // closing it opens the options popup; later boosts go straight to the options
                    // popup.
                    if (SysApplication.getInstance().isFirstLike()) {
                        showSuperstarDialog();
                    } else {
                        refreshBoostPopup();
                    }

                    setProgressVisible(false);
                }
            });
        } else {
            this.refreshBoostPopup();
        }
    }

    /**
     * The first-like flag is cleared before showing, so the explanation appears only once; its
     * close button opens the boost options popup.
     */
    final void showSuperstarDialog() {
        SysApplication.getInstance().clearFirstLike();
        final NotzzSinglePageActivity activity = this;
        FeedUtil.createBoostExplainPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackButtonClicked(v);
            }
        });
    }

    private void onBackButtonClicked(View view) {
        this.refreshBoostPopup();
    }

    /**
     * Binds three boost actions to the popup and shows it at the bottom of the window. The first
     * amount is computed by calcBoostTop1Stars from the leading superstar entry, the user id and
     * the user's current boost count, and the second is FeedUtil's boost step; an amount of zero
     * or less passes a null listener for that option. The third listener has no amount and reports
     * the effective number of superstars on success.
     */
    final void refreshBoostPopup() {
        if (this.currentPost == null) {
            return;
        }

        // A popup that is already showing is kept and rebound, so a refresh after a boost updates
        // it in place.
        if (this.boostPopup == null || !this.boostPopup.isShowing()) {
            this.boostPopup = FeedUtil.createBoostOptionPopup(this);
        }

        int boostCount = this.currentPost.getMe().getBoosted();
        SuperStarBean topSuperstar = FeedUtil.firstEntryOf((SuperStarHolder) this.currentPost);
        int addOneBoostCount = FeedUtil.calcBoostTop1Stars(topSuperstar, SysApplication.userId, boostCount);
        int steppingAmount = FeedUtil.getBoostStep();

        BoostManager boostManager = BoostManager.getInstance();
        final NotzzSinglePageActivity activity = this;
        // The user's own entry is passed with the current boost count written into it by
        // getMentionEntry.
        boostManager.bindBoostPopup(this,
                getMentionEntry(this.currentPost.getPostId(), boostCount),
                this.boostPopup,
                addOneBoostCount,
                (addOneBoostCount <= 0) ? null : new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> data) {
                        switch (event) {
                            case onCallApiStart:
                                setProgressVisible(true);
                                break;
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FeedPostBoostMenuItemTap", data);
                                setProgressVisible(true);
                                break;
                            case onClickNoCreditDialogYesButton:
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Superstar");
                                break;
                            // As in boostPost, a failure falls into onCancel so the dialog is
                            // hidden, and a no-credit failure reopens the popup first.
                            case onFail:
                                if ((data != null) && (data.containsKey("isNoCredit"))) {
                                    activity.refreshBoostPopup();
                                }
                            case onCancel:
                                setProgressVisible(false);
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int effectiveSuperstar) {
                        tvStarCount.setText(String.valueOf(currentPost.getSuperstarCount()));
                        bindFans(currentPost);

                        int boosted = currentPost.getMe().getBoosted();
                        if (boosted < 0) {
                            boosted = 0;
                        }

                        tvMyStar.setText(TextFormatUtils.formatCount(boosted));
                        ivStar.setImageResource(boosted > 0 ? R.drawable.superstar : R.drawable.notzz_unlike);
                        // Each success rebinds the popup so its amounts reflect the new boost
                        // count, then shows the toast for that option.
                        activity.refreshBoostPopup();

                        ToastUtil.makeToastFromResource(activity, R.string.boost_completed_to_first, Toast.LENGTH_SHORT).show();
                        setProgressVisible(false);
                    }
                },
                steppingAmount,
                (steppingAmount <= 0) ? null : new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> data) {
                        switch (event) {
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FeedPostBoostMenuItemTap", data);
                                setProgressVisible(true);
                                break;
                            case onClickNoCreditDialogYesButton:
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Superstar");
                                break;
                            // Same fall-through into onCancel as the other listeners.
                            case onFail:
                                if ((data != null) && (data.containsKey("isNoCredit"))) {
                                    activity.refreshBoostPopup();
                                }
                            case onCancel:
                                setProgressVisible(false);
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int effectiveSuperstar) {
                        tvStarCount.setText(String.valueOf(currentPost.getSuperstarCount()));
                        bindFans(currentPost);

                        int boosted = currentPost.getMe().getBoosted();
                        if (boosted < 0) {
                            boosted = 0;
                        }

                        tvMyStar.setText(TextFormatUtils.formatCount(boosted));
                        ivStar.setImageResource(boosted > 0 ? R.drawable.superstar : R.drawable.notzz_unlike);
                        activity.refreshBoostPopup();

                        ToastUtil.makeToastFromResource(activity, R.string.boost_completed, Toast.LENGTH_SHORT).show();
                        setProgressVisible(false);
                    }
                },
                new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> data) {
                        switch (event) {
                            case onCallApiStart:
                                setProgressVisible(true);
                                break;
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FeedPostBoostMenuItemTap", data);
                                setProgressVisible(true);
                                break;
                            case onReleaseLongPress:
                                SysApplication.getInstance().amplitudeClient.logEvent("FeedPostBoostMenuItemPress", data);
                                break;
                            case onClickNoCreditDialogYesButton:
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Superstar");
                                break;
                            // Same fall-through into onCancel as the other listeners.
                            case onFail:
                                if ((data != null) && (data.containsKey("isNoCredit"))) {
                                    activity.refreshBoostPopup();
                                }
                            case onCancel:
                                setProgressVisible(false);
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int effectiveSuperstar) {
                        tvStarCount.setText(String.valueOf(currentPost.getSuperstarCount()));
                        bindFans(currentPost);

                        int boosted = currentPost.getMe().getBoosted();
                        if (boosted < 0) {
                            boosted = 0;
                        }

                        tvMyStar.setText(TextFormatUtils.formatCount(boosted));
                        ivStar.setImageResource(boosted > 0 ? R.drawable.superstar : R.drawable.notzz_unlike);
                        activity.refreshBoostPopup();

                        // A count of 1 gets the add-one message; any other count is formatted into
                        // the add-N template, so 5 fills it with "5" and the currency name.
                        switch (effectiveSuperstar) {
                            case 1:
                                ToastUtil.makeToastFromResource(activity, R.string.boost_completed_add_one, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                ToastUtil.makeToast(activity, String.format(getString(R.string.boost_completed_add_N), String.valueOf(effectiveSuperstar), getString(R.string.CurrencySuperstar)), Toast.LENGTH_SHORT).show();
                                break;
                        }

                        setProgressVisible(false);
                    }
                });

        // The decor view is only an anchor so the popup sits at the bottom of the whole window.
        View doneView = this.getWindow().getDecorView();
        this.boostPopup.showAtLocation(doneView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Asks for confirmation; the right button starts DeletePostTask with a non-cancelable progress
     * dialog that the task cancels when it finishes. The post is checked again on click because
     * bindPost can replace it while the dialog is open.
     */
    private void showDeleteConfirm() {
        if (this.currentPost == null) return;

        DialogUtil.showTwoButtonDialogDefault(
                this, null,
                this.getString(R.string.feed_delete_confirm),
                this.getString(R.string.cancel),
                this.getString(R.string.DeletePostDBDelete),
                new DialogUtil.TwoButtonListener() {
            @Override
            public void onRightClick() {
                if (currentPost == null) return;

                long postId = currentPost.getPostId();
                // Ids of zero or less never reach the server, and no dialog is shown for them.
                if (postId > 0L) {
                    ProgressDialog progressDialog = new ProgressDialog(NotzzSinglePageActivity.this);
                    progressDialog.setMessage(NotzzSinglePageActivity.this.getString(R.string.feed_delete_confirm));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    DialogUtil.showDialogSafely(progressDialog);

                    new DeletePostTask(NotzzSinglePageActivity.this, progressDialog).execute(postId);
                }
            }

            @Override
            public void onLeftClick() {}
        });
    }

    /**
     * Runs on the main thread. On login it reloads the user's boosts for this post, stores the
     * count in the post and rebinds the own-star row, then runs any action saved by requireLogin
     * or onStarTapped, whether the reload succeeded or failed. sendNotifyEnable is set true before
     * the request and false after it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionWrapper wrapper) {
        switch (wrapper.action) {
            case loginSuccess:
                if (this.currentPost != null) {
                    SysApplication.getInstance().sendNotifyEnable(true);

                    final NotzzSinglePageActivity activity = this;
                    ApiManager.getInstance()
                            .getMeBoosts(this.currentPost.getPostId(), new ApiCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    Map<String, FeedBoost> boosts = (data instanceof FeedGetBoostsResponse) ?
                                            ((FeedGetBoostsResponse) data).getData() : null;

                                    // Boosts come back keyed by the post id as a string; a missing
                                    // entry or an unexpected payload counts as zero boosts.
                                    String postId = String.valueOf(activity.currentPost.getPostId());
                                    FeedBoost boost = ((boosts != null) && boosts.containsKey(postId)) ?
                                            boosts.get(postId) : null;

                                    int boostCount = boost == null ? 0 : boost.getSuperstarCount();
                                    activity.currentPost.getMe().setBoosted(boostCount);
                                    NotzzItemViewUtil.bindMyStar(boostCount,
                                            activity.ivMyAvatar,
                                            activity.ivMyBadge,
                                            activity.tvMyStar,
                                            activity.ivStar);
                                    this.finishBoostLoad();
                                }

                                @Override
                                public void onFailure(Object error) {
                                    this.finishBoostLoad();
                                }

                                private void finishBoostLoad() {
                                    SysApplication.getInstance().sendNotifyEnable(false);

                                    // Cleared after running so a later login event does not repeat
                                    // the action.
                                    if (activity.pendingLoginAction != null) {
                                        activity.pendingLoginAction.loginSuccess();
                                        activity.pendingLoginAction = null;
                                    }
                                }
                            });
                }
                break;
            case loginFail:
                // A failed login drops the deferred action, so a retry needs a new tap.
                this.pendingLoginAction = null;
                break;
        }
    }

    /**
     * The popup and dialog are dismissed so their windows do not outlive the activity, and
     * EventBus is unregistered so no events reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (this.boostPopup != null) {
            this.boostPopup.dismiss();
            this.boostPopup = null;
        }

        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
    }

    /**
     * Used by the view-all-comments link; after the login checks it opens the comment entry with
     * the small-video zoom flag.
     */
    private void onPostTapped(final FeedPostBean post, View view) {
        final NotzzSinglePageActivity activity = this;
        this.requireLogin(post.getSubscriberOnly(), new LoginListener() {
            @Override
            public void loginSuccess() {
                activity.openPostWithZoom(post);
            }
        });
    }

    private void openPostWithZoom(final FeedPostBean post) {
        ActivityNavigator.openCommentEntry(
                this,
                post,
                new ParamMap().putParam("zoomVideoToSmall", Boolean.TRUE));
    }

    /**
     * Logs the tap with the MORE tier, then opens the superstar board after the login checks.
     */
    private void onMoreTapped(FeedPostBean post, View view) {
        SysApplication.getInstance().amplitudeClient
                .logEvent("FeedPostBarTap",
                        new EventParams()
                                .setPostPosition(post.getPostId(), post.getSubscriberOnly(), EventParams.FanTier.MORE));
        final NotzzSinglePageActivity activity = this;
        final FeedPostBean boardPost = post;
        this.requireLogin(post.getSubscriberOnly(), new LoginListener() {
            @Override
            public void loginSuccess() {
                activity.openSuperstarBoard(boardPost);
            }
        });
    }

    /**
     * When the post has at least one top comment, the translate TextView is reused as a separator
     * link that opens the comment entry; with none, it stays hidden as set in bindPost.
     */
    private void setupViewAllComments(final FeedPostBean post) {
        if (this.currentPost.getTopComments().size() > 0) {
            new StringBuilder("setupViewAllComments - postId: ").append(post.getPostId());
            this.translateTextView.setVisibility(View.VISIBLE);
            this.translateTextView.setText(R.string.PostSeparatorText);
            final NotzzSinglePageActivity activity = this;
            this.translateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onPostTapped(post, v);
                }
            });
        }
    }

    /**
     * Rebinds comments from the current post whenever the hidden-fans set changes; before any post
     * is loaded nothing happens.
     */
    private void onTopCommentsChanged(Set hiddenUsers) {
        if (this.currentPost != null) {
            NotzzItemViewUtil.bindComments(this.currentPost.getTopComments(), this.currentPost.getEngagementCount(),
                    this.linearComment, this.tvCommentCount, this);
        }
    }
}
