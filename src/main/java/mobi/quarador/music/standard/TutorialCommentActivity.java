/*
 * Shows one feed post's comments under an optional video, with a comment input and my star (boost)
 * count. The post comes from the shared feedPostsViewModel or, on a cache miss, from
 * ApiManager.getPost; publishing it through selectPost reaches onPostLoaded, which rebuilds state,
 * calls onResume and onWindowFocusChanged itself, and refills the adapter, sometimes pinning my
 * row and starting a boost. Scrolling near the top pages in older comments 20 at a time, drops ids
 * already held, and prepends them. onPause writes the shown comments back to the post, sorted by
 * creation time, and republishes it. EventBus events update the star count, video size and zoom.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.quarador.music.content.PermissionHelper;
import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.articon.ArticonPanel;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.event.BoostChangeEvent;
import mobi.quarador.music.standard.event.DoneEvent;
import mobi.quarador.music.standard.event.PointEvent;
import mobi.quarador.music.standard.mainView.adapter.BoostActionListener;
import mobi.quarador.music.standard.mainView.adapter.TutorialCommentAdapter;
import mobi.quarador.music.standard.mainView.viewHolder.TutorialNotzzCommentViewHolder;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.TextLineUtil;
import mobi.quarador.music.standard.util.TouchAreaUtils;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.listener.EndlessScrollListener;
import mobi.quarador.music.standard.video.PlayerVideoView;
import mobi.quarador.music.standard.video.VideoManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TutorialCommentActivity extends HeaderBaseActivity {

	/**
	 * Read only in onResume: when true and the panel exists, the panel is repopulated once and the
	 * flag cleared.
	 */
	private boolean needsMenuRefresh;
    /**
     * Dismissed and cleared in onDestroy.
     */
    PopupWindow popupWindow;

    /**
     * Built over rootLayout by setupCommentMenu on each initViews pass; repopulated in onResume
     * and dismissed in onDestroy.
     */
    private ArticonPanel commentMenu;

    @BindView(R.id.root_view)
    RelativeLayout rootViewLayout;

    @BindView(R.id.comment_video_layout)
    AspectRatioFrameLayout videoLayout;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.video_stub)
    View videoStub;

    @BindView(R.id.zoom_switch)
    ImageView zoomSwitch;

    @BindView(R.id.boost_button)
    ImageView boostButton;

    /**
     * Taken from VideoManager by post id, and only when hasVideo is true.
     */
    private PlayerVideoView videoPlayer;

    /**
     * Stops onScrollUp from starting a second page request while one is running; every exit of the
     * request callbacks clears it.
     */
    boolean loadingMore;

    @BindView(R.id.header_layout)
    ViewGroup header;

    @BindView(R.id.tvHeaderStars)
    public TextView tvHeaderStars;

    /**
     * Null until the post is found in the view model or fetched; onResume, onPause and
     * onWindowFocusChanged do nothing post-specific while it is null.
     */
    FeedPostBean post;
    TutorialCommentAdapter commentAdapter;

    /**
     * Built with this activity as context when the field initialises; used for the first-visible
     * check before paging and for the boost scroll adjustment.
     */
    private LinearLayoutManager commentLayoutManager = new LinearLayoutManager(this);

    /**
     * Size of the video layout before it went fullscreen; initState sets it to 0x0, and a zero
     * height means there is nothing to restore.
     */
    private FrameLayout.LayoutParams savedVideoParams;
    private boolean videoFullscreen;
    private boolean hasVideo;

    /**
     * Read from the intent extra in initViews and cleared in onStop; while true, stopVideoPlayback
     * does not start or unmute the player.
     */
    private boolean zoomVideoToSmall;
    /**
     * When set, the next onResume clears it and calls stopVideoPlayback.
     */
    private boolean pendingZoomReset;

    /**
     * True while the video is shown shrunk; animateZoomToggle flips it, and while it is true the
     * screen is kept in portrait.
     */
    private boolean isSmallVideo;
    /**
     * onPause stores whether the video was playing; initState sets it to the opposite of
     * zoomVideoToSmall.
     */
    private boolean resumeVideoPlaying;

    /**
     * Lets onWindowFocusChanged act only on the first focus gain for each loaded post;
     * onPostLoaded resets it.
     */
    private boolean windowFocusHandled;
    /**
     * initViews runs again on every onPostLoaded, so this keeps the text watcher, layout listener
     * and endless-scroll listener from being added twice.
     */
    private boolean listenersAdded;
    /**
     * onPause calls selectPost with the same post instance; onPostLoaded uses this flag to ignore
     * that republish while paused.
     */
    private boolean activityPaused;
    /**
     * Created in initState on the thread that runs it; schedules and cancels orientationTask.
     */
    private Handler handler;

    /**
     * Running zoom animation; its listener sets it back to null on end or cancel.
     */
    AnimatorSet zoomAnimator;
    /**
     * onPostLoaded clears it; the playback branch of onResume needs it to be true.
     */
    private boolean playbackPending;
    /**
     * Read with mentionName from intent extras in initViews; 0 when the extra is absent.
     */
    private long mentionUserId;
    private String mentionName;
    /**
     * Set when the post came from the view model and cleared at the end of onPostLoaded.
     */
    private boolean waitingForPost = false;

    /**
     * Filled lazily by getMySuperstar from the feed cache, or created there.
     */
    private SuperStarBean mySuperstar;

    /**
     * Reset to 0 by initState.
     */
    private int pendingCount;

    /**
     * Offset sent with each comments page request; each successful response adds 20 to it, before
     * the page is checked for null.
     */
    int commentOffset = 0;

    /**
     * A non-zero id sends onPostLoaded down the boost branch; cleared when the boost dialog is
     * opened.
     */
    public long pendingBoostCommentId = 0L;
    /** Server messages of the last comments and star-user pages; shown in test builds only. */
    public String sourceLabel;
    public String shareLabel;

    public String inputText;
    public String inputTag;

    @BindView(R.id.articon_button)
    ImageView articonButton;

    @BindView(R.id.send_button)
    ImageView sendButton;

    @BindView(R.id.comment_editText)
    public EditText editText;

    @BindView(R.id.comment_my_star_count)
    TextView myStarCountView;

    @BindView(R.id.comment_recyclerview)
    LoadMoreRecyclerView recyclerView;

    @BindView(R.id.comment_swipelayout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.main_cover_layout)
    RelativeLayout mainCoverLayout;

    @BindView(R.id.rootLayout)
    FrameLayout rootLayout;

    @BindView(R.id.vCommentFooter)
    View vCommentFooter;

    @BindView(R.id.comment_layout)
    ConstraintLayout vFooterInput;

    /**
     * Posted 3 seconds after the video is zoomed back to full size, so the orientation follows the
     * video again; cancelHideTask removes it while the video is small.
     */
    private Runnable orientationTask = () -> applyVideoOrientation();

    /**
     * Keeps portrait videos in portrait, otherwise follows the sensor.
     */
    private void applyVideoOrientation() {
        this.setRequestedOrientation(VideoManager.getInstance().isPortrait() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private long postId;
    private ProgressDialog progressDialog;

    /**
     * Static, so every instance of this activity shares one value; onScrollUp does nothing while
     * it is true, and a page of more than 20 comments sets it false.
     */
    public static boolean noMoreComments;

    /**
     * Keeps at most one dialog: showing returns early while a dialog is held or the activity is
     * finishing, and hiding dismisses and drops the dialog only when it is showing.
     */
    public final void showProgress(boolean showing) {
        if (showing) {
            if (progressDialog != null || isFinishing()) {
                return;
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.list_footer_loading));
            progressDialog.setCanceledOnTouchOutside(false);
            DialogUtil.showDialogSafely(progressDialog);
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Comment id from the intent, -1 when absent; onPostLoaded passes it to positionOfUser to
     * choose the row to pin and scroll to.
     */
    private long commentId;

    /**
     * Loads the post from the view model cache, or fetches it and lets the view model observer
     * finish the setup; a missing postId ends the activity with a toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance();
        // Starts locked to portrait; orientationTask and the small-video handling change this
        // later.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.notzz_comment_list);
        // Both ids default to -1 when the extra is missing.
        postId = this.getIntent().getLongExtra("postId", -1);
        commentId = this.getIntent().getLongExtra("commentId", -1);
        // Registered before the lookup, so a post fetched below and passed to selectPost reaches
        // onPostLoaded.
        SysApplication.getInstance().feedPostsViewModel.selectedPost.observe(this, this::onPostLoaded);
        post = SysApplication.getInstance().feedPostsViewModel.findPost(postId);
        if (post == null) {
            // The dialog is shown before the -1 check; when finish follows, onDestroy dismisses
            // it.
            showProgress(true);
            if (postId == -1) {
            	ToastUtil.makeToastFromResource(this, R.string.post_not_exist, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            ApiManager.getInstance().getPost(postId, new ApiCallback() {
                @Override
                public void onSuccess(Object object) {
                    // Any other response object goes down the failure path, so the user sees the
                    // not-found toast and the activity closes.
                    if (object instanceof FeedGetPostResponse) {
                        FeedPost data = ((FeedGetPostResponse) object).getData();
                        FeedPostBean bean = new FeedPostBean(data);
                        TutorialCommentActivity.this.showProgress(false);
                        // Publishing the post triggers onPostLoaded, which performs the setup for
                        // this path.
                        SysApplication.getInstance().feedPostsViewModel.selectPost(bean);
                    }
                    else {
                        onFailure(object);
                    }
                }

                @Override
                public void onFailure(Object object) {
                    TutorialCommentActivity.this.showProgress(false);
                	ToastUtil.makeToastFromResource(TutorialCommentActivity.this, R.string.post_not_exist, Toast.LENGTH_SHORT).show();
                    TutorialCommentActivity.this.finish();
                }
            });
        }
        else {
            // Cache hit: views are built at once without a request.
            waitingForPost = true;
            initState();
        }

		SysApplication.getInstance();
	}

    /**
     * Resets per-post state and builds the views; runs on a cache hit in onCreate and again on
     * each onPostLoaded.
     */
    private void initState() {
		noMoreComments = false;
        videoFullscreen = false;
        pendingCount = 0;
        // A 0x0 size marks that no pre-fullscreen size is saved; setVideoFullscreen(false)
        // restores a size only when the saved height is non-zero.
        savedVideoParams = new FrameLayout.LayoutParams(0, 0);
        handler = new Handler();
        initViews();
        // Must follow initViews, which reads zoomVideoToSmall from the intent.
        resumeVideoPlaying = !zoomVideoToSmall;
	}

	@Override
	public void onStop() {
		// Clearing the flag keeps a later resume from shrinking the video again, and the shared
		// manager stops asking for audio focus.
		zoomVideoToSmall = false;
		VideoManager.getInstance().needAudioFocus = false;
		super.onStop();
	}

	/**
	 * Binds and sets up the views, input field, list, paging listener and video for the current
	 * post; it runs on every initState, so listeners added only once are guarded by
	 * listenersAdded.
	 */
	private void initViews() {
		SysApplication.getInstance();
		// Binding is repeated on each pass and resolves the same view ids.
		ButterKnife.bind(this);
		if (SysApplication.getInstance().isRtl()) {
			// In right-to-left layouts the send icon is turned 180 degrees so it points the other
			// way.
			sendButton.setRotation(180);
		}
		setPageName(R.string.comment);
        videoLayout.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        editText.setEnabled(false);
		editText.setTypeface(SysApplication.appTypeface, Typeface.NORMAL);
		editText.setHint(R.string.comment_hint);
		// Swaps the articon and send buttons with the text state and keeps the text to at most
		// three lines.
		if (!listenersAdded) editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text shows the articon button; any text shows send instead.
				if (s.length() == 0) {
                    sendButton.setVisibility(View.GONE);
                    articonButton.setVisibility(View.VISIBLE);
				}
                else {
                    sendButton.setVisibility(View.VISIBLE);
                    articonButton.setVisibility(View.GONE);
                }
				// With more than two line separators, a newly typed separator is removed; any
				// other change, such as a paste, is cut back from the index TextLineUtil gives for
				// the second newline. For example, typing Enter into "a\nb\nc" inserts exactly the
				// separator and it is deleted again. Each delete fires this watcher again with the
				// shorter text.
				int lineSeparatorCount = TextLineUtil.countLineSeparators(s);
				if (lineSeparatorCount > 2) {
					int index = TextLineUtil.indexOfNthNewline(s.toString(), 2);
					if (index != -1) {
						int end = start + count;
						if (s.subSequence(start, end).toString().equals(System.getProperty("line.separator"))) {
							editText.getText().delete(start, end);
						}
						else {
							editText.getText().delete(index, s.length());
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Mention user id defaults to 0, mention name to null and zoomVideoToSmall to false when
		// the extras are absent.
		Intent intent = getIntent();
		if (intent != null) {
			mentionUserId = intent.getLongExtra("mentionUserId", 0);
			mentionName = intent.getStringExtra("mentionName");
            zoomVideoToSmall = intent.getBooleanExtra("zoomVideoToSmall", false);
		}

        // With hasVideo false, the video block at the end of this method takes the pauseVideo
        // branch, and setVideoFullscreen and animateZoomToggle return at once.
        hasVideo = false;

		noMoreComments = true;
		// Moves the comments of up to three superstars out of topComments before the adapter is
		// built from the post.
		mergeTopComments();

        // A new adapter is built on every pass and replaces the previous one.
        commentAdapter = new TutorialCommentAdapter(this);
        // Pull-to-refresh is turned off; the spinner is only driven by the paging code in
        // onScrollUp.
        mSwipeRefreshLayout.setEnabled(false);
		mSwipeRefreshLayout.setOnRefreshListener(null);
		recyclerView.setLayoutManager(commentLayoutManager);
		recyclerView.setAdapter(commentAdapter);
        // Calls scrollToItem(-1) whenever the list's bottom edge moves, for example when the
        // keyboard opens.
        if (!listenersAdded) recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onRecyclerLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        // Loading at the end of the list is turned off; loadMore only completes the footer.
        recyclerView.setEnableLoad(false);
		recyclerView.setOnLoadingListener(() -> loadMore());

        // Scrolling up pages older comments in at the head of the list; scrolling down does
        // nothing.
        if (!listenersAdded) recyclerView.addEndlessScrollListener(new EndlessScrollListener() {
            @Override
            public void onScrollUp() {
                // Pages only while more comments may exist and one of the first ten rows is
                // visible.
                if (noMoreComments || commentLayoutManager.findFirstVisibleItemPosition() >= 10) {
                    return;
                }
                if (TutorialCommentActivity.this.loadingMore) {
                    return;
                }
                if (noMoreComments) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // No top comments, or at least as many as the post's engagement count, means
                // nothing is left; for example 40 held against 40 engagements stops paging.
                List<FeedComment> commentList = post.topComments;
                int currentTopCount = commentList == null ? 0 : commentList.size();
                int stats = post.getEngagementCount();
                if (currentTopCount == 0 || currentTopCount >= stats) {
                    noMoreComments = true;
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // The flag and spinner are set before the request, so further scroll events return
                // early.
                loadingMore = true;
                mSwipeRefreshLayout.setRefreshing(true);
                ApiCallback callback = new ApiCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        commentOffset += 20;
                        List<FeedComment> comments = ((FeedGetCommentsResponse) object).getData();
                        if (comments == null) {
                            TutorialCommentActivity.this.loadingMore = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                            return;
                        }
                        if (comments.size() > 0) {
                            // The server message of a non-empty page is kept in sourceLabel.
                            sourceLabel = ((FeedGetCommentsResponse) object).getMessage();
                        }
                        // Only the first 20 items are used; a 21st only signals that more exist.
                        List<FeedComment> dropLastList = new ArrayList<>(); // limit
                        for (int i = 0; i < Math.min(comments.size(), 20); i++)
                            dropLastList.add(comments.get(i));
                        List<FeedComment> newList = new ArrayList<>();
                        List<FeedComment> existingList = post.topComments;
                        int existing;
                        // Comments whose id is already in post.topComments are dropped; an id of 0
                        // is never treated as a duplicate.
                        for (FeedComment item : dropLastList) {
                            existing = 0;
                            for (FeedComment exists : existingList) {
                                if (item.getCommentId() != 0 && item.getCommentId().equals(exists.getCommentId())) {
                                    existing = 1;
                                    break;
                                }
                            }
                            if (existing == 0) {
                                newList.add(item);
                            }
                        }

                        // The kept block is reversed before going in at index 0; a page [c3, c2,
                        // c1] is inserted as [c1, c2, c3].
                        Collections.reverse(newList);

                        int dataSize = 0;
                        if (newList.size() > 0) {
                            if (commentAdapter != null) {
                                // commentList is the same post.topComments list read above, so the
                                // post gains the new comments too.
                                commentList.addAll(0, newList); // append top
                                TutorialCommentAdapter adapter = commentAdapter;
                                // Only the comments the adapter's filterExcluded keeps are shown
                                // and counted for the insert notice.
                                List<FeedComment> adapterItems = adapter.filterExcluded(newList);
                                dataSize = adapterItems.size();
                                if (dataSize > 0) {
                                    adapter.comments.addAll(0, adapterItems);
                                }
                            }
                        }

                        if (dataSize > 0 && commentAdapter != null) {
                            // The pinned row moves down with the inserted rows; pinned at 5 with 3
                            // inserted becomes 8, and a pin at 0 or below is left as it is.
                            if (commentAdapter.pinnedPosition > 0) {
                                commentAdapter.pinnedPosition += dataSize;
                            }
                            commentAdapter.notifyItemRangeInserted(0, dataSize);
                        }
                        // More than 20 returned means another page exists; 21 keeps paging on, 15
                        // stops it and refreshes row 0.
                        if (comments.size() > 20) {
                            noMoreComments = false;
                        }
                        else {
                            noMoreComments = true;
                            if (commentAdapter != null)
                                commentAdapter.notifyItemChanged(0);
                        }
                        // The new comments are stored as their authors' latest comments in the
                        // feed cache.
                        recordTopComments(newList);
                        TutorialCommentActivity.this.loadingMore = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                        }

                    @Override
                    public void onFailure(Object object) {
                        TutorialCommentActivity.this.loadingMore = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                        // API errors show an error dialog; other failures only clear the spinner
                        // and flag.
                        if (object instanceof ApiException)
                            DialogUtil.showApiExceptionDialog(TutorialCommentActivity.this, (ApiException) object);
                    }
                };
                ApiManager.getInstance().getComments(post.getPostId(), commentOffset, callback);
            }

            @Override
            public void onScrollDown() {}
        });
        // Set after the first pass, so later passes skip the listener registrations guarded above.
        listenersAdded = true;

        // Each pass builds a new panel and starts it watching the keyboard.
        setupCommentMenu();
        articonButton.setOnClickListener(null);
        // Users who are not logged in as artists are limited to 500 characters; setFilters
        // replaces any earlier filters.
        if (!SysApplication.getInstance().isArtistLoggedIn()) {
            InputFilter[] filters = {new InputFilter.LengthFilter(500)};
            editText.setFilters(filters);
        }

        sendButton.setOnClickListener(null);
        // Attaches F2FUtil's search to the input; onPause cancels that search.
        F2FUtil.getInstance().attachTo(this, editText);
		// The send, articon and boost buttons get larger touch areas, given in dp; the boost
		// button gets 200 on its first side.
		TouchAreaUtils.expandTouchAreaDp(sendButton, 20, 10, 20, 10, this);
		TouchAreaUtils.expandTouchAreaDp(articonButton, 20, 10, 20, 10, this);
		TouchAreaUtils.expandTouchAreaDp(boostButton, 200, 10, 20, 10, this);
        // The star count starts at 1; onPostLoaded also sets my boosted count to 1.
        setStarCount(1);
        zoomSwitch.setOnClickListener(null);

        if (hasVideo) {
            // The shared VideoManager gets the cover as audio URL, feed id -1, muted audio and
            // this activity; onDestroy clears the activity only if it still points here.
            VideoManager.getInstance().audioUrl = post.getCoverUrl();
            VideoManager.getInstance().feedId = -1;
            videoPlayer = VideoManager.getInstance().getVideoView(post.getPostId());
            if (!TextUtils.isEmpty(post.getVideoUrl())) {
                videoPlayer.setVideoURI(Uri.parse(post.getVideoUrl()));
            }
            VideoManager.getInstance().setMuted(true);
            VideoManager.getInstance().activity = this;
            // portrait videos are center-cropped
            if (VideoManager.getInstance().isPortrait()) {
                videoPlayer.setScaleType(ScaleType.CENTER_CROP);
            }
        }
        else {
            // Without a video, any playback in the shared manager is paused.
            VideoManager.getInstance().pauseVideo();
        }

		SysApplication.getInstance();
	}

    /**
     * Completes the load-more footer at once, since loading at the end is turned off.
     */
    private void loadMore() {
    	recyclerView.loadMoreComplete();
    }

    /**
     * Any change of the list's bottom edge, such as the keyboard opening, triggers
     * scrollToItem(-1).
     */
    private void onRecyclerLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom != oldBottom) {
            scrollToItem(-1);
        }
    }
    
    /**
     * Switches the video layout between fullscreen and its saved size, and gives the video stub
     * the same size so content below keeps its place. Going fullscreen saves the size, fills the
     * parent, sets the window fullscreen flag and hides the zoom switch and input footer; leaving
     * restores a saved non-zero height and shows them again.
     */
    private void setVideoFullscreen(boolean fullscreen) {
        if (!hasVideo) {
            return;
        }
        videoFullscreen = fullscreen;
        ViewGroup.LayoutParams videoLayoutParams = videoLayout.getLayoutParams();
        if (videoFullscreen) {
            VideoManager.getInstance().setFullscreenIconState(true);

            savedVideoParams.width = videoLayoutParams.width;
            savedVideoParams.height = videoLayoutParams.height;

            videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            zoomSwitch.setVisibility(View.GONE);
            vFooterInput.setVisibility(View.GONE);
        }
        else {
            VideoManager.getInstance().setFullscreenIconState(false);

            // main video player
            if (savedVideoParams.height != 0) {
                videoLayoutParams.width = savedVideoParams.width;
                videoLayoutParams.height = savedVideoParams.height;
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            zoomSwitch.setVisibility(isSmallVideo ? View.GONE : View.VISIBLE);
            vFooterInput.setVisibility(View.VISIBLE);
        }

        // video stub takes the size of the video
        if (videoLayoutParams.height > 0 && videoLayoutParams.height < 8) {
            videoLayoutParams.height = SysApplication.getInstance().dpToPx(200);
        }
        videoLayout.setLayoutParams(videoLayoutParams);

        ViewGroup.LayoutParams videoStubLayoutParams = videoStub.getLayoutParams();
        videoStubLayoutParams.width = videoLayoutParams.width;
        videoStubLayoutParams.height = videoLayoutParams.height;
        videoStub.setLayoutParams(videoStubLayoutParams);

        header.setVisibility(View.GONE);
        mainCoverLayout.invalidate();
        VideoManager.getInstance().setFullscreenIconState(false);
    }

    /**
     * Removes a pending orientationTask so the screen keeps its current orientation lock.
     */
    private void cancelHideTask() {
        handler.removeCallbacks(orientationTask);
    }

	/**
	 * Landscape goes fullscreen only for a video that is not portrait and not shrunk; a switch
	 * back to portrait leaves fullscreen; a shrunk video forces portrait and cancels the pending
	 * orientation change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        videoFullscreen = false;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!VideoManager.getInstance().isPortrait() && !isSmallVideo) {
                videoFullscreen = true;
                setVideoFullscreen(true);
            }
        }
        // land to port
        else {
            setVideoFullscreen(false);
        }
        if (isSmallVideo) {
            cancelHideTask();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}

    /**
     * Forwards permission results to PermissionHelper after the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Shows the control bar only when the video is neither shrunk nor set to shrink, starts and
     * unmutes the player unless zoomVideoToSmall is set, and registers audio; onPause unregisters
     * it.
     */
    private void stopVideoPlayback() {
        boolean viewAttached = !zoomVideoToSmall && !isSmallVideo;
        VideoManager.getInstance().setControlBarVisible(viewAttached);
        if (!zoomVideoToSmall) {
            videoPlayer.start();
            VideoManager.getInstance().setMuted(false);
        }
        VideoManager.getInstance().registerAudio();
    }

    /**
     * Creates the articon panel on the root layout and has it follow the keyboard.
     */
    private void setupCommentMenu() {
        commentMenu = new ArticonPanel(this.rootLayout, this);
        commentMenu.watchKeyboard();
    }

    /**
     * Back hides the tagging layout when it is shown; this override does not call super.
     */
    @Override
    public void onBackPressed() {
        RelativeLayout taggingLayout = (RelativeLayout) findViewById(R.id.tagging_layout);
        if (taggingLayout.isShown()) {
            taggingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the "source" extra to deeplink or activity, anything else to organic, and removes the
     * extra, so the second call in onResume finds no extra and keeps organic.
     */
    private void trackEntrySource() {
        Intent intent = getIntent();
        EventParams.TrafficSource src = EventParams.TrafficSource.organic;
        if (intent != null && intent.hasExtra("source")) {
            String source = intent.getStringExtra("source");
            if (EventParams.TrafficSource.deeplink.toString().equals(source)) {
                src = EventParams.TrafficSource.deeplink;
            } else if (EventParams.TrafficSource.activity.toString().equals(source)) {
                src = EventParams.TrafficSource.activity;
            }
            intent.removeExtra("source");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sets up the header and video state for the loaded post, resumes playback when it was
     * pending, and registers for EventBus events; it returns early while no post is loaded, and
     * onPostLoaded calls it directly as well.
     */
    @Override
    public void onResume() {
        super.onResume();
        activityPaused = false;
        if (post == null) {
            return;
        }

        tvHeaderStars.setText("10");
        findViewById(R.id.header_layout_middle).setClickable(false);
        trackEntrySource();
        if (this.needsMenuRefresh && this.commentMenu != null) {
            this.needsMenuRefresh = false;
            this.commentMenu.populate();
        }
        trackEntrySource();

        header.setVisibility(hasVideo ? View.GONE : View.VISIBLE);
        videoStub.setVisibility(hasVideo && !isSmallVideo ? View.VISIBLE : View.GONE);
        zoomSwitch.setVisibility(hasVideo && !isSmallVideo ? View.VISIBLE : View.GONE);

        // Touches go to the video manager only while the video is shrunk.
        VideoManager.getInstance().interceptTouches = isSmallVideo;
        if (isSmallVideo) {
            cancelHideTask();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (commentAdapter != null) {
            commentAdapter.updateTaggingData();
        }

        // Runs only with a video, a pending playback, and a player that is not already playing.
        if (hasVideo && playbackPending && videoPlayer != null && !videoPlayer.isPlaying()) {
            VideoManager.getInstance().attachControls(true);
            VideoManager.getInstance().requestAudioFocus();
            if (!TextUtils.isEmpty(post.getVideoUrl())) {
                setVideoFullscreen(false);
                if (zoomVideoToSmall && !isSmallVideo) {
                    new StringBuilder("minimizeVideo - isSmallVideo: ").append(isSmallVideo);
                    if (!isSmallVideo) {
                        animateZoomToggle(false);
                    }
                }
                VideoManager.getInstance().setControlBarVisible(!isSmallVideo);
                // Playback resumes only if the video was playing at pause and the app-wide
                // switchVideoPlayOnStart is on.
                if (resumeVideoPlaying && playbackPending && !videoPlayer.isPlaying() && SysApplication.switchVideoPlayOnStart) {
                    stopVideoPlayback();
                }
            }
        }

        // After the video handling, the header is shown and the stub and zoom switch hidden,
        // whatever hasVideo is.
        header.setVisibility(View.VISIBLE);
        videoStub.setVisibility(View.GONE);
        zoomSwitch.setVisibility(View.GONE);

        // onResume can run more than once per pause, so registration is checked first; onDestroy
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (pendingZoomReset) {
            pendingZoomReset = false;
            stopVideoPlayback();
        }
    }

    /**
     * Writes the comments the adapter shows back to the post before republishing it, then pauses
     * any video and releases audio and search.
     */
    @Override
    public void onPause() {
        if (post == null) {
            super.onPause();
            return;
        }
        activityPaused = true;

        // Keeps adapter comments and top fans' last comments with a non-zero id and a creation
        // time, sorted oldest first.
        List<FeedComment> commentList = new ArrayList<>();
        if (commentAdapter != null) {
            for (FeedComment comment : commentAdapter.comments) {
                if (comment.getCommentId() != 0 && comment.getCreatedAt() != null) {
                    commentList.add(comment);
                }
            }
            for (SuperStarBean starBean : commentAdapter.topFans) {
                if (starBean.lastComment != null && starBean.lastComment.getCommentId() != 0 && starBean.lastComment.getCreatedAt() != null) {
                    commentList.add(starBean.lastComment);
                }
            }
            Collections.sort(commentList, TutorialCommentActivity::compareByCreatedAt);
            post.getTopComments().clear();
            post.setTopComments(commentList);
        }
        // Republishes the post; activityPaused makes onPostLoaded skip this same instance.
        SysApplication.getInstance().feedPostsViewModel.selectPost(post);

        // Remembers whether the video was playing so onResume can resume it.
        if (hasVideo) {
            PlayerVideoView videoView = VideoManager.getInstance().videoView;
            if (videoView != null) {
                resumeVideoPlaying = videoView.isPlaying();
                videoView.pause();
            }
            VideoManager.getInstance().attachControls(false);
            VideoManager.getInstance().abandonAudioFocus(this);
        }

        F2FUtil.getInstance().cancelSearch();
        if (VideoManager.getInstance() != null) {
            VideoManager.getInstance().unregisterAudio();
        }
        super.onPause();
    }

    /**
     * On the first focus gain for each loaded post, hides the video layout; lost focus and later
     * gains are ignored until onPostLoaded resets the flag.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (post == null) {
            return;
        }
        if (!hasFocus || windowFocusHandled) {
            return;
        }
        windowFocusHandled = true;

        videoLayout.setVisibility(View.GONE);
    }

    /*
     * Scroll to the position, then make sure the boost option is not covered by the footer
     */
    public final void scrollToItem(int position) {
        // -1 is the no-target value and returns at once; other positions are posted so the scroll
        // runs after the list's pending layout pass.
        if (position == -1) {
            return;
        }
        LoadMoreRecyclerView list = recyclerView;
        if (list != null && commentAdapter != null) {
            list.post(() -> scrollToItemNow(position));
        }
    }

    /**
     * Clamps the target to the last row: with 12 rows, 30 or -5 both scroll to 11; after 100 ms
     * the boost option is checked against the footer.
     */
    private void scrollToItemNow(int position) {
        int maxPosition = commentAdapter.getItemCount() - 1;
        int scrollTarget = position >= 0 && position <= maxPosition ? position : maxPosition;
        recyclerView.scrollToPosition(scrollTarget);
        recyclerView.postDelayed(() -> adjustScrollForBoost(position), 100);
    }

    /**
     * Acts only when no row is fully visible; it then scrolls by how far the bottom of the pinned
     * row's boost option lies below the top of the comment footer. For example, a bottom at 1500
     * and a footer top at 1400 scroll the list down by 100 px; a negative gap scrolls it up.
     */
    private void adjustScrollForBoost(int pinnedPosition) {
        if (commentLayoutManager.findLastCompletelyVisibleItemPosition() == -1) {
            View item = commentLayoutManager.findViewByPosition(pinnedPosition);
            if (item == null || vCommentFooter == null) {
                return;
            }

            View vBoostOptionLayout = item.findViewById(R.id.vBoostOptionLayout);
            if (vBoostOptionLayout == null) {
                return;
            }

            int[] itemLocation = new int[2];
            vBoostOptionLayout.getLocationInWindow(itemLocation);
            int endY = itemLocation[1] + vBoostOptionLayout.getHeight();
            int[] footerLocation = new int[2];
            vCommentFooter.getLocationInWindow(footerLocation);
            int startY = footerLocation[1];
            recyclerView.scrollBy(0, endY - startY);
        }
    }

    /**
     * Copies the post's top comments, records their authors in the feed cache, then for each of
     * the first three superstars moves a top comment whose id equals the superstar's lastCommentId
     * into that superstar. With five superstars only the first three are checked; the break after
     * remove ends the loop before the list is iterated again.
     */
    private void mergeTopComments() {
        post.topComments.clear();
        post.topComments.addAll(post.getTopComments()); // copy shared list

        recordTopComments(post.getTopComments());

        int count = post.getSuperStars().size() < 3 ? post.getSuperStars().size() : 3;
        for (int i = 0; i < count; i++) {
            for (FeedComment item : post.topComments) {
                if (post.getSuperStars().get(i).lastCommentId == item.getCommentId()) {
                    post.getSuperStars().get(i).setLastComment(item);
                    post.topComments.remove(item);
                    break;
                }
            }
        }
    }

    /**
     * Releases the panel, popup and dialog, unregisters from EventBus, and clears the video
     * manager's activity only if another activity has not replaced it.
     */
    @Override
    public void onDestroy() {
        if (commentMenu != null) {
            commentMenu.dismiss();
            commentMenu = null;
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (VideoManager.getInstance().activity == this) {
            VideoManager.getInstance().activity = null;
        }
        super.onDestroy();
    }

    /**
     * Orders by creation time, oldest first; a missing time counts as 0 and sorts first.
     */
    private static int compareByCreatedAt(FeedComment a, FeedComment b) {
        long aJoda = a.getCreatedAt() == null ? 0 : a.getCreatedAt().getMillis();
        long bJoda = b.getCreatedAt() == null ? 0 : b.getCreatedAt().getMillis();
        return aJoda > bJoda ? 1 : aJoda < bJoda ? -1 : 0;
    }

    /**
     * Returns my superstar entry for this post, taken from the feed cache under key (0, postId,
     * userId) or created from post.me with my profile and cached. A cached entry is reconciled
     * with post.me by keeping the larger star count: cached 1 and post 3 raise the entry to 3;
     * cached 3 and post 1 raise the post to 3 and update the count view. An entry missing from the
     * cache is stored again when my boosted count is above zero.
     */
    private SuperStarBean getMySuperstar() {
        new StringBuilder("getMySuperstar(): ").append(mySuperstar);
        long postId = post.getPostId();
        if (mySuperstar == null) {
            mySuperstar = SysApplication.getInstance().getFeedCacheItem(0, postId, SysApplication.userId);
            new StringBuilder("getMySuperstar() - cache: ").append(mySuperstar);
        }
        if (mySuperstar == null) {
            SuperStarBean superStarBean = new SuperStarBean();
            superStarBean.postId = postId;
            superStarBean.userId = SysApplication.userId;
            int starCount = post.getMe() == null ? 0 : post.getMe().getBoosted();
            superStarBean.starCount = starCount;
            mySuperstar = superStarBean.loadMyProfile();
            new StringBuilder("getMySuperstar() - create: ").append(mySuperstar);
            SysApplication.getInstance().putFeedCacheItem(0, postId, SysApplication.userId, mySuperstar);
        }
        else {
            int currentCount = post.getMe() == null ? 0 : post.getMe().getBoosted();
            int curSuperstarCount = mySuperstar.starCount;
            if (curSuperstarCount < currentCount) {
                mySuperstar.starCount = currentCount;
                new StringBuilder("getMySuperstar() - currentCount: ").append(currentCount).append(", superstarCount: ").append(curSuperstarCount);
            }
            else if (curSuperstarCount > currentCount) {
                post.getMe().setBoosted(curSuperstarCount);
                setStarCount(curSuperstarCount);
                new StringBuilder("getMySuperstar() - currentCount: ").append(currentCount).append(", superstarCount: ").append(curSuperstarCount);
            }
            if (SysApplication.getInstance().getFeedCacheItem(0, postId, SysApplication.userId) == null
                    && post.getMe().getBoosted() > 0) {
                SysApplication.getInstance().putFeedCacheItem(0, postId, SysApplication.userId, mySuperstar);
            }
        }
        return mySuperstar;
    }

    /*
     * Update the star count text and the boost button image.
     */
    public final void setStarCount(int count) {
        // FeedUtil formats the number; a count of 0 shows the unlike image, any positive count the
        // boost image.
        String str = FeedUtil.formatStarCount(count, false);
        myStarCountView.setText(str);
        boostButton.setImageResource(count > 0 ? R.drawable.superstar_boost : R.drawable.notzz_unlike);
    }

    /*
     * Store each comment as its author's latest comment in the feed cache.
     */
    private static void recordTopComments(List<FeedComment> comments) {
        // Comments without an author are skipped.
        for (FeedComment comment : comments) {
            FeedStarUser starUser = comment.getAuthor();
            if (starUser == null)
                continue;
            long postId = comment.getPostId();
            long userId = starUser.getUserId();
            long commentId = comment.getCommentId();
            // Skip comments no newer than the stored one: my own last comment, built as I sent it,
            // holds my star count from before my boost
            SuperStarBean existingStar = SysApplication.getInstance().getFeedCacheItem(0, postId, userId);
            if (existingStar != null && commentId <= existingStar.lastCommentId)
                continue;
            // Store this comment
            SuperStarBean starBean = FeedUtil.toSuperstarEntry(starUser);
            // The entry built from the author may already carry a last comment id; it is replaced
            // only by a newer one. With 100 cached, comment 105 is stored and comment 90 is
            // skipped earlier.
            if (commentId > starBean.lastCommentId) {
                starBean.lastCommentId = commentId;
                starBean.setLastComment(comment);
            }
            SysApplication.getInstance().putFeedCacheItem(0, postId, userId, starBean);
        }
    }

    /*
     * Toggles the video zoom with tracking.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final DoneEvent event) {
        animateZoomToggle(true);
    }

    /**
     * Toggles the video between full size and shrunk, animating X, Y and scale of the video layout
     * over 300 ms with the pivot at its top. Shrinking goes from scale 1 to 0.4, Y 0 to 10 and X 0
     * to -10, hides the controls, locks portrait and cancels the orientation change; growing
     * reverses the values, shows the controls and lets orientationTask unlock orientation after 3
     * seconds. A tap-tracking event is logged only when animation is true.
     */
    private void animateZoomToggle(boolean animation) {
        if (!hasVideo) {
            return;
        }
        final boolean toSmall = !isSmallVideo;
        if (animation) {
            long postId = post.getPostId();
            new StringBuilder("doZoomToggleTracking - toSmall: ").append(toSmall).append(", postId: ").append(postId);
            EventParams params = new EventParams();
            params.addParam("postid", String.valueOf(postId));
            params.addParam("to", toSmall ? "small" : "original");
            SysApplication.getInstance().amplitudeClient.logEvent("CommentVideoToggleTap", params);
        }
        videoLayout.setPivotY(0);
        float xFrom = 0;
        float xTo = -10;
        float yFrom = 10;
        float yTo;
        float scaleFrom = 0.4f;
        float scaleTo;
        if (toSmall) {
            isSmallVideo = true;
            zoomSwitch.setVisibility(View.GONE);
            VideoManager.getInstance().interceptTouches = true;
            VideoManager.getInstance().setControlBarVisible(false);
            cancelHideTask();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            yTo = 10;
            scaleFrom = 1.0f;
            yFrom = 0;
            scaleTo = 0.4f;
        }
        else {
            isSmallVideo = false;
            zoomSwitch.setVisibility(View.VISIBLE);
            VideoManager.getInstance().interceptTouches = false;
            VideoManager.getInstance().setControlBarVisible(true);
            handler.removeCallbacks(orientationTask);
            handler.postDelayed(orientationTask, 3000);
            yTo = 0;
            xFrom = -10;
            xTo = 0;
            scaleTo = 1.0f;
        }
        // The four animators run together in one set.
        zoomAnimator = new AnimatorSet();
        zoomAnimator.play(ObjectAnimator.ofFloat(videoLayout, View.X, xFrom, xTo))
                .with(ObjectAnimator.ofFloat(videoLayout, View.Y, yFrom, yTo))
                .with(ObjectAnimator.ofFloat(videoLayout, View.SCALE_X, scaleFrom, scaleTo))
                .with(ObjectAnimator.ofFloat(videoLayout, View.SCALE_Y, scaleFrom, scaleTo));
        zoomAnimator.setDuration(300);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                zoomAnimator = null;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                zoomAnimator = null;
                // The stub is shown again only when growing ends, so it does not reserve space
                // while the video grows; a cancelled animation leaves it as is.
                if (!toSmall) {
                    videoStub.setVisibility(View.VISIBLE);
                }
            }
        });
        zoomAnimator.start();
        // When shrinking, the stub is hidden at once so the list can take its space.
        if (toSmall) {
            videoStub.setVisibility(View.GONE);
        }
        zoomSwitch.setVisibility(toSmall ? View.GONE : View.VISIBLE);
    }

    /*
     * Updates the star count when my boost count on this post changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final BoostChangeEvent event) {
        // Only a change of my own count on this post updates the star view; the adapter is redrawn
        // for every event.
        if (post.getPostId().equals(event.postId)) {
            if (event.userId == SysApplication.userId) {
                setStarCount(event.starCount);
            }
        }
        if (commentAdapter != null) {
            commentAdapter.notifyDataSetChanged();
        }
    }

    /*
     * Applies a video size change to the saved size or the video stub.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final PointEvent event) {
        // The event's primary value is taken as width and secondary as height; in fullscreen both
        // are saved for the restore, otherwise only the stub height is set.
        if (VideoManager.getInstance().fullscreen) {
            savedVideoParams.width = event.primary;
            savedVideoParams.height = event.secondary;
        }
        else if (videoStub != null) {
            ViewGroup.LayoutParams videoStubLayoutParams = videoStub.getLayoutParams();
            videoStubLayoutParams.height = event.secondary;
            videoStub.setLayoutParams(videoStubLayoutParams);
            new StringBuilder("VideoSizeChangeEvent - height: ").append(videoStubLayoutParams.height);
        }
    }

    /**
     * Handles a post published by the view model: only a post with this activity's id is taken,
     * and while paused the same instance is ignored. My boosted count is set to 1, state and views
     * are rebuilt by calling initState, onResume and onWindowFocusChanged in that order, my
     * superstar entry is ensured, and the adapter is refilled either for a pending boost or
     * normally; at the end the row for commentId is pinned and scrolled to.
     */
    private void onPostLoaded(FeedPostBean posts) {
        if (posts != null && posts.getPostId().equals(postId) && !(activityPaused && posts == post)) {
            post = posts;
            if (post.getMe() == null) {
                FeedPostMe me = new FeedPostMe();
                me.setBoosted(1);
                post.setMe(me);
            }
            else {
                post.getMe().setBoosted(1);
            }
            windowFocusHandled = false;
            playbackPending = false;
            initState(); // resume
            onResume();
            onWindowFocusChanged(true);

            // get (or create) my superstar
            SuperStarBean myStarBean = getMySuperstar();
            // A placeholder star comment is created only when my entry has no last comment; it
            // joins the superstars only while fewer than 20 are listed and my count is above zero.
            if (myStarBean.lastComment == null && commentAdapter != null) {
                FeedComment comment = TutorialCommentAdapter.createStarComment(myStarBean.postId, myStarBean.userId, myStarBean.getUserName(), myStarBean.getUserIcon(), myStarBean.isSuperFan);
                myStarBean.setLastComment(comment);
                if (post.getSuperStars().size() < 20 && myStarBean.starCount > 0) {
                    post.getSuperStars().add(myStarBean);
                }
            }
            setStarCount(1);

            TutorialCommentAdapter adapter = commentAdapter;
            if (adapter != null) {
                long boostCommentId = pendingBoostCommentId;
                // A pending boost comment id rebuilds the adapter lists; artists only redraw,
                // others get a pinned row and possibly a boost call.
                if (boostCommentId != 0L) {
                    adapter.excludedCommentIds.clear();
                    adapter.topFanLimit = adapter.topFans.size();
                    adapter.topFans.clear();
                    adapter.topFans.addAll(adapter.buildTopFans(adapter.post));
                    adapter.comments.clear();
                    adapter.comments.addAll(adapter.buildCommentList(adapter.post));
                    adapter.updateTaggingData();
                    if (SysApplication.getInstance().isArtistLoggedIn()) {
                        adapter.notifyDataSetChanged();
                        adapter.activity.scrollToItem(-1);
                    }
                    else {
                        adapter.pinnedPosition = -1;
                        int position = adapter.comments.size();
                        if (position <= 0 || boostCommentId != adapter.comments.get(position - 1).getCommentId().longValue()) {
                            int topFanCount = adapter.topFans.size();
                            int index = 0;
                            while (true) {
                                if (index >= topFanCount) {
                                    position = -1;
                                    break;
                                }
                                if (adapter.topFans.get(index).userId == SysApplication.userId) {
                                    position = position + (adapter.showSuperBar ? 1 : 0) + index + 1;
                                    break;
                                }
                                index++;
                            }
                        }
                        adapter.pinnedPosition = position;
                        adapter.notifyDataSetChanged();
                        SuperStarBean boostItem = adapter.activity.getMySuperstar();
                        new StringBuilder("notifyListChangeAndOpenBoostOption - boostItem: ").append(boostItem);
                        // With zero stars, one star is sent through BoostManager for my entry at
                        // the pinned position.
                        if (boostItem != null && boostItem.starCount == 0) {
                            RecyclerView.ViewHolder viewHolder = adapter.recyclerView.findViewHolderForAdapterPosition(position);
                            boolean isCommentHolder = viewHolder instanceof TutorialNotzzCommentViewHolder;
                            View boostOptionLayout = null;
                            View commentLayout;
                            if (isCommentHolder) {
                                TutorialNotzzCommentViewHolder holder = (TutorialNotzzCommentViewHolder) viewHolder;
                                boostOptionLayout = holder.superStarOptionLayout;
                                commentLayout = holder.commentLayout;
                            }
                            else {
                                commentLayout = null;
                            }
                            if (boostItem.starCount == 0) {
                                BoostManager.getInstance().callBoostApi(boostItem, 1, new BoostActionListener(adapter, boostItem, position));
                            }
                            else {
                                adapter.showBoostDialog(boostOptionLayout, commentLayout, boostItem, adapter.pinnedPosition);
                                adapter.activity.pendingBoostCommentId = 0L;
                            }
                        }
                        adapter.activity.showProgress(false);
                        adapter.activity.scrollToItem(position);
                    }
                }
                else {
                    // Without a pending boost, the adapter takes the current post and rebuilds its
                    // top fans and comments.
                    adapter.post = post;
                    adapter.excludedCommentIds.clear();
                    adapter.topFanLimit = adapter.topFans.size();
                    adapter.topFans.clear();
                    adapter.topFans.addAll(adapter.buildTopFans(adapter.post));
                    adapter.comments.clear();
                    adapter.comments.addAll(adapter.buildCommentList(adapter.post));
                    adapter.updateTaggingData();
                    adapter.notifyDataSetChanged();
                }
            }

            // Runs after either branch and replaces the pinned position with the row
            // positionOfUser gives for commentId.
            if (commentAdapter != null) {
                scrollToItem(-1);
                int position = commentAdapter.positionOfUser(commentId);
                commentAdapter.pinnedPosition = position;
                scrollToItem(position);
            }
        }
        // Cleared whether or not the post was taken, and the view model's load state goes back to
        // 0.
        waitingForPost = false;
        SysApplication.getInstance().feedPostsViewModel.loadState = 0;
    }
}
