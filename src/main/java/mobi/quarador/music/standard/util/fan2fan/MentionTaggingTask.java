/*
 * Looks up users to mention while a comment is typed and shows them in a tagging list; picking one
 * rewrites the text from the last '@' into a mention. The background step takes a mode and a
 * query, chooses the server or local tagging source, clears its old result and fetches. The UI
 * step fills the list, hooks scroll paging back into the same source and wires item clicks to
 * insertMention. The startIndex given to the constructor becomes the start offset of the
 * MentionRange handed to F2FUtil.
 */
package mobi.quarador.music.standard.util.fan2fan;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import quarador.android.a637.R;

import java.util.List;

import mobi.quarador.music.standard.CommentActivity;
import mobi.quarador.music.standard.CommentReplyActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.fan2fan.usertagging.IUserTagging;
import mobi.quarador.music.standard.util.fan2fan.usertagging.UserTaggingLocal;
import mobi.quarador.music.standard.util.fan2fan.usertagging.UserTaggingServer;

import com.milevio.EventParams;

public final class MentionTaggingTask extends AsyncTask<String, Integer, List<F2FBean>> {
    private Activity activity;
    private int startIndex;
    private EditText editText;
    /**
     * Saved by doInBackground so the scroll listener can page with the same mode and query.
     */
    String fetchMode;
    String queryText;

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected List<F2FBean> doInBackground(String... objects) {
        // Expects two arguments: the mode first, then the query text.
        fetchMode = objects[0];
        queryText = objects[1];
        boolean fetchByServer = "fetchByServer".equals(fetchMode);
        new StringBuilder("queryText = ").append(queryText).toString();
        // A server lookup with no query returns null, which onPostExecute treats like an empty
        // result by showing nothing.
        if (fetchByServer && TextUtils.isEmpty(queryText)) {
            return null;
        } else {
            IUserTagging userTagging;
            if (fetchByServer) {
                userTagging = UserTaggingServer.INSTANCE;
            } else {
                userTagging = UserTaggingLocal.INSTANCE;
            }

            userTagging.clearResult();
            return userTagging.fetchData(queryText, false);
        }
    }

    @Override
    protected void onPostExecute(final List<F2FBean> fanFollowingList) {
        // All UI work is skipped once the activity is gone; isDestroyed only exists from API 17,
        // so older devices check just isFinishing.
        if (activity != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
            if (activity != null && !activity.isFinishing()) {
                // An empty or null result leaves the tagging layout as it was.
                if ((fanFollowingList != null) && (!fanFollowingList.isEmpty())) {
                    github.frosquivel.infinitescroll.Model.InfiniteScrollBuilder a = new github.frosquivel.infinitescroll.Model.InfiniteScrollBuilder(activity);
                    a.setCurrentPage(0);
                    a.setMinimunNumberRowLoadingMore(5);
                    github.frosquivel.infinitescroll.Model.InfiniteScrollObject accountItemOnScrollListener = a.build();
                    final ListView listView = (ListView) activity.findViewById(R.id.tagging_listview);
                    final View layout = activity.findViewById(R.id.tagging_layout);
                    if(layout!=null){layout.setVisibility(View.VISIBLE);}
                    listView.setBackgroundColor(Color.WHITE);
                    listView.setAdapter(new FanListAdapter(activity, fanFollowingList));
                    // Loads further results when the list is scrolled to its end
                    listView.setOnScrollListener(new github.frosquivel.infinitescroll.Logic.InfiniteListOnScrollListener(accountItemOnScrollListener) {

                        @Override
                        public final int onLoadMoreData(int page, int totalItemsCount, ListView view) {
                            new StringBuilder("onLoadMoreData - page: ").append(page).append(", count: ").append(totalItemsCount).toString();
                            boolean fetchByServer = "fetchByServer".equals(fetchMode);
                            IUserTagging.Companion.continueFetchData(queryText, fetchByServer, view);
                            return 20;
                        }
                    });
                    listView.setOnItemClickListener((adapterView, view, i, l) -> insertMention(fanFollowingList, layout, adapterView, view, i, l));
                }

            }
        }
    }

    /**
     * A null activity falls back to the application's current activity.
     */
    public MentionTaggingTask(Activity activity, EditText editText, int startIndex) {
        this.activity = activity;
        this.editText = editText;
        this.startIndex = startIndex;
        if (this.activity == null) {
            this.activity = SysApplication.getInstance().currentActivity;
        }
    }

    /**
     * Only an entry with a nickname and a user id other than -1 becomes a mention, but every click
     * hides the tagging layout.
     */
    private void insertMention(List fanFollowingList, View layout, AdapterView<?> adapterView, View view, int i, long l) {
        F2FBean bean = (F2FBean) fanFollowingList.get(i);
        if ((!TextUtils.isEmpty(bean.getNick_name()) && bean.getUser_id() != -1)) {
            F2FUtil.stopQueryFlag = true;

            final Activity currentActivity = SysApplication.getInstance().currentActivity;

            // Logs which comment screen the mention was picked on; other screens log nothing.
            if (currentActivity instanceof CommentActivity) {

                SysApplication.getInstance().amplitudeClient.logEvent("Mentioned_In_Feed_Page_Comment", new EventParams().addParam("Choose_User_Name", "Y").setUserType().setCurrentPostId().setCurrentPostType().setFeedPostType());
            } else if (currentActivity instanceof CommentReplyActivity) {
                SysApplication.getInstance().amplitudeClient.logEvent("Mentioned_In_Feed_Page_Reply", new EventParams().addParam("Choose_User_Name", "Y").setUserType().setCurrentPostId().setCurrentPostType().setFeedPostType());
            }
            // Spaces are removed from the nickname, so the range covers the inserted name; with
            // startIndex 4 and nickname "Ann Lee" the name is "AnnLee" and end is 10.
            String userName = bean.getNick_name().replace(" ", "").trim();
            long userId = bean.getUser_id();

            MentionRange component = new MentionRange();
            component.name = userName;
            component.userId = userId;
            component.begin = startIndex;
            component.end = component.begin + component.name.length();
            F2FUtil.getInstance().addMention(component);
            new StringBuilder("onItemClick - component = ").append(component).toString();
            String contentAreaText = editText.getText().toString();
            // Everything from the last '@' on is replaced: typing "hi @an" and picking AnnLee
            // gives "hi @AnnLee " with the cursor after the trailing space.
            int atIndex = contentAreaText.lastIndexOf('@');
            contentAreaText = contentAreaText.substring(0, atIndex);
            contentAreaText += "@" + userName + " ";
            editText.setText(contentAreaText);
            editText.setSelection(contentAreaText.length());
        }
        if(layout!=null){layout.setVisibility(View.GONE);}
    }
}
