/*
 * Shows the replies under one fan-feed comment and lets the user post text or sticker replies and
 * boost the parent post. onCreate reads the post and comment ids from the intent and looks for the
 * comment in the post cached by the shared list view model, fetching it when absent. setupViews
 * then wires the input, list, sticker panel and boost button, and starts loadReplies for the
 * newest page and loadPost for the post's boost data. Older pages are prepended by showMore, and
 * new replies from sendReply are appended. The comment and cachedPost are changed in place,
 * written back to the view model after sending and in onPause, and summarised for the caller in
 * onBackPressed.
 */
package mobi.quarador.music.standard;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.refresh.LoadMoreRecyclerView;
import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.fanfeed.model.FanFeedCommentMeta;
import io.swagger.client.fanfeed.model.FanFeedContentRequest;
import io.swagger.client.fanfeed.model.FanFeedPost;
import io.swagger.client.fanfeed.model.FanFeedReply;
import io.swagger.client.fanfeed.model.FanFeedReplyListResponse;
import io.swagger.client.fanfeed.model.FanFeedUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.articon.ArticonPanel;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.event.CheckEvent;
import mobi.quarador.music.standard.mainView.adapter.FanFeedReplyAdapter;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.cooldown.CoolDownManager;
import mobi.quarador.music.standard.util.extendobject.CustomLinearLayoutManager;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.fan2fan.usertagging.UserTaggingLocal;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FanFeedBoostManager;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.TouchAreaUtils;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.util.listener.EndlessScrollListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class FanFeedReplyActivity extends HeaderBaseActivity {

    /**
     * Static, so it is shared by every instance of this activity. loadReplies clears it at the
     * start and sets it when the comment's meta reply count exceeds the loaded count; showMore
     * clears it when a page ends the list. While it is false, scrolling up and pull-to-refresh
     * fetch nothing.
     */
    public static boolean hasMoreData;
    public boolean pendingUpdate;
    @BindView(R.id.articon_button)
    ImageView articonButton;
    @BindView(R.id.boost_button)
    ImageView boostButton;
    /**
     * Read by onBackPressed: when set and isBoostChanged is not, the result carries the reply
     * count and the latest artist reply.
     */
    public boolean isReplyChanged;
    /**
     * Checked first in onBackPressed; when true, the result carries only this flag and no reply
     * data.
     */
    public boolean isBoostChanged;
    @BindView(R.id.vCommentFooter)
    LinearLayout commentEditLayout;
    @BindView(R.id.comment_editText)
    public EditText editText;
    /**
     * Created lazily by showBoostMenu, reused while it is still showing, and dismissed in
     * onDestroy.
     */
    PopupWindow boostPopup;
    /**
     * At most one dialog is held here; showProgress creates it only when the field is null and
     * clears it on dismissal.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null until setupViews runs, so network callbacks and scrollToPosition check it before
     * notifying.
     */
    private FanFeedReplyAdapter replyAdapter;
    /**
     * The comment whose replies are listed, taken from the cached post or fetched by id. Its meta
     * (reply count, top replies) is updated in place as replies load or are sent.
     */
    private FanFeedComment comment;
    /**
     * Both ids come from intent extras and default to 0 when the extra is missing.
     */
    private long postId;
    private long commentId;
    @BindView(R.id.comment_swipelayout)
    public SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.main_cover_layout)
    RelativeLayout mainCoverLayout;
    @BindView(R.id.comment_my_star_count)
    TextView myStarCountView;
    /**
     * Created on first use in onBackPressed to delay collapsing an expanded reply.
     */
    private Handler handler;
    /**
     * Set by onLoadMore when the list's load-more footer triggers. Whichever load finishes next
     * clears it and calls loadMoreComplete so the footer stops.
     */
    private boolean loadingMore;
    ArticonPanel stickerPopup;
    /**
     * True while loadReplies is in flight; it blocks showMore and a second initial load.
     */
    private boolean initRunning;
    /**
     * Guards against overlapping showMore requests from scrolling and pull-to-refresh.
     */
    private boolean showMoreRunning;
    @BindView(R.id.comment_recyclerview)
    LoadMoreRecyclerView recyclerView;
    @BindView(R.id.rootLayout)
    FrameLayout rootLayout;
    /**
     * This user's boost entry for the post, filled and reconciled by getBoostState.
     */
    private SuperStarBean boostState;
    @BindView(R.id.send_button)
    ImageView sendButton;
    @BindView(R.id.comment_layout)
    ConstraintLayout vFooterInput;

    /**
     * Opening is a no-op if a dialog already exists or the activity is finishing. Closing acts
     * only while the dialog is showing, and then releases it so the next open builds a new one.
     */
    public final void showProgress(boolean open) {
        if (open) {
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

    /**
     * Its scrollEnabled flag is switched by CheckEvent events in onMessageEvent.
     */
    private CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
    /**
     * Ordered oldest first. loadReplies inserts each item at index 0, so a response [A, B, C]
     * becomes [C, B, A]. showMore prepends older pages and sendReply appends new ones. The same
     * list object is handed to the adapter in setupViews, so changes are made here and then
     * notified.
     */
    private List<FanFeedReply> replies = new ArrayList<>();
    /**
     * The post from the shared list view model. The live-data observer replaces it only with a
     * post of the same id.
     */
    public FanFeedBean cachedPost = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is also used by a video-comment screen, so its video area, stub and zoom
        // switch are hidden.
        setContentView(R.layout.notzz_comment_list);
        ButterKnife.bind(this);
        if (SysApplication.getInstance().isRtl()) {
            sendButton.setRotation(180f);
        }
        setPageName(R.string.HeaderReply);
        findViewById(R.id.comment_video_layout).setVisibility(View.GONE);
        findViewById(R.id.video_stub).setVisibility(View.GONE);
        findViewById(R.id.zoom_switch).setVisibility(View.GONE);
        final FanFeedReplyActivity activity = this;
        Intent intent = getIntent();
        postId = intent.getLongExtra("fanFeedId", 0);
        commentId = intent.getLongExtra("fanFeedCommentId", 0);
        // Without a comment id nothing can be shown, so the activity closes before any observer or
        // EventBus registration.
        if (commentId <= 0) {
            new StringBuilder("postId: ").append(postId).append(", commentId: ").append(commentId);
            activity.finish();
            return;
        }
        // Keeps cachedPost current when the list screen publishes a new version; setCachedPost
        // drops posts with other ids.
        SysApplication.getInstance().fanFeedListViewModel.selectedFanFeedLiveData.observe(this, post -> {
            activity.setCachedPost(post);
        });
        // A change to the hidden-fans set redraws every reply row through onStickersChanged.
        SysApplication.getInstance().hideFansViewModel.hiddenFans.observe(this, stickers -> {
            activity.onStickersChanged(stickers);
        });
        // cachedPost must be set before findCachedComment runs, because that lookup searches
        // inside it.
        cachedPost = SysApplication.getInstance().fanFeedListViewModel.findFanFeedById(postId);
        comment = findCachedComment();
        // On a cache miss the comment must be fetched, which needs a positive post id as well as
        // the comment id.
        if (comment == null) {
            if (postId <= 0) {
                new StringBuilder("postId: ").append(postId).append(", commentId: ").append(commentId);
                finish();
                return;
            }
            // The progress dialog stays up until one of the two callbacks hides it.
            showProgress(true);
            ApiManager.getInstance().getFanFeedClient().getComment(postId, commentId, new ApiCallback() {
                @Override
                public final void onSuccess(Object result) {
                    // Any result that is not a FanFeedComment goes to onFailure, which shows a
                    // toast and closes the screen.
                    if (result instanceof FanFeedComment) {
                        comment = (FanFeedComment) result;
                        showProgress(false);
                        activity.setupViews();
                    } else {
                        onFailure(result);
                    }
                }

                @Override
                public final void onFailure(Object result) {
                    showProgress(false);
                    ToastUtil.makeToastFromResource(FanFeedReplyActivity.this, R.string.post_not_exist, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            });
        } else {
            activity.setupViews();
        }
        // The guard keeps a second register call from being made on the same instance; onDestroy
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void setCachedPost(FanFeedBean post) {
        if (post == null || post.postId != postId) {
            return;
        }
        cachedPost = post;
    }

    /**
     * Searches the superstar entries first, by their last comment id, and then the post's top
     * comments. It returns null when there is no cached post, the cached post belongs to another
     * post, or the comment id is below 1. For example, with commentId 42, a superstar whose
     * lastCommentId is 42 wins over a top comment with id 42.
     */
    private FanFeedComment findCachedComment() {
        if (cachedPost == null || cachedPost.postId != postId || commentId < 1) {
            return null;
        } else {
            for (SuperStarBean bean : cachedPost.getSuperStars()) {
                if (bean.lastCommentId == commentId) {
                    return bean.lastFanFeedComment;
                }
            }
            for (FanFeedComment item : cachedPost.getTopComments()) {
                if (item != null && item.getCommentId() != null && item.getCommentId() == commentId) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fetches the newest page (start index 1) and replaces the list with it. hasMoreData is
     * cleared first and is set again only if the result shows that more replies exist.
     */
    private void loadReplies() {
        initRunning = true;
        hasMoreData = false;
        ApiManager.getInstance().getCommentReplies(comment.getPostId(), comment.getCommentId(),
                1, new ApiCallback() {
                    @Override
                    public final void onSuccess(Object result) {
                        if (result instanceof FanFeedReplyListResponse) {
                            List<FanFeedReply> list = ((FanFeedReplyListResponse) result).getReplyList();
                            // The list is cleared only when the result has the expected type;
                            // other results still reach finishLoad(true) and leave the list as it
                            // was.
                            replies.clear();
                            if (list != null) {
                                for (FanFeedReply reply : list) {
                                    replies.add(0, reply);
                                }
                            }
                        }
                        finishLoad(true);
                    }

                    @Override
                    public final void onFailure(Object result) {
                        finishLoad(false);
                    }

                    // Always ends a pending load-more footer. On success it compares loaded and
                    // total counts: total 25 with 10 loaded sets hasMoreData, while total 3 with 5
                    // loaded raises the meta count to 5. It then refreshes the list and scrolls to
                    // its end. An empty list leaves hasMoreData false.
                    private void finishLoad(final boolean success) {
                        if (loadingMore) {
                            loadingMore = false;
                            recyclerView.loadMoreComplete();
                        }
                        if (!success) {
                            initRunning = false;
                            return;
                        }
                        if (replies != null && replies.size() > 0) {
                            int replyCount = replies.size();
                            FanFeedCommentMeta meta = comment.getMeta();
                            if (meta != null) {
                                int total = meta.getReplyCount();
                                if (total > replyCount) {
                                    hasMoreData = true;
                                } else if (replyCount > total) {
                                    meta.setReplyCount(replyCount);
                                }
                            }
                            if (replyAdapter != null) {
                                replyAdapter.notifyDataSetChanged();
                                // Passing the item count, one past the last index, makes
                                // scrollToPositionSafe clamp to the last row.
                                scrollToPosition(replyAdapter.getItemCount());
                            }
                            initRunning = false;
                            // Loaded replies feed the local user-tagging data so their authors can
                            // be offered as mentions.
                            UserTaggingLocal.INSTANCE.appendData(replies);
                            return;
                        }
                        initRunning = false;
                    }
                });
    }

    /**
     * Builds the whole screen after the comment is known: starts the reply load, configures input
     * and list, sets up the sticker and boost controls, and finally loads the post for boosting.
     */
    private void setupViews() {
        if (comment == null) {
            finish();
        }
        final FanFeedReplyActivity activity = this;
        loadReplies();
        editText.setTypeface(SysApplication.appTypeface, Typeface.NORMAL);
        editText.setHint(R.string.HeaderReply);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                new StringBuilder("onTextChanged: ").append(s).append("-").append(start)
                        .append("-").append(before).append("-").append(count);
                // The send button is shown only while the trimmed text is non-empty; otherwise the
                // sticker button takes its place.
                updateSendButton(s.toString().trim().length() > 0);
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });
        Intent intent = getIntent();
        // A mention passed in the intent takes priority over the default mention of the comment's
        // author.
        long mentionUserId = intent.getLongExtra("mentionUserId", 0L);
        String mentionName = intent.getStringExtra("mentionName");
        if (mentionUserId > 0 && !TextUtils.isEmpty(mentionName)) {
            F2FUtil.getInstance().setReplyTarget(mentionUserId, mentionName, editText);
            updateSendButton(true);
        } else {
            // Pre-fill a mention of the comment's author unless it is the current user or an artist
            FanFeedUser user = comment.getUser();
            long topUserId = user.getMemberAppProfileId();
            String topUserName = user.getDisplayName();
            if (topUserId != SysApplication.userId && !user.getIsArtist() && !TextUtils.isEmpty(topUserName)) {
                F2FUtil.getInstance().setReplyTarget(topUserId, topUserName, editText);
                updateSendButton(true);
            }
        }
        replyAdapter = new FanFeedReplyAdapter(this, comment, replies);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(replyAdapter);
        // Whenever the list's bottom edge moves, it scrolls to the newest reply so the end stays
        // visible.
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            activity.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });
        // The load-more footer path goes through onLoadMore, which reloads the newest page unless
        // a load is already running.
        recyclerView.setOnLoadingListener(() -> {
            activity.onLoadMore();
        });
        recyclerView.addEndlessScrollListener(new EndlessScrollListener() {
            @Override
            public final void onScrollUp() {
                // Scrolling up with one of the first ten positions visible fetches an older page,
                // but only while hasMoreData is set.
                if (hasMoreData && layoutManager.findFirstVisibleItemPosition() < 10) {
                    showMore();
                }
            }

            @Override
            public final void onScrollDown() {
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_color);
        // Pull-to-refresh loads older replies through showMore rather than reloading the list.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            showMore();
        });
        initStickerPanel();
        OfficialImages.Loader.showStickerIcon(FanFeedReplyActivity.this, articonButton);
        // The first tap goes to onArticonClick, which wires the sticker panel and then rebinds
        // this button to onLeftHeaderClicked.
        articonButton.setOnClickListener(v -> {
            activity.onArticonClick(v);
        });
        F2FUtil.getInstance().attachTo(this, editText);
        // Artists have no length limit on replies; every other user gets the filter.
        if (!SysApplication.getInstance().isArtistLoggedIn()) {
            InputFilter[] filters = {new InputFilter.LengthFilter(500)}; // max of 500 characters
            editText.setFilters(filters);
        }
        // onBackButtonClicked sends the typed text as a reply; it does not navigate back.
        sendButton.setOnClickListener(v -> {
            activity.onBackButtonClicked(v);
        });
        TouchAreaUtils.expandTouchAreaDp(sendButton, 20, 10, 20, 10, this);
        TouchAreaUtils.expandTouchAreaDp(articonButton, 20, 10, 20, 10, this);
        // The boost button gets a first extent of 200 dp, far larger than the 20 dp used for the
        // other two buttons.
        TouchAreaUtils.expandTouchAreaDp(boostButton, 200, 10, 20, 10, this);
        // Called last, after the views it touches (boost button and star count) are bound.
        loadPost();
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom != oldBottom) {
            // -1 is out of range, so scrollToPositionSafe turns it into the last index.
            scrollToPosition(-1);
        }
    }

    /**
     * loadingMore is set even while an initial load is running, so that load's finishLoad still
     * ends the footer.
     */
    private void onLoadMore() {
        loadingMore = true;
        if (!initRunning) {
            loadReplies();

        }
    }

    private void updateSendButton(boolean isSend) {
        if (isSend) {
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
        // Defaults to organic. Removing the extra after reading it means later resumes of the same
        // activity log organic again.
        EventParams.TrafficSource source = EventParams.TrafficSource.organic;
        if (intent != null && intent.hasExtra("source")) {
            String sourceValue = intent.getStringExtra("source");
            if (EventParams.TrafficSource.deeplink.toString().equals(sourceValue)) {
                source = EventParams.TrafficSource.deeplink;
            } else if (EventParams.TrafficSource.activity.toString().equals(sourceValue)) {
                source = EventParams.TrafficSource.activity;
            }
            intent.removeExtra("source");
        }
        SysApplication.getInstance().amplitudeClient.logEvent("FanReplyPV", new EventParams().setPostCommentSource(postId, commentId, source));
    }

    /**
     * watchKeyboard lets the panel track keyboard visibility, which onLeftHeaderClicked uses
     * through isOpened.
     */
    private void initStickerPanel() {
        stickerPopup = new ArticonPanel(rootLayout, this);
        stickerPopup.watchKeyboard();
    }

    /**
     * Restores the sticker icon, which onLeftHeaderClicked replaced with the keyboard icon.
     */
    private void onStickerDismissed() {
        OfficialImages.Loader.showStickerIcon(this, articonButton);
    }

    /**
     * The sticker file's name serves as both the cooldown key and the articon metadata value. The
     * reply is sent with type 4, article "[]" and metadata {"articon": name}. If building the JSON
     * fails, nothing is sent.
     */
    private void sendSticker(File imageFile) {
        hideKeyboard();
        final String articonFix = imageFile.getName();
        if (CoolDownManager.getInstance().isCommentAllowed(articonFix, this, editText, articonButton, sendButton)) {
            try {
                JSONObject metaData = new JSONObject();
                metaData.put("articon", articonFix);
                sendReply(comment.getPostId(), comment.getCommentId(), "[]", 4, metaData, articonFix);
            } catch (JSONException e) {
                new StringBuilder("Sent Sticker JSONException: ").append(e);
            }
        }
    }

    /**
     * Toggles the sticker panel. A showing panel is dismissed, and its dismiss listener restores
     * the icon. If the keyboard is already open, the panel is shown at once. Otherwise the input
     * is focused, the soft keyboard is requested, and the panel is shown once the keyboard is
     * ready.
     */
    private void onLeftHeaderClicked(View v) {
        if (stickerPopup.isShowing()) {
            stickerPopup.dismiss();
            return;
        }
        SysApplication.getInstance().amplitudeClient.logEvent("FanReplyInputStickerTap");
        if (stickerPopup.isOpened) {
            stickerPopup.showPanel();
        } else {
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            stickerPopup.showWhenReady();
            Object obj = getSystemService(Context.INPUT_METHOD_SERVICE);
            if (obj instanceof InputMethodManager) {
                InputMethodManager imm = (InputMethodManager) obj;
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        articonButton.setImageResource(R.drawable.keyboard_icon);
    }

    /**
     * Returning false leaves the touch to the EditText, so tapping the input both closes the panel
     * and places the cursor.
     */
    private boolean onEditTouch(View v, MotionEvent event) {
        if (stickerPopup != null) {
            stickerPopup.dismiss();
        }
        return false;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onBackPressed() {
        RelativeLayout mTaggingMenu = findViewById(R.id.tagging_layout);
        if (mTaggingMenu.isShown()) {
            mTaggingMenu.setVisibility(View.GONE);
            return;
        }
        // The list scrolls to the expanded reply and collapses it 200 ms later, giving the scroll
        // time to run first.
        if (replyAdapter != null && replyAdapter.expandedPosition != -1) {
            scrollToPosition(replyAdapter.expandedPosition);
            if (handler == null) {
                handler = new Handler();
            }
            final FanFeedReplyActivity activity = this;
            handler.postDelayed(() -> {
                activity.refreshAdapter();
            }, 200);
            return;
        }
        hideKeyboard();
        if (isBoostChanged) {
            // The result reuses the launching intent, so its original extras go back to the caller
            // as well.
            Intent data = getIntent();
            data.putExtra("isBoostChange", isBoostChanged);
            setResult(RESULT_OK, data);
        } else if (isReplyChanged) {
            Intent data = getIntent();
            List<FanFeedReply> replyBeans = comment.getMeta().getTopReplies();
            // Walks top replies from the end and keeps the first artist reply found, which is the
            // most recently added one.
            for (int i = replyBeans.size() - 1; i >= 0; i--) {
                FanFeedReply replyBean = replyBeans.get(i);
                if (!replyBean.getUser().getIsArtist()) {
                    continue;
                }
                Bundle bundle = bundleToGlobalSearch(replyBean);
                data.putExtra("reply", bundle);
                break;
            }
            data.putExtra("isReplyChange", isReplyChanged);
            data.putExtra("notzzId", comment.getPostId());
            data.putExtra("commentId", comment.getCommentId());
            data.putExtra("replyCount", comment.getMeta().getReplyCount());
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Flattens a reply into a Bundle: accountType is 1 for artists and 0 otherwise, articon holds
     * the photo or icon taken from the metadata, and msg holds the article text.
     */
    private Bundle bundleToGlobalSearch(FanFeedReply replyBean) {
        new StringBuilder("replyBeanToBundle = ").append(replyBean.toString());
        Bundle bundle = new Bundle();
        FanFeedUser user = replyBean.getUser();
        bundle.putInt("accountType", user.getIsArtist() ? 1 : 0);
        bundle.putLong("userId", user.getMemberAppProfileId());
        bundle.putLong("notzzId", replyBean.getPostId());
        bundle.putLong("commentId", replyBean.getCommentId());
        bundle.putLong("replyId", replyBean.getReplyId());
        bundle.putLong("createTime", replyBean.getCreateTime());
        bundle.putString("articon", FeedUtil.extractPhotoOrIcon(replyBean.getContent().getMetadata()));
        bundle.putString("nickName", user.getDisplayName());
        bundle.putString("userIcon", user.getUserIcon());
        bundle.putString("msg", replyBean.getContent().getArticle());
        return bundle;
    }

    private void refreshAdapter() {
        replyAdapter.resetExpandedPosition();
    }

    /**
     * Does nothing before the adapter exists. Posting to the RecyclerView defers the scroll until
     * after any pending layout, so newly notified items are counted.
     */
    public final void scrollToPosition(int pos) {
        if (replyAdapter != null) {
            recyclerView.post(() -> FanFeedReplyActivity.this.scrollToPositionSafe(pos));
        }
    }

    /**
     * Any out-of-range position maps to the last item: with 8 items, 20 or -1 both become 7.
     */
    private void scrollToPositionSafe(int pos) {
        int max = replyAdapter.getItemCount() - 1;
        if (pos < 0 || pos > max) {
            pos = max;
        }
        recyclerView.scrollToPosition(pos);
    }

    /**
     * Acts only when some view has focus, because its window token is what the keyboard is hidden
     * from.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (null != view) {
            Object obj = getSystemService(Context.INPUT_METHOD_SERVICE);
            if (obj instanceof InputMethodManager) {
                InputMethodManager imm = (InputMethodManager) obj;
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Creates a reply on the server and mirrors it locally. articonFix is the key recorded by the
     * cooldown manager once the send succeeds.
     */
    private void sendReply(final long postId, final long commentId, String content, final int contentType,
                           final JSONObject metaData, final String articonFix) {
        // When the helper reports no connection, nothing is sent and no progress dialog is shown.
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            return;
        }
        if (postId > 0 && commentId > 0) {
            showProgress(true);
            ApiManager.getInstance().getFanFeedClient().createReply(postId, commentId,
                    new FanFeedContentRequest().article(content).type(contentType).metadata(metaData == null ? null : metaData.toString()),
                    new ApiCallback() {
                        @Override
                        public final void onSuccess(Object result) {
                            if (result instanceof FanFeedReply) {
                                FanFeedReply reply = (FanFeedReply) result;
                                FanFeedUser replyUser = reply.getUser();
                                // A reply lacking a post id, user, content or meta changes no
                                // local state; only the dialog is closed.
                                if (reply.getPostId() != 0 && replyUser != null
                                        && reply.getContent() != null && reply.getMeta() != null) {
                                    if (cachedPost != null) {
                                        // One reply adds one to the post's engagement count and
                                        // one to the comment's reply count.
                                        cachedPost.engagementCount = cachedPost.engagementCount + 1;
                                    }
                                    FanFeedCommentMeta commentMeta = comment.getMeta();
                                    commentMeta.setReplyCount(commentMeta.getReplyCount() + 1);
                                    // Artist replies are also kept in the comment's top replies,
                                    // creating that list when it is missing; onBackPressed reads
                                    // it there.
                                    if (replyUser.getIsArtist()) {
                                        List<FanFeedReply> topReplies = commentMeta.getTopReplies();
                                        if (topReplies == null) {
                                            topReplies = new ArrayList<>();
                                        }
                                        topReplies.add(reply);
                                        commentMeta.setTopReplies(topReplies);
                                    }
                                    replies.add(reply);
                                    if (replyAdapter != null) {
                                        replyAdapter.onUserResolved(reply);
                                        scrollToPosition(-1);
                                    }
                                    showProgress(false);
                                    CoolDownManager.getInstance().recordComment(articonFix);
                                    // Publishes the changed engagement count to the shared list
                                    // view model.
                                    SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(cachedPost);
                                    return;
                                }
                                showProgress(false);
                            } else {
                                showProgress(false);
                            }
                        }

                        @Override
                        public final void onFailure(Object result) {
                            showProgress(false);
                        }
                    });
        }
    }


    /**
     * Loads the page of replies older than those shown and prepends it. It is skipped while
     * another load runs, and it stops the spinner at once when hasMoreData is false or the top
     * replies already cover the reply count.
     */
    public void showMore() {
        new StringBuilder("showMore - initRunning: ").append(initRunning)
                .append(", showMoreRunning: ").append(showMoreRunning)
                .append(", hasMoreData: ").append(hasMoreData);
        if (initRunning || showMoreRunning) {
            return;
        }
        if (!hasMoreData) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        FanFeedCommentMeta commentMeta = comment.getMeta();
        if (commentMeta.getTopReplies() == null) {
            commentMeta.setTopReplies(new ArrayList<>());
        }
        final List<FanFeedReply> topReplies = commentMeta.getTopReplies();
        if (topReplies.size() >= commentMeta.getReplyCount()) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        showMoreRunning = true;
        mSwipeRefreshLayout.setRefreshing(true);
        ApiManager.getInstance().getCommentReplies(comment.getPostId(), comment.getCommentId(),
                FanFeedReplyActivity.this.replies.size() + 1, new ApiCallback() {
                    @Override
                    public final void onSuccess(Object result) {
                        List<FanFeedReply> list = new ArrayList<>();
                        if (result instanceof FanFeedReplyListResponse) {
                            List<FanFeedReply> replies = ((FanFeedReplyListResponse) result).getReplyList();
                            if (replies != null) {
                                // Each item goes to index 0 of both lists, so a response [K, L]
                                // ends up as [L, K] at the top, above the existing replies.
                                for (FanFeedReply item : replies) {
                                    list.add(0, item);
                                    FanFeedReplyActivity.this.replies.add(0, item);
                                }
                            }
                        }
                        int size = list.size();
                        if (size > 0) {
                            int replyCount = FanFeedReplyActivity.this.replies.size();
                            FanFeedCommentMeta meta = FanFeedReplyActivity.this.comment.getMeta();
                            if (meta != null) {
                                // Once the loaded count reaches the meta total, the total is set
                                // to that count and no further pages are requested.
                                if (replyCount >= meta.getReplyCount()) {
                                    meta.setReplyCount(replyCount);
                                    markNoMoreData();
                                }
                            }
                            if (FanFeedReplyActivity.this.replyAdapter != null) {
                                // Top replies get the same page prepended, and the adapter is told
                                // about the inserted range before every row is rebound.
                                topReplies.addAll(0, list);
                                FanFeedReplyActivity.this.replyAdapter.notifyItemRangeInserted(0, size);
                                FanFeedReplyActivity.this.replyAdapter.notifyItemRangeChanged(0, FanFeedReplyActivity.this.replyAdapter.getItemCount());
                            }
                            UserTaggingLocal.INSTANCE.appendData(FanFeedReplyActivity.this.replies);
                        } else {
                            // An empty page also ends paging.
                            markNoMoreData();
                        }
                        finishLoad(true);
                    }

                    // Clears paging and rebinds the first row.
                    private void markNoMoreData() {
                        hasMoreData = false;
                        if (FanFeedReplyActivity.this.replyAdapter != null) {
                            FanFeedReplyActivity.this.replyAdapter.notifyItemChanged(0);
                        }
                    }

                    @Override
                    public final void onFailure(Object result) {
                        finishLoad(false);
                    }

                    // Always stops the pull-to-refresh spinner and any load-more footer before
                    // releasing the showMore guard.
                    private void finishLoad(final boolean success) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (loadingMore) {
                            loadingMore = false;
                            recyclerView.loadMoreComplete();
                        }
                        if (!success) {
                            showMoreRunning = false;
                            return;
                        }
                        showMoreRunning = false;
                    }
                });
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (stickerPopup != null) {
            stickerPopup.dismiss();
            stickerPopup = null;
        }
        if (boostPopup != null) {
            boostPopup.dismiss();
            boostPopup = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pending mention searches are cancelled first. The current comment is then written back
        // into the cached post, replacing both the superstar entry's last comment and the matching
        // top-comment slot, so the list screen sees updated counts and replies.
        super.onPause();
        F2FUtil.getInstance().cancelSearch();
        if (cachedPost == null || cachedPost.postId != postId) {
            return;
        }
        for (SuperStarBean bean : cachedPost.getSuperStars()) {
            if (bean.lastCommentId == commentId) {
                bean.setLastFanFeedComment(comment);
                break;
            }
        }
        for (int i = 0, size = cachedPost.getTopComments().size(); i < size; i++) {
            FanFeedComment item = cachedPost.getTopComments().get(i);
            if (item != null && item.getCommentId() != null && item.getCommentId() == commentId) {
                cachedPost.getTopComments().set(i, comment);
                break;
            }
        }
        SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(cachedPost);
    }

    private void loadPost() {
        // Re-reads the view model, because the post may have arrived after onCreate. If it is
        // still absent, the post is fetched and converted before boosting is enabled.
        cachedPost = SysApplication.getInstance().fanFeedListViewModel.findFanFeedById(postId);
        if (cachedPost == null) {
            final FanFeedReplyActivity activity = this;
            ApiManager.getInstance().getFanFeedPost(postId, new ApiCallback() {
                @Override
                public final void onSuccess(Object result) {
                    if (result instanceof FanFeedPost) {
                        FanFeedBean post = FeedUtil.toFeedPost((FanFeedPost) result);
                        cachedPost = post;
                        SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(post);
                        // Without top-fans data, a batch superstar call is made for this single
                        // post id. setupBoost runs whether that call succeeds or fails.
                        if (post.isDownloadTopFans) {
                            setupBoost();
                        } else {
                            // 帖子详情不包含top fans，需要再去调用一次批量接口
                            try {
                                ApiManager.getInstance().getPostSuperstars(Collections.singletonList(postId),
                                        SysApplication.getHistoryLimit(), new ApiCallback() {
                                    @Override
                                    public final void onSuccess(Object result) {
                                        // The parsed result is a map keyed by post id; a missing
                                        // entry leaves the post's superstar list unchanged.
                                        List<SuperStarBean> starList = (List<SuperStarBean>) FeedUtil.parseSuperstarLists((List) result).get(postId);
                                        if (starList != null) {
                                            cachedPost.superStarList = starList;
                                            cachedPost.isDownloadTopFans = true;
                                        }
                                        setupBoost();
                                    }

                                    @Override
                                    public final void onFailure(Object result) {
                                        setupBoost();
                                    }

                                });
                            } catch (Exception e) {
                                Log.e("FanFeedReplyActivity", "getData - Exception: " + e);
                            }
                        }
                    }
                }

                @Override
                public final void onFailure(Object result) {
                }

            });
        } else {
            setupBoost();
        }
    }

    /**
     * Needs a non-null cachedPost, because it reads the user's own star count from it.
     */
    final void setupBoost() {
        updateBoostCount(cachedPost.selfSuperstarCount);
        boostButton.setOnClickListener(v -> {
            onCreditHeaderClicked(v);
        });
    }

    /**
     * On a first boost (own count 0), a single star is spent directly, and the menu opens after
     * the status change. Later taps open the boost menu straight away.
     */
    private void onCreditHeaderClicked(View v) {
        boolean firstBoost = cachedPost.selfSuperstarCount == 0;
        if (firstBoost) {
            FanFeedBoostManager.getInstance().callBoostApi(getBoostState(),
                    1, new ActionListener() {
                        @Override
                        public final void onEvent(BoostEvent event, HashMap<String, Object> paramObject) {
                            switch (event) {
                                case onCallApiStart:
                                    showProgress(true);
                                    return;
                                // No break here: onFail continues into onCancel so the progress
                                // dialog is hidden after a failure as well. The boost menu is
                                // opened when the failure reports no credit.
                                case onFail:
                                    if (paramObject != null && paramObject.containsKey("isNoCredit")) {
                                        showBoostMenu();
                                    }
                                case onCancel:
                                    showProgress(false);
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public final void onStatusChanged(int status) {
                            updateBoostCount(1);
                            showProgress(false);
                            showBoostMenu();
                        }
                    });
        } else {
            showBoostMenu();
        }
    }

    /**
     * Cached under (1, postId, userId) in the application's feed cache. A fresh entry is built
     * from the user's profile and stored. An existing entry is reconciled with the post by taking
     * the larger count: cache 3 and post 5 raise the cache to 5, while cache 7 and post 5 raise
     * the post to 7 and update the label.
     */
    private SuperStarBean getBoostState() {
        if (boostState == null) {
            boostState = SysApplication.getInstance().getFeedCacheItem(1,
                    postId, SysApplication.userId);
        }
        if (boostState == null) {
            SuperStarBean temp = new SuperStarBean();
            temp.postId = cachedPost.postId;
            temp.userId = SysApplication.userId;
            boostState = temp.loadMyProfile();
            SysApplication.getInstance().putFeedCacheItem(1,
                    postId, SysApplication.userId, boostState);
        } else {
            int starCount = cachedPost.selfSuperstarCount;
            if (boostState.starCount < starCount) {
                boostState.starCount = starCount;
            } else if (boostState.starCount > starCount) {
                starCount = boostState.starCount;
                cachedPost.selfSuperstarCount = starCount;
                updateBoostCount(starCount);
            }
        }
        return boostState;
    }

    public final void updateBoostCount(int starCount) {
        myStarCountView.setText(FeedUtil.formatStarCount(starCount, false));
        // The icon shows the boosted state only when the count is positive.
        boostButton.setImageResource(starCount > 0 ? R.drawable.superstar_boost : R.drawable.notzz_unlike);
    }

    /**
     * Opens the boost options above the input footer. A popup still showing is reused, otherwise a
     * new one is built. When the computed user limit or boost step is 0 or less, the matching
     * button gets no listener. Each successful boost refreshes the count and list, shows a toast
     * and reopens this menu.
     */
    final void showBoostMenu() {
        if (replyAdapter != null) {
            replyAdapter.resetExpandedPosition();
        }
        if (boostPopup == null || !boostPopup.isShowing()) {
            boostPopup = FeedUtil.createBoostOptionPopup(this);
        }
        SuperStarBean largestStep = FeedUtil.firstEntryOf(cachedPost);
        // Computed from the first superstar entry, the user's id and the user's own star count.
        int userLimit = FeedUtil.calcBoostTop1Stars(largestStep, SysApplication.userId, cachedPost.selfSuperstarCount);
        int boostStep = FeedUtil.getBoostStep();
        FanFeedBoostManager.getInstance().bindPopupButtons(this, getBoostState(),
                boostPopup,
                userLimit,
                userLimit <= 0 ? null : new ActionListener() {
                    @Override
                    public final void onEvent(BoostEvent event, HashMap<String, Object> paramObject) {
                        switch (event) {
                            case onClick:
                                if (paramObject instanceof EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("FanReplyInputBoostMenuItemTap ", ((EventParams) paramObject).setCommentId(commentId));
                                }
                                showProgress(true);
                                break;
                            // As in onCreditHeaderClicked, onFail has no break and runs the
                            // onCancel branch too; a no-credit failure reopens this menu first.
                            case onFail:
                                if (paramObject != null && paramObject.containsKey("isNoCredit")) {
                                    showBoostMenu();
                                }
                            case onCancel:
                                showProgress(false);
                                break;
                        }
                    }

                    @Override
                    public final void onStatusChanged(int status) {
                        updateBoostCount(cachedPost.selfSuperstarCount);
                        final SuperStarBean myStar = getBoostState();
                        final int originalRank = myStar.rank;
                        final int newRank = cachedPost.getSuperStars().indexOf(myStar) + 1;
                        new StringBuilder("originalRank: ").append(originalRank)
                                .append(", newRank: ").append(newRank);
                        replyAdapter.notifyDataSetChanged();
                        showProgress(false);
                        ToastUtil.makeToastFromResource(FanFeedReplyActivity.this, R.string.boost_completed, Toast.LENGTH_SHORT).show();
                        showBoostMenu();
                    }
                },
                boostStep,
                boostStep <= 0 ? null : new ActionListener() {
                    @Override
                    public final void onEvent(BoostEvent event, HashMap<String, Object> paramObject) {
                        switch (event) {
                            case onClick:
                                if (paramObject instanceof EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("FanReplyInputBoostMenuItemTap ", ((EventParams) paramObject).setCommentId(commentId));
                                }
                                showProgress(true);
                                break;
                            case onFail:
                                if (paramObject != null && paramObject.containsKey("isNoCredit")) {
                                    showBoostMenu();
                                }
                            case onCancel:
                                showProgress(false);
                                break;
                        }
                    }

                    @Override
                    public final void onStatusChanged(int status) {
                        updateBoostCount(cachedPost.selfSuperstarCount);
                        final SuperStarBean myStar = getBoostState();
                        final int originalRank = myStar.rank;
                        final int newRank = cachedPost.getSuperStars().indexOf(myStar) + 1;
                        new StringBuilder("originalRank: ").append(originalRank)
                                .append(", newRank: ").append(newRank);
                        replyAdapter.notifyDataSetChanged();
                        showProgress(false);
                        ToastUtil.makeToastFromResource(FanFeedReplyActivity.this, R.string.boost_completed, Toast.LENGTH_SHORT).show();
                        showBoostMenu();
                    }
                },
                new ActionListener() {
                    @Override
                    public final void onEvent(BoostEvent event, HashMap<String, Object> paramObject) {
                        switch (event) {
                            case onClick:
                                if (paramObject instanceof EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("FanReplyInputBoostMenuItemTap ", ((EventParams) paramObject).setCommentId(commentId));
                                }
                                showProgress(true);
                                break;
                            case onFail:
                                if (paramObject != null && paramObject.containsKey("isNoCredit")) {
                                    showBoostMenu();
                                }
                            case onCancel:
                                showProgress(false);
                                break;
                            case onReleaseLongPress:
                                if (paramObject instanceof EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("FanReplyInputBoostMenuItemPress", ((EventParams) paramObject).setCommentId(commentId));
                                }
                                break;
                        }
                    }

                    @Override
                    public final void onStatusChanged(int status) {
                        updateBoostCount(cachedPost.selfSuperstarCount);
                        final SuperStarBean myStar = getBoostState();
                        final int originalRank = myStar.rank;
                        final int newRank = cachedPost.getSuperStars().indexOf(myStar) + 1;
                        new StringBuilder("originalRank: ").append(originalRank)
                                .append(", newRank: ").append(newRank);
                        replyAdapter.notifyDataSetChanged();
                        showProgress(false);
                        ToastUtil.makeToastFromResource(FanFeedReplyActivity.this, R.string.boost_completed, Toast.LENGTH_SHORT).show();
                        showBoostMenu();
                    }
                });
        // x is 0, and y is the footer's screen y minus the popup's measured height, so the popup's
        // bottom edge sits on the footer's top.
        boostPopup.showAtLocation(mainCoverLayout, Gravity.NO_GRAVITY, 0, getViewScreenY(vFooterInput) - measurePopupHeight(boostPopup));
    }

    /**
     * Delivered on the main thread; the event's checked flag turns list scrolling on or off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckEvent event) {
        new StringBuilder("[EventBus] Receive ScrollEnableEvent, enable = ").append(event.checked);
        layoutManager.scrollEnabled = event.checked;
    }

    /**
     * Handles the send button. Empty trimmed text is ignored. Runs of three or more newlines are
     * reduced to two: "a\n\n\n\nb" becomes "a\n\n\nb" and then "a\n\nb". The cooldown check uses
     * the cleaned text, and the sent content is that text with mentions composed in, as type 0
     * with no metadata.
     */
    private void onBackButtonClicked(View v) {
        final String userInputText = editText.getText().toString().trim();
        if (TextUtils.isEmpty(userInputText)) {
            return;
        }
        hideKeyboard();
        String correctUserInputText = userInputText;
        String ultraKeyboard = "\n\n\n";
        String doubleSpaceKeyboard = "\n\n";
        while (correctUserInputText.contains(ultraKeyboard)) {
            String replaceContent = correctUserInputText.replace(ultraKeyboard, doubleSpaceKeyboard);
            correctUserInputText = replaceContent;
        }
        boolean isAllowed = CoolDownManager.getInstance().isCommentAllowed(correctUserInputText, this, editText, articonButton, sendButton);
        String articon = F2FUtil.getInstance().composeComment(correctUserInputText).toString();
        if (isAllowed) {
            sendReply(comment.getPostId(), comment.getCommentId(), articon, 0, null, correctUserInputText);
        }
        // The tap is logged, and the input and mentions are cleared, even when the cooldown blocks
        // sending.
        SysApplication.getInstance().amplitudeClient.logEvent("FanReplyInputSendTap",
                new EventParams()
                        .setPostId(comment.getPostId())
                        .setCommentId(comment.getCommentId())
                        .setTagCounts(F2FUtil.getInstance().getNumTags()));
        editText.setText("");
        F2FUtil.getInstance().clearMentions();
    }

    /**
     * Runs on the first articon tap only. It populates the panel and attaches its listeners, then
     * rebinds the button to onLeftHeaderClicked. performClick then runs that handler at once, so
     * this first tap also opens the panel.
     */
    private void onArticonClick(View v) {
        if (stickerPopup != null) {
            stickerPopup.populate();
            final FanFeedReplyActivity activity = this;
            stickerPopup.setOnDismissListener(() -> {
                activity.onStickerDismissed();
            });
            stickerPopup.stateListener = new ArticonPanel.OnKeyboardStateListener() {
                @Override
                public final void onKeyboardHidden() {
                    if (stickerPopup.isShowing()) {
                        stickerPopup.dismiss();
                    }
                }
            };
            stickerPopup.clickListener = imageFile -> {
                activity.sendSticker(imageFile);
            };
            articonButton.setOnClickListener(self -> {
                activity.onLeftHeaderClicked(self);
            });
            editText.setOnTouchListener((self, event) -> {
                return activity.onEditTouch(self, event);
            });
            // When the intent asks for it, the keyboard is forced open as well.
            if (getIntent() != null && getIntent().hasExtra("isPopupKeyboard") && getIntent().getBooleanExtra("isPopupKeyboard", false)) {
                editText.requestFocus();
                Object obj = editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (obj instanceof InputMethodManager) {
                    InputMethodManager imm = (InputMethodManager) obj;
                    imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                }
            }
            articonButton.performClick();
        }
    }

    /**
     * Any change to the hidden-fans set redraws all reply rows; the set's contents are not read
     * here.
     */
    private void onStickersChanged(Set sticker) {
        if (replyAdapter != null) {
            replyAdapter.notifyDataSetChanged();
        }
    }

}
