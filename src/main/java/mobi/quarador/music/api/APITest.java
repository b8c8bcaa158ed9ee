/*
 * An Android activity that builds, in code, a scrolling column of buttons, each paired with a
 * label, to exercise feed, preference, coupon and billing calls one click at a time. Each feed
 * button starts an asynchronous ApiManager call and, when the callback arrives, writes the elapsed
 * seconds to its label, adding " No data" when the response is empty. Get posts fills the post
 * spinner, and selecting a post sets mSelectedPostId. The three comment buttons use that id and
 * replace the shared comment id list behind the comment spinner, filtered by the checkbox. That
 * spinner's selection sets mSelectedCommentId, which Get replies sends, so the buttons are meant
 * to be used top to bottom, and both ids stay 0 until then.
 */
package mobi.quarador.music.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.swagger.client.ApiException;
import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedGetCommentsResponse;
import io.swagger.client.feed.model.FeedGetPostsResponse;
import io.swagger.client.feed.model.FeedGetRepliesResponse;
import io.swagger.client.feed.model.FeedPost;
import io.swagger.client.feed.model.FeedReply;
import io.swagger.client.member.model.MembershipUserPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.util.BillingHelper;
import mobi.quarador.music.standard.util.FeedUtil;

public class APITest extends Activity {

    /**
     * Holds the activity itself; every view is built with it and getDensity reads display metrics
     * through it.
     */
    private Context mContext;
    /**
     * The vertical column inside the ScrollView; rows, spinners and the checkbox appear in the
     * order onCreate appends them.
     */
    private LinearLayout mContainer;

    Button mGetPostsButton, mGetCombineCommentsButton, mGetCommentsButton, mGetStarUserCommentsButton, mGetRepliesButton,
            mGetPreferencesButton, mSetPreferencesButton, mClearPreferencesButton, mGetCouponButton, mRestoreBillsButton;
    TextView mPostsResultView, mCombineResultView, mCommentsResultView, mStarUserResultView, mRepliesResultView,
            mPreferencesResultView, mSetPreferencesResultView, mClearPreferencesResultView, mCouponResultView, mRestoreResultView;
    Spinner mPostSpinner, mCommentSpinner;
    CheckBox mFilterCheckBox;
    /**
     * Each adapter wraps mPostIds or mCommentIds directly, so callbacks change those lists in
     * place and then call notifyDataSetChanged to refresh the spinner.
     */
    ArrayAdapter<String> mPostAdapter, mCommentAdapter;
    
    /**
     * Each successful Get posts response appends one FeedPostBean per returned post here.
     */
    private List<FeedPostBean> mPosts = new ArrayList<>();

    /**
     * Both ids start at 0, so a comment or reply request made before any post or comment is loaded
     * sends 0.
     */
    long mSelectedPostId = 0, mSelectedCommentId = 0;
    /**
     * Ids are kept as strings for the spinner display and parsed back with Long.valueOf when one
     * is selected.
     */
    List<String> mPostIds = new ArrayList<>();
    List<String> mCommentIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mContainer = new LinearLayout(mContext);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setGravity(Gravity.CENTER);

        // A ScrollView lets the column grow taller than the screen; it takes the column as its
        // child.
        ScrollView scrollViewMain = new ScrollView(mContext);
        scrollViewMain.setVerticalScrollBarEnabled(true);
        scrollViewMain.setHorizontalScrollBarEnabled(false);
        scrollViewMain.addView(mContainer);
        setContentView(scrollViewMain);

        mGetPostsButton = createButton("Get posts");
        mPostsResultView = createResultView();
        addRow(mGetPostsButton, mPostsResultView);

        mPostSpinner = new Spinner(mContext);
        mPostAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mPostIds);
        mPostAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPostSpinner.setAdapter(mPostAdapter);
        // Height is 35 dp turned into pixels and truncated by the int cast; at density 2.0 the
        // spinner is 70 px tall.
        mPostSpinner.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (35 * getDensity())));
        mContainer.addView(mPostSpinner);

        mFilterCheckBox = new CheckBox(mContext);
        mFilterCheckBox.setTextSize(16);
        mFilterCheckBox.setText("CommentId filter : replyCount > 0");
        // Checked by default, so comment loaders keep only comments with replies (and id 0) until
        // the user unchecks it.
        mFilterCheckBox.setChecked(true);
        mContainer.addView(mFilterCheckBox);

        mGetCombineCommentsButton = createButton("Get combine comments");
        mCombineResultView = createResultView();
        addRow(mGetCombineCommentsButton, mCombineResultView);

        mGetCommentsButton = createButton("Get comments");
        mCommentsResultView = createResultView();
        addRow(mGetCommentsButton, mCommentsResultView);

        mGetStarUserCommentsButton = createButton("Get star user comments");
        mStarUserResultView = createResultView();
        addRow(mGetStarUserCommentsButton, mStarUserResultView);

        mCommentSpinner = new Spinner(mContext);
        mCommentAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mCommentIds);
        mCommentAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCommentSpinner.setAdapter(mCommentAdapter);
        mCommentSpinner.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (35 * getDensity())));
        mContainer.addView(mCommentSpinner);

        mGetRepliesButton = createButton("Get replies");
        mRepliesResultView = createResultView();
        addRow(mGetRepliesButton, mRepliesResultView);


        mGetPreferencesButton = createButton("Get Preferences");
        mPreferencesResultView = createResultView();
        addRow(mGetPreferencesButton, mPreferencesResultView);

        mSetPreferencesButton = createButton("Set Preferences");
        mSetPreferencesResultView = createResultView();
        addRow(mSetPreferencesButton, mSetPreferencesResultView);

        mClearPreferencesButton = createButton("Clear Preferences");
        mClearPreferencesResultView = createResultView();
        addRow(mClearPreferencesButton, mClearPreferencesResultView);

        mGetCouponButton = createButton("Get Coupon");
        mCouponResultView = createResultView();
        addRow(mGetCouponButton, mCouponResultView);

        mRestoreBillsButton = createButton("Restore Bills");
        mRestoreResultView = createResultView();
        addRow(mRestoreBillsButton, mRestoreResultView);


        // Each button is wired by method reference to a handler that takes the clicked View and
        // ignores it.
        mGetPostsButton.setOnClickListener(this::loadPosts);

        mPostSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mPostIds because the spinner's adapter wraps that same
                // list.
                mSelectedPostId = Long.valueOf(mPostIds.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mGetCombineCommentsButton.setOnClickListener(this::loadCombineComments);

        mGetCommentsButton.setOnClickListener(this::loadComments);

        mGetStarUserCommentsButton.setOnClickListener(this::loadStarUserComments);

        mCommentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same as the post spinner: the position maps straight into mCommentIds.
                mSelectedCommentId = Long.valueOf(mCommentIds.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mGetRepliesButton.setOnClickListener(this::loadReplies);

        mGetPreferencesButton.setOnClickListener(this::getPreferences);


        mSetPreferencesButton.setOnClickListener(this::setPreferences);

        mClearPreferencesButton.setOnClickListener(this::clearPreferences);

        mGetCouponButton.setOnClickListener(this::loadCoupon);

        mRestoreBillsButton.setOnClickListener(this::restoreBills);
    }

    /**
     * Lays the given views side by side in a new horizontal row and appends that row to the
     * column.
     */
    private void addRow(View ...views) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        for(int i=0; i<views.length; i++) {
            layout.addView(views[i]);
        }
        mContainer.addView(layout);
    }

    private Button createButton(String text) {
        Button button = new Button(mContext);
        // Width is 250 dp in pixels; at density 3.0 each button is 750 px wide.
        button.setWidth((int) (250 * getDensity()));
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        button.setTextSize(16);
        button.setAllCaps(false);
        return button;
    }

    private TextView createResultView() {
        TextView textView = new TextView(mContext);
        // Fills the rest of the row's width so the elapsed time text centers beside its button.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        return textView;
    }

    /**
     * The dp-to-pixel scale factor used for the spinner heights and button widths.
     */
    private float getDensity() {
        return mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Called after a loader replaces mCommentIds, since the spinner's selection listener is not
     * relied on to refresh mSelectedCommentId. An empty list resets the id to 0.
     */
    private void syncSelectedCommentId() {
        if (mCommentIds.isEmpty()) {
            mSelectedCommentId = 0;
            return;
        }
        // Clamps the spinner position into the list: with 3 ids, position 4 gives min(4, 2) = 2,
        // and an invalid position of -1 gives max(0, -1) = 0.
        int position = Math.min(Math.max(0, mCommentSpinner.getSelectedItemPosition()), mCommentIds.size() - 1);
        mSelectedCommentId = Long.valueOf(mCommentIds.get(position));
    }

    /**
     * Requests posts with arguments 0 and 20; on success the returned posts replace the post id
     * list.
     */
    private void loadPosts(View view) {
        mPostsResultView.setText("");
        // Start time in seconds as a double, captured by the callback; an end time 1.234 s later
        // shows as "1.23 s".
        double startTime = System.currentTimeMillis() / 1000.0;
        SysApplication.getInstance();
        ApiManager.getInstance().getPosts(0, 20, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                double endTime = System.currentTimeMillis() / 1000.0;
                SysApplication.getInstance();
                mPostsResultView.setText(String.format("%.2f s", (endTime - startTime)));
                // Only a FeedGetPostsResponse with non-null data replaces the id list; any other
                // payload keeps the previous ids, yet the adapter is still notified.
                if (o instanceof FeedGetPostsResponse) {
                    List<FeedPost> data = ((FeedGetPostsResponse) o).getData();
                    if (data != null) {
                        mPostIds.clear();
                        for (FeedPost item : data) {
                            FeedPostBean post = new FeedPostBean(item);
                            mPosts.add(post);
                            mPostIds.add(String.valueOf(post.getPostId()));
                        }
                        if (data.isEmpty()) {
                            mPostsResultView.append(" No data");
                        }
                    }
                }
                mPostAdapter.notifyDataSetChanged();
                // Recomputes the selected post id with the same clamping as syncSelectedCommentId,
                // so a shorter new list never indexes past its end.
                if (!mPostIds.isEmpty()) {
                    mSelectedPostId = Long.valueOf(mPostIds.get(Math.min(Math.max(0, mPostSpinner.getSelectedItemPosition()), mPostIds.size() - 1)));
                }
            }

            @Override
            public void onFailure(Object o) {
                double endTime = System.currentTimeMillis() / 1000.0;
                SysApplication.getInstance();
                mPostsResultView.setText(String.format("onError %.2f s", (endTime - startTime)));
            }
        });
    }

    /**
     * Calls ApiManager.getStarUserComments and reads its result as a map holding two
     * FeedGetCommentsResponse values under "starUsers" and "comments". Star-user comment ids are
     * added to the comment list first, then the ordinary comment ids, both through the same reply
     * filter.
     */
    private void loadCombineComments(View view) {
        mCombineResultView.setText("");
        double startTime = System.currentTimeMillis() / 1000.0;
        SysApplication.getInstance();
        ApiManager.getInstance().getStarUserComments(mSelectedPostId, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                double endTime = System.currentTimeMillis() / 1000.0;
                SysApplication.getInstance();
                mCombineResultView.setText(String.format("%.2f s", (endTime - startTime)));
                // The list is cleared before either part is read, so the spinner shows only this
                // response's ids.
                mCommentIds.clear();

                Map<String, Object> response = (Map<String, Object>)o;

                FeedGetCommentsResponse starUserResponse = (FeedGetCommentsResponse) response.get("starUsers");
                List<FeedComment> starUserData = starUserResponse == null ? null : starUserResponse.getData();
                // Collects one SuperStarBean per star-user comment, built from the comment's
                // author and carrying that comment as its last comment.
                List<SuperStarBean> superStarData = new ArrayList<>();
                if(starUserData != null) {
                    for (FeedComment comment : starUserData) {
                        SuperStarBean entry = FeedUtil.toSuperstarEntry(comment.getAuthor());
                        // When the author conversion leaves postId at 0, the comment's own post id
                        // fills it in.
                        if (entry.postId == 0) {
                            entry.postId = comment.getPostId();
                        }
                        entry.setLastComment(comment);
                        superStarData.add(entry);
                        // An id is kept when it equals 0, when the checkbox is unchecked, or when
                        // the comment has replies; with the box checked, a comment with 0 replies
                        // is dropped and one with 2 replies is kept.
                        if (comment.getCommentId().equals(0L) ||
                                !mFilterCheckBox.isChecked() || comment.getReplyCount() > 0) {
                            mCommentIds.add(String.valueOf(comment.getCommentId()));
                        }
                    }
                }

                FeedGetCommentsResponse commentResponse = (FeedGetCommentsResponse) response.get("comments");
                List<FeedComment> data = commentResponse == null ? null : commentResponse.getData();
                // " No data" reflects only the "comments" part; star-user comments may still have
                // added ids.
                if (data == null || data.isEmpty()) {
                    mCombineResultView.append(" No data");
                }
                if (data != null) for(FeedComment item : data) {
                    if (item.getCommentId().equals(0L) ||
                            !mFilterCheckBox.isChecked() || item.getReplyCount() > 0) {
                        mCommentIds.add(String.valueOf(item.getCommentId()));
                    }
                }
                mCommentAdapter.notifyDataSetChanged();
                // Refreshes mSelectedCommentId so Get replies uses an id from the new list, or 0
                // if it is empty.
                syncSelectedCommentId();
            }

            @Override
            public void onFailure(Object o) {
                double endTime = System.currentTimeMillis() / 1000.0;
                SysApplication.getInstance();
                mCombineResultView.setText(String.format("onError %.2f s", (endTime - startTime)));
            }
        });
    }

    /**
     * Requests comments for the selected post with a second argument of 0 and replaces the comment
     * id list with the filtered result.
     */
    private void loadComments(View view) {
        mCommentsResultView.setText("");
        double startTime = System.currentTimeMillis() / 1000.0;
        SysApplication.getInstance();
        ApiManager.getInstance().getComments(mSelectedPostId, 0, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                double endTime = System.currentTimeMillis() / 1000.0;
                SysApplication.getInstance();
                mCommentsResultView.setText(String.format("%.2f s", (endTime - startTime)));
                mCommentIds.clear();
                // The payload is cast directly to FeedGetCommentsResponse and its data list is
                // read without a null check.
                List<FeedComment> data = ((FeedGetCommentsResponse)o).getData();
                if(data.isEmpty()) {
                    mCommentsResultView.append(" No data");
                }
                for(FeedComment item : data) {
                    if(item.getCommentId().equals(0L) ||
                            !mFilterCheckBox.isChecked() || item.getReplyCount() > 0) {
                        mCommentIds.add(String.valueOf(item.getCommentId()));
                    }
                }
                mCommentAdapter.notifyDataSetChanged();
                syncSelectedCommentId();
            }

            @Override
            public void onFailure(Object o) {
                double endTime = System.currentTimeMillis() / 1000.0;
                SysApplication.getInstance();
                mCommentsResultView.setText(String.format("onError %.2f s", (endTime - startTime)));
            }
        });
    }

    /**
     * Sends the selected post id and replaces the comment id list with the filtered star-user
     * comment ids.
     */
    private void loadStarUserComments(View view) {
        mStarUserResultView.setText("");
        double startTime = System.currentTimeMillis() / 1000.0;
        SysApplication.getInstance();
        // Calls getStarUserComments on the feed API object directly. The results replace the
        // comment id list in the same way.
        ApiManager.getInstance().getFeedApi()
                .getStarUserComments(mSelectedPostId, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                double endTime = System.currentTimeMillis() / 1000.0;
                SysApplication.getInstance();
                mStarUserResultView.setText(String.format("%.2f s", (endTime - startTime)));
                mCommentIds.clear();
                FeedGetCommentsResponse commentResponse = (FeedGetCommentsResponse) o;
                List<FeedComment> dataComments = commentResponse.getData();
                // The " No data" note is added only when the list is empty; ids are still filtered
                // by the same rule as the other loaders.
                if(dataComments.isEmpty()) {
                    mStarUserResultView.append(" No data");
                }
                for(FeedComment comment : dataComments) {
                    if(comment.getCommentId().equals(0L) ||
                            !mFilterCheckBox.isChecked() || comment.getReplyCount() > 0) {
                        mCommentIds.add(String.valueOf(comment.getCommentId()));
                    }
                }
                mCommentAdapter.notifyDataSetChanged();
                syncSelectedCommentId();
            }

            @Override
            public void onFailure(Object o) {
                double endTime = System.currentTimeMillis() / 1000.0;
                SysApplication.getInstance();
                mStarUserResultView.setText(String.format("onError %.2f s", (endTime - startTime)));
            }
        });
    }

    /**
     * Sends both selected ids with a third argument of 0; the replies only decide whether " No
     * data" is added and are not stored anywhere.
     */
    private void loadReplies(View view) {
        mRepliesResultView.setText("");
        double startTime = System.currentTimeMillis() / 1000.0;
        SysApplication.getInstance();
        ApiManager.getInstance().getReplies(mSelectedPostId,
                mSelectedCommentId, 0, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                double endTime = System.currentTimeMillis() / 1000.0;
                SysApplication.getInstance();
                mRepliesResultView.setText(String.format("%.2f s", (endTime - startTime)));
                // A payload that is not a FeedGetRepliesResponse counts as an empty result.
                List<FeedReply> commentReplies = o instanceof  FeedGetRepliesResponse ?
                        ((FeedGetRepliesResponse) o).getData() : null;
                if(commentReplies == null || commentReplies.isEmpty()) {
                    mRepliesResultView.append(" No data");
                }
            }

            @Override
            public void onFailure(Object o) {
                double endTime = System.currentTimeMillis() / 1000.0;
                SysApplication.getInstance();
                mRepliesResultView.setText(String.format("onError %.2f s", (endTime - startTime)));
            }
        });
    }

    /**
     * Creates a BillingHelper with this activity and null and asks it to restore purchases; the
     * result shows only as a short toast.
     */
    private void restoreBills(View view) {
        BillingHelper helper = new BillingHelper(this, null);
        helper.restorePurchases(new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                Toast.makeText(APITest.this, "onSuccess", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Object o) {
                Toast.makeText(APITest.this, "onError", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Queries a coupon with a fixed code string. Only a failure carrying an ApiException reaches
     * the log, under tag "APITest" with its code; other outcomes only build a local string.
     */
    private void loadCoupon(View view) {
        ApiManager.getInstance().queryCoupon("12345", new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                String strData = "getCoupon - onSuccess, o = " + o;
            }

            @Override
            public void onFailure(Object o) {
                String strData = "getCoupon - onError, o = " + o;
                if(o instanceof ApiException) {
                    strData = "getCoupon - onError - code: " + ((ApiException)o).getCode();
                    Log.e("APITest", strData);
                }
            }
        });
    }

    /**
     * Writes FEED_TUTORIAL_COUNT as 0 in a one-element list, the counterpart of setPreferences,
     * which writes 1.
     */
    private void clearPreferences(View view) {
        List<MembershipUserPreference> preferences = new ArrayList<>();
        MembershipUserPreference preference = new MembershipUserPreference();
        preference.setPreferenceKey("FEED_TUTORIAL_COUNT");
        preference.setPreferenceValue(0);
        preferences.add(preference);
        ApiManager.getInstance().updateUserPreference(preferences, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                String strData = "clearPreferences - onSuccess, o = " + o;
            }

            @Override
            public void onFailure(Object o) {
                String strData = "clearPreferences - onError, o = " + o;
            }
        });
    }

    /**
     * Writes FEED_TUTORIAL_COUNT as 1 through the same update call clearPreferences uses.
     */
    private void setPreferences(View view) {
        List<MembershipUserPreference> preferences = new ArrayList<>();
        MembershipUserPreference preference = new MembershipUserPreference();
        preference.setPreferenceKey("FEED_TUTORIAL_COUNT");
        preference.setPreferenceValue(1);
        preferences.add(preference);
        ApiManager.getInstance().updateUserPreference(preferences, new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                String strData = "setPreferences - onSuccess, o = " + o;
            }

            @Override
            public void onFailure(Object o) {
                String strData = "setPreferences - onError, o = " + o;
            }
        });
    }

    /**
     * Reads the same FEED_TUTORIAL_COUNT key that setPreferences and clearPreferences write.
     */
    private void getPreferences(final View view) {
        ApiManager.getInstance().getUserPreference("FEED_TUTORIAL_COUNT", new ApiCallback() {
            @Override
            public void onSuccess(Object o) {
                String strData = "getPreferences - onSuccess, o = " + o;
            }

            @Override
            public void onFailure(Object o) {
                String strData = "getPreferences - onError, o = " + o;
            }
        });
    }
}
