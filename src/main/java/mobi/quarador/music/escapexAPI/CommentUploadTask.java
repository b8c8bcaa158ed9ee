/*
 * Uploads one comment on a post off the main thread. doInBackground checks the post id, type and
 * input, and submitComment builds the query map and sends it through EscapeXApi.addComment. The
 * reply callback then parses the JSON into the comment and errorMessage fields. On the main
 * thread, onPostExecute reads those fields to choose one of the three UploadCallback methods. The
 * optional first execute argument is used only for Message comments, where it is sent as msg.
 */
package mobi.quarador.music.escapexAPI;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import io.swagger.client.feed.model.FeedComment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mobi.quarador.music.articon.RealTimeMessageUtil;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.util.FeedUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommentUploadTask extends AsyncTask<String, Void, Boolean> {
    private final String tag = "CommentUploadTask";

    private long postId;

    private CommentType type;

    private String input;

    private UploadCallback callback;

    /**
     * Set only when the server reports success, and handed to onSuccess.
     */
    private FeedComment comment;

    /**
     * Set by a failed check, by the server's error_msg or by a parse failure. It stays null when
     * the server answers false with no error_msg, or when the reply is empty or "fail", so onError
     * can receive null.
     */
    private String errorMessage;

    public CommentUploadTask(long notzzId, CommentType type, String input, UploadCallback callback) {
        this.postId = notzzId;
        this.type = type;
        this.input = input;
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... params) {
        // Ids of zero or below are rejected before any request; for example, 0 yields "notzzId
        // error".
        if (postId <= 0) {
            errorMessage = "notzzId error";
            return false;
        }

        if (type == null) {
            errorMessage = "input type error";
            return false;
        }

        if (TextUtils.isEmpty(input)) {
            errorMessage = "user input is empty";
            return false;
        }

        // Extra text passed to execute(...). With no arguments it is null, and no msg key is sent.
        String message = params.length > 0 ? params[0] : null;

        switch (type) {
            case Articon:
                // An Articon upload sends the user input as the articon key, and msg is not used.
                return submitComment(input, null, null);
            case Message:
                return submitComment(null, input, message);
            default:
                errorMessage = "Please check input type";
                return false;
        }
    }

    /**
     * A non-empty articon wins: message and msg are then left out even if given. Otherwise each of
     * them is added only when non-empty. The method returns true only if the callback has set
     * result[0] before addComment returns.
     */
    private boolean submitComment(String articon, String message, String msg) {
        Map<String, String> query = new HashMap<>();

        query.put("notzzid", String.valueOf(postId));

        if (TextUtils.isEmpty(articon)) {
            if (!TextUtils.isEmpty(message)) {
                query.put("message", message);
            }

            if (!TextUtils.isEmpty(msg)) {
                query.put("msg", msg);
            }
        } else {
            query.put("articon", articon);
        }

        // Carries the outcome out of the callback
        final boolean[] result = new boolean[1];

        EscapeXApi.addComment(query, new EscapeXApi.SyncCallback() {
            @Override
            public void onSyncHeartsfinished(String response) {
                // An empty body, or the literal "fail" in any case, leaves the result false and
                // errorMessage untouched.
                if (!TextUtils.isEmpty(response) && !"fail".equalsIgnoreCase(response)) {
                    try {
                        JSONObject jsonObjectResponse = new JSONObject(response);

                        // A missing or null "response" key counts as failure, with no error
                        // message set.
                        if (!jsonObjectResponse.isNull("response")) {
                            boolean success = jsonObjectResponse.getBoolean("response");

                            // A missing id falls back to 0 in the comment that is built.
                            long id = jsonObjectResponse.isNull("id") ? 0 :
                                    jsonObjectResponse.getLong("id");

                            String commentChannel = jsonObjectResponse.isNull("comment_channel")
                                    ? null : jsonObjectResponse.getString("comment_channel");

                            if (success) {
                                // The comment is built locally from the post id, the current user
                                // and the current UTC time; of the reply, only the id is used.
                                comment = new FeedComment().postId(postId).commentId(id)
                                        .author(FeedUtil.toCurrentFeedStarUser(postId))
                                        .context(FeedUtil.buildMessageContext(articon, msg))
                                        .createdAt(new DateTime(System.currentTimeMillis(), DateTimeZone.UTC));

                                // Subscribes to the returned channel for real-time updates, using
                                // the token from MainActivity.getFcmToken().
                                if (!TextUtils.isEmpty(commentChannel)) {
                                    RealTimeMessageUtil.subscribeGcmChannels(
                                            Collections.singletonList(commentChannel),
                                            MainActivity.getFcmToken());
                                }

                                result[0] = true;
                            } else {
                                if (!jsonObjectResponse.isNull("error_msg")) {
                                    errorMessage = jsonObjectResponse.getString("error_msg");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Any malformed field ends here and leaves the result false; a "response"
                        // value that is not a boolean is one example.
                        errorMessage = "JSONException";
                        Log.e(tag, "JSONException" + e);
                    }
                }
            }
        });

        return result[0];
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        if (callback != null) {
            // success unboxes the Boolean returned by doInBackground, which is never null on these
            // paths.
            if (success) {
                callback.onSuccess(comment);
            } else {
                // The match ignores case, so an error_msg such as "User Blocked" goes to onBlocked
                // instead of onError.
                if (!TextUtils.isEmpty(errorMessage)
                        && errorMessage.toLowerCase().contains("block")) {
                    callback.onBlocked();
                } else {
                    callback.onError(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the outcome on the main thread. Exactly one method runs per task, and none runs
     * when callback is null.
     */
    public interface UploadCallback {
        void onSuccess(FeedComment comment);

        void onBlocked();

        void onError(String errorMessage);
    }
}
