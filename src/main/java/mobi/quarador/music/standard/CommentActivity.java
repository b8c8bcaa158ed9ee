/*
 * Shows one feed post's comments: the post comes from the shared feed view model, or is fetched by
 * the postId extra. The screen has the list, an input bar, a sticker panel, boost controls and,
 * for video and live posts, an inline player that shrinks, grows and goes fullscreen. Updates
 * arrive through the selectedPost observer (onPostLoaded), which can re-run initState and rebuild
 * the adapter lists. loadInitialComments replaces post.topComments and the superstars,
 * loadMoreComments prepends older pages, and postComment adds the user's comment. EventBus events,
 * registered in onResume and unregistered in onDestroy, adjust zoom, boost counts, stub size and
 * scrolling.
 */
package mobi.quarador.music.standard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.refresh.LoadMoreRecyclerView;
import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.ApiException;
import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedGetCommentsResponse;
import io.swagger.client.feed.model.FeedGetPostResponse;
import io.swagger.client.feed.model.FeedPost;
import io.swagger.client.feed.model.FeedPostMe;
import io.swagger.client.feed.model.FeedStarUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.escapexAPI.CommentType;
import mobi.quarador.music.escapexAPI.CommentUploadTask;
import mobi.quarador.music.content.PermissionHelper;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.articon.ArticonPanel;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.event.BoostChangeEvent;
import mobi.quarador.music.standard.event.CheckEvent;
import mobi.quarador.music.standard.event.DoneEvent;
import mobi.quarador.music.standard.event.PointEvent;
import mobi.quarador.music.standard.mainView.adapter.CommentAdapter;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.ForegroundTracker;
import mobi.quarador.music.standard.util.TextLineUtil;
import mobi.quarador.music.standard.util.TouchAreaUtils;
import mobi.quarador.music.standard.util.cooldown.CoolDownManager;
import mobi.quarador.music.standard.util.extendobject.CustomLinearLayoutManager;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.util.listener.EndlessScrollListener;
import mobi.quarador.music.standard.video.PlayerVideoView;
import mobi.quarador.music.standard.video.VideoManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommentActivity extends HeaderBaseActivity {

    /**
     * Static, so the value is shared by every instance of this screen. True stops
     * loadMoreComments; it is set from the size of each server page (more than 20 means another
     * page exists).
     */
    public static boolean isListComplete;
    @BindView(R.id.comment_editText)
    public EditText editText;
    /**
     * Both cursors hold the message field of the last non-empty comments and star-users responses
     * in loadInitialComments.
     */
    public String commentsCursor;
    public String starUsersCursor;
    /**
     * Read in onBackPressed: when true, the result intent carries isBoostChange so the caller can
     * refresh.
     */
    public boolean boostChanged;
    /** Set when this screen posts a comment; the next post update may open the boost dialog. */
    private boolean commentPosted;
    @BindView(R.id.main_cover_layout)
    RelativeLayout mainCoverLayout;
    @BindView(R.id.header_layout)
    ViewGroup header;
    @BindView(R.id.comment_swipelayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.comment_my_star_count)
    TextView myStarCountView;
    @BindView(R.id.rootLayout)
    FrameLayout rootLayout;
    @BindView(R.id.root_view)
    RelativeLayout rootViewLayout;
    @BindView(R.id.comment_recyclerview)
    LoadMoreRecyclerView recyclerView;
    @BindView(R.id.articon_button)
    ImageView articonButton;
    @BindView(R.id.boost_button)
    ImageView boostButton;
    @BindView(R.id.zoom_switch)
    ImageView zoomSwitch;
    @BindView(R.id.send_button)
    ImageView sendButton;
    @BindView(R.id.comment_video_layout)
    AspectRatioFrameLayout videoLayout;
    @BindView(R.id.video_stub)
    View videoStub;

    @BindView(R.id.comment_layout)
    ConstraintLayout vFooterInput;

    @BindView(R.id.vCommentFooter)
    View vCommentFooter;

    /**
     * True while the video is shown shrunk; it hides the zoom switch and control bar and keeps the
     * screen in portrait.
     */
    private boolean isSmallVideo;
    /**
     * Read from the zoomVideoToSmall intent extra in setupViews; it makes prepareVideo shrink the
     * video and stops playVideo from starting or unmuting it. onStop clears it.
     */
    private boolean zoomVideoToSmall;
    private boolean isVideoPost;
    /**
     * Guards onVideoPrepared so auto-play happens only on the first prepare; onPostLoaded clears
     * it before re-initialising.
     */
    private boolean isVideoPrepared;
    /**
     * Makes onWindowFocusChanged attach the video only on the first focus gain; onPostLoaded
     * clears it to force a re-attach.
     */
    private boolean windowFocusHandled;
    /**
     * Captured in onPause from the player and used by prepareVideo to resume playback only if the
     * video was playing before.
     */
    private boolean wasVideoPlaying;
    private boolean isFullscreen;
    /**
     * Set when the video became ready while the app was in the background; onResume consumes it
     * and starts playback.
     */
    private boolean pendingPlay;
    /**
     * Counts player errors so onVideoError logs only the first three.
     */
    private int errorCount;
    private ProgressDialog progressDialog;
    ArticonPanel stickerPanel;
    /**
     * When true, onResume repopulates the sticker panel and clears the flag; only possible once
     * the panel exists.
     */
    private boolean stickerPending;
    /**
     * Id of a user to reply to, from the mentionUserId extra; 0 means no mention. refreshComments
     * resets it.
     */
    private long mentionUserId;
    private String mentionName;
    private Handler handler;
    private SuperStarBean mySuperstar;
    /**
     * Holds the video size from before fullscreen. A height of 0 means nothing was saved, and
     * setFullscreen(false) then leaves the current size alone.
     */
    private FrameLayout.LayoutParams savedVideoLayoutParams;

    PlayerVideoView videoView;

    private boolean isInitRunning;
    private boolean isRefreshing;
    private boolean isLoadingMore;
    /**
     * Built at construction with this activity; CheckEvent toggles its scrollEnabled flag.
     */
    private CustomLinearLayoutManager layoutManager =
            new CustomLinearLayoutManager(this);

    CommentAdapter adapter;
    private long postId;
    FeedPostBean post;
    /**
     * True when the post was already in the view model and initState ran in onCreate; it stops the
     * first onPostLoaded delivery from initialising a second time.
     */
    private boolean isAwaitingPost = false;

    PopupWindow boostPopup;


    /**
     * Portrait videos stay locked to portrait, while any other video lets the sensor rotate the
     * screen, which can trigger fullscreen through onConfigurationChanged.
     */
    private void applyOrientation() {
        boolean portrait = VideoManager.getInstance().isPortrait();
        setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * One Runnable instance is kept so removeCallbacks can cancel the exact runnable that was
     * posted.
     */
    private Runnable orientationRunnable = this::applyOrientation;

    /**
     * Keeps at most one dialog: a second show(true) while one exists does nothing, and none is
     * created once the activity is finishing. Dismissal nulls the field so the next show creates a
     * fresh dialog.
     */
    public final void showProgressDialog(boolean show) {
        if (show) {
            if (progressDialog == null && !isFinishing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.list_footer_loading));
                progressDialog.setCanceledOnTouchOutside(false);
                DialogUtil.showDialogSafely(progressDialog);
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.notzz_comment_list);

        final Intent intent = getIntent();
        // -1 marks a missing extra; it is rejected below only when the view model has no post for
        // it.
        postId = intent.getLongExtra("postId", -1);

        // Observers are registered before the lookup, so a post fetched below reaches
        // onPostLoaded, which runs initState for it.
        SysApplication.getInstance().feedPostsViewModel.selectedPost.observe(this, this::onPostLoaded);
        SysApplication.getInstance().hideFansViewModel.hiddenFans.observe(this, this::onSetUpdated);

        post = SysApplication.getInstance().feedPostsViewModel.findPost(postId);
        if (post == null) {
            showProgressDialog(true);
            if (postId == -1) {
                ToastUtil.makeToastFromResource(this, R.string.post_not_exist, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Fetch path: on success the post is published with selectPost, and the selectedPost
            // observer then builds the screen. A non-FeedGetPostResponse answer goes through
            // onFailure, which toasts and closes the screen.
            ApiManager.getInstance().getPost(postId, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    if (response instanceof FeedGetPostResponse) {
                        FeedGetPostResponse model = (FeedGetPostResponse) response;
                        FeedPost value = model.getData();
                        FeedPostBean postBean = new FeedPostBean(value);
                        showProgressDialog(false);
                        SysApplication.getInstance().feedPostsViewModel.selectPost(postBean);
                    } else {
                        onFailure(response);
                    }
                }

                @Override
                public void onFailure(Object error) {
                    showProgressDialog(false);
                    ToastUtil.makeToastFromResource(CommentActivity.this, R.string.post_not_exist, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } else {
            // The post is already known, so the screen is built now and the first observer
            // delivery only refreshes it.
            isAwaitingPost = true;
            initState();
        }
        SysApplication.getInstance();
    }

    /**
     * Resets per-post state and builds the views. It runs from onCreate when the post is cached,
     * or from onPostLoaded when the post arrives or is re-delivered.
     */
    private void initState() {
        isListComplete = false;
        isFullscreen = false;
        errorCount = 0;
        savedVideoLayoutParams = new FrameLayout.LayoutParams(0, 0);

        handler = new Handler();
        setupViews();

        // setupViews has just read zoomVideoToSmall from the intent, so this must come after it: a
        // video opened shrunk is not treated as previously playing.
        wasVideoPlaying = !zoomVideoToSmall;

        if (SysApplication.getInstance().hasPendingCommentOpen()) {
            SysApplication.getInstance().setPendingCommentOpen(false);
        }
    }

    @Override
    public void onStop() {
        // Cleared so a later prepareVideo after returning does not shrink the video again.
        zoomVideoToSmall = false;
        VideoManager.getInstance().isVideoPrepared = false;
        super.onStop();
    }

    /**
     * Every tap or focus on the input logs the event and shrinks the video to give the list and
     * keyboard room.
     */
    private void trackCommentInputTap() {
        SysApplication.getInstance().amplitudeClient.logEvent("CommentInputTap", new EventParams().setPostId(post.getPostId()));
        minimizeVideo();
    }

    private void onEditTextClick(View view) {
        trackCommentInputTap();
    }

    private void onEditTextFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            trackCommentInputTap();
        }
    }

    /**
     * A change in the list's bottom edge, such as the keyboard opening or closing, scrolls to the
     * last item; skipped while a scroll from scheduleScrollToPosition is still pending.
     */
    private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom != oldBottom && !isPendingScroll) {
            scheduleScrollToPosition(-1);
        }
    }

    /**
     * Bound as the list's loading listener: it resets boost target, mention and paging offset,
     * then reloads from the first page. isRefreshing is set even while an initial load runs, so
     * that load's finishRequest ends the loading indicator.
     */
    private void refreshComments() {
        isRefreshing = true;
        if (!isInitRunning) {
            setBoostTarget(-1, 0, -1);
            CommentActivity.isListComplete = true;
            mentionUserId = 0;
            commentOffset = 0;
            // The button is reset from post.getMe(); a null me shows 0.
            updateBoostCount(post.getMe() != null ? (int) post.getMe().getBoosted() : 0);
            loadInitialComments();
        }
    }

    private void onZoomSwitchClick(View view) {
        toggleVideoZoom(true);
    }

    /**
     * Binds views (ButterKnife.bind must come before any view field is used), wires input, list
     * and boost listeners, and, for video posts, points VideoManager at this post's player.
     */
    private void setupViews() {
        SysApplication.getInstance();
        ButterKnife.bind(this);

        if (SysApplication.getInstance().isRtl()) {
            // The send arrow is mirrored for right-to-left layouts.
            sendButton.setRotation(180);
        }

        setPageName(R.string.comment);

        videoLayout.setVisibility(View.VISIBLE);

        //下拉刷新
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        editText.setTypeface(SysApplication.appTypeface, Typeface.NORMAL);
        editText.setHint(R.string.comment_hint);
        editText.setOnClickListener(this::onEditTextClick);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the sticker button; any text swaps it for the send button.
                if (s.length() == 0) {
                    sendButton.setVisibility(View.GONE);
                    articonButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    articonButton.setVisibility(View.GONE);
                }

                // Truncate any text after the 7th newline character
                if (TextLineUtil.countLineSeparators(s) > 7) {
                    // Editing the Editable here re-enters this watcher, which then finds at most 7
                    // separators and stops. If the change just inserted is exactly one line
                    // separator, only that is deleted; a larger insert such as a paste is cut from
                    // the index TextLineUtil gives for the 7th newline to the end.
                    int pos = TextLineUtil.indexOfNthNewline(s.toString(), 7);
                    if (pos != -1) {
                        int end = start + count;
                        if (s.subSequence(start, end).toString()
                                .equals(System.getProperty("line.separator"))) {
                            editText.getText().delete(start, end);
                        } else {
                            editText.getText().delete(pos, s.length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setOnFocusChangeListener(this::onEditTextFocusChanged);

        final Intent intent = getIntent();
        if (intent != null) {
            mentionUserId = intent.getLongExtra("mentionUserId", 0);
            mentionName = intent.getStringExtra("mentionName");
            zoomVideoToSmall = intent.getBooleanExtra("zoomVideoToSmall", false);
        }

        isVideoPost = post.getPostType() == FeedPost.PostTypeEnum.VIDEO
                      || post.getPostType() == FeedPost.PostTypeEnum.LIVE;

        // Set true before the first load so scroll-down paging stays off until loadInitialComments
        // reports a page of more than 20.
        CommentActivity.isListComplete = true;

        // Merge the cached top comments
        mergeTopComments();
        // The load is asynchronous, so its callback checks adapter for null; the adapter is
        // created right after this call.
        loadInitialComments();
        adapter = new CommentAdapter(this);
        // Pulling down loads older comments; the list's own loading listener does a full reload
        // instead.
        mSwipeRefreshLayout.setOnRefreshListener(this::loadMoreComments);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnLayoutChangeListener(this::onLayoutChanged);
        recyclerView.setOnLoadingListener(this::refreshComments);

        recyclerView.addEndlessScrollListener(new EndlessScrollListener() {
            @Override
            public void onScrollUp() {
                SysApplication.getInstance().amplitudeClient.logEvent("CommentSwipe", new EventParams().setPostId(post.getPostId())
                        .setVote(EventParams.VoteDirection.up));
            }

            @Override
            public void onScrollDown() {
                SysApplication.getInstance().amplitudeClient.logEvent("CommentSwipe", new EventParams().setPostId(post.getPostId())
                        .setVote(EventParams.VoteDirection.down));
                // Scrolling down near the top (first visible item below 10) fetches the next older
                // page, unless the list is complete.
                if (!isListComplete) {
                    if (layoutManager.findFirstVisibleItemPosition() < 10) {
                        loadMoreComments();
                    }
                }
            }
        });

        initStickerPanel();
        OfficialImages.Loader.showStickerIcon(this, articonButton);
        // The first tap runs a one-time setup that swaps in onArticonClick.
        articonButton.setOnClickListener(this::onArticonFirstClick);

        // Non-artist users are limited to 500 characters.
        if (!SysApplication.getInstance().isArtistFlag()) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(500);
            editText.setFilters(filterArray);
        }
        sendButton.setOnClickListener(this::onSendClick);
        F2FUtil.getInstance().attachTo(this, editText);

        TouchAreaUtils.expandTouchAreaDp(sendButton, 20, 10, 20, 10, this);
        TouchAreaUtils.expandTouchAreaDp(articonButton, 20, 10, 20, 10, this);

        // The boost button gets a much wider touch area than send and sticker, 200 dp on one side.
        TouchAreaUtils.expandTouchAreaDp(boostButton, 200, 10, 20, 10, this);
        setupBoostButton();

        zoomSwitch.setOnClickListener(this::onZoomSwitchClick);

        if (isVideoPost) {
            // The cover URL goes to VideoManager and feedId -1 detaches it from any feed item; the
            // player starts muted until playVideo unmutes it.
            VideoManager.getInstance().videoUrl = post.getCoverUrl();
            VideoManager.getInstance().feedId = -1L;

            videoView = VideoManager.getInstance().getVideoView(post.getPostId());
            if (!TextUtils.isEmpty(post.getVideoUrl())) {
                videoView.setVideoURI(Uri.parse(post.getVideoUrl()));
            }


            VideoManager.getInstance().setMuted(true);
            VideoManager.getInstance().activity = this;

            if (VideoManager.getInstance().isPortrait()) {
                videoView.setScaleType(ScaleType.CENTER_CROP);
            }

        } else {
            // Non-video posts pause any video VideoManager was playing.
            VideoManager.getInstance().pauseVideo();
        }

        SysApplication.getInstance();
    }

    /**
     * Does nothing for posts without video. Going fullscreen saves the current size into
     * savedVideoLayoutParams, fills the parent and hides the zoom switch and input bar; leaving
     * restores the saved size only when one was saved (height not 0).
     */
    public final void setFullscreen(boolean fullscreen) {
        if (!isVideoPost) {
            return;
        }
        isFullscreen = fullscreen;

        final ViewGroup.LayoutParams params = videoLayout.getLayoutParams();

        if (isFullscreen) {
            VideoManager.getInstance().setFullscreenIconState(true);

            savedVideoLayoutParams.width = params.width;
            savedVideoLayoutParams.height = params.height;

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            zoomSwitch.setVisibility(View.GONE);
            vFooterInput.setVisibility(View.GONE);

        } else // Full screen -> original
        {
            VideoManager.getInstance().setFullscreenIconState(false);

            if (savedVideoLayoutParams.height != 0) {
                params.width = savedVideoLayoutParams.width;
                params.height = savedVideoLayoutParams.height;
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            zoomSwitch.setVisibility(isSmallVideo ? View.GONE : View.VISIBLE);
            vFooterInput.setVisibility(View.VISIBLE);
        }

        // Make sure height is sane
        if (params.height > 0 && params.height < 8) {
            params.height = SysApplication.getInstance().dpToPx(200);
        }
        videoLayout.setLayoutParams(params);

        // Size video stub the same as video
        final ViewGroup.LayoutParams stubParams = videoStub.getLayoutParams();

        // The stub reserves the video's space in the layout, so it gets the same size as the
        // player.
        stubParams.width = params.width;
        stubParams.height = params.height;
        videoStub.setLayoutParams(stubParams);

        header.setVisibility(View.GONE);
        mainCoverLayout.invalidate();

        VideoManager.getInstance().exoView.updateLayout();
    }

    public final void cancelOrientationChange() {
        handler.removeCallbacks(orientationRunnable);
    }

    /**
     * Cancels any pending orientation change and posts applyOrientation 3 seconds later, so only
     * the latest call takes effect.
     */
    public final void scheduleOrientationChange() {
        handler.removeCallbacks(orientationRunnable);
        handler.postDelayed(orientationRunnable, 3000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape
        isFullscreen = false;
        // Landscape turns on fullscreen only for a non-portrait video that is not shrunk; portrait
        // always leaves fullscreen.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!VideoManager.getInstance().isPortrait() && !isSmallVideo) {
                isFullscreen = true;
                setFullscreen(true);
            }
        } else  // Portrait
        {
            setFullscreen(false);
        }

        // A shrunk video keeps the screen locked to portrait, and any scheduled unlock is dropped.
        if (isSmallVideo) {
            cancelOrientationChange();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void onVideoPrepared() {
        // Auto-play happens only when the app-wide switch is on and this is the first prepare; in
        // the background the start is deferred through pendingPlay.
        if (SysApplication.switchVideoPlayOnStart && !isVideoPrepared) {
            if (ForegroundTracker.instance.checkForegroundState()) {
                playVideo();
            } else {
                pendingPlay = true;
            }
        }
        isVideoPrepared = true;
    }

    private void onVideoCompletion() {
        // restart then pause leaves the video at its start, paused. In landscape, requesting
        // portrait lets onConfigurationChanged leave fullscreen; in portrait it is left directly.
        // The orientation unlock is then rescheduled.
        videoView.restart();
        videoView.pause();
        VideoManager.getInstance().unregisterAudio();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setFullscreen(false);
        }
        VideoManager.getInstance().fullscreen = false;
        scheduleOrientationChange();
    }

    private boolean onVideoError(Exception e) {
        // errorCount is compared before it increments, so errors 1 to 3 (counts 0, 1, 2) are
        // logged and later ones are not. Returning false leaves error handling to the player.
        if (errorCount++ < 3) {
            Log.e("CommentActivity", "getVideoView - onError");
        }
        return false;
    }

    /**
     * Runs after the player is attached, and again from onResume. It does nothing without a video
     * URL, leaves fullscreen, shrinks if the intent asked for it, and resumes playback only if it
     * was playing before the pause and is already prepared.
     */
    final void prepareVideo() {
        if (TextUtils.isEmpty(post.getVideoUrl())) {
            return;
        }

        setFullscreen(false);

        if (zoomVideoToSmall && !isSmallVideo) {
            minimizeVideo();
        }

        VideoManager.getInstance().setControlBarVisible(!isSmallVideo);

        if (wasVideoPlaying && isVideoPrepared && !videoView.isPlaying()
            && SysApplication.switchVideoPlayOnStart) {
            playVideo();
        }
    }

    /**
     * With zoomVideoToSmall set, the view is not started and stays muted, but VideoManager.play()
     * is still called; the control bar shows only for a full-size video.
     */
    private void playVideo() {
        VideoManager.getInstance().setControlBarVisible(!zoomVideoToSmall && !isSmallVideo);

        if (!zoomVideoToSmall) {
            videoView.start();
            VideoManager.getInstance().setMuted(false);
        }
        VideoManager.getInstance().play();
    }

    private void minimizeVideo() {
        new StringBuilder("minimizeVideo - isSmallVideo: ").append(isSmallVideo);

        // Only shrinks: a video that is already small is left as it is.
        if (!isSmallVideo) {
            toggleVideoZoom(false);
        }
    }

    private void initStickerPanel() {
        stickerPanel = new ArticonPanel(rootLayout, this);
        stickerPanel.watchKeyboard();
    }

    private void resetArticonIcon() {
        articonButton.setImageResource(R.drawable.sticker_icon);
    }

    /**
     * The sticker's file name is the comment content; the keyboard is hidden first and the
     * cooldown check can block the post.
     */
    private void onStickerSelected(File file) {
        hideKeyboard();

        final String patternName = file.getName();
        boolean shouldPost = CoolDownManager.getInstance().isCommentAllowed(
                patternName, this, editText, articonButton, sendButton);
        if (shouldPost) {
            if (isVideoPost) {
                SysApplication.getInstance().amplitudeClient.logEvent(
                        "VideoEngagement", new EventParams().addParam("action", "emoji"));
            }
            postComment(post.getPostId(), patternName, CommentType.Articon, null);
        }
    }

    /**
     * A second tap while the panel shows closes it. Otherwise, if the panel reports isOpened it is
     * shown directly; if not, the input is focused, the panel waits until ready and the keyboard
     * is requested. Both branches switch the icon to the keyboard icon, which resetArticonIcon
     * reverts on dismiss.
     */
    private void onArticonClick(View view) {
        if (stickerPanel.isShowing()) {
            stickerPanel.dismiss();
            return;
        }
        SysApplication.getInstance().amplitudeClient.logEvent("CommentInputStickerTap");

        if (stickerPanel.isOpened) {
            stickerPanel.showPanel();
            articonButton.setImageResource(R.drawable.keyboard_icon);
        } else {
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();

            stickerPanel.showWhenReady();
            Object systemService = getSystemService(INPUT_METHOD_SERVICE);
            if (systemService instanceof InputMethodManager) {
                InputMethodManager inputMethodManager = (InputMethodManager) systemService;
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
            articonButton.setImageResource(R.drawable.keyboard_icon);
            minimizeVideo();
        }
    }

    /**
     * Touching the input closes the sticker panel; returning false lets the touch still reach the
     * EditText for the cursor and keyboard.
     */
    private boolean onSetUpdatedTouch(View view, MotionEvent event) {
        if (stickerPanel != null) {
            stickerPanel.dismiss();
        }
        return false;
    }

    /**
     * Scales the video about its top corner (right edge, or left in right-to-left layouts).
     * Shrinking goes from scale 1 at (0, 0) to 0.4 at (-10, 10); growing runs the reverse. The
     * stub is hidden at once when shrinking so the list takes the space, and shown only when
     * growing ends.
     */
    private void animateVideoZoom(boolean zoomToSmall) {
        float fromX = 0, toX = -10, fromY = 10, toY, fromScale = 0.4f, toScale;
        videoLayout.setPivotX(SysApplication.getInstance().isRtl() ? 0 : videoLayout.getWidth());
        videoLayout.setPivotY(0);

        if (zoomToSmall) {
            // A small video intercepts touches, hides the control bar and forces portrait;
            // restoring reverses this and schedules the orientation unlock.
            isSmallVideo = true;
            zoomSwitch.setVisibility(View.GONE);
            VideoManager.getInstance().interceptTouches = true;
            VideoManager.getInstance().setControlBarVisible(false);

            cancelOrientationChange();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            toY = 10;
            fromScale = 1;
            fromY = 0;
            toScale = 0.4f;
        } else {
            isSmallVideo = false;
            zoomSwitch.setVisibility(View.VISIBLE);
            VideoManager.getInstance().interceptTouches = false;
            VideoManager.getInstance().setControlBarVisible(true);

            scheduleOrientationChange();

            toY = 0;
            fromX = -10;
            toX = 0;
            toScale = 1;
        }

        zoomAnimator = new AnimatorSet();
        zoomAnimator.play(ObjectAnimator.ofFloat(videoLayout, View.X, fromX, toX))
                .with(ObjectAnimator.ofFloat(videoLayout, View.Y, fromY, toY))
                .with(ObjectAnimator.ofFloat(videoLayout, View.SCALE_X, fromScale, toScale))
                .with(ObjectAnimator.ofFloat(videoLayout, View.SCALE_Y, fromScale, toScale));
        zoomAnimator.setDuration(300);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());

        // zoomAnimator is nulled on end and on cancel, so it refers only to an animation in
        // progress.
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                zoomAnimator = null;
                if (!zoomToSmall) {
                    videoStub.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                zoomAnimator = null;
            }
        });

        zoomAnimator.start();

        if (zoomToSmall) {
            videoStub.setVisibility(View.GONE);
        }

        zoomSwitch.setVisibility(zoomToSmall ? View.GONE : View.VISIBLE);
    }

    private AnimatorSet zoomAnimator;

    private static void trackZoomToggle(boolean toSmall, long postId) {
        new StringBuilder("doZoomToggleTracking - toSmall: ").append(toSmall).append(", postId: ").append(postId);

        final EventParams params = new EventParams();
        params.addParam("postid", String.valueOf(postId));
        params.addParam("to", toSmall ? "small" : "original");
        SysApplication.getInstance().amplitudeClient.logEvent("CommentVideoToggleTap", params);
    }

    /**
     * Direction is the opposite of the current state; non-video posts are ignored. track decides
     * whether the tap is logged.
     */
    private void toggleVideoZoom(boolean track) {
        if (!isVideoPost) {
            return;
        }
        boolean toSmall = !isSmallVideo;
        if (track) {
            trackZoomToggle(toSmall, post.getPostId());
        }
        animateVideoZoom(toSmall);
    }

    /**
     * Back is handled in layers: an open tagging layout closes first, then fullscreen video
     * returns to portrait, then a selected comment is scrolled to and unhighlighted after 200 ms.
     * Only when none of these applies does the screen close.
     */
    @Override
    public void onBackPressed() {

        RelativeLayout tagging_layout = findViewById(R.id.tagging_layout);
        if (tagging_layout.isShown()) {
            tagging_layout.setVisibility(View.GONE);
            return;
        }

        if (isVideoPost && isFullscreen) {
            setFullscreen(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            VideoManager.getInstance().fullscreen = false;

            scheduleOrientationChange();
        } else if (adapter != null && adapter.selectedPosition != -1) {
            scheduleScrollToPosition(adapter.selectedPosition);

            if (handler == null) {
                handler = new Handler();
            }
            setBoostTarget(-1, 0, -1);
            handler.postDelayed(this::resetCommentAdapter, 200);
        } else {
            super.onBackPressed();
            hideKeyboard();

            // When boosts changed, the launching intent is set as a RESULT_OK result with
            // isBoostChange.
            if (boostChanged) {
                final Intent intent = getIntent();
                intent.putExtra("isBoostChange", boostChanged);
                setResult(RESULT_OK, intent);
            }

            if (isVideoPost) {
                overridePendingTransition(0, R.anim.slide_out_right);
            }
        }
    }

    private void resetCommentAdapter() {
        adapter.clearHighlight();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Skipped until the post exists. It logs the page view, restores visibility for the video or
     * non-video layout, re-attaches a prepared, paused video, registers for EventBus once, and
     * starts any deferred playback.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (post == null) {
            return;
        }

        if (stickerPending) {
            if (stickerPanel != null) {
                stickerPending = false;
                stickerPanel.populate();
            }
        }
        Intent intent = getIntent();
        EventParams.TrafficSource trafficSource = EventParams.TrafficSource.organic;

        if (intent != null && intent.hasExtra("source")) {
            String source = intent.getStringExtra("source");
            if (EventParams.TrafficSource.deeplink.toString().equals(source)) {
                trafficSource = EventParams.TrafficSource.deeplink;
            } else if (EventParams.TrafficSource.activity.toString().equals(source)) {
                trafficSource = EventParams.TrafficSource.activity;
            }
            // The source extra is removed after the first read, so later resumes log the view as
            // organic.
            intent.removeExtra("source");
        }

        SysApplication.getInstance().amplitudeClient.logEvent("CommentPV",
                new EventParams().setPostSource(post.getPostId(), trafficSource));

        header.setVisibility(isVideoPost ? View.GONE : View.VISIBLE);
        videoStub.setVisibility(isVideoPost && !isSmallVideo ? View.VISIBLE : View.GONE);
        zoomSwitch.setVisibility(isVideoPost && !isSmallVideo ? View.VISIBLE : View.GONE);

        // A shrunk video keeps intercepting touches and keeps portrait.
        VideoManager.getInstance().interceptTouches = isSmallVideo;
        if (VideoManager.getInstance().interceptTouches) {
            cancelOrientationChange();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (adapter != null) {
            adapter.refreshUserTags();
        }

        if (isVideoPost && isVideoPrepared && videoView != null && !videoView.isPlaying()) {
            VideoManager.getInstance().attachControls(true);
            VideoManager.getInstance().requestAudioFocus();
            prepareVideo();
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (pendingPlay) {
            pendingPlay = false;
            playVideo();
        }
    }

    /**
     * Saves the list back into the post before leaving: adapter comments and superstar last
     * comments that have a real id and a creation time are collected, contains() drops repeats,
     * and they are sorted oldest first. The post is republished through selectPost, and for video
     * posts the playing state is saved and the player paused.
     */
    @Override
    public void onPause() {
        if (post == null) {
            super.onPause();
            return;
        }

        List<FeedComment> updated = new ArrayList<>();

        if (adapter != null) {
            for (FeedComment topComment : adapter.comments) {
                if (topComment.getCommentId() != 0 && topComment.getCreatedAt() != null) {
                    updated.add(topComment);
                }
            }
            for (SuperStarBean item : adapter.replies) {
                if (item.lastComment != null && item.lastComment.getCommentId() != 0 && item.lastComment.getCreatedAt() != null
                    && !updated.contains(item.lastComment)) {
                    updated.add(item.lastComment);
                }
            }
            Collections.sort(updated, CommentActivity::compareByCreatedAt);

            post.getTopComments().clear();
            post.setTopComments(updated);
        }
        SysApplication.getInstance().feedPostsViewModel.selectPost(post);

        if (isVideoPost) {
            PlayerVideoView video = VideoManager.getInstance().videoView;
            if (video != null) {
                wasVideoPlaying = video.isPlaying();
                video.pause();
            }
            VideoManager.getInstance().attachControls(false);
            VideoManager.getInstance().abandonAudioFocus(this);
        }

        F2FUtil.getInstance().cancelSearch();
        if (VideoManager.getInstance() != null)
            VideoManager.getInstance().unregisterAudio();

        super.onPause();
    }
    /**
     * Ascending by creation time, with a null time counting as 0 ms so undated comments sort
     * first. Example: 2000 ms against 1000 ms returns 1.
     */
    private static int compareByCreatedAt(FeedComment c1, FeedComment c2) {
        long s1 = (c1.getCreatedAt() == null ? 0 : c1.getCreatedAt().getMillis());
        long s2 = (c2.getCreatedAt() == null ? 0 : c2.getCreatedAt().getMillis());
        return s1 > s2 ? 1 : s1 < s2 ? -1 : 0;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // A pending scroll is cleared 300 ms after focus returns, letting layout changes scroll to
        // the bottom again.
        if (isPendingScroll && hasFocus) {
            handler.postDelayed(this::resetPendingScroll, 300);
        }
        if (post == null) {
            return;
        }

        // Runs once per initialisation: it attaches the player and sets the orientation policy.
        if (hasFocus && !windowFocusHandled) {
            windowFocusHandled = true;

            if (isVideoPost) {
                if (videoView != null) {
                    VideoManager.getInstance().attachControls(true);
                    VideoManager.getInstance().requestAudioFocus();

                    final ViewGroup container = videoLayout;
                    final ViewGroup parent = (ViewGroup) videoView.getParent();
                    // A View can have only one parent, and addView throws if it already has one,
                    // so the player is detached from any other container first.
                    if (parent == null || parent != container) {
                        if (parent != null) {
                            parent.removeView(videoView);
                        }
                        container.addView(videoView);
                    }

                    // Callbacks are set and prepareVideo runs on the first layout pass after
                    // attaching; the listener removes itself so this happens once.
                    videoView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    videoView.setOnPreparedListener(CommentActivity.this::onVideoPrepared);
                                    videoView.setOnCompletionListener(CommentActivity.this::onVideoCompletion);
                                    videoView.setOnErrorListener(CommentActivity.this::onVideoError);

                                    CommentActivity.this.prepareVideo();
                                }
                            });
                }

                if (videoView == null) {
                    videoLayout.setVisibility(View.GONE);
                    zoomSwitch.setVisibility(View.GONE);
                } else {
                    if (VideoManager.getInstance() != null) {
                        if (VideoManager.getInstance().isPortrait())
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        scheduleOrientationChange();
                    }
                }
            } else {
                videoLayout.setVisibility(View.GONE);
            }
        }
    }

    private void resetPendingScroll() {
        isPendingScroll = false;
    }

    /**
     * Offset of the next page for getComments; each loaded page advances it by 20, and
     * refreshComments resets it to 0.
     */
    int commentOffset = 0;
    public boolean isPendingScroll = false;
    /**
     * -1 means no comment is targeted for boosting. postComment sets it for a non-artist's new
     * comment, and onPostLoaded then rebuilds the lists and scrolls to it.
     */
    public long boostCommentId = -1;
    public long boostUserId = 0;
    public int boostPosition = 0;

    public final void setBoostTarget(long commentId, int position, long userId) {
        boostCommentId = commentId;
        boostPosition = position;
        boostUserId = userId;
    }

    /**
     * Posted to the list's queue so it runs after pending layout; nothing happens before the list
     * and adapter exist.
     */
    public final void scheduleScrollToPosition(int position) {
        if (recyclerView != null && adapter != null) {
            recyclerView.post(() -> scrollToCommentPosition(position));
        }
    }

    private void scrollToCommentPosition(final int position) {
        // Check if position is out of bounds
        final int last = adapter.getItemCount() - 1;
        int pos = position >= 0 && position <= last ? position : last;

        recyclerView.scrollToPosition(pos);
        // The follow-up uses the original position, 100 ms later, after the jump has been laid
        // out.
        recyclerView.postDelayed(() -> scrollBoostOptionIntoView(position), 100);
    }

    private void scrollBoostOptionIntoView(int position) {
        // Acts only when no item is completely visible. It then scrolls by the amount the item's
        // boost option layout reaches below the top of the comment footer. Example: boost layout
        // top 900 and height 120, footer top 960, scrolls by 60.
        boolean visible = layoutManager.findLastCompletelyVisibleItemPosition() != -1;
        if (!visible) {
            View view = layoutManager.findViewByPosition(position);
            if (view == null || vCommentFooter == null) {
                return;
            }
            View boostLayout = view.findViewById(R.id.vBoostOptionLayout);
            if (boostLayout != null) {
                int[] viewLocation = new int[2];
                boostLayout.getLocationInWindow(viewLocation);

                int[] inputViewLocation = new int[2];
                vCommentFooter.getLocationInWindow(inputViewLocation);

                recyclerView.scrollBy(0, viewLocation[1] + boostLayout.getHeight() - inputViewLocation[1]);
            }
        }
    }

    private void hideKeyboard() {
        final View focusedView = getCurrentFocus();
        if (focusedView != null) {
            Object systemService = getSystemService(INPUT_METHOD_SERVICE);
            if (systemService instanceof InputMethodManager) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) systemService;
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Needs a logged-in user (checkLoginState may prompt) and a positive post id. Success updates
     * counts and comment lists and republishes the post, which reaches onPostLoaded. An error
     * restores a text comment into an empty input, since onSendClick has already cleared it.
     */
    private void postComment(long postId, final String content, CommentType commentType, String m) {
        if (!SysApplication.getInstance().checkLoginState(true)) {
            return;
        }
        if (postId <= 0) {
            return;
        }
        showProgressDialog(true);

        CommentUploadTask task = new CommentUploadTask(postId, commentType, content, new CommentUploadTask.UploadCallback() {
            @Override
            public void onSuccess(FeedComment comment) {
                CoolDownManager.getInstance().recordComment(content);

                post.getTopComments().add(comment);
                post.setCommentCount(post.getCommentCount() + 1);
                post.setEngagementCount(post.getEngagementCount() + 1);

                if (!comment.getAuthor().getArtist()) {
                    long userId = comment.getAuthor().getUserId();
                    // Only a non-artist's comment becomes the boost target, at position 0 with its
                    // author's id.
                    setBoostTarget(comment.getCommentId(), 0, userId);
                }
                // An artist comment simply joins topComments. A non-artist comment replaces the
                // user's superstar lastComment, and the previous last comment (if it has a real
                // id) is moved into topComments so it stays visible.
                List<FeedComment> boostComments = post.topComments;
                if (comment.getAuthor().getArtist()) {
                    boostComments.add(comment);
                } else {
                    SuperStarBean boostItem = getMySuperstar();
                    FeedComment lastComment = boostItem.lastComment;
                    if (lastComment == null) {
                        boostItem.setLastComment(comment);
                        // The user joins the superstars only while fewer than 20 are listed,
                        // ranked after the last one. Example: 5 superstars gives rank 6.
                        if (post.getSuperStars().size() < 20) {
                            boostItem.rank = post.getSuperStars().size() + 1;
                            post.getSuperStars().add(boostItem);
                        }
                    } else {
                        // The replaced last comment stays listed if it has a real id and is not
                        // already in topComments.
                        if (!containsComment(lastComment.getCommentId()) && lastComment.getCommentId() != 0) {
                            boostComments.add(lastComment);
                        }
                        boostItem.setLastComment(comment);
                    }

                    if (!containsComment(comment.getCommentId())) {
                        boostComments.add(comment);
                    }
                }
                showProgressDialog(false);
                commentPosted = true;
                SysApplication.getInstance().feedPostsViewModel.selectPost(post);
            }

            @Override
            public void onError(String errorText) {
                showProgressDialog(false);
                Log.e("CommentActivity", "onFailed: " + errorText);
                if (commentType == CommentType.Message && editText.getText().length() == 0) {
                    editText.setText(content);
                }
                if (!TextUtils.isEmpty(errorText)) {
                    ToastUtil.makeToast(CommentActivity.this, errorText, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBlocked() {
                showProgressDialog(false);
                DialogUtil.showSimpleDialog(CommentActivity.this,
                        getString(R.string.feed_block_notify), getString(R.string.ok), null);
            }
        });
        task.execute(m);
    }

    /**
     * Shows cached comments before the network answers. Only the first 3 superstars (or fewer) are
     * matched. A matching comment is moved out of topComments into that superstar so it is not
     * listed twice.
     */
    private void mergeTopComments() {
        post.topComments.clear();
        post.topComments.addAll(post.getTopComments());

        updateSuperstarCache(post.getTopComments());

        // Fill superstars with any matching saved comments from cache
        int size = post.getSuperStars().size();
        // Example: 2 superstars checks 2, 8 superstars checks 3.
        int count = size < 3 ? post.getSuperStars().size() : 3;
        for (int i = 0; i < count; i++) {
            for (FeedComment comment : post.topComments) {
                long commentId = comment.getCommentId();
                long superstarCommentId = ((SuperStarBean) post.getSuperStars().get(i)).lastCommentId;
                if (superstarCommentId == commentId) {
                    ((SuperStarBean) post.getSuperStars().get(i)).setLastComment(comment);
                    // Removing from the list being iterated is followed at once by break, so the
                    // loop never advances past the removal.
                    post.topComments.remove(comment);
                    break;
                }
            }
        }
    }

    /**
     * Copies the first min(size, 20) items in order. Example: 25 comments gives the first 20, 3
     * gives all 3.
     */
    private List firstTwentyComments(List comments) {
        List topComments = new ArrayList();
        int size = comments.size();
        int count = Math.min(size, 20);
        for (int i = 0; i < count; i++) {
            topComments.add(comments.get(i));
        }
        return topComments;
    }

    /**
     * Linear search of post.topComments by id, compared with equals.
     */
    private boolean containsComment(Long commentId) {
        for (FeedComment comment : post.topComments) {
            if (comment.getCommentId().equals(commentId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps comments whose id is not already in post.topComments; a comment with id 0 is always
     * kept. Each comment is checked against the whole list.
     */
    private List filterNewComments(List comments) {
        List newComments = new ArrayList();
        List<FeedComment> boostComments = post.topComments;
        for (FeedComment comment : (List<FeedComment>) comments) {
            boolean contains = false;
            for (FeedComment c : boostComments) {  // Check for duplicates
                if (comment.getCommentId() != 0 && comment.getCommentId().equals(c.getCommentId())) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                newComments.add(comment);
            }
        }
        return newComments;
    }


    /**
     * The response is a Map holding a "starUsers" and a "comments" FeedGetCommentsResponse. The
     * superstars are replaced only when the starUsers code is 0. At most 20 comments are kept,
     * reversed from response order, and they replace topComments.
     */
    private void loadInitialComments() {

        new StringBuilder("initialCommentData(), initRunning = ").append(isInitRunning);
        // A pull refresh has its own indicator, so the progress bar shows only for a plain load.
        if (!isRefreshing) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // While set, refreshComments skips starting another load; finishInit clears it on success
        // and on failure.
        isInitRunning = true;

        SysApplication.getInstance();
        ApiManager.getInstance().getStarUserComments(post.getPostId(), new ApiCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object response) {
                SysApplication.getInstance();
                finishRequest();

                // Get the superstars
                Map map = (Map) response;
                FeedGetCommentsResponse starUsersResponse = ((FeedGetCommentsResponse) map.get("starUsers"));
                List<FeedComment> userList = (starUsersResponse == null) ? null
                        : starUsersResponse.getData();
                List<SuperStarBean> superStars = new ArrayList<SuperStarBean>();
                if (userList != null) {
                    SuperStarBean superstar;
                    for (FeedComment comment : userList) {
                        superstar = FeedUtil.toSuperstarEntry(comment.getAuthor());
                        // A superstar whose author entry has no post id takes it from the comment.
                        if (superstar.postId == 0) {
                            superstar.postId = comment.getPostId();
                        }
                        superstar.setLastComment(comment);
                        superStars.add(superstar);
                    }
                    if (userList.size() > 0) {
                        starUsersCursor = starUsersResponse.getMessage();
                    }
                }
                // Superstars are replaced only for a response with code 0; any other code keeps
                // the current ones.
                if (starUsersResponse != null && starUsersResponse.getCode() == 0) {
                    post.getSuperStars().clear();
                    post.superStars = superStars;
                }

                // Get all comments
                FeedGetCommentsResponse commentsResponse = (FeedGetCommentsResponse) map.get("comments");
                List<FeedComment> list = commentsResponse == null ? null : commentsResponse.getData();
                List topComments = new ArrayList();

                if (list != null) {
                    // Take only the first 20 comments
                    topComments = firstTwentyComments(list);
                    // At most 20 comments are kept, then their order is reversed; the offset moves
                    // by 20 even when fewer came back.
                    Collections.reverse(topComments);

                    post.topComments.clear();
                    post.topComments.addAll(topComments);

                    commentOffset += 20;
                    if (list.size() > 0) {
                        commentsCursor = commentsResponse.getMessage();
                    }
                }

                // Cache the superstars
                SysApplication.getInstance().clearFeedCache(0, post.getPostId());
                for (SuperStarBean userComment : superStars) {
                    long userId = userComment.userId;
                    SysApplication.getInstance().putFeedCacheItem(0, post.getPostId(), userId, userComment);
                    // Update user's boost count
                    if (userId == SysApplication.userId) {
                        post.getMe().setBoosted(userComment.starCount);
                        mySuperstar = userComment;
                    }
                }

                updateSuperstarCache(topComments);
                finishInit();

                final int size = (list != null ? list.size() : 0);
                // With no comments and no superstars, mention, completeness and adapter updates
                // are skipped.
                if (size + superStars.size() == 0) {
                    return;
                }

                // If there is a mention, insert it into the edit text control
                if (mentionUserId > 0) {
                    // A mention without a name takes the name from the cached superstar entry;
                    // without a name, no reply target is set.
                    if (TextUtils.isEmpty(mentionName)) {
                        SuperStarBean mentionUser = SysApplication.getInstance()
                                .getFeedCacheItem(0, post.getPostId(), mentionUserId);
                        if (mentionUser != null) {
                            mentionName = mentionUser.getUserName();
                        }
                    }

                    if (!TextUtils.isEmpty(mentionName)) {
                        F2FUtil.getInstance().setReplyTarget(
                                mentionUserId, mentionName, editText);
                    }
                }
                // More than 20 comments means more pages: the count is stored and paging stays on.
                // Example: 21 returned keeps 20 and leaves the list incomplete.
                if (size > 20) {
                    post.setCommentCount(size);
                    CommentActivity.isListComplete = false;
                } else {
                    CommentActivity.isListComplete = true;
                }
                if (adapter != null) {
                    adapter.setThread(post);
                    scheduleScrollToPosition(-1);
                }
            }

            @Override
            public void onFailure(Object error) {
                SysApplication.getInstance();
                finishRequest();
                finishInit();
                if (error instanceof ApiException) {
                    DialogUtil.showApiExceptionDialog(CommentActivity.this, (ApiException) error);
                }
            }

            // The indicator is stopped here; when the load came from refreshComments, the list's
            // loading state is ended too.
            private void finishRequest() {
                mSwipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                if (isRefreshing) {
                    isRefreshing = false;
                    recyclerView.loadMoreComplete();
                }

            }

            private void finishInit() {
                isInitRunning = false;
            }
        });
    }

    /**
     * Loads the next older page and puts it at the top of the list. Nothing happens while a load
     * is running or once the list is complete. The list is also treated as complete when
     * topComments is empty or already holds at least the post's engagement count.
     */
    @SuppressWarnings("unchecked")
    public void loadMoreComments() {
        if (isLoadingMore) {
            return;
        }

        if (CommentActivity.isListComplete) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Example: 20 comments listed and an engagement count of 15 marks the list complete
        // without a request.
        int size = post.topComments == null ? 0 : post.topComments.size();
        int total = post.getEngagementCount();
        if (size == 0 || size >= total) {
            CommentActivity.isListComplete = true;
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Show progress circle
        isLoadingMore = true;
        mSwipeRefreshLayout.setRefreshing(true);

        // Update top comments
        ApiManager.getInstance().getComments(post.getPostId(), commentOffset, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // The offset advances before the page is checked, so a null page still moves it.
                commentOffset += 20;
                List<FeedComment> topComments =
                        ((FeedGetCommentsResponse) response).getData();
                if (topComments != null) {
                    // Duplicates already in topComments are dropped, and the rest are reversed to
                    // match the initial order. Comments the adapter hides are added to topComments
                    // but are not inserted into the adapter, so topCount can be smaller than
                    // filtered.size().
                    List filtered = filterNewComments(firstTwentyComments(topComments));
                    Collections.reverse(filtered);
                    int topCount = 0;
                    if (filtered.size() > 0 && adapter != null) {
                        // The whole filtered page is stored in the post, but only comments the
                        // adapter does not hide go into the adapter, and only that many rows are
                        // announced as inserted.
                        post.topComments.addAll(0, filtered);
                        List<FeedComment> filteredTopComments = adapter.filterHiddenComments(filtered);
                        topCount = filteredTopComments.size();
                        if (topCount > 0) {
                            adapter.comments.addAll(0, filteredTopComments);
                        }
                    }

                    // Notify adapter of inserted top comment items
                    if (topCount > 0 && adapter != null) {
                        adapter.onRangeInserted(0, topCount);
                    }

                    // A page larger than 20 means more remain; otherwise paging stops and the
                    // first row is refreshed.
                    if (topComments.size() > 20) {
                        CommentActivity.isListComplete = false;
                    } else {
                        CommentActivity.isListComplete = true;
                        if (adapter != null) {
                            adapter.notifyItemChanged(0);
                        }
                    }
                    updateSuperstarCache(filtered);
                }
                isLoadingMore = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Object error) {
                isLoadingMore = false;
                mSwipeRefreshLayout.setRefreshing(false);
                if (error instanceof ApiException) {
                    DialogUtil.showApiExceptionDialog(
                            CommentActivity.this, (ApiException) error);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Popups and dialogs are dismissed so no window outlives the activity.
        if (stickerPanel != null) {
            stickerPanel.dismiss();
            stickerPanel = null;
        }
        if (boostPopup != null) {
            boostPopup.dismiss();
            boostPopup = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The VideoManager reference is cleared only if it still points here, so a newer
        // activity's reference is kept.
        if (VideoManager.getInstance().activity == this) {
            VideoManager.getInstance().activity = null;
        }
        super.onDestroy();
    }

    /**
     * Static, so it uses only the comment's own post id. A comment replaces the cached entry when
     * none exists or its id is at least the cached lastCommentId, and comments without an author
     * are skipped. Example: cached id 100, comment 90 is ignored, comment 120 replaces it.
     */
    private static void updateSuperstarCache(List<FeedComment> comments) {
        // Put the superstars into the feed cache, only if the comment is not older
        // than the cached one
        for (FeedComment c : comments) {
            FeedStarUser author = c.getAuthor();
            if (author == null) {
                continue;
            }
            long postId = c.getPostId();
            long userId = author.getUserId();
            long commentId = c.getCommentId();
            SuperStarBean entry =
                    SysApplication.getInstance().getFeedCacheItem(0, postId, userId);
            if (entry == null || commentId >= entry.lastCommentId) {
                entry = FeedUtil.toSuperstarEntry(author);
                // The new entry comes fresh from the author, and it takes the comment only when
                // the id is higher than the entry's lastCommentId.
                if (commentId > entry.lastCommentId) {
                    entry.lastCommentId = commentId;
                    entry.setLastComment(c);
                }
                SysApplication.getInstance().putFeedCacheItem(0, postId, userId, entry);
            }
        }
    }

    // Boost button
    private void setupBoostButton() {
        int count = post.getMe() == null ? 0 : (int) post.getMe().getBoosted();
        updateBoostCount(count);
        boostButton.setOnClickListener(this::onCreditHeaderClicked);
    }

    private void onCreditHeaderClicked(View view) {
        FeedPostMe me = post.getMe();
        // A user with no boosts on this post gets the free path.
        boolean free = (me != null ? post.getMe().getBoosted() : 0) == 0;
        SysApplication.getInstance().amplitudeClient.logEvent("CommentInputBoostTap",
                new EventParams().setPostId(post.getPostId()).setFree(free));

        // The free path boosts once through BoostManager. onFail falls through to onCancel so the
        // progress dialog always closes, and a missing credit opens the boost menu.
        if (free) { // 第一次点击 - 强力提升
            BoostManager.getInstance().callBoostApi(
                    getMySuperstar(), 1, new ActionListener() {
                        @Override
                        public void onEvent(final BoostEvent e, final HashMap<String, Object> params) {
                            switch (e) {
                                case onCallApiStart:
                                    showProgressDialog(true);
                                    return;
                                // onFail falls through into onCancel on purpose so that the
                                // progress dialog is always hidden. The menu is opened for a
                                // missing credit.
                                case onFail:
                                    if (params != null && params.containsKey("isNoCredit")) {
                                        showBoostMenu();
                                    }
                                case onCancel:
                                    showProgressDialog(false);
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onStatusChanged(final int status) {
                            // After the free boost succeeds, the button shows 1 before the state
                            // is refreshed.
                            updateBoostCount(1);
                            refreshBoostState();
                        }
                    });
        } else {
            showBoostMenu();
        }
    }

    /**
     * Returns the current user's superstar for this post, taken in order from the field, the feed
     * cache, or a new profile entry that is then cached. An existing entry's star count is
     * reconciled with post.getMe(), the higher value winning. Example: entry 3 and me 5 sets the
     * entry to 5; entry 7 and me 5 sets me and the button to 7.
     */
    public final SuperStarBean getMySuperstar() {
        long postId = post.getPostId();

        new StringBuilder("getMySuperstar(): ").append(mySuperstar);

        if (mySuperstar == null) {
            mySuperstar = SysApplication.getInstance()
                    .getFeedCacheItem(0, postId, SysApplication.userId);  // From memory cache
            new StringBuilder("getMySuperstar() - cache: ").append(mySuperstar);
        }
        if (mySuperstar == null) {  // Not available in cache
            mySuperstar = new SuperStarBean();
            mySuperstar.postId = postId;
            mySuperstar.userId = SysApplication.userId;
            mySuperstar.starCount = post.getMe() != null
                    ? post.getMe().getBoosted() : 0;
            mySuperstar = mySuperstar.loadMyProfile();
            new StringBuilder("getMySuperstar() - create: ").append(mySuperstar);
            SysApplication.getInstance().putFeedCacheItem(0, postId, SysApplication.userId, mySuperstar);
        } else {
            int currentCount = post.getMe() != null
                    ? (int) post.getMe().getBoosted() : 0;
            int superstarCount = mySuperstar.starCount;
            if (superstarCount < currentCount) {
                mySuperstar.starCount = currentCount;
                new StringBuilder("getMySuperstar() - currentCount: ")
                        .append(currentCount).append(", superstarCount: ").append(superstarCount);
            } else if (superstarCount > currentCount) {
                if (post.getMe() != null) {
                    post.getMe().setBoosted(superstarCount);
                }
                updateBoostCount(superstarCount);
                new StringBuilder("getMySuperstar() - currentCount: ")
                        .append(currentCount).append(", superstarCount: ").append(superstarCount);
            }
            // An entry missing from the cache is put back only when the user has boosted this
            // post.
            if (SysApplication.getInstance().getFeedCacheItem(0, postId, SysApplication.userId) == null
                    && post.getMe() != null && (int) post.getMe().getBoosted() > 0) {
                SysApplication.getInstance()
                        .putFeedCacheItem(0, postId, SysApplication.userId, mySuperstar);
            }
        }
        return mySuperstar;
    }

    /**
     * The count text comes from FeedUtil.formatStarCount, and the icon switches to the boost
     * drawable for any count above 0.
     */
    public final void updateBoostCount(final int superstarCount) {
        String countStr = FeedUtil.formatStarCount(superstarCount, false);
        myStarCountView.setText(countStr);
        int resId = superstarCount > 0 ? R.drawable.superstar_boost :
                R.drawable.notzz_unlike;
        boostButton.setImageResource(resId);
    }

    /**
     * Clears any highlighted boost target, reuses a popup that is already showing (or creates
     * one), and binds three options. The first two listeners are null when their count is 0 or
     * less. In each listener, onClick falls through to onCallApiStart so a tap is logged and shows
     * progress, and onFail falls through to onCancel so progress always closes.
     */
    final void showBoostMenu() {
        if (adapter != null) {
            setBoostTarget(-1, 0, -1);
            adapter.clearHighlight();
        }

        if (boostPopup == null || !boostPopup.isShowing()) {
            boostPopup = FeedUtil.createBoostOptionPopup(this);
        }

        SuperStarBean boostItem = getMySuperstar();
        int maxTop1Boost = FeedUtil.calcBoostTop1Stars(
                FeedUtil.findFanFeedEntry(false, post.getPostId()),
                SysApplication.userId, boostItem.starCount);
        int toFirstCount = FeedUtil.getBoostStep();

        BoostManager.getInstance().bindBoostPopup(this, boostItem, boostPopup,
                maxTop1Boost, maxTop1Boost <= 0 ? null : new ActionListener() {
                    @Override
                    public void onEvent(final BoostEvent e, final HashMap<String, Object> params) {
                        switch (e) {
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent(
                                        "CommentInputBoostMenuItemTap", params);
                            case onCallApiStart:
                                showProgressDialog(true);
                                break;
                            case onFail:
                                if (params != null && params.containsKey("isNoCredit")) {
                                    showBoostMenu();
                                }
                            case onCancel:
                                showProgressDialog(false);
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Comment");
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(final int status) {
                        ToastUtil.makeToastFromResource(CommentActivity.this, R.string.boost_completed_to_first,
                                Toast.LENGTH_SHORT).show();
                        refreshBoostState();
                    }
                },
                toFirstCount, toFirstCount > 0 ? new ActionListener() {
                    @Override
                    public void onEvent(final BoostEvent e, final HashMap<String, Object> params) {
                        switch (e) {
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent(
                                        "CommentInputBoostMenuItemTap", params);
                            case onCallApiStart:
                                showProgressDialog(true);
                                break;
                            case onFail:
                                if (params != null && params.containsKey("isNoCredit")) {
                                    showBoostMenu();
                                }
                            case onCancel:
                                showProgressDialog(false);
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Comment");
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(final int status) {
                        ToastUtil.makeToastFromResource(CommentActivity.this, R.string.boost_completed,
                                Toast.LENGTH_SHORT).show();
                        refreshBoostState();
                    }
                } : null, new ActionListener() {
                    @Override
                    public void onEvent(final BoostEvent e, final HashMap<String, Object> params) {
                        switch (e) {
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent(
                                        "CommentInputBoostMenuItemTap", params);
                            case onCallApiStart:
                                showProgressDialog(true);
                                break;
                            case onFail:
                                if (params != null && params.containsKey("isNoCredit")) {
                                    showBoostMenu();
                                }
                            case onCancel:
                                showProgressDialog(false);
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Comment");
                                break;
                            case onReleaseLongPress:
                                SysApplication.getInstance().amplitudeClient.logEvent(
                                        "CommentInputBoostMenuItemPress", params);
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(final int status) {
                        // Status carries the number added: 1 shows the single-star message, any
                        // other number is formatted into the add-N message.
                        if (status == 1) {
                            ToastUtil.makeToastFromResource(CommentActivity.this,
                                    R.string.boost_completed_add_one, Toast.LENGTH_SHORT).show();
                        } else {
                            ToastUtil.makeToast(CommentActivity.this,
                                    String.format(getString(R.string.boost_completed_add_N),
                                            String.valueOf(status), getString(R.string.CurrencySuperstar)), Toast.LENGTH_SHORT).show();
                        }
                        refreshBoostState();
                    }
                });

        // Shown at x 0 with y equal to the footer's value from getViewScreenY minus the popup
        // height from measurePopupHeight.
        boostPopup.showAtLocation(rootViewLayout, Gravity.NO_GRAVITY, 0,
                getViewScreenY(vFooterInput) - measurePopupHeight(boostPopup));
    }

    /**
     * indexOf returns -1 when absent, so index is 0 then. With a nonzero rank and index at or past
     * it, the whole adapter refreshes; otherwise replies are preloaded between index and rank.
     * Example: rank 3, index 5 refreshes all. Progress then closes and the menu reopens.
     */
    private void refreshBoostState() {
        updateBoostCount(post.getMe() != null ? (int) post.getMe().getBoosted() : 0);
        SuperStarBean superstar = getMySuperstar();
        int rank = superstar.rank;
        int index = post.getSuperStars().indexOf(superstar) + 1;
        if (rank != 0 && index >= rank) {
            adapter.refreshAll();
        } else {
            adapter.preloadReplies(index, rank);
        }
        showProgressDialog(false);
        showBoostMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final DoneEvent event) {
        toggleVideoZoom(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final BoostChangeEvent event) {
        // Only this post's boost change for the current user updates the button, but the list is
        // redrawn for every event.
        if (post.getPostId().equals(event.postId) && event.userId == SysApplication.userId) {
            updateBoostCount(event.starCount);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final PointEvent event) {
        // In fullscreen the new size is saved for leaving fullscreen; otherwise only the stub
        // height changes, so the list starts below the video.
        if (VideoManager.getInstance().fullscreen) {
            savedVideoLayoutParams.width = event.primary;
            savedVideoLayoutParams.height = event.secondary;
        } else {
            if (videoStub != null) {
                ViewGroup.LayoutParams stubParam = videoStub.getLayoutParams();
                stubParam.height = event.secondary;
                videoStub.setLayoutParams(stubParam);

                new StringBuilder("VideoSizeChangeEvent - height: ").append(stubParam.height);
            }
        }
    }


    private void onPostLoaded(FeedPostBean postBean) {

        // Deliveries for other posts are ignored.
        if (postBean != null && postBean.getPostId().equals(postId)) {
            // A fresh copy of the post (a real-time notice's) keeps the comments the screen lists.
            if (post != null && postBean != post) {
                postBean.topComments = post.topComments;
                postBean.superStars = post.superStars;
            }
            post = postBean;
            // Re-initialisation runs when the post was not already set up in onCreate and
            // updateMode is 0. windowFocusHandled and isVideoPrepared are cleared first so the
            // manual onResume and onWindowFocusChanged calls re-attach and prepare the player.
            if (!isAwaitingPost && SysApplication.getInstance().feedPostsViewModel.updateMode == 0) {
                windowFocusHandled = false;
                isVideoPrepared = false;
                initState();
                onResume();
                onWindowFocusChanged(true);
            }
            SuperStarBean boostItem = getMySuperstar();
            // Without a comment, the user gets a star comment built for them, and is added to the
            // superstars only with boosts and while fewer than 20 are listed.
            if (boostItem.lastComment == null && adapter != null) {
                FeedComment boostComment = CommentAdapter.createStarComment(
                        boostItem.postId, boostItem.userId, boostItem.getUserName(),
                        boostItem.getUserIcon(), boostItem.isSuperFan);
                boostItem.setLastComment(boostComment);
                if (post.getSuperStars().size() < 20 && boostItem.starCount > 0) {
                    post.getSuperStars().add(boostItem);
                }
            }
            setupBoostButton();
            // A boost target other than -1 means the current user has just commented. The
            // adapter's thread lists are rebuilt from the post, and the view scrolls to the
            // highlighted comment.
            if (adapter != null && boostCommentId != -1) {
                adapter.thread = post;
                adapter.topCommentIds.clear();
                adapter.previousReplyCount = adapter.replies.size();
                adapter.replies.clear();
                adapter.replies.addAll(adapter.getTopReplies(adapter.thread));
                adapter.comments.clear();
                adapter.comments.addAll(adapter.getThreadComments(adapter.thread));
                adapter.refreshUserTags();
                // Artists see the list redrawn and scrolled to the end. Others get a full refresh,
                // a boost dialog after their own new comment when they have no stars yet, and a
                // scroll to the selected comment.
                if (SysApplication.getInstance().isArtistFlag()) {
                    adapter.notifyDataSetChanged();
                    adapter.activity.scheduleScrollToPosition(-1);
                } else {
                    adapter.refreshAll();
                    if (commentPosted) {
                        boostItem = adapter.activity.getMySuperstar();
                        new StringBuilder("notifyListChangeAndOpenBoostOption - boostItem: ")
                                .append(boostItem);
                        if (boostItem != null && boostItem.starCount == 0) {
                            adapter.recyclerView.findViewHolderForAdapterPosition(adapter.selectedPosition);
                            if (boostItem.starCount == 0) {

                                adapter.showBoostDialog(boostItem, adapter.selectedPosition);
                            }
                        }
                        commentPosted = false;
                    }
                    adapter.activity.showProgressDialog(false);
                    adapter.activity.scheduleScrollToPosition(adapter.selectedPosition);
                }
            } else if (adapter != null) {
                adapter.setThread(post);
            }
        }
        // Every delivery clears isAwaitingPost and resets updateMode, so later deliveries with
        // updateMode 0 re-initialise.
        isAwaitingPost = false;
        SysApplication.getInstance().feedPostsViewModel.updateMode = 0;

    }

    /**
     * Called when the hidden-fans set changes; the whole list is redrawn.
     */
    private void onSetUpdated(Set set) {
        if (adapter != null) {
            adapter.refreshAll();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckEvent event) {
        new StringBuilder("[EventBus] Receive ScrollEnableEvent, enable = ")
                .append(event.checked);

        layoutManager.scrollEnabled = event.checked;
    }

    /**
     * Empty or blank input is ignored. The text is trimmed, runs of newlines are collapsed, and
     * the cooldown can block the post. The tap is logged and the input and mentions are cleared
     * even then.
     */
    private void onSendClick(View view) {

        String str = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(str)) {
            hideKeyboard();

            // Remove extraneous newline characters
            while (str.contains("\n\n\n")) {
                str = str.replace("\n\n\n", "\n\n");
            }

            boolean shouldPost = CoolDownManager.getInstance().isCommentAllowed(
                    str, this, editText, articonButton, sendButton);

            // The mention-aware form from F2FUtil is sent alongside the plain text and passed to
            // the upload task.
            String m = F2FUtil.getInstance().composeComment(str).toString();

            if (shouldPost) {
                if (isVideoPost) {
                    SysApplication.getInstance().amplitudeClient.logEvent(
                            "VideoEngagement", new EventParams().addParam("action", "comment"));
                }
                postComment(post.getPostId(), str, CommentType.Message, m);
                SysApplication.getInstance().amplitudeClient.logEvent
                        ("Comment_Reply",
                                new EventParams().addParam("Account_Type",
                                        SysApplication.getInstance().isArtistFlag() ? "Artist" : "User")
                                        .setUserType().setCurrentPostId().setCurrentPostType().setFeedPostType());
            }
            SysApplication.getInstance().amplitudeClient.logEvent("CommentInputSendTap",
                    new EventParams().setPostId(post.getPostId())
                            .setTagCounts(F2FUtil.getInstance().getNumTags()));

            // Finally clear the body from the EditText control
            editText.setText("");
            F2FUtil.getInstance().clearMentions();
        }
    }

    /**
     * One-time setup on the first tap: it fills the panel, resets the icon on dismiss, closes the
     * panel when the keyboard hides, and routes sticker picks to onStickerSelected. It then swaps
     * in onArticonClick and fires it, so the first tap also opens the panel.
     */
    private void onArticonFirstClick(View view) {

        if (stickerPanel == null) {
            return;
        }
        stickerPanel.populate();

        stickerPanel.setOnDismissListener(this::resetArticonIcon);
        stickerPanel.stateListener =
                new ArticonPanel.OnKeyboardStateListener() {
                    @Override
                    public void onKeyboardHidden() {
                        if (stickerPanel != null && stickerPanel.isShowing()) {
                            stickerPanel.dismiss();
                        }
                    }
                };

        stickerPanel.clickListener = this::onStickerSelected;
        articonButton.setOnClickListener(this::onArticonClick);
        editText.setOnTouchListener(this::onSetUpdatedTouch);
        articonButton.performClick();
    }
}
