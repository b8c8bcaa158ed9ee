/*
 * Displays one fan feed post, chosen by the long id in the launching intent, with its image or
 * video, caption, optional translation, up to three top comments, up to three top superstar fans
 * and the viewer's own star count. The post comes from the shared list view model: from its cache,
 * from its selected-post observer when the id matches, or from the API through fetchPost on resume
 * or swipe refresh. initData then binds every view and starts a superstar board load if the post
 * has none yet. Boost, delete, hide, report, block and share actions change the shared post and
 * rebind the counts. Actions that need a signed-in user are kept in pendingLoginAction and run
 * after the loginSuccess event has refreshed the viewer's stars. The activity registers on
 * EventBus in onCreate and unregisters in onDestroy, where it also dismisses its popup and loading
 * dialog.
 */
package mobi.quarador.music.standard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milevio.EventParams;
import com.wang.avi.AVLoadingIndicatorView;

import quarador.android.a637.R;

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.fanfeed.model.FanFeedContent;
import io.swagger.client.fanfeed.model.FanFeedPost;
import io.swagger.client.fanfeed.model.FanFeedSuperstar;
import io.swagger.client.fanfeed.model.FanFeedSuperstarList;
import io.swagger.client.fanfeed.model.FanFeedUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.application.LoginListener;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.ActionWrapper;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.AppSettings;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FanFeedBoostManager;
import mobi.quarador.music.standard.util.FeedTranslator;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.StickerAssetUtil;
import mobi.quarador.music.standard.util.TextFormatUtils;
import mobi.quarador.music.standard.util.delay.DelayTask;
import mobi.quarador.music.standard.util.extendobject.ParamMap;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.video.PlayerVideoView;
import mobi.quarador.music.standard.video.VideoManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * A swipe on the content calls onRefresh, which reloads the post through the same guarded
 * fetchPost used on resume. All views are bound by ButterKnife and are only touched after onCreate
 * has bound them.
 */
public class FanFeedSingleActivity extends HeaderBaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    protected static final String TAG = "FanFeedSingleActivity";

    /**
     * Set by the first tap on the media area and cleared either by a second tap within the delay
     * (a double tap gives a star) or by handleDelayedTap (a single tap opens the comments), so
     * only one of the two outcomes runs per tap pair.
     */
    private boolean tapPending;
    /**
     * Guards fetchPost against overlapping requests; both the success and failure callbacks clear
     * it, so a new refresh is only accepted after the previous one has answered.
     */
    private boolean loading;
    /**
     * Counts consecutive failed superstar board requests for the chain started by loadFanBoard; a
     * success resets it to zero, and once it reaches three a failure stops retrying.
     */
    private int retryCount;
    /**
     * Read once from the intent and cleared on the first window focus gain, so the boost
     * explanation opens at most once per activity instance.
     */
    private boolean popupSuperstarExplain;
    /**
     * Reused while it is showing, so repeated showBoostPopup calls from boost callbacks rebind the
     * same window; a new one is built only when none is showing.
     */
    PopupWindow boostPopup;
    /**
     * Holds the single visible loading dialog, or null when none is shown; showLoading is the only
     * code that creates it, and onDestroy dismisses it.
     */
    private ProgressDialog loadingDialog;

    private DisplayImageOptions commentImageOptions = SysApplication.getInstance().getNormalImageOptions();
    private DisplayImageOptions avatarOptions = SysApplication.getInstance().getAvatarImageOptions();
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * A deferred action that needs a signed-in user; it runs once after the loginSuccess event has
     * refreshed the viewer's stars, and is dropped on loginFail. Only the latest deferred action
     * is kept, since each new one replaces the last.
     */
    LoginListener pendingLoginAction;

    /**
     * The post shown on screen, or null until loaded; boost callbacks re-read its counts, and
     * removal calls pass it to the shared view model.
     */
    FanFeedBean post;
    /**
     * Ids of fans whose comments are masked; taken from the hidden-fans view model when the
     * activity is built and consulted by bindComment for every comment row.
     */
    private Set<Long> blockedUserIds = SysApplication.getInstance().hideFansViewModel.getHiddenFans();

    /**
     * Three comment rows; bindComments fills them in reverse, so the first comment lands in the
     * third row.
     */
    @BindViews({R.id.notzz_comment_1, R.id.notzz_comment_2, R.id.notzz_comment_3}) List<TextView> vComments;
    @BindViews({R.id.notzz_comment_articon_1, R.id.notzz_comment_articon_2, R.id.notzz_comment_articon_3}) List<ImageView> ivCommentStickers;
    @BindView(R.id.swiperefresh) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.feed_id) TextView tvId;
    @BindView(R.id.feed_type) TextView tvPostType;
    @BindView(R.id.notzz_artist_icon) ImageView ivAuthorAvatar;
    @BindView(R.id.notzz_expert_badge) ImageView ivSubscribeBadge;
    @BindView(R.id.notzz_artist_name) TextView tvAuthorName;
    @BindView(R.id.notzz_post_time) TextView tvPostTime;
    @BindView(R.id.caption) TextView tvArticle;
    @BindView(R.id.video_layout) RelativeLayout vVideoGroup;
    @BindView(R.id.video_player) AspectRatioFrameLayout flVideo;
    @BindView(R.id.image_group_view) RelativeLayout vImageGroup;
    @BindView(R.id.image_main) SimpleDraweeView ivMainImage;
    @BindView(R.id.shining_star_img_for_fanfeed) ImageView ivImageShiningStar;
    @BindView(R.id.video_thumbnail) SimpleDraweeView ivVideoThumbnail;
    @BindView(R.id.video_play_button) ImageView ivVideoPlay;
    @BindView(R.id.shining_star_img_for_fanfeed_video) ImageView ivVideoShiningStar;
    @BindView(R.id.pb_video) ProgressBar pbVideo;
    @BindView(R.id.pb_image) ProgressBar pbImage;
    @BindView(R.id.ivStar) ImageView ivStar;
    @BindView(R.id.tvMyStar) TextView tvMyStar;
    @BindView(R.id.tvStarCount) TextView tvStarCount;
    @BindView(R.id.tvCommentCount) TextView tvCommentCount;
    @BindView(R.id.pb_load_star_board) AVLoadingIndicatorView pbLoadStarBoard;
    @BindView(R.id.see_more_fans_button) ImageView ivSeeStarBoard;
    @BindView(R.id.tvViewComments) TextView tvViewComments;
    @BindView(R.id.translate_text_view) TextView tvTranslate;
    @BindView(R.id.video_translate_loading_progress) ProgressBar pbTranslate;
    /**
     * Three top-fan rows that match ivFanAvatars, ivFanBadges and tvFanStars by index;
     * bindStarBoard fills index n from list entry n.
     */
    @BindViews({R.id.fan_layout_1, R.id.fan_layout_2, R.id.fan_layout_3}) List<View> vStarLayouts;
    @BindViews({R.id.fan_icon_1, R.id.fan_icon_2, R.id.fan_icon_3}) List<ImageView> ivFanAvatars;
    @BindViews({R.id.sub_icon_1, R.id.sub_icon_2, R.id.sub_icon_3}) List<ImageView> ivFanBadges;
    @BindViews({R.id.fan_star_count_1, R.id.fan_star_count_2, R.id.fan_star_count_3}) List<TextView> tvFanStars;

    @BindView(R.id.more_image) ImageView ivMoreButton;
    @BindView(R.id.artist_my_icon) ImageView ivMyAvatar;
    @BindView(R.id.artist_my_badge) ImageView ivMyBadge;
    @BindView(R.id.artist_my_layout) View vMyLayout;
    @BindView(R.id.artist_comment_layout) View vCommentLayout;
    @BindView(R.id.artist_like_layout) View vLikeLayout;
    @BindView(R.id.artist_repost_image) ImageView ivRepostButton;
    @BindView(R.id.image_lock) View vImageLock;
    @BindView(R.id.feed_share_social_image) ImageView ivShare;

    /**
     * Id of the shown post, taken from the intent; every fetch, board load and login refresh uses
     * it, and it must be positive or the activity closes at once.
     */
    long fanFeedId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fanfeed_single);
        setPageName(R.string.FanFeed);
        Intent intent = getIntent();
        // A missing extra gives the default of zero, which the next check rejects.
        fanFeedId = intent.getLongExtra("fanFeedId", 0);
        // Ids of zero or below end the activity before any observer, view binding or EventBus
        // registration happens, so onDestroy sees nothing to unregister.
        if (fanFeedId <= 0) {
            Log.d(TAG, "fanFeedId: " + fanFeedId);
            finish();
            return;
        }
        popupSuperstarExplain = intent.getBooleanExtra("isPopupSuperstarExplain", false);

        // Observing with this activity as owner ties delivery to its lifecycle; onPostUpdated
        // drops updates for posts with other ids.
        SysApplication.getInstance().fanFeedListViewModel.selectedFanFeedLiveData.observe(this, this::onPostUpdated);

        // When the hidden-fans set changes, the three comment rows are rebound so newly hidden
        // fans get masked.
        SysApplication.getInstance().hideFansViewModel.hiddenFans.observe(this, this::refreshComments);

        // May be null if the post is not in the list cache; onResume then fetches it from the API.
        post = SysApplication.getInstance().fanFeedListViewModel.findFanFeedById(fanFeedId);

        // Views are bound here, before any observer callback can touch them, since LiveData only
        // delivers once the activity is started.
        ButterKnife.bind(this);
        // In right-to-left layouts the see-more arrow is turned 180 degrees so it points the
        // reading direction.
        if (SysApplication.getInstance().isRtl()) {
            ivSeeStarBoard.setRotation(180);
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The image area is made square on the smaller screen side, so on a 1080 by 1920 screen
        // both views become 1080 by 1080.
        int minScreenSize = SysApplication.getInstance().getMinScreenSize();
        AppSettings.setViewSize(vImageGroup, minScreenSize, minScreenSize);
        AppSettings.setViewSize(ivMainImage, minScreenSize, minScreenSize);
        imageLoader.displayImage(SysApplication.getInstance().getMyIcon(), ivMyAvatar, avatarOptions);

        // Remote config can hide the star icons and star counts of the three listed fans; the
        // viewer's own count is not affected.
        if (RemoteConfigHolder.config.feed.isHideOtherFansSuperstarNumber) {
            findViewById(R.id.star_1).setVisibility(View.GONE);
            findViewById(R.id.star_2).setVisibility(View.GONE);
            findViewById(R.id.star_3).setVisibility(View.GONE);
            tvFanStars.get(0).setVisibility(View.GONE);
            tvFanStars.get(1).setVisibility(View.GONE);
            tvFanStars.get(2).setVisibility(View.GONE);
        }

        // The check avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void onPostUpdated(FanFeedBean fanFeedBean) {
        // The selected-post feed is shared across screens, so only an update carrying this
        // activity's id replaces the post and rebinds.
        if (fanFeedBean != null && fanFeedBean.postId == fanFeedId) {
            post = fanFeedBean;
            initData();
        }
    }

    /**
     * True creates and shows a fresh dialog only when none is showing, so repeated true calls are
     * no-ops; a single false hides it however many true calls came before.
     */
    private void showLoading(boolean enable) {
        if (enable) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.list_footer_loading));
                loadingDialog.setCanceledOnTouchOutside(false);
                DialogUtil.showDialogSafely(loadingDialog);
            }
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * Requests the superstar list of one post, limited to the app's history limit. On success it
     * stores the list on the post, marks it downloaded and binds the board. On failure it calls
     * itself again while retryCount is below three, so one chain sends at most four requests.
     */
    private void loadFanBoard(final long postId) {
        try {
            ApiManager.getInstance().getPostSuperstars(Collections.singletonList(postId), SysApplication.getInstance().getHistoryLimit(), new ApiCallback() {
                @Override
                public void onSuccess(Object data) {
                    retryCount = 0;
                    List<FanFeedSuperstarList> lists = (List<FanFeedSuperstarList>) data;
                    // The parsed result is a map keyed by post id; if this id is missing, the
                    // board keeps its spinner and the post stays marked as not downloaded.
                    List<SuperStarBean> historyList = FeedUtil.parseSuperstarLists(lists).get(postId);
                    if (historyList != null) {
                        post.superStarList = historyList;
                        post.isDownloadTopFans = true;
                        pbLoadStarBoard.setVisibility(View.GONE);
                        bindStarBoard(post.getSuperStars());
                    }
                }

                @Override
                public void onFailure(Object reason) {
                    if (retryCount < 3) {
                        ++retryCount;
                        loadFanBoard(postId);
                    }
                }
            });
        } catch (Exception e) {
            // Only errors thrown while issuing the request land here; they are logged and no retry
            // is made.
            Log.e(TAG, "getData - Exception: " + e);
        }
    }

    /**
     * Only a missing post triggers a network fetch; a post found in the cache is not reloaded on
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (post == null) {
            fetchPost();
        }
    }

    @Override
    public void onRefresh() {
        fetchPost();
    }

    /**
     * Loads the post by id; a FanFeedPost answer is converted, saved to the shared view model and
     * bound, while any other answer or a failure shows the deleted-post toast and closes the
     * activity.
     */
    private void fetchPost() {
        if (loading) {
            return;
        }

        loading = true;
        // During a swipe refresh the swipe spinner already shows progress, so the dialog is only
        // used for other fetches.
        if (!swipeRefreshLayout.isRefreshing()) {
            showLoading(true);
        }
        ApiManager.getInstance().getFanFeedPost(fanFeedId, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                // Any answer that is not a FanFeedPost is treated as a failure and ends in the
                // deleted-post path below.
                if (data instanceof FanFeedPost) {
                    FanFeedPost post = (FanFeedPost) data;
                    FanFeedSingleActivity.this.post = FeedUtil.toFeedPost(post);
                    // Saving the post also reaches the shared post-updates observer; if that
                    // observer fires for this id, initData runs a second time.
                    SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(FanFeedSingleActivity.this.post);
                    showLoading(false);
                    swipeRefreshLayout.setRefreshing(false);
                    // The flag is cleared before initData, so a refresh started from the rebinding
                    // is not blocked.
                    loading = false;
                    initData();
                } else {
                    onFailure(data);
                }
            }

            @Override
            public void onFailure(Object reason) {
                // A failed fetch also ends the activity, so a post that cannot be loaded is never
                // shown half bound.
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                loading = false;
                ToastUtil.makeToastFromResource(FanFeedSingleActivity.this, R.string.DisplayPostDeletedStatus, Toast.LENGTH_SHORT).show();
                FanFeedSingleActivity.this.finish();
            }
        });
    }

    /**
     * Sizes the thumbnail and loads it with Universal Image Loader; once the bitmap arrives, the
     * size is set again from the bitmap's real dimensions.
     */
    private void showVideoThumbnail(FanFeedBean post) {
        String thumbnail = post.photoThumbnail;
        Log.i(TAG, "showVideoThumbnail - thumbnailUrl: " + thumbnail + ", id: " + post.postId);
        // badgeCount and rankCount serve as a width and height pair to pre-size the thumbnail
        // before its bitmap arrives; both must be non-zero, so a post without them keeps the
        // layout's own size until the load completes.
        if (this.post.badgeCount != 0 && this.post.rankCount != 0) {
            applyAspectHeight(ivVideoThumbnail, this.post.badgeCount, this.post.rankCount);
        }
        ImageLoader.getInstance().displayImage(thumbnail, ivVideoThumbnail, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (ivVideoThumbnail != null) {
                    // The null check covers a completion arriving after the view is gone; the size
                    // is recomputed from the real bitmap, so 1280 by 720 switches to the landscape
                    // height.
                    applyAspectHeight(ivVideoThumbnail, loadedImage.getWidth(), loadedImage.getHeight());
                    ivVideoThumbnail.setImageBitmap(loadedImage);
                }
                // With autoplay on, the progress bar belongs to the video view's loading state and
                // is left for it to hide.
                if (!SysApplication.switchVideoPlayOnStart) {
                    pbVideo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            }
        });
    }

    /**
     * Sets only the height: landscape (width greater than height) gets a fixed 200 dp, anything
     * else the screen width. So 1280 by 720 gives 200 dp, while 720 by 720 or 720 by 1280 gives
     * the full screen width. In the non-landscape case a blur_video sibling found in the same
     * parent gets the same layout params object.
     */
    private static void applyAspectHeight(SimpleDraweeView view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        boolean landscape = width > height;
        int size;
        if (landscape) {
            size = SysApplication.getInstance().dpToPx(200);
            layoutParams.height = size;
        } else {
            size = SysApplication.getInstance().screenWidth;
            layoutParams.height = size;
            ViewParent parent = view.getParent();
            if (parent != null && parent instanceof View) {
                View blurView = ((View) parent).findViewById(R.id.blur_video);
                if (blurView != null) {
                    blurView.setLayoutParams(layoutParams);
                }
            }
        }
        view.setLayoutParams(layoutParams);
    }

    private void bindPostHeader(FanFeedBean post) {
        // Debug details appear only in the test environment: the post id, its type name and, when
        // the post has a video URL, a tap on the type that shows that URL.
        if (SysApplication.getInstance().isTestEnvironment()) {
            tvId.setText(String.valueOf(post.postId));
            tvId.setVisibility(View.VISIBLE);
            tvPostType.setText(post.getTypeName());
            tvPostType.setVisibility(View.VISIBLE);
            String videoUrl = post.getVideoUrl();
            if (!TextUtils.isEmpty(videoUrl)) {
                tvPostType.setOnClickListener(v -> showToast(videoUrl, v));
            }
        }
    }

    /**
     * Uses the application context for the toast; the view argument is not read.
     */
    private static void showToast(String videoUrl, View v) {
        Context context = SysApplication.getInstance();
        ToastUtil.makeToast(context, videoUrl, Toast.LENGTH_LONG).show();
    }

    /**
     * Binds every view from post and is run after each fetch and each matching selected-post
     * update, so it must tolerate running again on the same views.
     */
    private void initData() {
        Log.v(TAG, "initData(): " + post);
        // A null post here means nothing could be found for the id, so the deleted-post message is
        // shown and the activity closes.
        if (post == null) {
            showLoading(false);
            ToastUtil.makeToastFromResource(this, R.string.DisplayPostDeletedStatus, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        bindPostHeader(post);

        // Types 1 and 2 are rendered as video; every other type goes to the image path.
        switch (post.type) {
            case 1:
            case 2:
                vImageGroup.setVisibility(View.GONE);
                vVideoGroup.setVisibility(View.VISIBLE);
                // Both the player frame and the thumbnail get the long-press delete menu, since
                // either can be on top.
                setLongClickMenu(flVideo, post);
                setLongClickMenu(ivVideoThumbnail, post);

                // The app-wide autoplay switch decides between starting the player now and showing
                // the thumbnail with a play button.
                if (SysApplication.switchVideoPlayOnStart) {
                    playVideo();
                } else {
                    ivVideoThumbnail.setVisibility(View.VISIBLE);
                    pbVideo.setVisibility(View.VISIBLE);
                    ivVideoPlay.setVisibility(View.VISIBLE);
                }

                // The thumbnail is loaded in both cases; during autoplay it stays visible until
                // the player reports it is prepared.
                showVideoThumbnail(post);
                break;
            default:
                vVideoGroup.setVisibility(View.GONE);
                showMainImage(post);
                break;
        }

        // Passing null keeps the board spinner visible until loadFanBoard delivers the list.
        bindStarBoard(post.isDownloadTopFans ? post.getSuperStars() : null);
        refreshStars(post.selfSuperstarCount);
        imageLoader.displayImage(FeedUtil.resolveAvatarUrl(false, post.userId, post.userIcon), ivAuthorAvatar, avatarOptions);
        // The age is computed against the current clock, so it is only refreshed when initData
        // runs again.
        tvPostTime.setText(TextFormatUtils.buildTimeAgo(System.currentTimeMillis(), post.createTime, false));
        ivSubscribeBadge.setVisibility(post.isSuperFan ? View.VISIBLE : View.GONE);

        bindContent(post);
        bindComments(post.getTopComments());

        tvStarCount.setText(String.valueOf(post.superstarCount));
        tvCommentCount.setText(String.valueOf(post.engagementCount));

        updateActionButtons(SysApplication.getInstance().isArtistLoggedIn(), post.getSharingLink());

        // The board is fetched only once per post object, since loadFanBoard sets
        // isDownloadTopFans on success.
        if (!post.isDownloadTopFans) {
            loadFanBoard(post.postId);
        }
    }

    /**
     * VideoManager hands out one player view per post id; it is moved into this screen's frame and
     * given the post's video URL and liveChannel as audio URL.
     */
    private void playVideo() {
        VideoManager videoManager = VideoManager.getInstance();
        videoManager.audioUrl = post.liveChannel;
        PlayerVideoView videoView = videoManager.getVideoView(post.postId);
        // A view can have only one parent, and addView throws if it still has one, so it is
        // detached from any earlier screen first.
        ViewGroup parent = (ViewGroup) videoView.getParent();
        if (parent != null) {
            parent.removeView(videoView);
        }
        flVideo.addView(videoView);
        // The loading state keeps the thumbnail and progress bar up until onVideoPrepared clears
        // it.
        videoView.setLoadingState(true, ivVideoThumbnail, pbVideo, flVideo);
        videoView.setVideoURI(Uri.parse(post.getVideoUrl()));

        videoView.setOnPreparedListener(() -> onVideoPrepared(videoView, videoManager));
        videoView.setOnCompletionListener(() -> onVideoCompleted(videoView, videoManager));
        // The error listener returns false for every exception.
        videoView.setOnErrorListener(FanFeedSingleActivity::shouldRetry);
    }

    /**
     * Playback starts muted; audio registration happens only here, and onPause or completion
     * unregisters it.
     */
    private void onVideoPrepared(PlayerVideoView videoView, VideoManager videoManager) {
        videoView.setLoadingState(false, ivVideoThumbnail, pbVideo, flVideo);
        videoView.start();
        videoManager.setMuted(true);
        videoManager.registerAudio();
    }

    /**
     * On completion the player is rewound to the start and audio is released; it is not restarted
     * here.
     */
    private static void onVideoCompleted(PlayerVideoView videoView, VideoManager videoManager) {
        videoView.seekTo(0);
        videoManager.unregisterAudio();
    }

    private static boolean shouldRetry(Exception e) {
        return false;
    }

    /**
     * Shows the author name and the caption, picking one of three cases. An empty caption shows
     * the name alone. A translatable caption gets a translate control and hides the view-comments
     * link. Anything else is plain formatted text.
     */
    private void bindContent(FanFeedBean post) {
        pbTranslate.setVisibility(View.GONE);
        final FanFeedContent content = post.content;
        final String userName = post.userName;
        tvAuthorName.setText(userName);
        Log.i(TAG, post.postId + ", content: " + content);

        // A null content is read as an empty article, so the first branch below handles it without
        // calling getArticle.
        String article = content == null ? "" : content.getArticle();
        // Null content, an empty article, an empty JSON array or the literal one-entry array whose
        // w field is empty all count as no caption; the view-comments link then shows only if top
        // comments exist.
        if (content == null
                || TextUtils.isEmpty(article)
                || article.equals("[]")
                || article.equals("[{\"t\":0,\"w\":\"\"}]")) {
            tvArticle.setText(FeedUtil.buildFormattedText(userName, ""));
            tvTranslate.setVisibility(View.GONE);
            tvViewComments.setVisibility(post.getTopComments().size() > 0 ? View.VISIBLE : View.GONE);
            return;
        }

        FeedTranslator feedTranslator = SysApplication.getInstance().getUserPlatform();
        String locale = content.getLocale();
        // Translation is offered only when the translator accepts this author and locale, and the
        // article is not a second fixed one-entry literal.
        if (feedTranslator.shouldTranslate(post.userId, false, locale, FeedTranslator.TranslateType.FANFEED_POST)
                && !article.equals("[{\"t\":0,\"w\":\"\u2b50\"}]")) {
            tvViewComments.setVisibility(View.GONE);
            // An article wrapped in braces is a JSON macro message that already holds both texts,
            // so the control toggles locally; any other article needs a request to the server
            // first.
            if (article.startsWith("{") && article.endsWith("}")) {
                showMacroMessage(content, userName);
                tvTranslate.setVisibility(View.VISIBLE);
                tvTranslate.setOnClickListener(v -> onTranslateTap(content, userName, v));
            } else {
                tvArticle.setText(F2FUtil.getInstance().buildText(userName, article));
                tvTranslate.setText(R.string.TranslationTap);
                tvTranslate.setVisibility(View.VISIBLE);
                tvTranslate.setOnClickListener(v -> translatePost(post, content, userName, v));
            }
            return;
        }

        tvArticle.setText(F2FUtil.getInstance().buildText(userName, article));
        tvTranslate.setVisibility(View.GONE);
        tvViewComments.setVisibility(post.getTopComments().size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void onTranslateTap(FanFeedContent content, String userName, View v) {
        toggleTranslation(content, userName);
    }

    /**
     * Hides the control, shows progress and requests a translation of the post. A JSON answer
     * becomes the new article and is shown translated; the control returns on both success and
     * failure.
     */
    private void translatePost(FanFeedBean post, FanFeedContent content, String userName, View v) {
        tvTranslate.setVisibility(View.GONE);
        pbTranslate.setVisibility(View.VISIBLE);
        final long postId = post.postId;
        EscapeXApi.translatePost(postId, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data instanceof JSONObject) {
                    // The whole JSON answer replaces the article string, so from now on
                    // bindContent's brace branch and showMacroMessage read it.
                    content.setArticle(data.toString());
                    // If the answer has no translationToggle, optBoolean gives false, the toggle
                    // writes true, and the translated message is shown with the Original label.
                    toggleTranslation(content, userName);
                    // Later taps flip the stored flag locally instead of sending another request.
                    tvTranslate.setOnClickListener(v -> onTranslateTap(content, userName, v));
                }
                // A success that is not JSON leaves the article unchanged and the control still
                // sending a request.
                showTranslateButton();
            }

            @Override
            public void onFailure(Object reason) {
                showTranslateButton();
            }

            private void showTranslateButton() {
                tvTranslate.setVisibility(View.VISIBLE);
                pbTranslate.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Parses the article JSON, logs the tap with the state before the flip ("Translation" while
     * translated), writes the inverted translationToggle back into the content and redraws. A
     * parse failure is logged and nothing changes.
     */
    private void toggleTranslation(FanFeedContent content, String userName) {
        try {
            JSONObject json = new JSONObject(content.getArticle());
            boolean toggle = json.optBoolean("translationToggle");
            SysApplication.getInstance().amplitudeClient.logEvent("FanPostTranslateTap",
                    new EventParams()
                            .setPostIdValue(fanFeedId)
                            .setStatus(toggle ? "Translation" : "Original")
                            .setLanguage(content.getLocale()));
            // The flag is stored inside the article string itself, so it survives rebinding as
            // long as the same content object is reused.
            content.setArticle(json.put("translationToggle", toggle ? false : true).toString());
            showMacroMessage(content, userName);
        } catch (Exception e) {
            Log.e(TAG, "switchTranslate - JSONException: ", e);
        }
    }

    /**
     * Picks translatedMessage or message according to translationToggle, fills it with the
     * macroArguments map parsed by Gson, and sets the control to the opposite action. Parse errors
     * are only logged, leaving the text unchanged.
     */
    private void showMacroMessage(FanFeedContent content, String userName) {
        try {
            JSONObject json = new JSONObject(content.getArticle());
            Map<String, Object> macroArguments = new Gson().fromJson(json.optString("macroArguments"), new TypeToken<HashMap<String, Object>>(){}.getType());
            boolean toggle = json.optBoolean("translationToggle");
            if (toggle) {
                tvArticle.setText(F2FUtil.getInstance().buildMessage(userName, json.optString("translatedMessage"), macroArguments));
                tvTranslate.setText(R.string.OriginalTap);
            } else {
                tvArticle.setText(F2FUtil.getInstance().buildMessage(userName, json.optString("message"), macroArguments));
                tvTranslate.setText(R.string.TranslationTap);
            }
        } catch (Exception e) {
            Log.e(TAG, "showMacroMessage - JSONException: ", e);
        }
    }

    /**
     * Artists see repost and never share; other viewers see share only when the post has a sharing
     * link. Called from initData and again after login, since the role can change.
     */
    public final void updateActionButtons(boolean isArtist, String sharingLink) {
        if (isArtist) {
            ivRepostButton.setVisibility(View.VISIBLE);
            ivShare.setVisibility(View.GONE);
        } else {
            ivRepostButton.setVisibility(View.GONE);
            ivShare.setVisibility(TextUtils.isEmpty(sharingLink) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Loads the photo through Fresco with progressive rendering and tap-to-retry, and wires tap,
     * double-tap, long-press and pinch gestures once the final image is set.
     */
    private void showMainImage(FanFeedBean post) {
        String imageUrl = post.photo;
        // A missing URL or one not starting with "http" hides the whole image group; https passes,
        // since it shares the prefix.
        if (TextUtils.isEmpty(imageUrl) || !imageUrl.startsWith("http")) {
            vImageGroup.setVisibility(View.GONE);
            return;
        }

        // The group's height is set to the screen width, overriding the min-screen square set in
        // onCreate for this dimension.
        ViewGroup.LayoutParams layoutParams = vImageGroup.getLayoutParams();
        layoutParams.height = SysApplication.getInstance().screenWidth;
        vImageGroup.setLayoutParams(layoutParams);

        vImageGroup.setVisibility(View.VISIBLE);
        pbImage.setVisibility(View.VISIBLE);

        setLongClickMenu(vImageGroup, post);

        // Gestures are registered only after the final image is set, so a failed or pending load
        // has no click, double-tap or pinch handling from this builder.
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                if (imageInfo != null) {
                    // The progress bar stays up only for a post with type 1 and state 3; for every
                    // other combination it is hidden.
                    if (post.type != 1 || post.state != 3) {
                        pbImage.setVisibility(View.GONE);
                    }
                    com.gesture.image.GestureImage.ImageLoadBuilder builder = new com.gesture.image.GestureImage.ImageLoadBuilder(FanFeedSingleActivity.this);
                    builder.target = vImageGroup;
                    // A tap opens the comment entry, a double tap shows the image star and boosts,
                    // a long press goes to the delete confirmation, and a pinch start is logged.
                    builder.init()
                            .setOnClickListener(v -> openDetail(post, v))
                            .setOnDoubleTapListener(v -> resetImageState(v))
                            .setOnLongPressListener(v -> onImageLongPress(post, v))
                            .setOnScaleGestureListener(new com.gesture.image.OnScaleGestureListener() {
                                @Override
                                public void onScaleBegin() {
                                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostPinch", new EventParams().setFeedItem(post));
                                }

                                @Override
                                public void onScaleEnd() {
                                }
                            })
                            .register();
                }
            }

            private void openDetail(FanFeedBean post, View v) {
                ActivityNavigator.openFanFeedCommentEntry(FanFeedSingleActivity.this, post, null);
            }

            // Despite the name, this shows the image star and starts a boost through
            // showShiningStar.
            private void resetImageState(View v) {
                showShiningStar(false);
            }

            private void onImageLongPress(FanFeedBean post, View v) {
                confirmDeletePost(post);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                Log.i(TAG, "throwable = " + throwable);
                // On failure the progress bar stays visible; the controller's tap-to-retry lets
                // the user start the load again.
                pbImage.setVisibility(View.VISIBLE);
            }
        };

        try {
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(imageUrl))
                    .setProgressiveRenderingEnabled(true)
                    .build();

            // Passing the old controller lets Fresco reuse it instead of building a new hierarchy
            // on each rebind.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(ivMainImage.getController())
                    .setControllerListener(controllerListener)
                    .setTapToRetryEnabled(true)
                    .setAutoPlayAnimations(true)
                    .build();
            ivMainImage.setController(controller);
        } catch (ClassCastException e) {
            Log.e(TAG, "setMainImage ClassCastException e = " + e);
        }
    }

    /**
     * Shows the viewer's avatar and, for subscribers, the badge next to the own star count.
     */
    private void setHeaderStars(String url) {
        imageLoader.displayImage(url, ivMyAvatar, avatarOptions);
        ivMyBadge.setVisibility(SysApplication.getInstance().isSubscribed() ? View.VISIBLE : View.GONE);
    }

    /**
     * Negative counts are clamped, so -2 shows as 0 with the unlike icon; any positive count shows
     * the superstar icon.
     */
    private void setMyStarCount(int count) {
        if (count < 0) {
            count = 0;
        }
        tvMyStar.setText(TextFormatUtils.formatCount(count));
        ivStar.setImageResource(count > 0 ? R.drawable.superstar : R.drawable.notzz_unlike);
    }

    /**
     * Refreshes avatar, badge and count together; called from initData and after login with the
     * fetched count.
     */
    public final void refreshStars(int count) {
        setHeaderStars(SysApplication.getInstance().getMyIcon());
        setMyStarCount(count);
    }

    /**
     * Keeps two parallel lists, labels for the dialog and string ids for dispatch, so the index
     * passed back by the dialog selects both.
     */
    private void addMenuItem(List<Integer> stringIdList, List<String> items, int titleId) {
        items.add(getString(titleId));
        stringIdList.add(titleId);
    }

    /**
     * Builds the options from the viewer's role. Any post with a link gets copy. Artists get share
     * (with a link), delete and block. The post's author gets delete; other viewers get hide and
     * report. So a fan viewing their own post that has a link sees copy and delete.
     */
    private void showMoreMenu(FanFeedBean post) {
        List<Integer> stringIdList = new ArrayList<>();
        List<String> items = new ArrayList<>();
        if (!TextUtils.isEmpty(post.getSharingLink())) {
            addMenuItem(stringIdList, items, R.string.CopyPostLink);
        }

        if (SysApplication.getInstance().isArtistLoggedIn()) {
            if (!TextUtils.isEmpty(post.getSharingLink())) {
                addMenuItem(stringIdList, items, R.string.PostActionMoreSharePost);
            }
            addMenuItem(stringIdList, items, R.string.PostActionMoreDeletePost);
            addMenuItem(stringIdList, items, R.string.PostActionMoreBlockThisUser);
        } else {
            if (post.userId == SysApplication.userId) {
                addMenuItem(stringIdList, items, R.string.PostActionMoreDeletePost);
            } else {
                addMenuItem(stringIdList, items, R.string.PostActionMoreHidePost);
                addMenuItem(stringIdList, items, R.string.PostActionMoreReportPost);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setItems(items.toArray(new CharSequence[items.size()]), (DialogInterface dialog, int which) -> {
            Log.d(TAG, "item: " + items.get(which));
            EventParams eventParams = new EventParams()
                    .setPostId(post.postId)
                    .setType(post.getContentType())
                    .setUserId(post.userId);

            // Dispatch uses the string id instead of the row index, so the order of options can
            // change without breaking the actions.
            switch (stringIdList.get(which)) {
                // Block asks for a reason: the spam or abusive label is sent as the report text. A
                // success removes the post from the shared list, shows the deleted toast and
                // closes the screen.
                case R.string.PostActionMoreBlockThisUser:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("block"));
                    final String spam = getString(R.string.feed_block_spam);
                    final String abusive = getString(R.string.feed_block_abusive);
                    DialogUtil.showTwoButtonDialog(FanFeedSingleActivity.this, getString(R.string.feed_block_message), spam, abusive, new DialogUtil.TwoButtonListener() {
                        @Override
                        public void onLeftClick() {
                            showLoading(true);
                            ApiManager.getInstance().reportPost(post.postId, spam, new ApiCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    SysApplication.getInstance().fanFeedListViewModel.removeFanFeed(FanFeedSingleActivity.this.post);
                                    Context context = SysApplication.getInstance();
                                    ToastUtil.makeToastFromResource(context, R.string.DeletedSuccessFully, Toast.LENGTH_SHORT).show();
                                    showLoading(false);
                                    FanFeedSingleActivity.this.finish();
                                }

                                @Override
                                public void onFailure(Object reason) {
                                    showLoading(false);
                                }
                            });
                        }

                        @Override
                        public void onRightClick() {
                            showLoading(true);
                            ApiManager.getInstance().reportPost(post.postId, abusive, new ApiCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    SysApplication.getInstance().fanFeedListViewModel.removeFanFeed(FanFeedSingleActivity.this.post);
                                    Context context = SysApplication.getInstance();
                                    ToastUtil.makeToastFromResource(context, R.string.DeletedSuccessFully, Toast.LENGTH_SHORT).show();
                                    showLoading(false);
                                    FanFeedSingleActivity.this.finish();
                                }

                                @Override
                                public void onFailure(Object reason) {
                                    showLoading(false);
                                }
                            });
                        }
                    });
                    break;
                case R.string.PostActionMoreDeletePost:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("delete"));
                    confirmDeletePost(post);
                    break;
                // Hide confirms first: the left button only closes the dialog, and the right calls
                // hidePost. A success removes the post from the shared list and closes without a
                // toast.
                case R.string.PostActionMoreHidePost:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("hide"));
                    DialogUtil.showTwoButtonDialogDefault(
                            this,
                            getString(R.string.HidePostDBTitle),
                            getString(R.string.HidePostDBBody),
                            getString(R.string.cancel),
                            getString(R.string.HidePostDBHide),
                            new DialogUtil.TwoButtonListener() {
                                @Override
                                public void onLeftClick() {
                                }

                                @Override
                                public void onRightClick() {
                                    showLoading(true);
                                    ApiManager.getInstance().hidePost(post.postId, new ApiCallback() {
                                        @Override
                                        public void onSuccess(Object data) {
                                            SysApplication.getInstance().fanFeedListViewModel.removeFanFeed(FanFeedSingleActivity.this.post);
                                            showLoading(false);
                                            FanFeedSingleActivity.this.finish();
                                        }

                                        @Override
                                        public void onFailure(Object reason) {
                                            showLoading(false);
                                        }
                                    });
                                }
                            });
                    break;
                // Report only logs the tap and shows a toast; no request is made here.
                case R.string.PostActionMoreReportPost:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("report"));
                    ToastUtil.makeToastFromResource(FanFeedSingleActivity.this, R.string.Comment_Report_Toast_Text, Toast.LENGTH_SHORT).show();
                    break;
                case R.string.CopyPostLink:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("copy"));
                    // The clipboard service is checked by type before use, so a missing service
                    // skips the copy and its toast.
                    Object systemService = getSystemService(Context.CLIPBOARD_SERVICE);
                    if (systemService instanceof ClipboardManager) {
                        ClipboardManager clipboard = (ClipboardManager) systemService;
                        ClipData clip = ClipData.newPlainText("Copy link", post.getSharingLink());
                        clipboard.setPrimaryClip(clip);
                        ToastUtil.makeToastFromResource(FanFeedSingleActivity.this, R.string.CopyPostLinkToast, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.string.PostActionMoreSharePost:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("share"));
                    FeedUtil.shareText(this, post.getSharingLink());
                    break;
                default:
                    break;
            }
            // The sheet is dismissed after every option, including those that open a second
            // dialog.
            dialog.dismiss();
        });
        AlertDialog materialDialog = builder.create();
        materialDialog.setCanceledOnTouchOutside(true);
        DialogUtil.showDialogSafely(materialDialog);
    }

    /**
     * Only an artist or the post's author gets the delete dialog; for anyone else the call does
     * nothing. A confirmed delete removes the post from the shared list, shows the deleted toast
     * and closes the screen; a failure only hides the loading dialog.
     */
    final void confirmDeletePost(FanFeedBean post) {
        if (SysApplication.getInstance().isArtistLoggedIn() || post.userId == SysApplication.userId) {
            DialogUtil.showTwoButtonDialogDefault(
                    this,
                    getString(R.string.DeletePostDBTitle),
                    getString(R.string.DeletePostDBBody),
                    getString(R.string.cancel),
                    getString(R.string.DeletePostDBDelete),
                    new DialogUtil.TwoButtonListener() {
                        @Override
                        public void onLeftClick() {
                        }

                        @Override
                        public void onRightClick() {
                            showLoading(true);
                            ApiManager.getInstance().deletePost(post.postId, new ApiCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    SysApplication.getInstance().fanFeedListViewModel.removeFanFeed(FanFeedSingleActivity.this.post);
                                    Context context = SysApplication.getInstance();
                                    ToastUtil.makeToastFromResource(context, R.string.DeletedSuccessFully, Toast.LENGTH_SHORT).show();
                                    showLoading(false);
                                    FanFeedSingleActivity.this.finish();
                                }

                                @Override
                                public void onFailure(Object reason) {
                                    showLoading(false);
                                }
                            });

                        }
                    });
        }
    }

    /**
     * Drops a leading comment whose id is zero from the passed list itself. It then fills the rows
     * in reverse: with two comments, the third row gets comment 0, the second row gets comment 1,
     * and the first row is hidden.
     */
    private void bindComments(List<FanFeedComment> commentList) {
        if (commentList != null && commentList.size() > 0 && commentList.get(0).getCommentId() == 0) {
            commentList.remove(0);
        }

        int size = commentList != null ? commentList.size() : 0;
        bindComment(vComments.get(2), ivCommentStickers.get(2), size > 0 ? commentList.get(0) : null);
        bindComment(vComments.get(1), ivCommentStickers.get(1), size > 1 ? commentList.get(1) : null);
        bindComment(vComments.get(0), ivCommentStickers.get(0), size > 2 ? commentList.get(2) : null);
    }

    /**
     * Hides the row for a missing comment or user, masks comments from hidden fans, and otherwise
     * renders text (type 0) or a sticker (type 4).
     */
    private void bindComment(TextView tvCommentText, ImageView ivCommentSticker, FanFeedComment comment) {
        if (comment == null) {
            tvCommentText.setVisibility(View.GONE);
            ivCommentSticker.setVisibility(View.GONE);
            return;
        }

        FanFeedUser user = comment.getUser();
        if (user == null) {
            tvCommentText.setVisibility(View.GONE);
            ivCommentSticker.setVisibility(View.GONE);
            return;
        }

        // A hidden fan's comment keeps the name but shows a fixed marker instead of its content,
        // and its sticker is hidden.
        if (blockedUserIds.contains(user.getMemberAppProfileId())) {
            ivCommentSticker.setVisibility(View.GONE);
            tvCommentText.setText(FeedUtil.buildFormattedText(user.getDisplayName(), "\uD83D\uDEAB"));
            tvCommentText.setVisibility(View.VISIBLE);
            return;
        }

        // The displayed name comes from FeedUtil, using the artist flag and profile id; the raw
        // display name is only used for hidden fans.
        String visibleName = FeedUtil.resolveDisplayName(user.getIsArtist(), user.getMemberAppProfileId(), user.getDisplayName());
        FanFeedContent content = comment.getContent();
        // Types other than 0 and 4 set no new text, so the row keeps whatever text it had and is
        // still made visible below.
        switch (content.getType()) {
            case 0:
                ivCommentSticker.setVisibility(View.GONE);
                CharSequence contentText = F2FUtil.getInstance().buildTextWithInput(visibleName, content.getArticle(), null);
                tvCommentText.setText(contentText);
                break;
            case 4:
                tvCommentText.setText(FeedUtil.buildFormattedText(visibleName, null));

                try {
                    JSONObject json = new JSONObject(content.getMetadata());
                    // The sticker's photo field from the metadata JSON is turned into an image URL
                    // before loading.
                    String stickerUrl = StickerAssetUtil.resolveStickerImageUrl(json.optString("photo"));
                    imageLoader.displayImage(stickerUrl, ivCommentSticker, commentImageOptions);
                    ivCommentSticker.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Bad metadata leaves the row with the name only, and the sticker's earlier
                    // visibility is left unchanged.
                    Log.v(TAG, "setComment - JSONException: " + e);
                }
                break;
        }
        tvCommentText.setVisibility(View.VISIBLE);
    }

    /**
     * The boost explanation is opened on the first focus gain, when the window can host a popup;
     * the flag is cleared first, so later focus changes do not reopen it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && popupSuperstarExplain) {
            popupSuperstarExplain = false;
            openBoostPicker();
        }
    }

    /**
     * Null means the board is not loaded yet and keeps the spinner; an empty list hides the
     * spinner, the see-more arrow and all three rows. Up to three entries are shown, and extra
     * entries are ignored.
     */
    public final void bindStarBoard(List<SuperStarBean> list) {
        int size = list == null ? 0 : list.size();
        pbLoadStarBoard.setVisibility(list == null ? View.VISIBLE : View.GONE);
        ivSeeStarBoard.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        bindFan(vStarLayouts.get(0), ivFanAvatars.get(0), ivFanBadges.get(0), tvFanStars.get(0), size > 0 ? list.get(0) : null);
        bindFan(vStarLayouts.get(1), ivFanAvatars.get(1), ivFanBadges.get(1), tvFanStars.get(1), size > 1 ? list.get(1) : null);
        bindFan(vStarLayouts.get(2), ivFanAvatars.get(2), ivFanBadges.get(2), tvFanStars.get(2), size > 2 ? list.get(2) : null);
    }

    /**
     * An entry that is absent hides its row; otherwise it shows avatar, formatted star count and
     * badge.
     */
    private void bindFan(View v, ImageView ivIcon, ImageView ivBadge, TextView tvSuperstar, SuperStarBean superStar) {
        if (superStar == null) {
            v.setVisibility(View.GONE);
            return;
        }

        String userIcon = superStar.getUserIcon();
        long userId = superStar.userId;
        // For the viewer's own entry the current local avatar is used; the positive check keeps an
        // id of zero from matching.
        if (userId > 0 && userId == SysApplication.userId) {
            userIcon = SysApplication.getInstance().getMyIcon();
        }

        imageLoader.displayImage(userIcon, ivIcon, avatarOptions);
        tvSuperstar.setText(TextFormatUtils.formatCount(superStar.starCount));

        // The badge follows canSeeFanFeed for the fan's super-fan flag and id.
        ivBadge.setVisibility(FeedUtil.canSeeFanFeed(superStar.isSuperFan, superStar.userId) ? View.VISIBLE : View.GONE);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Clicks are ignored until a post is loaded, since every branch reads it.
     */
    @OnClick({R.id.video_thumbnail, R.id.video_layout, R.id.image_group_view, R.id.caption, R.id.notzz_edit_comment_layout, R.id.tvViewComments,
            R.id.fan_layout_1, R.id.fan_layout_2, R.id.fan_layout_3, R.id.see_more_fans_button,
            R.id.my_star_layout, R.id.notzz_like_layout, R.id.notzz_artist_icon, R.id.notzz_comment_layout,
            R.id.more_image, R.id.artist_repost_image, R.id.feed_share_social_image})
    public void onClick(View v) {
        if (post == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.caption:
            case R.id.notzz_edit_comment_layout:
            case R.id.notzz_comment_layout:
            case R.id.tvViewComments:
                // All comment-related targets open the comment entry with zoomVideoToSmall set.
                ActivityNavigator.openFanFeedCommentEntry(FanFeedSingleActivity.this, post, new ParamMap().putParam("zoomVideoToSmall", true));
                break;
            case R.id.feed_share_social_image:
                String link = post.getSharingLink();
                if (!TextUtils.isEmpty(link)) {
                    FeedUtil.shareText(this, link);
                }
                break;
            case R.id.video_layout:
            case R.id.video_thumbnail:
            case R.id.image_group_view:
                // video_layout and video_thumbnail count as video here and use the video star view.
                boolean isVideo = v.getId() == R.id.video_layout || v.getId() == R.id.video_thumbnail;
                // A second tap before the delay runs out counts as a double tap.
                if (tapPending) {
                    tapPending = false;
                    if (SysApplication.isLogin) {
                        showShiningStar(isVideo);
                    } else {
                        pendingLoginAction = () -> deferShiningStar(isVideo);
                        ActivityNavigator.requireLogin(this, ApiManager.LoginType2.TYPE_FANFEED, null);
                    }
                } else {
                    // The delay of 250 decides single versus double: if no second tap clears the
                    // flag first, handleDelayedTap opens the comments.
                    tapPending = true;
                    new DelayTask(this::handleDelayedTap).execute(250);
                }
                break;
            case R.id.notzz_like_layout:
            case R.id.my_star_layout:
            case R.id.notzz_artist_icon:
                // Star buttons and the author avatar all start a boost, or defer it until login.
                if (SysApplication.isLogin) {
                    boostPost();
                } else {
                    pendingLoginAction = () -> boostPost();
                    ActivityNavigator.requireLogin(this, ApiManager.LoginType2.TYPE_FANFEED, null);
                }
                break;
            case R.id.fan_layout_1:
                // Each fan row opens the comment entry with that fan as a mention; the rows are
                // only visible when bindFan had an entry at that index.
                SuperStarBean topFan = post.getSuperStars().get(0);
                ActivityNavigator.openFanFeedCommentEntry(FanFeedSingleActivity.this, post, new ParamMap().putParam("mentionUserId", topFan.userId).putParam("mentionName", topFan.getUserName()));
                break;
            case R.id.fan_layout_2:
                SuperStarBean topFan2 = post.getSuperStars().get(1);
                ActivityNavigator.openFanFeedCommentEntry(FanFeedSingleActivity.this, post, new ParamMap().putParam("mentionUserId", topFan2.userId).putParam("mentionName", topFan2.getUserName()));
                break;
            case R.id.fan_layout_3:
                SuperStarBean topFan3 = post.getSuperStars().get(2);
                ActivityNavigator.openFanFeedCommentEntry(FanFeedSingleActivity.this, post, new ParamMap().putParam("mentionUserId", topFan3.userId).putParam("mentionName", topFan3.getUserName()));
                break;
            case R.id.see_more_fans_button:
                ActivityNavigator.openStarBoardFromFanFeed(FanFeedSingleActivity.this, post);
                break;
            case R.id.more_image:
                if (SysApplication.isLogin) {
                    showMoreMenu(post);
                } else {
                    pendingLoginAction = this::openMoreMenu;
                    ActivityNavigator.requireLogin(this, ApiManager.LoginType2.TYPE_FANFEED, null);
                }
                break;
            case R.id.artist_repost_image:
                SysApplication.getInstance().amplitudeClient.logEvent("FanPostRepostTap", new EventParams().setPostId(fanFeedId).addParam("type", post.getContentType()));
                // Repost is handed straight to requireLogin as its third argument instead of being
                // stored in pendingLoginAction.
                ActivityNavigator.requireLogin(this, ApiManager.LoginType2.TYPE_FANFEED, this::repost);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the upload screen for reposting, passing this post's id and its author's id and name.
     */
    private void repost() {
        FeedUtil.openUploadActivity(this, fanFeedId, post.userId, post.userName);
    }

    /**
     * Reads post when it runs, so a post rebound during login is the one used.
     */
    private void openMoreMenu() {
        showMoreMenu(post);
    }

    private void deferShiningStar(boolean isVideo) {
        showShiningStar(isVideo);
    }

    /**
     * Runs when the tap delay ends; if a second tap has already consumed the flag, nothing
     * happens.
     */
    private void handleDelayedTap() {
        if (tapPending) {
            tapPending = false;
            ActivityNavigator.openFanFeedCommentEntry(FanFeedSingleActivity.this, post, null);
        }
    }

    /**
     * Shows the video or image star overlay, schedules its hiding after a delay of 1000, and
     * starts a boost.
     */
    private void showShiningStar(boolean isVideo) {
        View view = isVideo ? ivVideoShiningStar : ivImageShiningStar;
        view.setVisibility(View.VISIBLE);
        new DelayTask(() -> onLeftHeaderClicked(view)).execute(1000);
        boostPost();
    }

    /**
     * Hides the given overlay; despite the name, its only use here is the delayed star hiding.
     */
    private static void onLeftHeaderClicked(View v) {
        v.setVisibility(View.GONE);
    }

    /**
     * Only the first star goes straight to the boost API; a viewer who has already given stars to
     * this post gets the options popup.
     */
    private void boostPost() {
        if (post == null) {
            return;
        }

        int stars = post.selfSuperstarCount;
        if (stars == 0) {
            // The cached star entry is reset to zero and the manager is asked for one star. On
            // success the counts are re-read from post and shown, then the explanation (first
            // like) or the options popup opens.
            FanFeedBoostManager.getInstance().callBoostApi(getStarEntry(post.postId, 0), 1, new ActionListener() {
                @Override
                public void onStatusChanged(int status) {
                    tvStarCount.setText(String.valueOf(post.superstarCount));
                    bindStarBoard(post.getSuperStars());
                    setMyStarCount(post.selfSuperstarCount);
                    if (SysApplication.getInstance().isFirstLike()) {
                        openBoostPicker();
                    } else {
                        showBoostPopup();
                    }
                    showLoading(false);
                }

                @Override
                public void onEvent(BoostEvent event, HashMap<String, Object> userData) {
                    switch (event) {
                        case onCallApiStart:
                            showLoading(true);
                            break;
                        case onFail:
                            // onFail has no break, so it falls through to onCancel and the loading
                            // dialog is hidden on every failure. The popup is shown for a no-credit
                            // failure.
                            if (userData != null && userData.containsKey("isNoCredit")) {
                                showBoostPopup();
                            }
                        case onCancel:
                            showLoading(false);
                            break;
                        case onReleaseLongPress:
                        case onClick:
                            break;
                    }
                }
            });
        } else {
            showBoostPopup();
        }
    }

    /**
     * Long press on the media opens the delete confirmation, or defers it until login; returning
     * true consumes the press so no click follows.
     */
    private void setLongClickMenu(View v, FanFeedBean post) {
        v.setOnLongClickListener(view -> {
            if (SysApplication.isLogin) {
                confirmDeletePost(post);
            } else {
                pendingLoginAction = () -> confirmDelete(post);
                ActivityNavigator.requireLogin(FanFeedSingleActivity.this, ApiManager.LoginType2.TYPE_FANFEED, null);
            }
            return true;
        });
    }

    /**
     * Used as a deferred login action, so it confirms with the post captured when the long press
     * happened.
     */
    private void confirmDelete(FanFeedBean post) {
        confirmDeletePost(post);
    }

    @Override
    public void onPause() {
        // Audio is released whenever the screen leaves the foreground, before the superclass
        // pause.
        final VideoManager videoManager = VideoManager.getInstance();
        if (videoManager != null) {
            videoManager.unregisterAudio();
        }
        super.onPause();
    }

    /**
     * Returns the viewer's cached star entry for this post, keyed by 1, post id and user id. On a
     * miss it builds one from the viewer's profile and stores it. starCount is overwritten on
     * every call, so the cached object always carries the last count passed in.
     */
    private static SuperStarBean getStarEntry(long postId, int superStar) {
        SuperStarBean superStarBean = SysApplication.getInstance().getFeedCacheItem(1, postId, SysApplication.userId);
        if (superStarBean == null) {
            superStarBean = new SuperStarBean();
            superStarBean.postId = postId;
            superStarBean.userId = SysApplication.userId;
            superStarBean = superStarBean.loadMyProfile();
            SysApplication.getInstance().putFeedCacheItem(1, postId, SysApplication.userId, superStarBean);
        }
        superStarBean.starCount = superStar;
        return superStarBean;
    }

    /**
     * Clears the first-like flag so later first boosts use the options popup, then opens the
     * explanation, whose header click opens the options.
     */
    final void openBoostPicker() {
        SysApplication.getInstance().clearFirstLike();
        FeedUtil.createBoostExplainPopup(this, this::onCreditHeaderClicked);
    }

    /**
     * The clicked view is not used; any header click leads to the boost options.
     */
    private void onCreditHeaderClicked(View ignored) {
        showBoostPopup();
    }

    /**
     * Builds or reuses the options popup and binds three buttons through the boost manager: boost
     * to first place, quick step, and a general add. Each success rebinds counts and reopens this
     * popup.
     */
    final void showBoostPopup() {
        if (post == null) {
            return;
        }

        if (boostPopup == null || !boostPopup.isShowing()) {
            boostPopup = FeedUtil.createBoostOptionPopup(this);
        }

        // The boost-to-first count comes from the top fan entry, the viewer's id and current
        // stars; zero or less passes a null listener for that button.
        int starCount = post.selfSuperstarCount;
        SuperStarBean topFan = FeedUtil.firstEntryOf(post);
        int maxCount = FeedUtil.calcBoostTop1Stars(topFan, SysApplication.userId, starCount);

        // A quick step of zero or less also passes a null listener for the quick button.
        int quickStep = FeedUtil.getBoostStep();
        FanFeedBoostManager.getInstance().bindPopupButtons(this,
                getStarEntry(post.postId, starCount),
                boostPopup,
                maxCount,
                maxCount <= 0 ? null : new ActionListener() {
                    @Override
                    public void onStatusChanged(int status) {
                        tvStarCount.setText(String.valueOf(post.superstarCount));
                        bindStarBoard(post.getSuperStars());
                        setMyStarCount(post.selfSuperstarCount);
                        showBoostPopup();
                        ToastUtil.makeToastFromResource(FanFeedSingleActivity.this, R.string.boost_completed_to_first, Toast.LENGTH_SHORT).show();
                        showLoading(false);
                    }

                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> userData) {
                        switch (event) {
                            case onFail:
                                if (userData != null && userData.containsKey("isNoCredit")) {
                                    showBoostPopup();
                                }
                            case onCancel:
                                showLoading(false);
                                break;
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FanPostBoostMenuItemTap", userData);
                                showLoading(true);
                                break;
                            default:
                                break;
                        }
                    }
                },
                quickStep,
                quickStep <= 0 ? null : new ActionListener() {
                    @Override
                    public void onStatusChanged(int status) {
                        tvStarCount.setText(String.valueOf(post.superstarCount));
                        bindStarBoard(post.getSuperStars());
                        setMyStarCount(post.selfSuperstarCount);
                        showBoostPopup();
                        ToastUtil.makeToastFromResource(FanFeedSingleActivity.this, R.string.boost_completed, Toast.LENGTH_SHORT).show();
                        showLoading(false);
                    }

                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> userData) {
                        switch (event) {
                            case onFail:
                                if (userData != null && userData.containsKey("isNoCredit")) {
                                    showBoostPopup();
                                }
                            case onCancel:
                                showLoading(false);
                                break;
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FanPostBoostMenuItemTap", userData);
                                showLoading(true);
                                break;
                            default:
                                break;
                        }
                    }
                },
                new ActionListener() {
                    @Override
                    public void onStatusChanged(int status) {
                        tvStarCount.setText(String.valueOf(post.superstarCount));
                        bindStarBoard(post.getSuperStars());
                        setMyStarCount(post.selfSuperstarCount);
                        showBoostPopup();
                        // status carries the number of stars added: 1 gives the add-one toast,
                        // while 5 fills boost_completed_add_N with "5" and the currency name.
                        if (status == 1) {
                            ToastUtil.makeToastFromResource(FanFeedSingleActivity.this, R.string.boost_completed_add_one, Toast.LENGTH_SHORT).show();
                        } else {
                            ToastUtil.makeToast(FanFeedSingleActivity.this, String.format(getString(R.string.boost_completed_add_N), String.valueOf(status), getString(R.string.CurrencySuperstar)), Toast.LENGTH_SHORT).show();
                        }
                        showLoading(false);
                    }

                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> userData) {
                        // Here onCallApiStart and onClick reach the showLoading call after the
                        // switch. onFail falls into onCancel and hides the dialog. A released long
                        // press is only logged, and other events return without touching the
                        // dialog.
                        switch (event) {
                            case onCallApiStart:
                                break;
                            case onFail:
                                if (userData != null && userData.containsKey("isNoCredit")) {
                                    showBoostPopup();
                                }
                            case onCancel:
                                showLoading(false);
                                return;
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FanPostBoostMenuItemTap", userData);
                                break;
                            case onReleaseLongPress:
                                SysApplication.getInstance().amplitudeClient.logEvent("FanPostBoostMenuItemPress", userData);
                                return;
                            default:
                                return;
                        }
                        showLoading(true);
                    }
                });
        // The popup is placed at the bottom of the window's decor view on every call.
        boostPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Delivered on the main thread, so views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionWrapper wrapper) {
        switch (wrapper.action) {
            case loginSuccess:
                // With no post loaded, nothing is refreshed and any pending action waits for a
                // later login event.
                if (post != null) {
                    SysApplication.getInstance().sendNotifyEnable(true);
                    ApiManager apiManager = ApiManager.getInstance();
                    long postId = fanFeedId;
                    long userId = SysApplication.userId;
                    ApiCallback callback = new ApiCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            // The viewer's stars default to zero when this post or the viewer is
                            // missing from the answer.
                            int myStars = 0;
                            List<FanFeedSuperstarList> starLists = (List<FanFeedSuperstarList>) data;
                            for (FanFeedSuperstarList starList : starLists) {
                                if (starList.getPostId() == fanFeedId) {
                                    for (FanFeedSuperstar item : starList.getSuperstarList()) {
                                        if (item.getMemberAppProfileId() == SysApplication.userId) {
                                            myStars = item.getSuperstar();
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            post.selfSuperstarCount = myStars;
                            refreshStars(myStars);
                            updateActionButtons(SysApplication.getInstance().isArtistLoggedIn(), post.getSharingLink());
                            SysApplication.getInstance().sendNotifyEnable(false);
                            // The deferred action runs only after stars and buttons reflect the
                            // signed-in user, and is cleared so it runs once; a failed refresh
                            // keeps it.
                            if (pendingLoginAction != null) {
                                pendingLoginAction.loginSuccess();
                                pendingLoginAction = null;
                            }
                        }

                        @Override
                        public void onFailure(Object reason) {
                            SysApplication.getInstance().sendNotifyEnable(false);
                        }
                    };
                    // Both ids must be positive; otherwise no request is sent and the pending
                    // action stays stored.
                    if (postId > 0 && userId > 0) {
                        // Entries are keyed as a quoted "postId-userId" pair.
                        apiManager.getFanFeedClient().getSuperstarsPerUser(Collections.singletonList("\"" + postId + "-" + userId + "\""), callback);
                    }
                }
                break;
            // A failed login drops the deferred action so it cannot run after a later, unrelated
            // login.
            case loginFail:
                pendingLoginAction = null;
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses the popup and dialog so they do not outlive the window, and unregisters from
     * EventBus.
     */
    @Override
    public void onDestroy() {
        if (boostPopup != null) {
            boostPopup.dismiss();
            boostPopup = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * The delivered set is ignored; bindComments reads blockedUserIds and the post's current top
     * comments.
     */
    private void refreshComments(Set<Long> ignored) {
        if (post != null) {
            bindComments(post.getTopComments());
        }
    }
}
