/*
 * Uploads a feed post in the background and reports progress and the outcome to a listener.
 * doInBackground checks the post type and the first argument and records a photo or articon entry.
 * sendUpload then builds the request map and hands it to EscapeXApi.feedUpload with a callback.
 * handleResponse parses the server's JSON, stores the outcome in a one-element array that
 * sendUpload returns, and sets errorMessage on failure. Progress steps 96 to 100 reach the
 * listener on the UI thread through onProgressUpdate, and onPostExecute then calls onSuccess or
 * onFailure with the stored message.
 */
package mobi.quarador.music.escapexAPI;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.milevio.EventParams;

import quarador.android.a637.R;

import java.util.HashMap;
import java.util.Map;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Asynchronous task
 * 		o. build feed data
 * 		o. send to server
 */
public final class FeedUploadTask extends AsyncTask<String, Integer, Boolean> {
	private String logTag = "FeedUploadToServerTask";
	
	private FeedUploadListener listener;
	private ContentType postType;
	private String comment;
	private String deeplink;
	private String feedPermission;
	private String errorMessage;
	/**
	 * Extra message items from the caller; when non-empty, the composed comment items are appended
	 * to this array and it becomes the msg payload.
	 */
	private JSONArray messages;

	@Override
	protected Boolean doInBackground(String... args) {
		Map<String, String> feedData = new HashMap<String, String>();
		publishProgress(96);
		// Only PHOTO and EMOJIS are handled. Any other type, or an empty first argument, fails
		// before anything is sent, with errorMessage left null, so onFailure receives null.
		switch (this.postType) {
			case PHOTO:
				if (args.length > 0 && !TextUtils.isEmpty(args[0])) {
					final String IMAGE_FILE_LINK = args[0];
					feedData.put("photolink", IMAGE_FILE_LINK);
					// Records the event parameter under the shared Feed_upload key, creating the
					// entry on first use and adding to the existing one otherwise.
					if (SysApplication.getInstance().amplitudeClient.instances.get("Feed_upload") == null) {
						SysApplication.getInstance().amplitudeClient.instances.put("Feed_upload",
								  new EventParams().addParam("Feed_Photo", "0"));
					} else {
						SysApplication.getInstance().amplitudeClient.instances.get("Feed_upload"). addParam("Feed_Photo", "0");
					}

				} else {
					Log.e(logTag, "=== ERROR - imageLink is EMPTY ===");
					return false;
				}
				break;
			case EMOJIS:
				if (args.length > 0 && !TextUtils.isEmpty(args[0])) {
					final String ARTICON_NAME = args[0];
					feedData.put("articon", ARTICON_NAME);
					if (SysApplication.getInstance().amplitudeClient.instances.get("Feed_upload") == null) {
						SysApplication.getInstance().amplitudeClient.instances.put("Feed_upload",
								  new EventParams().addParam("Feed_Articon", ARTICON_NAME));
					} else {
						SysApplication.getInstance().amplitudeClient.instances.get("Feed_upload"). addParam("Feed_Articon", ARTICON_NAME);
					}
				} else {
					Log.e(logTag, "=== ERROR - articonName is EMPTY ===");
					return false;
				}
				break;
			default:
				Log.e(logTag, "=== ERROR - Please check post type ===");
				return false;
		}

		// Stored even when null; sendUpload copies it into the request because the key exists.
		feedData.put("feed_permission", feedPermission);
		/* send to server now */
		boolean result = this.sendUpload(feedData);
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			this.listener.onProgress(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			if (result) {
				listener.onSuccess();
			} else {
				this.listener.onFailure(this.errorMessage);
			}
		}
	}

	public FeedUploadTask(ContentType postType,
			String comment, String deeplinkLink, FeedUploadListener uploadListener,
			String feedPermission, JSONArray messages) {
		this.postType = postType;
		this.listener = uploadListener;
		this.comment = comment;
		this.deeplink = deeplinkLink;
		this.feedPermission = feedPermission;
		this.messages = messages;
	}

	private boolean sendUpload(Map<String, String> feedData) {
		/* send to server now */
		publishProgress(97);

		JSONArray user_comment = null;
		if (!TextUtils.isEmpty(this.comment)) {
			feedData.put("comment", this.comment);
			user_comment = F2FUtil.getInstance().composeComment(this.comment);
		}

		// Example: a messages array of 2 items plus a comment that composes to 1 item sends a
		// 3-item msg array; with no messages, the composed comment alone is sent.
		if (this.messages != null && this.messages.length() > 0 ) {
			if (user_comment != null && user_comment.length() > 0) {
				try {
					int len = user_comment.length();
					for (int i = 0; i < len; i++) {
						this.messages.put(user_comment.get(i));
					}
				} catch (JSONException e) {
					// ignored; the items appended so far are kept
				}
			}
			user_comment = this.messages;
		}

		publishProgress(98);

		if (user_comment !=null && user_comment.length() > 0) {
			feedData.put("msg", user_comment.toString());
		}

		if (!TextUtils.isEmpty(this.deeplink)) {
			feedData.put("deeplink", this.deeplink);
		}
		publishProgress(99);
		/* send to server now */
		boolean result[] = new boolean[1];
		// The lambda writes into this one-element array, which is how it hands a value back to
		// this method.
		EscapeXApi.SyncCallback callback = response -> this.handleResponse(result, response);

		// Copies only known keys into the request. photolink is always present and empty for
		// articon posts, and deeplink is sent as deep_link.
		Map<String, String> data = new HashMap<>();
		if (feedData.containsKey("photolink")) {
			data.put("photolink", feedData.get("photolink"));
		} else {
			data.put("photolink", "");
		}
		if (feedData.containsKey("comment")) {
			data.put("comment",  feedData.get("comment"));
		}
		if (feedData.containsKey("musiclink")) {
			data.put("musiclink",  feedData.get("musiclink"));
		}
		if (feedData.containsKey("articon")) {
			data.put("articon", feedData.get("articon"));
		}
		if (feedData.containsKey("deeplink")) {
			data.put("deep_link",  feedData.get("deeplink"));
		}
		if (feedData.containsKey("msg")) {
			data.put("msg", feedData.get("msg"));
		}
		if (feedData.containsKey("feed_permission")) {
			data.put("feed_permission", feedData.get("feed_permission"));
		}
		EscapeXApi.feedUpload(data, callback);
		// False unless the callback has set it to true by the time feedUpload returns.
		return result[0];
	}

	private void handleResponse(boolean[] result, String response) {
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject json = new JSONObject(response);
				// A missing or null response field counts as failure.
				final boolean resultFeedApi = !json.isNull("response") && json.getBoolean("response");
				if (resultFeedApi) {
					publishProgress(100);
					// wait before reporting success
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					this.errorMessage = SysApplication.getInstance().getString(R.string.err_feed_upload_server_response_false);
				}
				result[0] = resultFeedApi;
			} catch (JSONException e) {
				e.printStackTrace();
				result[0] = false;
			}

		} else {
			this.errorMessage = SysApplication.getInstance().getString(R.string.err_feed_upload_server_no_response);
			result[0] = false;
		}
	}

	/**
	 * Its methods are called on the UI thread from onProgressUpdate and onPostExecute.
	 */
	public interface FeedUploadListener {
		void onSuccess();
		void onProgress(Integer progress);
		void onFailure(String errorMsg);
	}
}
