/*
 * Shows one fan-feed post with its comment thread, an optional video pinned above the list, a text
 * and sticker input footer, and a boost (super star) control. The post id comes from the intent.
 * The post is taken from the shared list view model or fetched from the API, and the view model's
 * live data calls onPostLoaded, which builds the views the first time and rebinds them after that.
 * Comments are paged in through the API into the post's top-comments list, de-duplicated by id,
 * and shown by FanFeedCommentAdapter; sending a comment or boosting changes the post and pushes it
 * back to the view model. The video view belongs to the VideoManager singleton: it is attached
 * here after the window first gains focus and released in onPause and onDestroy, while zoom,
 * fullscreen and orientation are coordinated through flags and a delayed runnable.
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
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LongSparseArray;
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

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.fanfeed.model.FanFeedCommentListResponse;
import io.swagger.client.fanfeed.model.FanFeedContentRequest;
import io.swagger.client.fanfeed.model.FanFeedPost;
import io.swagger.client.fanfeed.model.FanFeedUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.content.PermissionHelper;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.architecture.FanFeedListViewModel;
import mobi.quarador.music.standard.articon.ArticonPanel;
import mobi.quarador.music.standard.event.CheckEvent;
import mobi.quarador.music.standard.event.DoneEvent;
import mobi.quarador.music.standard.event.FeedEvent;
import mobi.quarador.music.standard.event.PointEvent;
import mobi.quarador.music.standard.mainView.adapter.FanFeedCommentAdapter;
import mobi.quarador.music.standard.mainView.viewHolder.FanFeedCommentHolder;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FanFeedBoostManager;
import mobi.quarador.music.standard.util.FeedUtil;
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
import org.json.JSONException;
import org.json.JSONObject;

public class FanFeedCommentActivity extends HeaderBaseActivity {

    /**
     * Static, so its value is shared by every instance of this screen. appendComments sets it when
     * a returned page has more than 20 items and clears it otherwise, and loadMoreComments clears
     * it once the loaded count reaches post.commentCount. It gates both the scroll-up and the
     * swipe paging paths.
     */
    public static boolean hasMoreComments = false;
    /**
     * The current user's SuperStarBean for this post, fetched lazily by getOrCreateMyComment.
     * toCommentEntry replaces it when a loaded comment turns out to belong to the current user.
     */
    private SuperStarBean myComment;
    /**
     * While true, layout changes of the recycler do not trigger the automatic scroll to the last
     * item; onWindowFocusChanged clears it 300 ms after focus returns.
     */
    public boolean pendingCommentScroll = false;
    /**
     * Lock for the first-page load started by loadComments; loadMoreComments refuses to page while
     * it is set.
     */
    private boolean commentsLoading;
    /**
     * Lock for an in-flight paging request, cleared by that request's finishLoading on both
     * success and failure.
     */
    private boolean loadingMore;
    /**
     * stickerPending is consumed in onResume; autoPlay picks start or pause in playVideo and is
     * captured from the player in onPause; viewReady marks that the video was attached after
     * focus; videoCompleted stops syncVideoPlayback from restarting a finished clip; zoomToSmall
     * comes from the intent; isSmallVideo is the current zoom state.
     */
    private boolean stickerPending, autoPlay, viewReady, videoCompleted, zoomToSmall, isSmallVideo;
    /**
     * Grows on every video error; only the first three are logged.
     */
    private int errorCount;
    /**
     * Set by reloadComments (the recycler's loading listener). While set, loadComments hides
     * nothing behind the centre progress bar, and the finishing load calls
     * recyclerView.loadMoreComplete before clearing it.
     */
    private boolean isRefreshing;

    @BindView(R.id.swipe_container)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.recycler)
    LoadMoreRecyclerView recyclerView;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.sticker)
    ImageView articonButton;

    @BindView(R.id.sendButton)
    ImageView sendButton;

    @BindView(R.id.editText)
    public EditText editText;

    @BindView(R.id.videoLayout)
    AspectRatioFrameLayout videoLayout; // video

    @BindView(R.id.videoStub)
    View videoStub;

    @BindView(R.id.myStarCount)
    TextView myStarCountView;

    @BindView(R.id.boostBtn)
    ImageView boostButton;

    @BindView(R.id.layoutCover)
    RelativeLayout mainCoverLayout;

    @BindView(R.id.rootViewLayout)
    RelativeLayout rootViewLayout;

    @BindView(R.id.rootLayout)
    FrameLayout rootLayout; // root layout

    @BindView(R.id.zoomSwitch)
    ImageView zoomSwitch;

    @BindView(R.id.vCommentFooter)
    View vCommentFooter;

    @BindView(R.id.vFooterInput)
    ConstraintLayout vFooterInput;

    /**
     * Width and height recorded just before fullscreen. A height of 0 is read as "never recorded",
     * so leaving fullscreen skips the restore in that case.
     */
    private FrameLayout.LayoutParams originalVideoParams;

    /**
     * Borrowed from VideoManager in onWindowFocusChanged and reparented into videoLayout; stays
     * null for posts without a video, which makes playVideo return early.
     */
    PlayerVideoView videoView;

    /**
     * CustomLinearLayoutManager whose scrollEnabled flag is switched by CheckEvent; also used to
     * find visible positions for paging and the boost-option scroll.
     */
    private CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
    /**
     * At most one dialog at a time; showProgress creates it and nulls it again on dismiss.
     */
    private ProgressDialog progressDialog;
    /**
     * Boost options popup, reused by showBoostDialog while it is still showing and dismissed in
     * onDestroy.
     */
    PopupWindow boostPopup;

    private boolean hasVideo;
    private boolean isFullscreen;
    /**
     * Created in initViews, so the orientation helpers and the focus handler need initViews to
     * have run first.
     */
    private Handler handler;
    ArticonPanel stickerPanel;
    FanFeedCommentAdapter commentAdapter;
    /**
     * Posted with a 3000 ms delay by scheduleOrientationChange and removed by
     * cancelOrientationChange, so only the latest request takes effect.
     */
    private Runnable orientationRunnable = () -> applyOrientation();
    /**
     * Post id from the "fanFeedId" extra; values of 0 or below close the screen in onCreate.
     */
    private long postId;
    /**
     * The running zoom animation, nulled when it ends or is cancelled.
     */
    private AnimatorSet zoomAnimator;

    /**
     * Top-fan comments of the latest first page, keyed by comment id. appendComments prefers these
     * instances, so a comment in the SuperStar list and in the thread is the same object.
     */
    private LongSparseArray<FanFeedComment> commentCache = new LongSparseArray<>();
    /**
     * Ids already appended to post.getTopComments(); only a reset page from loadComments clears
     * it, so later pages skip any overlap.
     */
    private Set<Long> loadedCommentIds = new HashSet<Long>();

    /**
     * The bound post. Null until it is found in the view model or fetched, and most methods below
     * assume it is set.
     */
    FanFeedBean post;

    @BindView(R.id.headerLayout)
    ViewGroup header;

    /**
     * Portrait videos keep the screen locked to portrait; any other video lets the sensor rotate
     * it, which is what lets onConfigurationChanged enter landscape fullscreen.
     */
    private void applyOrientation() {
        setRequestedOrientation(VideoManager.getInstance().isPortrait() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Showing is a no-op while a dialog already exists or the activity is finishing; hiding
     * dismisses the dialog and nulls it so the next show builds a fresh one.
     */
    public final void showProgress(boolean display) {
        if(display) {
            if (progressDialog == null && !this.isFinishing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.list_footer_loading));
                progressDialog.setCanceledOnTouchOutside(false);
                DialogUtil.showDialogSafely(progressDialog);
            }
        }
        else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts locked to portrait; sensor rotation is only allowed later through
        // orientationRunnable once a landscape video is attached.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.notzz_comment_list);
        ButterKnife.bind(this);

        // In right-to-left layouts the send icon is rotated 180 degrees so it points along the
        // reading direction.
        if(SysApplication.getInstance().isRtl())
            sendButton.setRotation(180);

        setPageName(R.string.comment);

        // A missing extra reads as 0 and falls into the finish branch below.
        postId = getIntent().getLongExtra("fanFeedId", 0);
        if(postId <= 0) {
            finish();
            return;
        }
        // When true the video is shrunk to its small corner form on first play, and autoPlay is
        // turned off at the end of onCreate.
        zoomToSmall = getIntent().getBooleanExtra("zoomVideoToSmall", false);

        // Both observers are tied to this activity's lifecycle. onPostLoaded ignores any feed
        // whose postId is not this screen's, so other posts changing in the shared view model have
        // no effect.
        SysApplication.getInstance().fanFeedListViewModel.selectedFanFeedLiveData.observe(this, feed -> onPostLoaded(feed));
        SysApplication.getInstance().hideFansViewModel.hiddenFans.observe(this, ids -> onLikedIdsChanged(ids));
        // init: post
        post = SysApplication.getInstance().fanFeedListViewModel.findFanFeedById(postId);
        // A cached post builds the views immediately. Otherwise the post is fetched, and the views
        // are built later when updateFanFeed emits it through the observer above.
        if(post == null) {
            showProgress(true);
            ApiManager.getInstance().getFanFeedPost(postId, new ApiCallback() {
                @Override
                public void onSuccess(Object object) {
                    // A success payload that is not a FanFeedPost takes the failure path: toast
                    // and finish.
                    if (object instanceof FanFeedPost) {
                        FanFeedPost fanfeedPost = (FanFeedPost) object;
                        // update list; onPostLoaded takes it as the post and builds the views
                        SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(FeedUtil.toFeedPost(fanfeedPost));
                        showProgress(false);
                    } else
                        onFailure(object);
                }

                @Override
                public void onFailure(Object object) {
                    showProgress(false);
                    ToastUtil.makeToastFromResource(FanFeedCommentActivity.this, R.string.post_not_exist, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
        else {
            initViews();
        }
        // Opening in the minimized form keeps the video paused until the user expands or starts
        // it.
        autoPlay = !zoomToSmall;
    }

    @Override
    public void onStop() {
        // Clearing viewReady makes the next focus gain re-attach and re-prepare the shared video
        // view; clearing zoomToSmall stops a return to this screen from shrinking the video again.
        viewReady = false;
        zoomToSmall = false;
        // video
        VideoManager.getInstance().needAudioFocus = false;
        super.onStop();
    }

    /**
     * First emission for this post (post still null) builds the views and replays onResume and
     * focus gain, which were skipped earlier because post was null. Later emissions rebind the
     * post and either locate a freshly sent comment or just reload the adapter.
     */
    private void onPostLoaded(FanFeedBean feed) {
        if ((feed != null) && (feed.postId == postId)) {
            if(post == null) {
                // on post loaded from API
                post = feed;
                initViews();
                onResume();
                onWindowFocusChanged(true);
            }
            else {
                // re-bind post then refresh comment list
                post = feed;
                // sendComment stores the new comment's id in lastUpdateTime, so a non-zero value
                // here means a comment was just sent and has to be located and highlighted.
                long selectedCommentId = SysApplication.getInstance().fanFeedListViewModel.lastUpdateTime;
                // sync fields
                updateVideoVisibility();
                bindBoostButton();
                FanFeedCommentAdapter adapter = commentAdapter;
                if(adapter != null) {
                    if(selectedCommentId != 0) {
                        // The comment is added from other activity: rebuild the adapter data
                        adapter.superStarCommentIds.clear();
                        // Records how many SuperStar entries were shown before the list is cleared
                        // and rebuilt from postBean.
                        adapter.superStarLimit = adapter.superStarBeans.size();
                        adapter.superStarBeans.clear();
                        adapter.superStarBeans.addAll(adapter.buildSuperStarBeans(adapter.postBean));
                        adapter.comments.clear();
                        adapter.comments.addAll(adapter.buildCommentList(adapter.postBean));
                        adapter.syncUserTagging();
                        // The last comment sits at adapter position comments.size(), matching the
                        // i + 1 offset used in onMessageEvent(FeedEvent) for comment i.
                        int position = adapter.comments.size();
                        // Artists just see the rebuilt list scrolled to its last item; the
                        // locate-and-open path is for fans.
                        if (SysApplication.getInstance().isArtistLoggedIn()) {
                            adapter.notifyDataSetChanged();
                            adapter.activity.scrollToComment(-1);
                            adapter.activity.showProgress(false);
                        }
                        else {
                            adapter.openedPosition = -1;
                            // When the new comment is not the last thread item, the user's own
                            // SuperStar entry is looked up instead. Example: 5 comments,
                            // hasSuperBar true and own entry at index 2 gives 5 + 1 + 2 + 1 = 9.
                            // With no own entry position stays -1, which scrollToComment treats as
                            // the last item.
                            if (position <= 0 || selectedCommentId != adapter.comments.get(position - 1).getCommentId()) {
                                // the new comment is not the last one: locate my entry in the SuperStar list
                                int myPosition = -1;
                                int count = adapter.superStarBeans.size();
                                for (int i = 0; i < count; i++) {
                                    if (adapter.superStarBeans.get(i).userId == SysApplication.userId) {
                                        myPosition = position + (adapter.hasSuperBar ? 1 : 0) + i + 1;
                                        break;
                                    }
                                }
                                position = myPosition;
                            }
                            // The adapter opens this item once it rebinds after
                            // notifyDataSetChanged.
                            adapter.openedPosition = position;
                            adapter.notifyDataSetChanged();
                            // getOrCreateMyComment also reconciles the cached and post star counts
                            // before they are read below.
                            SuperStarBean myEntry = adapter.activity.getOrCreateMyComment();
                            if (myEntry != null) {
                                // The holder is null if the row is not laid out yet; the option
                                // and comment layouts are then passed on as null.
                                RecyclerView.ViewHolder holder = adapter.recyclerView.findViewHolderForAdapterPosition(position);
                                View optionLayout = null;
                                View commentLayout = null;
                                if (holder instanceof FanFeedCommentHolder) {
                                    FanFeedCommentHolder commentHolder = (FanFeedCommentHolder) holder;
                                    optionLayout = commentHolder.superStarOptionLayout;
                                    commentLayout = commentHolder.commentLayout;
                                }
                                // With no stars the new comment is shown plainly; otherwise the
                                // boost options open and the pending-comment marker is reset, so
                                // later emissions fall through to adapter.reload().
                                if (myEntry.starCount == 0) {
                                    adapter.showNewComment(myEntry);
                                }
                                else {
                                    adapter.showSuperStarOptions(optionLayout, commentLayout, myEntry);
                                    FanFeedListViewModel viewModel = SysApplication.getInstance().fanFeedListViewModel;
                                    viewModel.pageIndex = 1;
                                    viewModel.lastUpdateTime = 0;
                                }
                            }
                            adapter.activity.showProgress(false);
                            adapter.activity.scrollToComment(position);
                        }
                    }
                    else {
                        // No freshly sent comment: the adapter rebuilds from the updated post.
                        adapter.reload();
                    }
                }
            }
            // Returns early unless the video view is attached and viewReady is set.
            playVideo();
        }
    }

    /**
     * Needs post to be non-null; it is reached once per bound post, from onCreate or from the
     * first onPostLoaded.
     */
    private void initViews() {
        isFullscreen = false;
        errorCount = 0;
        // A 0 x 0 size stands for "not recorded" until setFullscreen(true) stores the real one.
        originalVideoParams = new FrameLayout.LayoutParams(0, 0);

        // onBackPressed creates a Handler itself if this one does not exist yet.
        handler = new Handler();

        // video
        videoLayout.setVisibility(View.VISIBLE);
        // refresher
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        // init editText
        editText.setTypeface(SysApplication.appTypeface, Typeface.NORMAL);
        editText.setHint(R.string.comment_hint);
        // Tapping the input shrinks the video out of the way.
        editText.setOnClickListener(view -> onEditTextClick(view));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // An empty field shows the sticker button; any text swaps it for the send button.
                if (charSequence.length() == 0) {
                    sendButton.setVisibility(View.GONE);
                    articonButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    articonButton.setVisibility(View.GONE);
                }
                // allow at most 7 line breaks
                if (TextLineUtil.countLineSeparators(charSequence) > 7) {
                    // With more than seven separators: if the single inserted text is itself a
                    // line separator it is deleted, so pressing Enter an eighth time does nothing;
                    // otherwise, as after a multi-line paste, everything from the index returned
                    // for the seventh newline to the end is cut.
                    int index = TextLineUtil.indexOfNthNewline(charSequence.toString(), 7);
                    if(index != -1) {
                        int end = start + count;
                        String lastAddedChar = String.valueOf(charSequence.subSequence(start, end));
                        if (lastAddedChar.equals(System.getProperty("line.separator")))
                            editText.getText().delete(start, end);
                        else
                            editText.getText().delete(index, charSequence.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Prefills a reply target when the intent carries both a positive mention user id and a
        // non-empty name.
        applyMentionFromIntent();
        // Focusing the input also minimizes the video.
        editText.setOnFocusChangeListener((view, b) -> onEditTextFocusChanged(view, b));
        // init: videoView
        hasVideo = !TextUtils.isEmpty(post.getVideoUrl());
        // init: comment list
        loadComments();
        // loadComments has already started, but its finish step checks commentAdapter for null, so
        // building the adapter after the request is fine.
        commentAdapter = new FanFeedCommentAdapter(this, post);
        // init: recycler
        mSwipeRefreshLayout.setOnRefreshListener(() -> loadMoreComments());
        // A pull on the swipe layout pages in more comments; the recycler's own loading listener
        // reloads the first page instead.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(commentAdapter);
        // A moving bottom edge, as when the keyboard opens or closes, scrolls to the last item
        // unless pendingCommentScroll is set.
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onRecyclerLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        recyclerView.setOnLoadingListener(() -> reloadComments());
        recyclerView.addEndlessScrollListener(new EndlessScrollListener() {

            @Override
            public void onScrollUp() {
                // Scrolling up with one of the first ten positions visible pages in more comments,
                // which are inserted at the top of the list.
                if (hasMoreComments) {
                    // load more when one of the first items is visible
                    if(layoutManager.findFirstVisibleItemPosition() < 10) {
                        loadMoreComments();
                    }
                }
            }

            @Override
            public void onScrollDown() {
            }
        });
        // stickerPanel
        initStickerPanel();
        // The sticker button's first click runs onArticonClick, which sets the panel up and then
        // installs onCreditHeaderClicked as the click handler.
        OfficialImages.Loader.showStickerIcon(FanFeedCommentActivity.this, articonButton);
        articonButton.setOnClickListener(view -> {
            onArticonClick(view);
        });
        // Fans are limited to 500 characters; artists get no length filter.
        if(!SysApplication.getInstance().isArtistLoggedIn()) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(500);
            editText.setFilters(filters);
        }
        sendButton.setOnClickListener(view -> onSendClick(view));
        // init: F2F
        F2FUtil.getInstance().attachTo(this, editText);
        // Touch areas are enlarged by dp insets; the boost button gets a much larger first inset
        // than the other two buttons.
        TouchAreaUtils.expandTouchAreaDp(sendButton, 20, 10, 20, 10, this);
        TouchAreaUtils.expandTouchAreaDp(articonButton, 20, 10, 20, 10, this);
        TouchAreaUtils.expandTouchAreaDp(boostButton, 200, 10, 20, 10, this);
        // boost button
        bindBoostButton();
        zoomSwitch.setOnClickListener(view -> onZoomSwitchClick(view));
        // The guard keeps a second initViews call from registering this subscriber twice, which
        // greenrobot EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void onRecyclerLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only height changes that move the bottom edge count; width-only changes leave the scroll
        // position alone.
        if (bottom != oldBottom && !pendingCommentScroll) {
            scrollToComment(-1);
        }
    }

    /**
     * Sets isRefreshing even when a load is already running, so that load's finish step still
     * calls loadMoreComplete. A new load starts only when none is in progress; it closes any
     * opened item, refreshes the star label and empties the post's comments before fetching page
     * 1.
     */
    private void reloadComments() {
        isRefreshing = true;
        if(!commentsLoading) {
            if(commentAdapter != null) commentAdapter.openedPosition = -1;
            updateStarCount(post.selfSuperstarCount);
            post.getTopComments().clear();
            loadComments();
        }
    }

    private void onZoomSwitchClick(View view) {
        // Passing true records the toggle as an analytics event before the animation starts.
        toggleZoom(true);
    }

    private void applyMentionFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        long taggedUserId = intent.getLongExtra("mentionUserId", 0);
        String taggedUserName = intent.getStringExtra("mentionName");
        // Both the id and the name are needed; either one missing leaves the input untouched.
        if (taggedUserId <= 0 || TextUtils.isEmpty(taggedUserName)) {
            return;
        }
        F2FUtil.getInstance().setReplyTarget(taggedUserId, taggedUserName, editText);
    }

    /**
     * Called from initViews and on every rebind in onPostLoaded, so the label always matches the
     * latest post.selfSuperstarCount.
     */
    private void bindBoostButton() {
        // header message
        if (post == null) {
            return;
        }
        updateStarCount(post.selfSuperstarCount);
        // boost
        boostButton.setOnClickListener(view -> onLeftHeaderClicked(view));
    }

    public final void updateStarCount(int count) {
        myStarCountView.setText(FeedUtil.formatStarCount(count, false));
        // The icon depends only on whether the count is positive; the formatted number goes to the
        // label.
        boostButton.setImageResource(count > 0 ? R.drawable.superstar_boost : R.drawable.notzz_unlike);
    }

    private void onLeftHeaderClicked(View view) {
        // With no stars yet, a tap boosts one star straight away through the API; otherwise it
        // opens the boost options popup.
        boolean noBoost = (post.selfSuperstarCount == 0);
        if(noBoost) {
            FanFeedBoostManager.getInstance().callBoostApi(getOrCreateMyComment(), 1, new ActionListener() {
                @Override
                public void onEvent(BoostEvent action, HashMap<String, Object> data) {
                    // onFail with "isNoCredit" opens the boost popup and then falls through to
                    // hide the progress dialog, just as onCancel does.
                    switch (action) {
                        case onCallApiStart:
                            showProgress(true);
                            return;
                        case onFail:
                            if (data != null && data.containsKey("isNoCredit")) {
                                // show boost dialog
                                showBoostDialog();
                            }
                            // fall through
                        case onCancel:
                            showProgress(false);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onStatusChanged(int count) {
                    // The label is set to 1 right away; onBoostCompleted then re-reads
                    // post.selfSuperstarCount and refreshes the ranking.
                    updateStarCount(1);
                    onBoostCompleted();
                }
            });
        }
        else {
            showBoostDialog();
        }
    }

    /**
     * Does nothing for posts without a video. Entering fullscreen stores the current size,
     * stretches the video to match its parent and hides the zoom icon and input footer; leaving
     * restores the stored size when one was recorded.
     */
    public final void setFullscreen(boolean toFullscreen) {
        if (!hasVideo) {
            return;
        }
        isFullscreen = toFullscreen;
        ViewGroup.LayoutParams params = videoLayout.getLayoutParams();
        // update params
        if (isFullscreen) {
            VideoManager.getInstance().setFullscreenIconState(true);

            // record original params
            originalVideoParams.width = params.width;
            originalVideoParams.height = params.height;

            // set full screen
            params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // fullscreen the window
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // hide the zoom icon and the input footer
            zoomSwitch.setVisibility(View.GONE);
            vFooterInput.setVisibility(View.GONE);

        } else {
            VideoManager.getInstance().setFullscreenIconState(false);
            // A height of 0 means fullscreen was never entered since initViews, so the current
            // size is kept.
            if (originalVideoParams.height != 0) {
                // restore the width/height of the video
                params.width = originalVideoParams.width;
                params.height = originalVideoParams.height;
            }
            // disable fullscreen
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // show the zoom icon unless the video is small
            zoomSwitch.setVisibility(isSmallVideo ? View.GONE : View.VISIBLE);
            vFooterInput.setVisibility(View.VISIBLE);
        }
        // apply params
        videoLayout.setLayoutParams(params);
        // sync stub size
        ViewGroup.LayoutParams stubParams = videoStub.getLayoutParams();
        // The stub copies the video's size so the space reserved above the list matches the video
        // in both modes.
        stubParams.width = params.width;
        stubParams.height = params.height;
        videoStub.setLayoutParams(stubParams);
        // set header visibility
        header.setVisibility(View.GONE);
        // content
        mainCoverLayout.invalidate();
        // Lets the player's view recompute its layout for the new size.
        VideoManager.getInstance().exoView.updateLayout();
    }

    public final void cancelOrientationChange() {
        // Drops a pending switch to sensor orientation, for example while the video is small and
        // must stay portrait.
        handler.removeCallbacks(orientationRunnable);
    }

    public final void scheduleOrientationChange() {
        // Removing first means repeated calls postpone the switch rather than queueing several; it
        // fires 3000 ms after the latest call.
        handler.removeCallbacks(orientationRunnable);
        handler.postDelayed(orientationRunnable, 3000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // full screen?
        isFullscreen = false;
        // Landscape only turns into fullscreen for a non-portrait video at full size; returning to
        // portrait always leaves fullscreen.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!VideoManager.getInstance().isPortrait() && !isSmallVideo) {
                isFullscreen = true;
                setFullscreen(true);
            }
        }
        else {
            setFullscreen(false);
        }
        // A small video forces portrait and cancels any pending sensor switch, so rotating the
        // device cannot expand it.
        if(isSmallVideo) {
            cancelOrientationChange();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes permission results on to PermissionHelper with this activity.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /* video */

    private void onVideoPrepared() {
        // Preparation finishing may start playback, under the same rules as syncVideoPlayback.
        syncVideoPlayback();
    }

    private void onVideoCompleted() {
        // Resetting and then pausing leaves the player idle instead of restarting the clip.
        videoView.reset();
        // prevent auto-play when complete
        videoView.pause();
        // Keeps syncVideoPlayback from starting the finished clip again when it is prepared later.
        videoCompleted = true;
        VideoManager.getInstance().unregisterAudio();
        // for smooth exit, reset orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Portrait is requested and the manager's fullscreen flag cleared; sensor rotation comes
        // back after the 3 s delay.
        VideoManager.getInstance().fullscreen = false;
        scheduleOrientationChange();
    }

    private boolean onVideoError(Exception e) {
        // The counter keeps growing after the third error, so only the first three errors are
        // logged.
        if (errorCount++ < 3) {
            Log.e("FanFeedCommentActivity", "getVideoView - onError");
        }
        return false;
    }

    final void playVideo() {
        // Needs a non-empty URL, an attached video view and viewReady; otherwise it returns and
        // waits for onWindowFocusChanged to call it again.
        String uri = post.getVideoUrl();
        if (TextUtils.isEmpty(uri)
                || (videoView == null)
                || !viewReady) {
            // no uri or videoview not ready
            return;
        }

        videoCompleted = false;
        // The URI is set only when the manager holds different content, so returning to the same
        // post keeps the prepared stream.
        if (!VideoManager.getInstance().isCurrentUri(uri)) {
            // new content
            videoView.setVideoURI(Uri.parse(uri));
            VideoManager.getInstance().currentUri = uri;
        }
        if (VideoManager.getInstance().isPortrait()) {
            // set scale type to CENTER_CROP for portrait
            videoView.setScaleType(ScaleType.CENTER_CROP);
        }
        // Each play starts out of fullscreen; rotating to landscape can bring it back through
        // onConfigurationChanged.
        setFullscreen(false);
        syncVideoPlayback();
        // An intent asking for the small form shrinks the video without recording an analytics
        // event.
        if(zoomToSmall && !isSmallVideo) {
            minimizeVideo();
        }
        // The small form hides the player's control bar.
        VideoManager.getInstance().setControlBarVisible(!isSmallVideo);
        if (autoPlay) {
            // start video
            videoView.start();
        }
        else {
            videoView.pause();
        }
    }

    private void syncVideoPlayback() {
        // Does nothing unless the app-wide auto-start switch is on and the clip has not finished.
        // Playback is started and unmuted only when the video is not minimized, but the audio
        // receiver is registered either way and is released again in onPause or on completion.
        if (SysApplication.switchVideoPlayOnStart && !videoCompleted) {
            VideoManager.getInstance().setControlBarVisible(!zoomToSmall);
            if(!zoomToSmall) {
                videoView.start();
                VideoManager.getInstance().setMuted(false);
            }
            VideoManager.getInstance().registerAudio();
        }
    }

    private void minimizeVideo() {
        // Zooms only when the video is still full size, because toggleZoom would otherwise expand
        // it again.
        if(!isSmallVideo) toggleZoom(false);
    }

    /* stickers */

    private void initStickerPanel() {
        // The panel is anchored to the root layout and follows the keyboard, which lets it sit
        // where the keyboard would be.
        stickerPanel = new ArticonPanel(rootLayout, this);
        stickerPanel.watchKeyboard();
    }

    private void resetStickerIcon() {
        articonButton.setImageResource(R.drawable.sticker_icon);
    }

    private void onStickerSelected(File imageFile) {
        // close keyboard
        hideKeyboard();
        // The file name serves as the cooldown key and as the sticker reference in the request.
        String filename = imageFile.getName();
        // The cooldown manager also gets the input and both buttons, for its own handling when a
        // comment is not allowed.
        if (CoolDownManager.getInstance().isCommentAllowed(filename, this, editText, articonButton, sendButton)) {
            try {
                // send articon
                FanFeedBean fanFeedBean = post;
                JSONObject params = new JSONObject();
                params.put("articon", filename);
                // Sticker comments are sent with content "[]", type 4, metadata {"articon": file
                // name}, and the file name as the text recorded for the cooldown.
                sendComment(fanFeedBean.postId, "[]", 4,
                        params, filename);

            } catch (JSONException e) {
                // do nothing
            }
        }
    }

    /* events */

    private void onCreditHeaderClicked(View view) {
        // check if the panel is visible
        if (stickerPanel.isShowing()) {
            // A second tap while the panel is showing closes it; onDismissListener then restores
            // the sticker icon.
            stickerPanel.dismiss();
            return;
        }
        // track event before showing stickers
        SysApplication.getInstance().amplitudeClient.logEvent("FanCommentInputStickerTap");
        // the panel is already opened: show it
        if (stickerPanel.isOpened) {
            // The panel was opened before but is hidden behind the keyboard, so it is shown again
            // and the button switches to the keyboard icon.
            stickerPanel.showPanel();
            // change the sticker icon to the keyboard icon
            articonButton.setImageResource(R.drawable.keyboard_icon);
            return;
        }
        // The input must hold focus for the soft keyboard request below to take effect.
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // show sticker panel
        stickerPanel.showWhenReady();
        // request to show the keyboard
        InputMethodManager inputMethodManager;
        // The keyboard is requested together with the panel so the panel can take the keyboard's
        // height.
        Object service = getSystemService(INPUT_METHOD_SERVICE);
        if (service instanceof InputMethodManager) {
            inputMethodManager = (InputMethodManager)service;
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        articonButton.setImageResource(R.drawable.keyboard_icon);
        // zoom-out video
        minimizeVideo();
    }

    /**
     * Any touch on the input closes the sticker panel; returning false lets the input still handle
     * the touch and bring up the keyboard.
     */
    private boolean onEditTextTouch(View view, MotionEvent event) {
        if(stickerPanel != null) stickerPanel.dismiss();
        return false; // let system handle the event further
    }

    private void animateZoom(boolean zoomToSmall) {

        // A null manager skips the whole animation, leaving the zoom state unchanged.
        if(VideoManager.getInstance() == null)
            return;

        // The pivot is the top-right corner, or the top-left in right-to-left layouts, so the
        // video shrinks into that corner.
        videoLayout.setPivotX(SysApplication.getInstance().isRtl() ? 0.0f : videoLayout.getWidth());
        videoLayout.setPivotY(0.0f);

        // The small form is 40% of full size, shifted by 10 px horizontally and vertically; the
        // reverse animation runs from those values back to 0 and 1.
        float toScale = 0.4f;
        float fromX = zoomToSmall ? 0.0f : -10.0f;
        float toX = zoomToSmall ? -10.0f : 0.0f;
        float fromY = zoomToSmall ? 0.0f : 10.0f;
        float toY = zoomToSmall ? 10.0f : 0.0f;
        float fromScale = zoomToSmall ? 1.0f : toScale;
        float toScale2 = zoomToSmall ? toScale : 1.0f;

        // State changes before the animation starts: the small form blocks touches through the
        // manager, hides the control bar and locks portrait, while expanding restores them and
        // schedules sensor orientation again.
        if(zoomToSmall) {
            isSmallVideo = true;
            zoomSwitch.setVisibility(View.GONE);
            VideoManager.getInstance().interceptTouches = true;
            // hide the control bar
            VideoManager.getInstance().setControlBarVisible(false);
            cancelOrientationChange();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            isSmallVideo = false;
            zoomSwitch.setVisibility(View.VISIBLE);
            VideoManager.getInstance().interceptTouches = false;
            // show the control bar
            VideoManager.getInstance().setControlBarVisible(true);
            scheduleOrientationChange();
        }
        // X, Y and both scale axes animate together over 300 ms with deceleration.
        zoomAnimator = new AnimatorSet();
        zoomAnimator.play(ObjectAnimator.ofFloat(videoLayout, View.X, fromX, toX))
                .with(ObjectAnimator.ofFloat(videoLayout, View.Y, fromY, toY))
                .with(ObjectAnimator.ofFloat(videoLayout, View.SCALE_X, fromScale, toScale2))
                .with(ObjectAnimator.ofFloat(videoLayout, View.SCALE_Y, fromScale, toScale2));
        zoomAnimator.setDuration(300);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                zoomAnimator = null;
                // Here zoomToSmall is this method's parameter, which hides the field of the same
                // name. After an expand finishes the stub reappears and pushes the list down
                // again.
                if(!zoomToSmall)
                    videoStub.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                zoomAnimator = null;
            }
        });
        zoomAnimator.start();

        // When shrinking, the stub is hidden at once so the list takes the freed space while the
        // video animates down.
        if (zoomToSmall)
            videoStub.setVisibility(View.GONE);
        zoomSwitch.setVisibility(zoomToSmall ? View.GONE : View.VISIBLE);
    }

    private static void trackZoomToggle(boolean toSmall, long postId) {
        EventParams eventParams = new EventParams();
        // Event parameters are the post id and the target state, "small" or "original".
        eventParams.addParam("postid", String.valueOf(postId));
        eventParams.addParam("to", toSmall ? "small" : "original");
        SysApplication.getInstance().amplitudeClient.logEvent("FanCommentVideoToggleTap", eventParams);
    }

    private void toggleZoom(boolean track) {
        // Without a video nothing happens. Otherwise the target is the opposite of the current
        // isSmallVideo, which animateZoom updates.
        if(hasVideo) {
            boolean toSmall = !isSmallVideo;
            if(track) {
                trackZoomToggle(toSmall, postId);
            }
            animateZoom(toSmall);
        }
    }

    @Override
    public void onBackPressed() {
        // dismiss tagging list on back button pressed
        RelativeLayout taggingLayout = (RelativeLayout)findViewById(R.id.tagging_layout);
        // An open tagging list is closed first and the back press ends there.
        if(taggingLayout.isShown()) {
            taggingLayout.setVisibility(View.GONE);
            return;
        }

        // Back leaves fullscreen before anything else, forces portrait and lets sensor orientation
        // return after the 3 s delay.
        if (hasVideo && isFullscreen) {
            setFullscreen(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            VideoManager.getInstance().fullscreen = false;
            scheduleOrientationChange();
        } else if(commentAdapter != null && commentAdapter.openedPosition != -1){
            // scroll back to the opened item, then close it
            scrollToComment(commentAdapter.openedPosition);
            if(handler == null) handler = new Handler();
            handler.postDelayed(() -> refreshAdapter(), 200);

        } else {
            // Only when nothing else was open does back finish the screen; screens with a video
            // leave with a slide-out animation.
            super.onBackPressed();
            hideKeyboard();
            if(hasVideo)
                overridePendingTransition(0, R.anim.slide_out_right);
        }
    }

    private void refreshAdapter() {
        // Closes whichever comment item the adapter has opened.
        commentAdapter.resetOpenedPosition();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before the post exists there is nothing to log or show; onPostLoaded calls onResume
        // again once the views are built.
        if (post == null) {
            return;
        }
        // log event
        Intent intent = getIntent();
        // The traffic source defaults to organic; the "source" extra is removed after being read,
        // so later resumes log organic.
        EventParams.TrafficSource source = EventParams.TrafficSource.organic;
        if ((intent != null) && intent.hasExtra("source")) {
            String targetAction = intent.getStringExtra("source");
            if (EventParams.TrafficSource.deeplink.toString().equals(targetAction)) {
                source = EventParams.TrafficSource.deeplink;
            }
            else if (EventParams.TrafficSource.activity.toString().equals(targetAction)) {
                source = EventParams.TrafficSource.activity;
            }
            intent.removeExtra("source");
        }
        // A page view is logged on every resume that has a post.
        SysApplication.getInstance().amplitudeClient.logEvent("FanCommentPV", new EventParams().setPostSource(postId, source));
        // A populate request deferred while the panel did not yet exist is carried out once it
        // does.
        if (stickerPending) {
            if (stickerPanel != null) {
                stickerPending = false;
                stickerPanel.populate();
            }
        }
        updateVideoVisibility();
    }

    /**
     * Shows the header only for posts without a video, and the stub and zoom icon only while the
     * video is at full size. A small video also blocks touches and locks portrait.
     */
    private void updateVideoVisibility() {
        // show video if it has been fetched
        header.setVisibility(hasVideo ? View.GONE : View.VISIBLE);
        videoStub.setVisibility((hasVideo && !isSmallVideo) ? View.VISIBLE : View.GONE);
        zoomSwitch.setVisibility((hasVideo && !isSmallVideo) ? View.VISIBLE : View.GONE);
        VideoManager.getInstance().interceptTouches = isSmallVideo;
        if(isSmallVideo) {
            cancelOrientationChange();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Keeps the adapter's tagging state in step with the current view state.
        if(commentAdapter != null) commentAdapter.syncUserTagging();

        if(hasVideo) {
            VideoManager videoManager = VideoManager.getInstance();
            if(videoManager != null) {
                // The video resumes muted with controls attached; syncVideoPlayback unmutes it
                // once playback actually starts.
                videoManager.requestAudioFocus();
                videoManager.attachControls(true);
                videoManager.setMuted(true);
            }
        } else {
            // Posts without a video stop whatever the shared player was playing.
            VideoManager.getInstance().pauseVideo();
        }
    }

    @Override
    public void onPause() {
        // Recomputed from the post, since a rebind may have changed the URL.
        hasVideo = post != null && !TextUtils.isEmpty(post.getVideoUrl());
        if(hasVideo && VideoManager.getInstance() != null) {
            PlayerVideoView currentVideoView = VideoManager.getInstance().videoView;
            if (currentVideoView != null) {
                // backup auto-play setting
                autoPlay = currentVideoView.isPlaying();
                // pause video
                currentVideoView.pause();
            }
            // Controls are detached, playback stopped and audio focus released, so the shared
            // player is idle while another screen runs; autoPlay keeps whether it was playing for
            // the next resume.
            VideoManager.getInstance().attachControls(false);
            VideoManager.getInstance().stopPlayback();
            VideoManager.getInstance().abandonAudioFocus(this);
        }
        // cancel pending request
        F2FUtil.getInstance().cancelSearch();
        // unregister audio receiver
        if(VideoManager.getInstance() != null)
            VideoManager.getInstance().unregisterAudio();

        // Pending mention searches are cancelled and the audio receiver unregistered before the
        // base class pauses.
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The pending-scroll flag is kept for 300 ms after focus returns, so the layout change
        // that follows does not scroll the list to the bottom.
        if (pendingCommentScroll && hasFocus) {
            // reset flag after animation
            handler.postDelayed(() -> clearPendingScroll(), 300);
        }

        // Runs once per attach: needs focus, a post and viewReady still false. onStop resets
        // viewReady, so coming back to the screen attaches again.
        if (!hasFocus || viewReady || (post == null)) {
            return;
        }
        // update flag
        viewReady = true;
        // check if video is available
        hasVideo = !TextUtils.isEmpty(post.getVideoUrl());
        if (hasVideo) {
            // init and load VideoView
            VideoManager.getInstance().audioUrl = post.liveChannel;
            // Reuses the manager's existing player when there is one; otherwise a new one is made
            // for this post and loaded with the URL.
            videoView = VideoManager.getInstance().videoView;
            if(videoView == null) {
                videoView = VideoManager.getInstance().getVideoView(postId);
                videoView.setVideoURI(Uri.parse(post.getVideoUrl()));
                VideoManager.getInstance().currentUri = post.getVideoUrl();
            }
            // Paused at once; playVideo decides later whether to start.
            videoView.pause();
            ViewGroup viewGroup = this.videoLayout;
            ViewGroup oldParent = (ViewGroup)videoView.getParent();
            // The player is shared, so it is removed from any other parent before being added
            // here; a view can have only one parent.
            if(oldParent == null || oldParent != viewGroup) {
                // remove videoView from existing parent
                if(oldParent != null)
                    oldParent.removeView(videoView);
                // add videoView to current videoLayout
                viewGroup.addView(videoView);
            }
            // Listener binding and the first play wait for the next layout pass, and the listener
            // removes itself so this happens once per attach.
            videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // bind event listeners
                    videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    videoView.setOnPreparedListener(() -> onVideoPrepared());
                    videoView.setOnCompletionListener(() -> onVideoCompleted());
                    videoView.setOnErrorListener(e -> onVideoError(e));

                    // play video
                    playVideo();
                }
            });

            // The manager keeps this activity as its owner; onDestroy clears it only if it still
            // points here.
            if(VideoManager.getInstance() != null) {
                VideoManager.getInstance().activity = this;
                if (VideoManager.getInstance().isPortrait()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // Sensor orientation is allowed 3 s after the video is attached.
                scheduleOrientationChange();
            }
        }
        else {
            // hide video layout
            videoLayout.setVisibility(View.GONE);
        }
    }

    private void clearPendingScroll() {
        pendingCommentScroll = false;
    }

    /**
     * Scrolling is posted so it runs after any pending adapter update has been laid out.
     */
    public final void scrollToComment(int commentIndex) {
        if (recyclerView == null || commentAdapter == null) {
            return;
        }
        recyclerView.post(() -> scrollToItem(commentIndex));
    }

    private void scrollToItem(int position) {
        // A negative or out-of-range position means the last item. With 12 items, -1 and 30 both
        // scroll to position 11, while 5 stays 5.
        int maxIndex = commentAdapter.getItemCount() - 1;
        recyclerView.scrollToPosition((position < 0 || position > maxIndex) ? maxIndex : position);
        // Move the boost option above the footer
        recyclerView.postDelayed(() -> highlightBoostOption(position), 100);
    }

    private void highlightBoostOption(int position) {
        // Only when no item is completely visible
        if(layoutManager.findLastCompletelyVisibleItemPosition() != -1) return;
        // Find the boost option of the item
        View view = layoutManager.findViewByPosition(position);
        // The item may not be laid out yet or may not contain a boost option layout; either case
        // leaves the scroll alone.
        if(view == null || vCommentFooter == null) return;
        View _boostOptionLayout = view.findViewById(R.id.vBoostOptionLayout);
        if(_boostOptionLayout == null) return;
        int[] _boostPos = new int[2];
        _boostOptionLayout.getLocationInWindow(_boostPos);
        int[] _footerPos = new int[2];
        vCommentFooter.getLocationInWindow(_footerPos);
        // dy is how far the boost option's bottom lies below the footer's top, and scrollBy moves
        // the content up by that much. Example: option top at 900 and height 120 against a footer
        // top at 960 gives dy = 60.
        int dy = _boostPos[1] + _boostOptionLayout.getHeight() - _footerPos[1];
        recyclerView.scrollBy(0,dy);
    }

    private void hideKeyboard(){
        View view;
        // Needs a focused view to get a window token; with no focus the keyboard is left as it is.
        if ((view = getCurrentFocus()) != null) {
            Object service = getSystemService(INPUT_METHOD_SERVICE);
            if (service instanceof InputMethodManager) {
                InputMethodManager inputMethodManager = (InputMethodManager)service;
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void sendComment(long postId, String content, int contentType, JSONObject meta, String contentText) {
        // Returns as soon as showNoInternetIfNeeded(true) reports false, before any progress is
        // shown.
        if(!SysApplication.getInstance().showNoInternetIfNeeded(true))
            return;

        // A post id of 0 or below sends nothing.
        if (postId <= 0)
            return;

        showProgress(true);
        ApiManager apiManager = ApiManager.getInstance();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                if(object instanceof FanFeedComment) {
                    FanFeedComment comment = (FanFeedComment)object;
                    // A reply missing its post id, user, content or metadata is dropped: only the
                    // progress dialog is hidden and the post stays unchanged.
                    if(comment.getPostId() == 0 || comment.getUser() == null
                            || comment.getContent() == null || comment.getMeta() == null) {
                        showProgress(false);
                        return;
                    }
                    // add comment
                    FanFeedCommentActivity.this.post.getTopComments().add(0, comment);
                    // The new comment goes first in the post's list, and both the comment and
                    // engagement counts go up by one.
                    FanFeedCommentActivity.this.post.setCommentCount(FanFeedCommentActivity.this.post.commentCount + 1);
                    FanFeedCommentActivity.this.post.engagementCount = FanFeedCommentActivity.this.post.engagementCount + 1;
                    // add comment to SuperStar Bar
                    FanFeedUser user = comment.getUser();
                    // An artist's comment is not tied to the user's own SuperStar entry, and it is
                    // not marked for locating in onPostLoaded.
                    boolean insertComment = (user != null) && user.getIsArtist();
                    if(!insertComment) {
                        // The user's own SuperStar entry now points at this comment.
                        getOrCreateMyComment().setLastCommentId(comment.getCommentId()).setLastFanComment(comment);
                    }
                    // record timestamps
                    CoolDownManager.getInstance().recordComment(contentText);
                    // remember the new comment for the list
                    if (!insertComment) {
                        // pageIndex and lastUpdateTime are set before updateFanFeed emits the
                        // post, so onPostLoaded sees the new comment id and locates it in the
                        // list.
                        SysApplication.getInstance().fanFeedListViewModel.pageIndex = 1;
                        SysApplication.getInstance().fanFeedListViewModel.lastUpdateTime = comment.getCommentId();
                    }
                    // update cache for global list
                    SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(FanFeedCommentActivity.this.post);
                }
                // refresh UI
                showProgress(false);
            }

            @Override
            public void onFailure(Object object) {
                // A failed send only hides the progress dialog; the typed text was already cleared
                // by onSendClick.
                showProgress(false);
            }
        };
        // Metadata is the JSON string of meta, or null for plain text comments.
        FanFeedContentRequest request = new FanFeedContentRequest().article(content).type(contentType)
                .metadata(meta == null ? null : meta.toString());
        apiManager.getFanFeedClient().createComment(postId, request, callback);
    }

    /**
     * Needs post to be set. The entry is looked up in the feed cache (type 1, this post, current
     * user) the first time and then kept in myComment; when nothing is cached, a new entry seeded
     * with post.selfSuperstarCount and the user's profile is cached.
     */
    public final SuperStarBean getOrCreateMyComment() {
        long postId = post.postId;
        if(myComment == null)
            myComment = SysApplication.getInstance().getFeedCacheItem(1, postId, SysApplication.userId);
        if(myComment == null) {
            // create mine
            SuperStarBean newStar = new SuperStarBean();
            newStar.postId = post.postId;
            newStar.userId = SysApplication.userId;
            newStar.starCount = post.selfSuperstarCount;
            myComment = newStar.loadMyProfile();
            SysApplication.getInstance().putFeedCacheItem(1, postId, SysApplication.userId, myComment);
        }
        else {
            // update star count
            int oldCount = myComment.starCount;
            int newCount = post.selfSuperstarCount;
            // The larger star count wins in both directions. Example: cached 5 and post 3 sets the
            // post to 5 and refreshes the label; cached 2 and post 4 raises the cached entry to 4.
            if (oldCount < newCount) {
                // update star count
                myComment.starCount = newCount;
            } else if (oldCount > newCount) {
                // restore star count from cache
                post.selfSuperstarCount = oldCount;
                updateStarCount(oldCount);
            }
        }
        return myComment;
    }

    /**
     * Turns a loaded comment into the SuperStar entry for its author and caches it. rank is its
     * 1-based place in the top-fan list; appendComments passes 21 for ordinary comments.
     */
    private SuperStarBean toCommentEntry(FanFeedComment data, int rank) {
        long postId = data.getPostId();
        long commentId = data.getCommentId();
        FanFeedUser user = data.getUser();
        long userId = user.getMemberAppProfileId();
        int starCount = user.getSuperstarCount();
        // Cache entries are per post and user, so one entry stands for all of a user's comments on
        // this post.
        SuperStarBean feedBean = SysApplication.getInstance().getFeedCacheItem(1, postId, userId);
        if(feedBean == null) {
            // create and save to cache
            SuperStarBean newEntry = new SuperStarBean();
            newEntry.postId = postId;
            newEntry.userId = userId;
            feedBean = newEntry.setLastCommentId(commentId).setLastFanComment(data);
            feedBean.userName = user.getDisplayName();
            feedBean.userIcon = user.getUserIcon();
            feedBean.isSuperFan = user.getIsSuperfan();
            feedBean.starCount = starCount;
            feedBean.rank = rank;
            // The entry is stored under this activity's post id together with the author's user
            // id.
            SysApplication.getInstance().putFeedCacheItem(1, post.postId, userId, feedBean);
        }
        else {
            FanFeedComment oldComment = feedBean.lastFanFeedComment;
            // An existing entry takes the comment and user details only when this comment is newer
            // by createTime, or when it held no comment yet.
            if((oldComment == null) || (oldComment.getCreateTime() < data.getCreateTime())) {
                // update comment
                SuperStarBean updatedBean = feedBean.setLastCommentId(commentId).setLastFanComment(data);
                updatedBean.userName = user.getDisplayName();
                updatedBean.userIcon = user.getUserIcon();
                updatedBean.isSuperFan = user.getIsSuperfan();
            }
            // Star counts only grow here; a smaller value from the server is ignored.
            if(starCount > feedBean.starCount) {
                // keep the higher count
                feedBean.starCount = starCount;
            }
        }

        // When the author is the current user, the entry becomes myComment and can raise
        // post.selfSuperstarCount.
        if(user.getMemberAppProfileId() == SysApplication.userId) {
            myComment = feedBean;
            if(starCount > post.selfSuperstarCount) {
                // restore boost count
                post.selfSuperstarCount = starCount;
            }
        }
        // return data
        return feedBean;
    }

    /**
     * Fetches the first page (start index 1). It rebuilds the post's SuperStar list and its thread
     * from the response, then scrolls to the bottom and pushes the post to the view model.
     */
    private void loadComments() {
        commentsLoading = true;
        // A pull-to-load refresh already shows its own indicator, so the centre progress bar is
        // only used otherwise.
        if(!isRefreshing)
            progressBar.setVisibility(View.VISIBLE);

        ApiManager.getInstance().getFanFeedComments(post.postId, 1, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                if(object instanceof FanFeedCommentListResponse) {
                    // sync top fan comments
                    FanFeedCommentListResponse response = (FanFeedCommentListResponse) object;
                    // The per-post feed cache is cleared only when the response type matches, so
                    // stale entries survive a failed or unexpected reply.
                    List<FanFeedComment> topFanList = response.getTopFanComments();
                    // clear data cache
                    SysApplication.getInstance().clearFeedCache(1, post.postId);
                    // sync top fan list
                    if (topFanList != null) {
                        List<SuperStarBean> list = post.getSuperStars();
                        if (list == null) {
                            // A post without a SuperStar list gets a fresh one, stored on the post
                            // so the adapter reads the same object.
                            list = post.superStarList = new ArrayList<>();
                        }
                        list.clear();
                        commentCache.clear();
                        // add top ranked fan comments to SuperStar Bar
                        int size = topFanList.size();
                        // Ranks start at 1 and follow the server order; each top-fan comment is
                        // also cached so the thread reuses the same instance.
                        for (int rank = 1; rank <= size; rank++) {
                            FanFeedComment comment = topFanList.get(rank - 1);
                            list.add(toCommentEntry(comment, rank));
                            commentCache.put(comment.getCommentId(), comment);
                        }
                    }

                    // sync normal fan comments
                    appendComments(response.getCommentList(), true);
                    // The regular list decides the paging flag; top-fan comments are then merged
                    // in without changing it, since a long top-fan list would otherwise alter
                    // hasMoreComments.
                    boolean moreComments = hasMoreComments;
                    appendComments(response.getTopFanComments(), false);
                    hasMoreComments = moreComments;
                }
                // A success with an unexpected payload still ends as a success, so the adapter is
                // refreshed from whatever the post already holds.
                finishLoading(true);
            }

            @Override
            public void onFailure(Object object) {
                finishLoading(false);
            }

            // Shared end of both callbacks: stops every loading indicator and finishes a
            // pull-to-load.
            private void finishLoading(boolean success) {
                // reset flags
                mSwipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                if(isRefreshing) {
                    isRefreshing = false;
                    // Ends the recycler's own load indicator started by the loading listener.
                    recyclerView.loadMoreComplete();
                }
                // reload adapter
                if(!success) {
                    // On failure only the lock is released; the list keeps whatever it had.
                    commentsLoading = false;
                }
                else {
                    if(commentAdapter != null) {
                        // With an adapter present the list scrolls to its end, and the post is
                        // emitted so onPostLoaded rebinds it; with no pending comment id that path
                        // calls adapter.reload().
                        scrollToComment(-1);
                        SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(post);
                    }
                    commentsLoading = false;
                }
            }
        });
    }

    /**
     * Adds up to 20 comments of the given list to the post's comments, skipping ones already loaded.
     *
     * @return the comments that were added
     */
    private List<FanFeedComment> appendComments(List<FanFeedComment> sourceList, boolean reset) {
        // completeList holds only the comments added by this call; commentList is the post's own
        // list, changed in place.
        List<FanFeedComment> completeList = new ArrayList<>();
        List<FanFeedComment> commentList = post.getTopComments();
        // A null list leaves hasMoreComments and the post's comments untouched and returns an
        // empty list.
        if (sourceList != null) {
            int size = sourceList.size();
            // More than 20 items means another page exists, and only the first 20 are used.
            // Example: 25 returned sets the flag and adds at most 20; exactly 20 clears the flag.
            if(size > 20) {
                // refine list size
                hasMoreComments = true;
                size = 20;
            }
            else {
                hasMoreComments = false;
            }
            // A reset, used for page 1, empties both the post's comments and the seen-id set
            // before adding.
            if (reset) {
                commentList.clear();
                loadedCommentIds.clear();
            }
            for(int i = 0; i < size; ++i) {
                FanFeedComment comment = sourceList.get(i);
                long commentId = comment.getCommentId();
                // Ids seen in an earlier page or earlier in this call are skipped, so overlapping
                // pages add nothing twice.
                if(loadedCommentIds.contains(commentId))
                    continue;
                loadedCommentIds.add(commentId);
                int index = commentCache.indexOfKey(commentId);
                // A comment also present in the top-fan cache is added as the cached instance.
                if(index >= 0) {
                    FanFeedComment finalComment = commentCache.valueAt(index);
                    commentList.add(finalComment);
                    completeList.add(finalComment);
                }
                else {
                    // add to data cache
                    toCommentEntry(comment, 21);
                    // Other comments get a SuperStar entry with rank 21, below the ranked top
                    // fans, before being added.
                    commentList.add(comment);
                    completeList.add(comment);
                }
            }
        }
        return completeList;
    }

    public void loadMoreComments() {
        // check if lock
        if (commentsLoading || loadingMore) {
            return;
        }

        if (!hasMoreComments) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // check if reached to the end
        int loaded = 0;
        List<FanFeedComment> commentList = post.getTopComments();
        if(commentList != null) {
            loaded = commentList.size();
        }
        int total = post.commentCount;
        // Paging stops when nothing is loaded yet or the post's total count has been reached.
        // Example: 40 loaded of a commentCount of 40 clears hasMoreComments.
        if ((loaded == 0) || (loaded >= total)) {
            // loaded all
            hasMoreComments = false;
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        loadingMore = true;
        mSwipeRefreshLayout.setRefreshing(true);
        // load more comments from API
        commentList = post.getTopComments();
        // The API index is 1-based, so with 20 comments loaded the next request starts at 21.
        int startIndex = commentList.size() + 1;
        ApiManager.getInstance().getFanFeedComments(post.postId, startIndex, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                if(object instanceof FanFeedCommentListResponse) {
                    // sync normal fan comments
                    FanFeedCommentListResponse response = (FanFeedCommentListResponse) object;

                    List<FanFeedComment> sourceList = response.getCommentList();
                    if (sourceList != null && sourceList.size() > 0) {
                        // New comments are appended to the post's list, while the UI inserts them
                        // at the top of the thread.
                        List<FanFeedComment> completeList = appendComments(sourceList, false);

                        if(completeList.size() > 0 && commentAdapter != null) {
                            // add to UI
                            FanFeedCommentAdapter adapter = commentAdapter;
                            // Comments already shown in the SuperStar section are left out of the
                            // thread.
                            List<FanFeedComment> newItems = adapter.filterOutSuperStarComments(completeList);
                            int size = newItems.size();
                            if (size > 0) {
                                adapter.comments.addAll(0, newItems);
                                // Shifts an opened item down by the number of inserted rows so the
                                // same comment stays open. Example: opened at 3, 5 inserted, now
                                // 8.
                                if (adapter.openedPosition > 0) {
                                    adapter.openedPosition += size;
                                }
                                adapter.notifyItemRangeInserted(0, size);
                                // Every row is rebound because positions below the insertion all
                                // moved.
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                            }
                        }
                    }
                }
                finishLoading(true);
            }

            @Override
            public void onFailure(Object object) {
                finishLoading(false);
            }

            private void finishLoading(boolean success) {
                // reset flags
                mSwipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                if(isRefreshing) {
                    isRefreshing = false;
                    recyclerView.loadMoreComplete();
                }
                // reload adapter
                if(!success) {
                    // Both outcomes just release the paging lock; a failed page can be requested
                    // again.
                    loadingMore = false;
                }
                else {
                    loadingMore = false;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Popups and dialogs are dismissed so they do not outlive the window.
        if (stickerPanel != null) {
            stickerPanel.dismiss();
            stickerPanel = null;
        }
        if(boostPopup != null) {
            boostPopup.dismiss();
            boostPopup = null;
        }
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The shared player is detached only while the manager still names this activity as owner,
        // so a newer screen that took the player keeps its listeners and parent.
        if(VideoManager.getInstance() != null && VideoManager.getInstance().activity == this) {
            VideoManager.getInstance().activity = null;
            if(videoView != null) {
                videoView.setOnPreparedListener(null);
                videoView.setOnCompletionListener(null);
                videoView.setOnErrorListener(null);
                // Removed only from this layout; a player already moved elsewhere stays where it
                // is.
                if(videoView.getParent() == videoLayout)
                    videoLayout.removeView(videoView);
            }
        }
        super.onDestroy();
    }

    private void onBoostCompleted() {
        // Reads the star count back from the post, which the boost flow has updated.
        updateStarCount(post.selfSuperstarCount);
        // get origin rank
        SuperStarBean superStarBean = getOrCreateMyComment();
        int oldRank = superStarBean.rank;
        // The new rank is the entry's 1-based place in the SuperStar list, or 0 when it is not in
        // that list.
        int newRank = post.getSuperStars().indexOf(superStarBean) + 1;
        // reload
        if (oldRank != 0 && newRank >= oldRank) {
            // An entry that was already ranked and did not move up gets a full refresh. Otherwise,
            // including an entry that had no rank before, the adapter is told of the rank change.
            // Example: old rank 4, new rank 2 calls notifyRankChanged(2, 4).
            commentAdapter.notifyDataSetChanged();
        } else {
            commentAdapter.notifyRankChanged(newRank, oldRank);
        }

        showProgress(false);
        ToastUtil.makeToastFromResource(this, R.string.boost_completed, Toast.LENGTH_SHORT).show();
        // The options popup opens again after each successful boost.
        showBoostDialog();
    }

    final void showBoostDialog() {
        // update data before showing UI
        if(commentAdapter != null)
            commentAdapter.resetOpenedPosition();
        // A popup that is still showing is reused; otherwise a new one is created.
        if(boostPopup == null || !boostPopup.isShowing()) {
            boostPopup = FeedUtil.createBoostOptionPopup(this);
        }
        // minLimit is the star count FeedUtil computes for reaching first place, from the post's
        // first entry, the user id and the user's stars; when it is 0 or below, the first option
        // gets no listener.
        int minLimit = FeedUtil.calcBoostTop1Stars(FeedUtil.firstEntryOf(post),
                SysApplication.userId, post.selfSuperstarCount);
        // The step option only gets a listener when the step is positive.
        int step = FeedUtil.getBoostStep();
        FanFeedBoostManager.getInstance().bindPopupButtons(this, getOrCreateMyComment(), boostPopup, minLimit,
                minLimit <= 0 ? null :
                new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent action, HashMap<String, Object> data) {
                        // onCallApiStart and onClick both end up showing progress; onClick also
                        // logs the tap. onFail with "isNoCredit" reopens this popup and then, like
                        // onCancel, hides progress.
                        switch (action) {
                            case onCallApiStart:
                                break;
                            case onFail:
                                if (data != null && data.containsKey("isNoCredit")) {
                                    // show boost dialog
                                    showBoostDialog();
                                }
                                // fall through
                            case onCancel:
                                showProgress(false);
                                return;
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FanCommentInputBoostMenuItemTap", data);
                                break;
                            default:
                                return;
                        }
                        showProgress(true);
                    }

                    @Override
                    public void onStatusChanged(int count) {
                        onBoostCompleted();
                    }
                },
                step,
                step > 0 ? new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent action, HashMap<String, Object> data) {
                        switch (action) {
                            case onCallApiStart:
                                break;
                            case onFail:
                                if (data != null && data.containsKey("isNoCredit")) {
                                    // show boost dialog
                                    showBoostDialog();
                                }
                                // fall through
                            case onCancel:
                                showProgress(false);
                                return;
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FanCommentInputBoostMenuItemTap", data);
                                break;
                            default:
                                return;
                        }
                        showProgress(true);
                    }

                    @Override
                    public void onStatusChanged(int count) {
                        onBoostCompleted();
                    }
                } : null,
                new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent action, HashMap<String, Object> data) {
                        switch (action) {
                            case onCallApiStart:
                                break;
                            case onFail:
                                if (data != null && data.containsKey("isNoCredit")) {
                                    // show boost dialog
                                    showBoostDialog();
                                }
                                // fall through
                            case onCancel:
                                showProgress(false);
                                return;
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FanCommentInputBoostMenuItemTap", data);
                                break;
                            // Only this option reports long presses; the release is logged without
                            // showing progress.
                            case onReleaseLongPress:
                                SysApplication.getInstance().amplitudeClient.logEvent("FanCommentInputBoostMenuItemPress", data);
                                return;
                            default:
                                return;
                        }
                        showProgress(true);
                    }

                    @Override
                    public void onStatusChanged(int count) {
                        onBoostCompleted();
                    }
                }
        );
        int x = 0;
        // y is the footer's value from getViewScreenY minus the popup height from
        // measurePopupHeight, so the popup's bottom meets the footer. Example: 1700 - 400 = 1300.
        int y = getViewScreenY(vFooterInput) - measurePopupHeight(boostPopup);
        boostPopup.showAtLocation(rootViewLayout, Gravity.NO_GRAVITY, x, y);
    }

    /* EventBus */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FeedEvent e) {
        switch (e.action) {
            case notifyItemChanged:
                if(commentAdapter != null) {
                    // secondValue carries the id of the comment to refresh; 0 or below does
                    // nothing.
                    long targetId = e.secondValue;
                    if (targetId > 0) {
                        int size = commentAdapter.comments.size();
                        for(int i = 0; i < size; ++i) {
                            if(commentAdapter.comments.get(i).getCommentId() == targetId) {
                                // Thread comment i is drawn at adapter position i + 1.
                                commentAdapter.notifyItemChanged(i + 1);
                                break;
                            }
                        }
                        // update boost info
                        size = commentAdapter.superStarBeans.size();
                        for (int i = 0; i < size; ++i) {
                            if (commentAdapter.superStarBeans.get(i).lastCommentId == targetId) {
                                // SuperStar entry i sits after the thread at i + comments.size() +
                                // 2. Example: 5 comments and entry 0 gives position 7.
                                commentAdapter.notifyItemChanged(i + commentAdapter.comments.size() + 2);
                                break;
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DoneEvent e) {
        // Treated like a tap on the zoom switch, including the analytics event.
        toggleZoom(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PointEvent e) {
        if(videoStub != null) {
            ViewGroup.LayoutParams stubParams = videoStub.getLayoutParams();
            // The stub's height comes from the event's secondary value, which moves the top of the
            // list.
            stubParams.height = e.secondary;
            videoStub.setLayoutParams(stubParams);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckEvent e) {
        // The checked state decides whether the comment list can scroll.
        layoutManager.scrollEnabled = e.checked;
    }

    /* features */


    /**
     * Sends the text of the EditText as a comment when the Send button is clicked.
     *
     * @param view the clicked button
     */
    private void onSendClick(View view) {
        // parse text
        String editedText = editText.getText().toString().trim();

        // Blank or whitespace-only input sends nothing and is left in the field.
        if (!TextUtils.isEmpty(editedText)) {
            // close keyboard
            hideKeyboard();

            // at most two consecutive line breaks
            while (editedText.contains("\n\n\n")) {
                // Runs until no three newlines remain in a row. Example: four in a row become
                // three after one pass and two after the next.
                editedText = editedText.replace("\n\n\n", "\n\n");
            }

            long postIndex = post.postId;
            // The cooldown check uses the plain text, while the request carries the
            // mention-composed content.
            boolean allowed = CoolDownManager.getInstance().isCommentAllowed(editedText, this, editText, articonButton, sendButton);
            String content = F2FUtil.getInstance().composeComment(editedText).toString();

            if (allowed) {
                // Plain text comments use type 0 and no metadata.
                sendComment(postIndex, content, 0, null, editedText);
            }

            // log event
            SysApplication.getInstance().amplitudeClient.logEvent(
                    "FanCommentInputSendTap",
                    new EventParams()
                            .setPostId(postIndex).setTagCounts(F2FUtil.getInstance().getNumTags()));
            // The field and mentions are cleared even when the cooldown blocked the send.
            editText.setText("");
            F2FUtil.getInstance().clearMentions();
        }
    }

    /**
     * Prepares the sticker panel on the first click of the Articon button and opens it.
     *
     * @param view the clicked button
     */
    private void onArticonClick(View view) {
        // With no panel the click does nothing. Otherwise the panel is filled and wired, and the
        // button's click handler is replaced with onCreditHeaderClicked.
        if (stickerPanel != null) {
            // populate the panel content
            stickerPanel.populate();
            // add onDismissListener to update the icon
            stickerPanel.setOnDismissListener(() -> resetStickerIcon());
            // Hiding the keyboard also closes the panel when it is showing.
            stickerPanel.stateListener = new ArticonPanel.OnKeyboardStateListener() {
                @Override
                public void onKeyboardHidden() {
                    if (stickerPanel.isShowing()) {
                        stickerPanel.dismiss();
                    }
                }
            };
            // A chosen sticker is sent as a type 4 comment by onStickerSelected.
            stickerPanel.clickListener = file -> onStickerSelected(file);
            // add onClick listener for articonButton to toggle the keyboard & stickerPanel
            articonButton.setOnClickListener(view1 -> {
                onCreditHeaderClicked(view1);
            });
            // From now on, touching the input closes the sticker panel.
            editText.setOnTouchListener((view1, event) -> onEditTextTouch(view1, event));
            // open the stickerPanel by triggering the click event
            articonButton.performClick();
        }
    }

    private void onEditTextFocusChanged(View view, boolean hasFocus) {
        // Only gaining focus minimizes the video; losing focus leaves it as it is.
        if(hasFocus) minimizeVideo();
    }

    private void onEditTextClick(View view) {
        // A tap on an input that already has focus still minimizes the video.
        minimizeVideo();
    }

    /**
     * Called by the hiddenFans observer; any change redraws all comment rows.
     */
    private void onLikedIdsChanged(Set<Long> likedIds) {
        // Once any comment liked/unliked , refresh comment list.
        if(commentAdapter != null)
            commentAdapter.notifyDataSetChanged();
    }
}
