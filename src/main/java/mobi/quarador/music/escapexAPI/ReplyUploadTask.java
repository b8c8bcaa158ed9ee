/*
 * Posts a reply to a feed comment in the background. doInBackground rejects non-positive ids, a
 * null type or empty input with a fixed errorMessage, then sends either a text message or an
 * articon through sendReply. sendReply builds the request map and calls EscapeXApi.addReply with a
 * callback. handleResponse parses the JSON reply and, on success, fills reply and the shared
 * one-element result; otherwise it keeps the server's error_msg. onPostExecute delivers the reply,
 * or sends a failure whose message contains block to onBlocked and any other failure to onFailure.
 */
package mobi.quarador.music.escapexAPI;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import io.swagger.client.feed.model.FeedReply;

import java.util.HashMap;
import java.util.Map;

import mobi.quarador.music.standard.util.FeedUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReplyUploadTask extends AsyncTask<String, Void, Boolean> {
	private final String logTag = "ReplyUploadTask";
	/** Set from CommentReplyActivity when its CheckEvent (scroll enable) arrives. */
	public static boolean scrollEnabled;
	private long postId;
	private long commentId;
	private long commentUserId;
	private CommentType inputType;
	private String userInput;
	private String errorMessage;
	private FeedReply reply;
	private ReplyUploadListener listener;

	/* Constructor */
	public ReplyUploadTask(long postId, long commentId, long commentUserId,
			CommentType inputType, String userInputString, ReplyUploadListener listener) {
		this.postId = postId;
		this.commentId = commentId;
		this.commentUserId = commentUserId;
		this.inputType = inputType;
		this.userInput = userInputString;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... args) {
		// postId
		if (this.postId <= 0) {
			this.errorMessage = "postId error";
			return Boolean.FALSE;
		}
		// commentId
		if (this.commentId <= 0) {
			this.errorMessage = "commentId error";
			return Boolean.FALSE;
		}
		// commentUserId
		if (this.commentUserId <= 0) {
			this.errorMessage = "commentUserId error";
			return Boolean.FALSE;
		}
		// Input type
		if (this.inputType == null) {
			this.errorMessage = "input type error";
			return Boolean.FALSE;
		}
		// Input data
		if (TextUtils.isEmpty(this.userInput)) {
			this.errorMessage = "user input is empty";
			return Boolean.FALSE;
		}
		boolean ret;
		String feed_permission = null;
		// The optional first argument is passed as msg only for text replies; articon replies send
		// no msg.
		if (args.length > 0) {
			feed_permission  = args[0];
		}
		switch (this.inputType) {
			case Message:
				// send to server now
				ret = sendReply(null, this.userInput, feed_permission);
				break;
			case Articon:
				// send to server now
				ret = sendReply(this.userInput, null, null);
				break;
			default:
				ret = false;
				this.errorMessage = "Please check input type";
				break;
		}
		return ret;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (this.listener != null) {
			if (result) {
				this.listener.onSuccess(this.reply);
			} else {
				String errMsg = this.errorMessage;
				// Case-insensitive substring match, so any error text containing block, in any
				// letter case, goes to onBlocked instead of onFailure.
				if (!TextUtils.isEmpty(errMsg) && errMsg.toLowerCase().contains("block")) {
					this.listener.onBlocked();
				} else {
					this.listener.onFailure(errMsg);
				}
			}
		}
	}

	/**
	 * An articon takes precedence: when it is non-empty, message and msg are left out of the
	 * request.
	 */
	private boolean sendReply(String articon, String message, String msg) {
		/* feed data */
		Map<String, String> feedData = new HashMap<>();
		// The three ids are sent as decimal strings and were already checked to be positive.
		feedData.put("notzz_id", String.valueOf(this.postId));
		feedData.put("comment_id", String.valueOf(this.commentId));
		feedData.put("comment_user_id", String.valueOf(this.commentUserId));
		if (TextUtils.isEmpty(articon)) {
			if (!TextUtils.isEmpty(message)) {
				feedData.put("message", message);
			}
			if (!TextUtils.isEmpty(msg)) {
				feedData.put("msg", msg);
			}
		} else {
			feedData.put("articon", articon);
		}
		/* send to server now */
		boolean[] result = new boolean[1];
		EscapeXApi.SyncCallback statsCallback = response -> this.handleResponse(articon, msg, result, response );
		EscapeXApi.addReply(feedData, statsCallback);
		// Returns what the callback has set by the time EscapeXApi.addReply returns, or false if it has
		// not run.
		return result[0];
	}

	private void handleResponse(String articon, String msg, boolean[] result, String response) {
		// An empty or fail response leaves errorMessage unchanged, so onFailure may receive null.
		if (!TextUtils.isEmpty(response) && !"fail".equalsIgnoreCase(response)) {
			try {
				JSONObject jsonResp = new JSONObject(response);
				if (!jsonResp.isNull("response")) {
					final boolean ok_resp = jsonResp.getBoolean("response");
					// Defaults to 0 when the id field is missing; this value becomes the new
					// reply's id.
					final long commentId = jsonResp.optLong("id", 0);
					if (ok_resp) {
						// The context comes from the articon and msg arguments passed to
						// sendReply, not from the message text; createdAt is the device clock in
						// UTC.
						reply = new FeedReply()
								.postId(this.postId)
								.commentId(this.commentId)
								.replyId(commentId)
								.author(FeedUtil.toCurrentFeedStarUser(this.postId))
								.context(FeedUtil.buildMessageContext(articon, msg))
								.createdAt(new DateTime(System.currentTimeMillis(), DateTimeZone.UTC));
						result[0] = true;
					} else if (!jsonResp.isNull("error_msg")) {
						this.errorMessage = jsonResp.getString("error_msg");
					}
				}
			} catch (JSONException e) {
				this.errorMessage = "JSONException";
				Log.e(this.logTag, "JSONException" + e);
			}
		}
	}

	public interface ReplyUploadListener {
		void onSuccess(FeedReply reply);
		void onBlocked();
		void onFailure(String errorMsg);
	}
}
