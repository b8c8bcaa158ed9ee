/*
 * Shows one comment of a feed post with its replies, lets the user send text or sticker replies,
 * and lets them boost the post with stars. onCreate resolves the comment from the cached post or
 * the API, then setupViews wires the list, input, sticker panel and boost button and starts the
 * first reply fetch. Replies are paged in steps of 20 through ApiManager, deduplicated by reply id
 * and always inserted at the top of the list the adapter draws. Reply counts, engagement counts
 * and boost stars are written back into the cached post and republished through the feed view
 * model. The back button reports reply or boost changes to the caller.
 */
package mobi.quarador.music.standard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.refresh.LoadMoreRecyclerView;
import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.ApiException;
import io.swagger.client.feed.model.FeedBoost;
import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedGetBoostsResponse;
import io.swagger.client.feed.model.FeedGetCommentResponse;
import io.swagger.client.feed.model.FeedGetRepliesResponse;
import io.swagger.client.feed.model.FeedReply;
import io.swagger.client.feed.model.FeedStarUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.escapexAPI.CommentType;
import mobi.quarador.music.escapexAPI.ReplyUploadTask;
import mobi.quarador.music.standard.articon.ArticonPanel;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.event.BoostChangeEvent;
import mobi.quarador.music.standard.event.CheckEvent;
import mobi.quarador.music.standard.mainView.adapter.CommentReplyAdapter;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.TouchAreaUtils;
import mobi.quarador.music.standard.util.cooldown.CoolDownManager;
import mobi.quarador.music.standard.util.extendobject.CustomLinearLayoutManager;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.fan2fan.usertagging.UserTaggingLocal;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.util.listener.EndlessScrollListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommentReplyActivity extends HeaderBaseActivity {

    private static final String TAG = "CommentReplyActivity";

    /**
     * Set once a reply is posted; onBackPressed returns it to the caller as isReplyChange, unless
     * boostChanged is also set.
     */
    public boolean replyChanged;
    /**
     * Set after any boost succeeds; it takes precedence over replyChanged in the result that
     * onBackPressed returns.
     */
    public boolean boostChanged;

    /**
     * These views are bound by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.comment_recyclerview) LoadMoreRecyclerView recyclerView;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.comment_swipelayout) public SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.main_cover_layout) RelativeLayout mainCoverLayout;
    @BindView(R.id.rootLayout) FrameLayout rootLayout;
    @BindView(R.id.vCommentFooter) LinearLayout commentEditLayout;
    @BindView(R.id.comment_editText) public EditText editText;
    @BindView(R.id.articon_button) ImageView articonButton;
    @BindView(R.id.send_button) ImageView sendButton;

    /**
     * Built during field initialisation with this activity as context; CheckEvent messages flip
     * its scrollEnabled flag to lock or unlock list scrolling.
     */
    private CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
    private CommentReplyAdapter adapter;

    /**
     * Created lazily by onBackPressed the first time it needs a delayed call.
     */
    private Handler handler;

    ArticonPanel stickerPanel;

    private ProgressDialog progressDialog;

    /**
     * Cached copy of the post that owns the comment; null when the feed view model has no post for
     * postId, and every engagement or boost write-back is then skipped.
     */
    private FeedPostBean post = null;
    private long postId;
    private long commentId;
    /**
     * The comment drawn as the list header; its reply count is the target that the paging logic
     * compares the loaded replies against.
     */
    private FeedComment comment;
    /**
     * The adapter holds this same list object, so it is cleared and mutated in place but never
     * reassigned; its order is the reverse of the server's order.
     */
    private List<FeedReply> replies = new ArrayList<>();
    /**
     * Ids already present in replies, used by loadMoreReplies to drop replies that a shifted page
     * returns a second time.
     */
    Set<Long> replyIds = new HashSet<>();

    /**
     * Static, so every instance of this screen shares one value; setupViews resets it to false
     * before the first fetch.
     */
    public static boolean hasMoreReplies;

    /**
     * True while the first-page fetch is in flight; it blocks a second first-page fetch from
     * reloadReplies and any load-more request.
     */
    private boolean initRunning;
    /**
     * Marks a first-page fetch started by the list's own loading gesture, so loadReplies keeps the
     * centre progress bar hidden and calls loadMoreComplete when it ends.
     */
    private boolean isLoadingMore;
    /**
     * Guards loadMoreReplies against overlapping requests; finishLoading clears it, or it is
     * cleared just before a retry.
     */
    public boolean isLoadMoreConnecting;

    /**
     * Offset of the next older page: 0 for the first request, set to 20 once that request
     * succeeds, and raised by 20 after each load-more response.
     */
    private int replyOffset;

    @BindView(R.id.comment_my_star_count) TextView myStarCountView;
    @BindView(R.id.boost_button) ImageView boostButton;
    /**
     * The current user's cached star state for this post, kept in line with the post's own boosted
     * count by getBoostState.
     */
    private SuperStarBean boostState;
    PopupWindow boostPopup;
    @BindView(R.id.comment_layout) ConstraintLayout vFooterInput;

    /**
     * Keeps at most one progress dialog. Showing is skipped while the activity is finishing, and
     * hiding a visible dialog drops the reference so the next show builds a fresh one.
     */
    public final void showLoading(boolean show) {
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
        setContentView(R.layout.notzz_comment_list);
        ButterKnife.bind(this);
        // Mirrors the send arrow for right-to-left layouts.
        if (SysApplication.getInstance().isRtl()) {
            sendButton.setRotation(180);
        }
        setPageName(R.string.HeaderReply);

        // The shared comment layout also holds video and zoom views that this screen does not use,
        // so they are hidden.
        findViewById(R.id.comment_video_layout).setVisibility(View.GONE);
        findViewById(R.id.video_stub).setVisibility(View.GONE);
        findViewById(R.id.zoom_switch).setVisibility(View.GONE);
        // The check comes first because EventBus throws if the same subscriber is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Intent intent = getIntent();
        // A missing extra yields 0, which the checks below treat as invalid.
        postId = intent.getLongExtra("postId", 0);
        commentId = intent.getLongExtra("commentId", 0);
        // Both observers follow this activity's lifecycle: the first keeps post current when the
        // same post is republished, and the second redraws the list when the hidden-fans set
        // changes.
        SysApplication.getInstance().feedPostsViewModel.selectedPost.observe(this, post -> CommentReplyActivity.this.updatePost(post));
        SysApplication.getInstance().hideFansViewModel.hiddenFans.observe(this, set -> CommentReplyActivity.this.onSetChanged(set));
        post = SysApplication.getInstance().feedPostsViewModel.findPost(postId);
        // Without a comment id there is nothing to show, so the screen closes at once.
        if (commentId <= 0) {
            new StringBuilder("postId: ").append(postId).append(", commentId: ").append(commentId);
            finish();
        } else {
            // The cached post is searched first; the comment is fetched only when the cache lacks
            // it, and the fetch needs a valid postId.
            comment = findComment();
            if (comment == null) {
                if (postId <= 0) {
                    new StringBuilder("postId: ").append(postId).append(", commentId: ").append(commentId);
                    finish();
                } else {
                    showLoading(true);
                    // The loading dialog stays up during the request; a response with no comment
                    // is routed to onFailure, which shows a toast and closes the screen.
                    ApiManager.getInstance().getFeedApi().getComment(postId, commentId, new ApiCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            comment = data instanceof FeedGetCommentResponse ? ((FeedGetCommentResponse) data).getData() : null;
                            if (comment == null) {
                                onFailure(null);
                            } else {
                                showLoading(false);
                                setupViews();
                            }
                        }

                        @Override
                        public void onFailure(Object data) {
                            showLoading(false);
                            ToastUtil.makeToastFromResource(CommentReplyActivity.this, R.string.post_not_exist, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            } else {
                setupViews();
            }
        }

        SysApplication.getInstance();
    }

    /**
     * Ignores posts whose id differs from postId, so a different selected post never replaces this
     * one.
     */
    private void updatePost(FeedPostBean post) {
        if (post != null && post.getPostId().equals(postId)) {
            this.post = post;
        }
    }

    /**
     * Searches each super star's last comment first, then the post's top comments, and returns the
     * first comment whose id matches; a missing post or a post with another id yields null.
     */
    private FeedComment findComment() {
        if (post == null || !post.getPostId().equals(postId)) {
            return null;
        }

        for (SuperStarBean superStar : post.getSuperStars()) {
            // getCommentId is null-checked first because comparing the boxed id with the long
            // commentId unboxes it.
            if (superStar.lastComment != null && superStar.lastComment.getCommentId() != null && superStar.lastComment.getCommentId() == commentId) {
                return superStar.lastComment;
            }
        }

        for (FeedComment comment : post.topComments) {
            if (comment != null && comment.getCommentId() != null && comment.getCommentId() == commentId) {
                return comment;
            }
        }

        return null;
    }

    /**
     * Expects comment to be set. It starts the first page fetch before building the adapter, then
     * wires the input, list, sticker panel and boost views.
     */
    private void setupViews() {
        if (comment == null) {
            finish();
        }

        hasMoreReplies = false;
        loadReplies();

        editText.setTypeface(SysApplication.appTypeface, Typeface.NORMAL);
        editText.setHint(R.string.HeaderReply);
        editText.setOnClickListener(this::onInputTapped);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                new StringBuilder("onTextChanged: ").append(s).append("-").append(start).append("-").append(before).append("-").append(count);
                // Send appears only when the trimmed text is non-empty; for example, input of two
                // spaces keeps the sticker button visible.
                setSendButtonState(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The reply target is prefilled before the adapter exists.
        applyMention();

        // The adapter draws the comment as a header above the shared replies list.
        adapter = new CommentReplyAdapter(this, comment, replies);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // A layout change of the list can move its bottom edge; onLayoutChanged then scrolls back
        // to the last row.
        recyclerView.addOnLayoutChangeListener(this::onLayoutChanged);

        // The list's own loading gesture reloads the first page, while the swipe layout set up
        // below fetches older pages.
        recyclerView.setOnLoadingListener(this::reloadReplies);

        recyclerView.addEndlessScrollListener(new EndlessScrollListener() {
            @Override
            public final void onScrollUp() {
                SysApplication.getInstance().amplitudeClient.logEvent("ReplySwipe", new EventParams().setPostId(postId).setCommentId(commentId).setVote(EventParams.VoteDirection.down));
                // Older pages are requested only near the top, when the first visible row is below
                // 10; for example, row 3 triggers a fetch and row 12 does not.
                if (hasMoreReplies && layoutManager.findFirstVisibleItemPosition() < 10) {
                    CommentReplyActivity.this.loadMoreReplies();
                }
            }

            @Override
            public final void onScrollDown() {
                SysApplication.getInstance().amplitudeClient.logEvent("ReplySwipe", new EventParams().setPostId(postId).setCommentId(commentId).setVote(EventParams.VoteDirection.up));

            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        // Pull-to-refresh on the swipe layout fetches the next older page rather than reloading.
        mSwipeRefreshLayout.setOnRefreshListener(this::loadMoreReplies);
        setupStickerPanel();
        OfficialImages.instance.showStickerIcon(this, articonButton);
        // The sticker button first runs onBackButtonClicked, which builds the panel on the first
        // tap and then rebinds the button to onCreditHeaderClicked.
        articonButton.setOnClickListener(this::onBackButtonClicked);

        // Hooks the F2FUtil singleton to the input field; applyMention and onLeftHeaderClicked use
        // the same singleton.
        F2FUtil.getInstance().attachTo(this, editText);

        // Only non-artist accounts get the 500-character length filter.
        if (!SysApplication.getInstance().isArtistLoggedIn()) {
            InputFilter inputFilter = new InputFilter.LengthFilter(500);
            InputFilter[] inputFilters = {inputFilter};
            editText.setFilters(inputFilters);
        }

        // The send button posts the typed text through onLeftHeaderClicked.
        sendButton.setOnClickListener(this::onLeftHeaderClicked);
        // Touch areas are widened by dp amounts; the boost button's first extent is 200 dp,
        // against 20 for the other two buttons.
        TouchAreaUtils.expandTouchAreaDp(sendButton, 20, 10, 20, 10, this);
        TouchAreaUtils.expandTouchAreaDp(articonButton, 20, 10, 20, 10, this);
        TouchAreaUtils.expandTouchAreaDp(boostButton, 200, 10, 20, 10, this);
        // Runs last because it may read post and it binds the boost button's click listener.
        loadBoostInfo();
    }

    private void onInputTapped(View v) {
        SysApplication.getInstance().amplitudeClient.logEvent("ReplyInputTap", new EventParams().setPostId(postId).setCommentId(commentId));
    }

    /**
     * Any change of the bottom edge scrolls to the last row; scrollRecyclerTo treats -1 as the
     * last row.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom != oldBottom) {
            scrollToPosition(-1);
        }
    }

    /**
     * isLoadingMore is set even when initRunning blocks a new fetch, so the fetch already running
     * still calls loadMoreComplete when it ends.
     */
    private void reloadReplies() {
        isLoadingMore = true;
        if (!initRunning) {
            hasMoreReplies = false;
            loadReplies();
        }
    }

    /**
     * A mention passed in the intent wins when it names someone other than the current user and
     * has a non-empty name. Otherwise the comment author becomes the reply target, unless the
     * author is the current user. Either branch that sets a target also switches on the send
     * button.
     */
    private void applyMention() {
        Intent intent = getIntent();
        String mentionName = null;
        long mentionUserId = 0;
        if (intent != null) {
            mentionUserId = intent.getLongExtra("mentionUserId", 0);
            mentionName = intent.getStringExtra("mentionName");
        }

        new StringBuilder("addMention - mentionUserId: ").append(mentionUserId).append(", mentionName: ").append(mentionName);

        if (mentionUserId > 0 && mentionUserId != SysApplication.userId && !TextUtils.isEmpty(mentionName)) {
            SysApplication.getInstance().amplitudeClient.logEvent("Mentioned_In_Feed_Page_Comment", new EventParams().addParam("Auto_Mentioned", "Y").setUserType().setCurrentPostId().setCurrentPostType().setFeedPostType());
            F2FUtil.getInstance().setReplyTarget(mentionUserId, mentionName, editText);
            setSendButtonState(true);
        } else {
            FeedStarUser user = comment.getAuthor();
            if (user == null) {
                return;
            }
            mentionUserId = user.getUserId();
            if (mentionUserId != SysApplication.userId) {
                // Artist authors are named through OfficialImages instead of their display name.
                F2FUtil.getInstance().setReplyTarget(mentionUserId, user.getArtist() ? OfficialImages.instance.getArtistName(this) : user.getDisplayName(), editText);
                setSendButtonState(true);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The send and sticker buttons share one slot, and exactly one of them is visible.
     */
    private void setSendButtonState(boolean on) {
        if (on) {
            sendButton.setVisibility(View.VISIBLE);
            articonButton.setVisibility(View.GONE);
        } else {
            sendButton.setVisibility(View.GONE);
            articonButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Unknown or missing source values stay organic; the extra is removed after reading, so
        // later resumes of the same screen also log as organic.
        EventParams.TrafficSource trafficSource = EventParams.TrafficSource.organic;
        if (intent != null && intent.hasExtra("source")) {
            String source = intent.getStringExtra("source");
            if (EventParams.TrafficSource.deeplink.toString().equals(source)) {
                trafficSource = EventParams.TrafficSource.deeplink;
            } else if (EventParams.TrafficSource.activity.toString().equals(source)) {
                trafficSource = EventParams.TrafficSource.activity;
            }
            intent.removeExtra("source");
        }
        SysApplication.getInstance().amplitudeClient.logEvent("ReplyPV", new EventParams().setPostCommentSource(postId, commentId, trafficSource));
    }

    /**
     * Creates the panel over rootLayout and starts its keyboard watching; onCreditHeaderClicked
     * later reads its isOpened and isShowing state.
     */
    private void setupStickerPanel() {
        stickerPanel = new ArticonPanel(rootLayout, this);
        stickerPanel.watchKeyboard();
    }

    /**
     * Puts the sticker icon back after the panel closes, replacing the keyboard icon that
     * onCreditHeaderClicked set.
     */
    private void updateArticonButton() {
        OfficialImages.instance.showStickerIcon(this, articonButton);
    }

    /**
     * The cooldown check keys on the file name. A sticker reply is sent as that file name with
     * type Articon and null plain text, addressed to the comment author, or to 0 when the author
     * is missing.
     */
    private void sendArticon(File file) {
        hideKeyboard();
        final String fileName = file.getName();
        //check post comment frequency
        boolean toBeContinued = CoolDownManager.getInstance().isCommentAllowed(fileName, this, editText, articonButton, sendButton);
        if (!toBeContinued) {
            return;
        }
        FeedStarUser user = comment.getAuthor();
        sendReply(postId, commentId, (user != null ? user.getUserId() : 0), fileName, CommentType.Articon, null);
    }

    /**
     * Toggles the sticker panel. A visible panel is dismissed. Otherwise the panel is shown
     * directly when isOpened is true, or else the input takes focus, the soft keyboard is
     * requested and the panel shows when ready. The button then shows the keyboard icon until the
     * dismiss listener restores it.
     */
    private void onCreditHeaderClicked(View view) {
        if (stickerPanel.isShowing()) {
            stickerPanel.dismiss();
            return;
        }

        SysApplication.getInstance().amplitudeClient.logEvent("ReplyInputStickerTap");

        if (stickerPanel.isOpened) {
            stickerPanel.showPanel();
        } else {
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();

            stickerPanel.showWhenReady();
            Object service = getSystemService(Context.INPUT_METHOD_SERVICE);
            if (service instanceof InputMethodManager) {
                ((InputMethodManager) service).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }

        articonButton.setImageResource(R.drawable.keyboard_icon);
    }

    /**
     * Returns false so the touch still reaches the EditText after the panel is dismissed.
     */
    private boolean onEditTouch(View view, MotionEvent motionEvent) {
        if (stickerPanel != null) {
            stickerPanel.dismiss();
        }
        return false;
    }

    /**
     * Setup for the first sticker tap: it fills the panel, wires the dismiss, keyboard-hidden and
     * sticker-click callbacks, and moves the button to onCreditHeaderClicked. It then clicks the
     * button so this same tap also opens the panel.
     */
    private void onBackButtonClicked(View view) {
        if (stickerPanel != null) {
            stickerPanel.populate();
            stickerPanel.setOnDismissListener(CommentReplyActivity.this::updateArticonButton);
            stickerPanel.stateListener = new ArticonPanel.OnKeyboardStateListener() {
                @Override
                public void onKeyboardHidden() {
                    if (stickerPanel.isShowing()) {
                        stickerPanel.dismiss();
                    }
                }
            };

            stickerPanel.clickListener = CommentReplyActivity.this::sendArticon;

            articonButton.setOnClickListener(CommentReplyActivity.this::onCreditHeaderClicked);
            editText.setOnTouchListener(CommentReplyActivity.this::onEditTouch);

            articonButton.performClick();
        }
    }

    /**
     * Back first closes the tagging layout. Next, if a boosted row is marked, it scrolls to that
     * row and clears the mark 200 ms later instead of leaving. Only after that does it hide the
     * keyboard, set the result and finish.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public void onBackPressed() {
        RelativeLayout taggingLayout = (RelativeLayout) findViewById(R.id.tagging_layout);
        if (taggingLayout.isShown()) {
            taggingLayout.setVisibility(View.GONE);
        } else if (adapter != null && adapter.boostedPosition != RecyclerView.NO_POSITION) {
            scrollToPosition(adapter.boostedPosition);
            if (handler == null) {
                handler = new Handler();
            }
            handler.postDelayed(CommentReplyActivity.this::refreshReplies, 200);
        } else {
            hideKeyboard();
            // When both flags are set only isBoostChange is returned; when neither is set no
            // result is set.
            if (boostChanged) {
                setResult(Activity.RESULT_OK, getIntent().putExtra("isBoostChange", boostChanged));
            } else if (replyChanged) {
                setResult(Activity.RESULT_OK, getIntent().putExtra("isReplyChange", replyChanged));
            }
            finish();
        }
    }

    private void refreshReplies() {
        adapter.resetBoostedPosition();
    }

    /**
     * The scroll is posted to the list so it runs after pending layout work such as
     * notifyDataSetChanged; nothing happens before the adapter exists.
     */
    public final void scrollToPosition(int position) {
        if (adapter != null) {
            recyclerView.post(() -> CommentReplyActivity.this.scrollRecyclerTo(position));
        }
    }

    /**
     * Any position outside 0 to itemCount minus 1, including -1, becomes the last row; for
     * example, with 5 items both 7 and -1 scroll to row 4.
     */
    private void scrollRecyclerTo(int position) {
        int itemCount = adapter.getItemCount();
        int maxPosition = itemCount - 1;

        if (position >= 0 && position <= maxPosition) {
            recyclerView.scrollToPosition(position);
        } else {
            recyclerView.scrollToPosition(maxPosition);
        }
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            Object service = getSystemService(Context.INPUT_METHOD_SERVICE);
            if (service instanceof InputMethodManager) {
                ((InputMethodManager) service).hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Nothing is sent when the device is offline or when postId, commentId, the author id or the
     * text fail the checks below; an author id of 0 is accepted. plainText goes to execute and is
     * null for stickers.
     */
    private void sendReply(final long postId, long commentId, final long commentUserId, final String text, CommentType type, String plainText) {
        new StringBuilder("sendReplyToServer(").append(postId).append(", ").append(commentId).append(", ").append(commentUserId).append(", ")
                .append(text).append(", ").append(type).append(")");

        if (!(SysApplication.getInstance().showNoInternetIfNeeded(true))) {
            return;
        }

        if (postId > 0 && commentId > 0 && commentUserId >= 0 && !TextUtils.isEmpty(text)) {
            new ReplyUploadTask(postId, commentId, commentUserId, type, text, new ReplyUploadTask.ReplyUploadListener() {
                @Override
                public void onSuccess(final FeedReply reply) {
                    //set comment cooldown time
                    CoolDownManager.getInstance().recordComment(text);

                    replyChanged = true;
                    // The reply count and engagement count each rise by one, and the post is
                    // republished so its observers see the change.
                    comment.setReplyCount(comment.getReplyCount() + 1);
                    if (post != null) {
                        post.setEngagementCount(post.getEngagementCount() + 1);
                        SysApplication.getInstance().feedPostsViewModel.selectPost(post);
                    }

                    // For artist accounts the reply is also put first in the comment's top
                    // replies, and that list is created when it is null.
                    if (SysApplication.getInstance().isArtistLoggedIn()) {
                        List<FeedReply> replies = comment.getTopReplies();
                        if (replies == null) {
                            replies = new ArrayList<>();
                            comment.setTopReplies(replies);
                        }
                        replies.add(0, reply);
                    }

                    if (adapter != null) {
                        // The adapter adds the reply with the current boost state, then the list
                        // scrolls to its last row.
                        adapter.addReply(reply, getBoostState());
                        scrollToPosition(-1);
                    }

                }

                @Override
                public void onFailure(String msg) {
                    Log.e(TAG, "onFailed: " + msg);
                    // The sent message is restored only for text replies and only if the field is
                    // still empty, so anything typed since sending is kept.
                    if (type == CommentType.Message && editText.getText().length() == 0) {
                        editText.setText(text);
                        editText.setSelection(editText.getText().length());
                    }
                }

                @Override
                public void onBlocked() {
                    DialogUtil.showSimpleDialog(CommentReplyActivity.this, getString(R.string.feed_block_notify),
                            CommentReplyActivity.this.getString(R.string.ok), null);
                }
            }).execute(plainText);
        }
    }

    /**
     * Always restarts from offset 0 and replaces the whole list; the progress bar shows only for
     * fetches not started by the list's loading gesture.
     */
    private void loadReplies() {
        new StringBuilder("loadInitData - initRunning: ").append(initRunning);
        initRunning = true;

        if (!isLoadingMore) {
            progressBar.setVisibility(View.VISIBLE);
        }

        replyOffset = 0;
        SysApplication.getInstance();
        ApiManager.getInstance().getReplies(postId, commentId, replyOffset, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                SysApplication.getInstance();
                // The next older page starts at 20, the same step that loadMoreReplies adds.
                replyOffset = 20;
                progressBar.setVisibility(View.GONE);
                if (isLoadingMore) {
                    isLoadingMore = false;
                    recyclerView.loadMoreComplete();
                }
                List<FeedReply> replies = data instanceof FeedGetRepliesResponse ? ((FeedGetRepliesResponse) data).getData() : null;
                // A response without data leaves the list unchanged and only clears initRunning.
                if (replies == null) {
                    initRunning = false;
                    return;
                }

                // Reconciles the page with the comment's reply count. A page larger than the count
                // raises the count and ends paging; otherwise more remain only if the count
                // exceeds the page size. For example, a count of 35 with 20 fetched leaves more; a
                // count of 22 with 25 fetched sets the count to 25.
                int replyCount = replies.size();
                int commentCount = comment.getReplyCount();
                if (replyCount > commentCount) {
                    hasMoreReplies = false;
                    comment.setReplyCount(replyCount);
                } else {
                    hasMoreReplies = commentCount > replyCount;
                }

                // Cleared in place because the adapter holds this list; each reply is inserted at
                // index 0, so server order [a, b, c] becomes [c, b, a].
                CommentReplyActivity.this.replies.clear();
                replyIds.clear();
                for (FeedReply reply : replies) {
                    replyIds.add(reply.getReplyId());
                    CommentReplyActivity.this.replies.add(0, reply);
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    // Scrolls to the bottom of the thread once the list is redrawn.
                    scrollToPosition(CommentReplyActivity.this.replies.size());
                }
                initRunning = false;
                // After each successful load the loaded replies are also passed to
                // UserTaggingLocal.
                UserTaggingLocal.INSTANCE.appendData(CommentReplyActivity.this.replies);
            }

            @Override
            public void onFailure(Object data) {
                SysApplication.getInstance();
                progressBar.setVisibility(View.GONE);
                if (isLoadingMore) {
                    isLoadingMore = false;
                    recyclerView.loadMoreComplete();
                }
                initRunning = false;
                if (data instanceof ApiException) {
                    DialogUtil.showApiExceptionDialog(CommentReplyActivity.this, (ApiException) data);
                }
            }
        });
    }

    /**
     * Fetches the next older page at replyOffset. It returns early while a request is running,
     * while the first page is loading, when paging is over, or when the list already holds the
     * comment's reply count. The last three cases also stop the swipe spinner.
     */
    public void loadMoreReplies() {
        new StringBuilder("loadMoreData - initRunning: ").append(initRunning).append(", isLoadMoreConnecting: ").append(isLoadMoreConnecting);

        if (isLoadMoreConnecting) {
            return;
        }

        if (initRunning || !hasMoreReplies) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        if (replies.size() >= comment.getReplyCount()) {
            hasMoreReplies = false;
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        isLoadMoreConnecting = true;
        mSwipeRefreshLayout.setRefreshing(true);

        ApiManager.getInstance().getReplies(postId, commentId, replyOffset, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                // The offset advances before the data is checked, so even a response without data
                // moves the next request on by one page.
                replyOffset += 20;
                List<FeedReply> replies = data instanceof FeedGetRepliesResponse ? ((FeedGetRepliesResponse) data).getData() : null;

                if (replies == null) {
                    finishLoading();
                    return;
                }

                // Known ids are skipped; each new reply goes to index 0, above the rows already
                // shown.
                int insertCount = 0;
                for (FeedReply reply : replies) {
                    long replyId = reply.getReplyId();
                    if (!replyIds.contains(replyId)) {
                        replyIds.add(reply.getReplyId());
                        CommentReplyActivity.this.replies.add(0, reply);
                        insertCount++;
                    }
                }
                // When a non-empty page held only known replies, the next page is requested at
                // once; the connecting flag is cleared first, or the recursive call would return
                // immediately.
                if (insertCount == 0 && replies.size() > 0) {
                    isLoadMoreConnecting = false;
                    loadMoreReplies();
                    return;
                }
                if (adapter != null) {
                    // Rows inserted above a marked boosted row move it down by the same amount;
                    // for example, 5 inserts move it from 4 to 9.
                    if (adapter.boostedPosition > 0) {
                        adapter.boostedPosition += insertCount;
                    }
                    adapter.notifyItemRangeInserted(0, insertCount);
                    // The full range change redraws every row, because all existing rows shift
                    // down when older ones land at the top.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }

                // Reaching the count exactly ends paging and redraws row 0; going past it raises
                // the count to the list size instead.
                if (CommentReplyActivity.this.replies.size() == comment.getReplyCount()) {
                    hasMoreReplies = false;
                    if (adapter != null) {
                        adapter.notifyItemChanged(0);
                    }
                } else if (CommentReplyActivity.this.replies.size() > comment.getReplyCount()) {
                    comment.setReplyCount(CommentReplyActivity.this.replies.size());
                }

                finishLoading();
                UserTaggingLocal.INSTANCE.appendData(CommentReplyActivity.this.replies);
            }

            @Override
            public void onFailure(Object data) {
                finishLoading();
                if (data instanceof ApiException) {
                    DialogUtil.showApiExceptionDialog(CommentReplyActivity.this, (ApiException) data);
                }
            }

            // Shared by the success and failure paths to release the guard and stop the spinner.
            private void finishLoading() {
                isLoadMoreConnecting = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Open windows are dismissed and their references dropped before the activity goes away, and
     * the EventBus subscription ends.
     */
    @Override
    public void onDestroy() {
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
        super.onDestroy();
    }

    /**
     * The pending mention search is cancelled. The comment, with its updated reply count, is then
     * written into the first matching super-star last comment and the first matching top-comment
     * slot of the cached post, and the post is republished.
     */
    @Override
    public void onPause() {
        F2FUtil.getInstance().cancelSearch();
        if (post != null && post.getPostId().equals(postId)) {
            for (int i = 0; i < post.getSuperStars().size(); i++) {
                if (post.getSuperStars().get(i).lastComment != null && post.getSuperStars().get(i).lastComment.getCommentId() != null && post.getSuperStars().get(i).lastComment.getCommentId() == commentId) {
                    post.getSuperStars().get(i).setLastComment(comment);
                    break;
                }
            }
            for (int i = 0; i < post.topComments.size(); i++) {
                if (post.topComments.get(i) != null && post.topComments.get(i).getCommentId() != null && post.topComments.get(i).getCommentId() == commentId) {
                    post.topComments.set(i, comment);
                    break;
                }
            }
            SysApplication.getInstance().feedPostsViewModel.selectPost(post);
        }
        super.onPause();
    }

    /**
     * Lowers the post's engagement count by one and republishes the post; it does nothing when
     * post is null.
     */
    public final void decrementEngagement() {
        if (post != null) {
            post.setEngagementCount(post.getEngagementCount() - 1);
            SysApplication.getInstance().feedPostsViewModel.selectPost(post);
        }
    }

    /**
     * Delivered on the main thread; only events for this post and the current user change the star
     * display.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BoostChangeEvent event) {
        if (event.postId == postId && event.userId == SysApplication.userId) {
            updateStarCount(event.starCount);
        }
    }

    /**
     * The star count comes from the first source available: the feed cache, then the post's own
     * boosted value, then the API.
     */
    private void loadBoostInfo() {
        if (boostState == null) {
            boostState = SysApplication.getInstance().getFeedCacheItem(0, postId, SysApplication.userId);
        }
        if (boostState != null) {
            updateBoostView(boostState.starCount);
        } else {
            if (post != null) {
                updateBoostView(post.getMe() != null ? post.getMe().getBoosted() : 0);
            } else {
                ApiManager.getInstance().getMeBoosts(postId, new ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Map<String, FeedBoost> map;
                        // The response map is keyed by the post id as a decimal string; when the
                        // entry is missing, nothing is shown or cached.
                        map = data instanceof FeedGetBoostsResponse ? ((FeedGetBoostsResponse) data).getData() : null;

                        FeedBoost feedBoost = null;
                        String postId1 = String.valueOf(postId);
                        if (map != null && map.containsKey(postId1)) {
                            feedBoost = map.get(postId1);
                        }

                        if (feedBoost == null) {
                            return;
                        }

                        int starCount = feedBoost.getSuperstarCount();
                        updateBoostView(starCount);

                        // The fetched count is cached under (0, postId, userId), the same key that
                        // getBoostState reads.
                        SysApplication application = SysApplication.getInstance();
                        long userId = SysApplication.userId;
                        SuperStarBean superStar = new SuperStarBean(postId);
                        SysApplication sysApp = SysApplication.getInstance();
                        superStar.userId = SysApplication.userId;
                        superStar.userIcon = sysApp.getMyIcon();
                        superStar.userName = sysApp.getMyNickName();
                        superStar.starCount = starCount;
                        boostState = superStar;
                        application.putFeedCacheItem(0, postId, userId, superStar);
                    }

                    @Override
                    public void onFailure(Object data) {
                    }
                });
            }
        }
    }

    /**
     * The click listener is rebound on every call so that it captures the count just shown; any
     * count above zero shows the boosted icon.
     */
    private void updateBoostView(int starCount) {
        myStarCountView.setText(FeedUtil.formatStarCount(starCount, false));
        boostButton.setImageResource(starCount > 0 ? R.drawable.superstar_boost : R.drawable.notzz_unlike);
        boostButton.setOnClickListener(v -> {
            onBoostClick(starCount, v);
        });
    }

    /**
     * With no stars yet, a tap requests one boost directly through callBoostApi; otherwise the
     * boost options popup opens.
     */
    private void onBoostClick(int starCount, View v) {
        boolean isFree = starCount == 0;
        SysApplication.getInstance().amplitudeClient.logEvent("ReplyInputBoostTap", new EventParams().setPostId(postId).setFree(isFree));
        if (isFree) {
            BoostManager.getInstance().callBoostApi(getBoostState(), 1, new ActionListener() {
                @Override
                public void onEvent(BoostEvent event, HashMap<String, Object> data) {
                    switch (event) {
                        case onCallApiStart:
                            showLoading(true);
                            break;
                        // onFail falls through to onCancel, so the dialog hides in both cases; a
                        // failure flagged isNoCredit also opens the popup.
                        case onFail:
                            if (data != null && data.containsKey("isNoCredit")) {
                                showBoostPopup();
                            }
                        case onCancel:
                            showLoading(false);
                            break;
                    }
                }

                @Override
                public void onStatusChanged(int starCount) {
                    updateBoostView(1);
                    boostChanged = true;
                    showLoading(false);
                    showBoostPopup();
                }
            });
        } else {
            showBoostPopup();
        }
    }

    /**
     * Always updates the count text; the icon is switched to boosted only when the count is
     * exactly 1, and other counts leave the icon as it is.
     */
    public final void updateStarCount(int starCount) {
        myStarCountView.setText(FeedUtil.formatStarCount(starCount, false));
        if (starCount == 1) {
            boostButton.setImageResource(R.drawable.superstar_boost);
        }
    }

    /**
     * Returns the cached star state, creating and caching one from the post when none exists. When
     * both exist, the larger count wins on both sides: a cache of 3 with a post value of 5 makes
     * the cache 5, while a cache of 7 with a post value of 5 writes 7 into the post and refreshes
     * the view.
     */
    private SuperStarBean getBoostState() {
        if (boostState == null) {
            boostState = SysApplication.getInstance().getFeedCacheItem(0, postId, SysApplication.userId);
        }
        if (boostState == null) {
            SuperStarBean superStar = new SuperStarBean();
            superStar.postId = postId;
            superStar.userId = SysApplication.userId;
            superStar.starCount = post != null && post.getMe() != null ? post.getMe().getBoosted() : 0;
            boostState = superStar.loadMyProfile();
            SysApplication.getInstance().putFeedCacheItem(0, postId, SysApplication.userId, boostState);
        } else if (post != null) {
            int myBoosted = post.getMe() != null ? post.getMe().getBoosted() : 0;
            if (boostState.starCount < myBoosted) {
                boostState.starCount = myBoosted;
            } else if (boostState.starCount > myBoosted) {
                if (post.getMe() != null) {
                    post.getMe().setBoosted(boostState.starCount);
                }
                updateStarCount(boostState.starCount);
            }
        }
        return boostState;
    }

    /**
     * Clears the boosted mark, reuses a visible popup or builds a new one, then binds the
     * top1MoreStars action, the getBoostStep action and a third listener that also handles long
     * presses. The first two actions get a null listener when their star figure is zero or less.
     */
    final void showBoostPopup() {
        if (adapter != null) {
            adapter.resetBoostedPosition();
        }
        if (boostPopup == null || !boostPopup.isShowing()) {
            boostPopup = FeedUtil.createBoostOptionPopup(this);
        }
        SuperStarBean superStar = getBoostState();
        int top1MoreStars = FeedUtil.calcBoostTop1Stars(FeedUtil.firstEntryOf(post), SysApplication.userId, superStar.starCount);

        int additional = FeedUtil.getBoostStep();
        BoostManager.getInstance().bindBoostPopup(this, superStar, boostPopup, top1MoreStars, top1MoreStars <= 0 ? null : new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> data) {
                        switch (event) {
                            case onCallApiStart:
                                showLoading(true);
                                break;
                            // An in-app purchase success is tracked, then falls through to onFail
                            // and onCancel, which hide the dialog.
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Reply");
                            case onFail:
                                if (data != null && data.containsKey("isNoCredit")) {
                                    showBoostPopup();
                                }
                            case onCancel:
                                showLoading(false);
                                break;
                            case onClick:
                                showLoading(true);
                                if (data instanceof EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("ReplyInputBoostMenuItemTap", ((EventParams) data).setCommentId(commentId));
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Each completed boost shows a toast, refreshes the star count and the list,
                    // sets boostChanged and reopens the popup so its figures are recomputed.
                    @Override
                    public void onStatusChanged(int starCount) {
                        ToastUtil.makeToastFromResource(CommentReplyActivity.this, R.string.boost_completed_to_first, Toast.LENGTH_SHORT).show();
                        updateStarCount(post != null && post.getMe() != null ? post.getMe().getBoosted() : getBoostState().starCount);
                        adapter.notifyDataSetChanged();
                        boostChanged = true;
                        showLoading(false);
                        showBoostPopup();
                    }
                }, additional,
                additional <= 0 ? null : new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> data) {
                        switch (event) {
                            case onCallApiStart:
                                showLoading(true);
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Reply");
                            case onFail:
                                if (data != null && data.containsKey("isNoCredit")) {
                                    showBoostPopup();
                                }
                            case onCancel:
                                showLoading(false);
                                break;
                            case onClick:
                                showLoading(true);
                                if (data instanceof EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("ReplyInputBoostMenuItemTap", ((EventParams) data).setCommentId(commentId));
                                }
                                break;
                            default:
                        }
                    }

                    @Override
                    public void onStatusChanged(int starCount) {
                        ToastUtil.makeToastFromResource(CommentReplyActivity.this, R.string.boost_completed, Toast.LENGTH_SHORT).show();
                        updateStarCount(post != null && post.getMe() != null ? post.getMe().getBoosted() : getBoostState().starCount);
                        adapter.notifyDataSetChanged();
                        boostChanged = true;
                        showLoading(false);
                        showBoostPopup();
                    }
                },
                new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> data) {
                        switch (event) {
                            case onCallApiStart:
                                showLoading(true);
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Reply");
                            case onFail:
                                if (data != null && data.containsKey("isNoCredit")) {
                                    showBoostPopup();
                                }
                            case onCancel:
                                showLoading(false);
                                break;
                            case onClick:
                                showLoading(true);
                                if (data instanceof EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("ReplyInputBoostMenuItemTap", ((EventParams) data).setCommentId(commentId));
                                }
                                break;
                            case onReleaseLongPress:
                                if (data instanceof EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("ReplyInputBoostMenuItemPress", ((EventParams) data).setCommentId(commentId));
                                }
                                break;
                            default:
                        }
                    }

                    @Override
                    public void onStatusChanged(int starCount) {
                        // A single added star uses its own message; any other count is formatted
                        // into the N-stars message.
                        if (starCount == 1) {
                            ToastUtil.makeToastFromResource(CommentReplyActivity.this, R.string.boost_completed_add_one, Toast.LENGTH_SHORT).show();
                        } else {
                            ToastUtil.makeToast(CommentReplyActivity.this, String.format(getString(R.string.boost_completed_add_N), String.valueOf(starCount),
                                    getString(R.string.CurrencySuperstar)), Toast.LENGTH_SHORT).show();
                        }
                        updateStarCount(post != null && post.getMe() != null ? post.getMe().getBoosted() : getBoostState().starCount);
                        adapter.notifyDataSetChanged();
                        boostChanged = true;
                        showLoading(false);
                        showBoostPopup();
                    }
                }
        );
        // The popup sits at screen x 0, with its bottom edge at the top of the footer input.
        boostPopup.showAtLocation(mainCoverLayout, Gravity.NO_GRAVITY, 0, getViewScreenY(vFooterInput) - measurePopupHeight(boostPopup));
    }

    /**
     * A checked event enables list scrolling, and an unchecked one disables it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckEvent event) {
        new StringBuilder("[EventBus] Receive ScrollEnableEvent, enable = ").append(event.checked);
        layoutManager.scrollEnabled = event.checked;
    }

    /**
     * Sends the trimmed text as a reply to the comment author after the cooldown check. The field
     * and the mentions are cleared whether or not the cooldown allowed sending.
     */
    private void onLeftHeaderClicked(View view) {
        String text = editText.getText().toString().trim();

        if (!TextUtils.isEmpty(text)) {
            hideKeyboard();
            // One replace pass can leave three newlines, so it repeats: "a" plus four newlines
            // plus "b" becomes three newlines, then two.
            while (text.contains("\n\n\n")) {
                text = text.replace("\n\n\n", "\n\n");
            }

            //check comment frequency
            boolean toBeContinued = CoolDownManager.getInstance().isCommentAllowed(text, this, editText, articonButton, sendButton);

            // The plain text is composed before clearMentions runs below.
            String plainText = F2FUtil.getInstance().composeComment(text).toString();

            if (toBeContinued) {
                FeedStarUser user = comment.getAuthor();
                long userId = user != null ? user.getUserId() : 0;
                sendReply(postId, commentId, userId, text, CommentType.Message, plainText);
                SysApplication.getInstance().amplitudeClient.logEvent("Comment_Reply", (new EventParams()).addParam("Account_Type", SysApplication.getInstance().isArtistLoggedIn() ? "Artist" : "User").setUserType().setCurrentPostId().setCurrentPostType().setFeedPostType());
            }

            SysApplication.getInstance().amplitudeClient.logEvent("ReplyInputSendTap", new EventParams().setPostId(postId).setCommentId(commentId).setTagCounts(F2FUtil.getInstance().getNumTags()));
            editText.setText("");
            F2FUtil.getInstance().clearMentions();
        }
    }

    /**
     * Any change to the hidden-fans set redraws the whole list once the adapter exists.
     */
    private void onSetChanged(Set<?> set) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
