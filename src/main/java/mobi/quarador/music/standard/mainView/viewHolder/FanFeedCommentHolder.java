/*
 * Binds one fan-feed comment or reply into a RecyclerView row: message text, articon image,
 * relative time, an artist's top reply, reply controls and a translate link. bindComment chooses
 * how to render the content and wires translateComment, which requests a translation and writes
 * the returned JSON back into the content's article, so that toggleTranslation and
 * showMacroMessage can flip between the original and translated text. bindActions and the
 * long-press handler reveal delete and block actions for the author or a logged-in artist, or open
 * hide, report and unhide dialogs for other fans. Hide decisions all check ids against the
 * hidden-fans set taken from the application view model. The adapter records which holder has its
 * action views open, so opening another row first closes that one.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnLongClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.fanfeed.model.FanFeedCommentMeta;
import io.swagger.client.fanfeed.model.FanFeedContent;
import io.swagger.client.fanfeed.model.FanFeedReply;
import io.swagger.client.fanfeed.model.FanFeedUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.FeedEvent;
import mobi.quarador.music.standard.mainView.adapter.FanFeedCommentAdapter;
import mobi.quarador.music.standard.mainView.adapter.FanFeedReplyAdapter;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedTranslator;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.StickerAssetUtil;
import mobi.quarador.music.standard.util.TextFormatUtils;
import mobi.quarador.music.standard.util.extendobject.ClickableLinkMovement;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;

import org.json.JSONObject;

/**
 * One row holder. The adapter passed in decides which long-press path runs and whether opening a
 * comment thread marks that adapter as refreshed.
 */
public class FanFeedCommentHolder extends RecyclerView.ViewHolder {

	public Context context;
	/**
	 * Kept alongside the inherited itemView. It is read for resources when the reply count is
	 * formatted.
	 */
	private View itemView;

	@BindView(R.id.comment_translate)
	TextView translateTextView;

	@BindView(R.id.pbTranslate)
	ProgressBar pbTranslate;

	@BindView(R.id.comment_message)
	TextView messageTextView;

	@BindView(R.id.sub_icon)
	View subIconView;

	// 頭像
	@BindView(R.id.comment_icon)
	public ImageView iconImageView;

	@BindView(R.id.vBoostOptionLayout)
	public View superStarOptionLayout;

	@BindView(R.id.superstar_count)
	public TextView superstarCount;

	@BindView(R.id.superstar_rank)
	public TextView rankTextView;

	// 大大的articon
	@BindView(R.id.comment_articon)
	ImageView articonImageView;
	@BindView(R.id.debug_id)
	TextView debugId;

	// apk記錄封鎖的人
	private Set<Long> blockedUserIds;
	/**
	 * The long-press handler branches on whether this is a FanFeedCommentAdapter or a
	 * FanFeedReplyAdapter, and does nothing for any other adapter type.
	 */
	private RecyclerView.Adapter adapter;

	/**
	 * Used for articon and reply-articon images. avatarOptions is exposed for callers that load
	 * avatars.
	 */
	private DisplayImageOptions imageOptions;
	public DisplayImageOptions avatarOptions;

	@BindView(R.id.superstar_layout)
	public View superstarLayout;

	@BindView(R.id.comment_reply_layout)
	View replyLayout;
	@BindView(R.id.comment_reply_articon)
	ImageView replyArticonImageView;
	@BindView(R.id.comment_reply_message)
	TextView replyMessageTextView;
	@BindView(R.id.comment_reply_more)
	public TextView replyMoreTextView;
	@BindView(R.id.comment_reply)
	public TextView replyButton;

	/**
	 * ButterKnife.bind must run before anything else here, because every later step touches bound
	 * views.
	 */
	public FanFeedCommentHolder(RecyclerView.Adapter adapter, View itemView) {
		super(itemView);
		ButterKnife.bind(this, itemView);
		this.context = itemView.getContext();
		this.itemView = itemView;
		this.adapter = adapter;
		blockedUserIds = SysApplication.getInstance().hideFansViewModel.getHiddenFans();
		imageOptions = SysApplication.getInstance().getNormalImageOptions();

		avatarOptions = SysApplication.getInstance().getAvatarImageOptions();

		// Default tap behaviour is only to close the action views. bindActions replaces this
		// listener for real comments.
		commentLayout.setOnClickListener(this::onCommentClick);

		// The reply label is a separator string followed by the localized "reply" text. The
		// separator has a different form when the app is right-to-left.
		String replyText = (SysApplication.getInstance().isRtl() ? "\u2067\uff0e\u2069" : "\uff0e") + context
			.getString(R.string.reply);
		replyButton.setText(replyText);

		superStarOptionLayout.setVisibility(View.GONE);
		String officialArtName = OfficialImages.Loader.getArtistName(context);
		TextView tvBoostOptionMessage = (TextView) itemView.findViewById(R.id.tvBoostOptionMessage);
		// If the configured artist name is exactly "Sample Artist", the generic "everyone" message
		// is used. Otherwise the artist name is formatted into boost_message.
		String message = "Sample Artist".equals(officialArtName)
			? context.getString(R.string.boost_message_everyone) : String.format(context.getString(
			R.string.boost_message), officialArtName);
		tvBoostOptionMessage.setText(message);
		ImageView iconReply = (ImageView) itemView.findViewById(R.id.comment_reply_icon);
		OfficialImages.Loader.displayImageRounded(context, iconReply);
	}

	private void onCommentClick(View v) {

		resetActionViews();
	}

	/**
	 * Public and final because adapters call it on a different holder to close the row that was
	 * open before. The delete area becomes GONE, while the block area becomes INVISIBLE.
	 */
	public final void resetActionViews() {

		deleteLayout.setVisibility(View.GONE);
		blockLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * The delete area is always shown. The block area is visible only when showBlock is true, and
	 * is otherwise kept INVISIBLE so the layout does not shift.
	 */
	private void showDeleteLayout(boolean showBlock) {

		deleteLayout.setVisibility(View.VISIBLE);
		blockLayout.setVisibility(showBlock ? View.VISIBLE : View.INVISIBLE);
	}

	public void setSubIconVisible(boolean visible) {
		subIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// 若有articon
	private void setArticon(boolean visible, String articonId, View.OnClickListener listener) {

		// When visible, the articon id is resolved to a sticker URL and loaded. When hidden, the
		// click listener is cleared so that a recycled row does not keep the previous item's
		// target.
		if (visible) {

			String photoUrl = StickerAssetUtil.resolveStickerImageUrl(articonId);
			ImageLoader.getInstance().displayImage(photoUrl, articonImageView, imageOptions);
			articonImageView.setVisibility(View.VISIBLE);
			articonImageView.setOnClickListener(listener);
		} else {

			articonImageView.setVisibility(View.GONE);
			articonImageView.setOnClickListener(null);
		}
	}

	/**
	 * In Java an annotation on a multi-variable field declaration applies to every declarator, so
	 * all three fields are bound to this one view id.
	 */
	@BindView(R.id.comment_block_layout)
	public View commentLayout, deleteLayout, blockLayout;

	@BindView(R.id.comment_time)
	public TextView timeTextView;

	/**
	 * Renders either a FanFeedComment or a FanFeedReply. For any other object it returns after the
	 * reset steps only, so the text left from a previous bind stays in place.
	 */
	public void bindComment(long currentUserId, String memberAppName, EditText replyEdittext, Object
		feedItem) {

		// Holders are recycled, so action views, the boost option and the translate spinner are
		// reset before any content is applied.
		resetActionViews();
		superStarOptionLayout.setVisibility(View.GONE);
		pbTranslate.setVisibility(View.GONE);

		boolean isArtistProfile = false;
		FanFeedContent content;
		long postId = 0;
		long createTime = 0;
		long commentId;
		String translateTrackEvent;
		EventParams trackingParams;
		View.OnClickListener iconClickListener;
		List<FanFeedReply> topReplies = null;

		// Only comments get an icon click target, top replies, the test-environment id label and a
		// comment id for refresh events.
		if (feedItem instanceof FanFeedComment) {

			FanFeedComment comment = (FanFeedComment) feedItem;
			content = comment.getContent();

			createTime = comment.getCreateTime();

			commentId = comment.getCommentId();

			FanFeedUser user = comment.getUser();
			isArtistProfile = user != null && user.getIsArtist();

			// A comment id of zero or less gets no click target for its icon, so taps on an
			// articon or message link do nothing.
			if (commentId > 0) {

				iconClickListener = v -> {
					ActivityNavigator.openFanFeedCommentModel(context, comment);
					if (adapter instanceof FanFeedCommentAdapter) {

						((FanFeedCommentAdapter) adapter).markActivityRefreshed();
					}
				};
			} else {
				iconClickListener = null;
			}


			// 更多回覆列
			FanFeedCommentMeta commentMeta = comment.getMeta();
			// With no meta, topReplies stays null and bindTopReplies hides the reply area.
			topReplies = commentMeta == null ? null : commentMeta.getTopReplies();

			// comment id is only shown in the test environment
			if (SysApplication.getInstance().isTestEnvironment() && commentId > 0) {
				// The id is prefixed with the same direction-aware separator that the reply button
				// uses.
				debugId.setText((SysApplication.getInstance().isRtl() ? "\u2067\uff0e\u2069" : "\uff0e") + commentId);
				debugId.setVisibility(View.VISIBLE);
			} else {
				debugId.setVisibility(View.GONE);
			}

			postId = comment.getPostId();
			// For comments the tracking context id is the comment id. For replies it is the reply
			// id.
			trackingParams = new EventParams().setPostIdValue(postId).setContextId(comment.getCommentId());
			translateTrackEvent = "FanCommentTranslateTap";
		} else if (feedItem instanceof FanFeedReply) {

			translateTrackEvent = "FanReplyTranslateTap";

			FanFeedReply reply = (FanFeedReply) feedItem;
			content = reply.getContent();

			createTime = reply.getCreateTime();

			FanFeedUser user = reply.getUser();
			isArtistProfile = user != null && user.getIsArtist();

			trackingParams = new EventParams().setPostIdValue(reply.getPostId()).setContextId(reply
				.getReplyId());
			// Replies carry comment id 0 and their own track event name. That name is what later
			// sends toggleTranslation down the direct re-render path instead of posting a list
			// event.
			commentId = 0;
			iconClickListener = null;
		} else {

			return;
		}

		// Relative time is computed against the current clock at bind time. It is not refreshed
		// until the row is bound again.
		timeTextView.setText(TextFormatUtils.formatTimeAgo(System.currentTimeMillis(), createTime));

		// When currentUserId is in the hidden set, the row shows only the name plus a fixed
		// symbol. It then returns before any content, articon or top reply is bound.
		if (blockedUserIds.contains(currentUserId)) {
			translateTextView.setVisibility(View.GONE);
			messageTextView.setText(FeedUtil.buildFormattedText(memberAppName, "\ud83d\udeab"));
			setArticon(false, null, null);
			replyLayout.setVisibility(View.GONE);
			return;
		}

		// Content of type 4 is shown as an articon image with just the name as text. It gets no
		// translate link, but top replies are still bound.
		if (content != null && content.getType() == 4) {

			translateTextView.setVisibility(View.GONE);
			messageTextView.setText(FeedUtil.buildFormattedText(memberAppName, ""));
			setArticon(true, FeedUtil.extractPhotoOrIcon(content.getMetadata()), iconClickListener);
			bindTopReplies(topReplies, replyEdittext);
			return;
		}
		// For any other type the articon is cleared first, so that a recycled articon row does not
		// keep its image.
		setArticon(false, null, null);
		bindTopReplies(topReplies, replyEdittext);

		String message = content == null ? "" : content.getArticle();

		// An article is translatable only when it is non-empty and not the literal "[]". For
		// example, an article of "[]" falls to the last branch and shows only the name.
		boolean isTranslatable = content != null && !TextUtils.isEmpty(message) && !message.equals
			("[]");

		// The platform decides from the viewer, the artist flag, the content locale and the
		// comment-translation type whether to offer a translate link.
		if (isTranslatable && SysApplication.getInstance().getUserPlatform().shouldTranslate(currentUserId,
			isArtistProfile, content.getLocale(), FeedTranslator.TranslateType.FANFEED_COMMENT)) {

			// This one exact message string is rendered as a normal message but never offered for
			// translation.
			if (message.equals("[{\"t\":0,\"w\":\"\u2b50\"}]")) {

				messageTextView.setText(F2FUtil.getInstance().buildTextWithInputAndHandler(memberAppName, message,
					replyEdittext, iconClickListener));
				messageTextView.setMovementMethod(ClickableLinkMovement.getInstance());
				translateTextView.setVisibility(View.GONE);
			} else {

				// An article wrapped in braces is handled as macro JSON. A JSONObject's toString
				// always yields braces, so an article already replaced by a translation response
				// also lands here. A rebind after translating therefore shows the stored toggle
				// state, and the translate link toggles locally without another request.
				if (message.startsWith("{") && message.endsWith("}")) {
					// Macro

					showMacroMessage(content, memberAppName, replyEdittext, iconClickListener);
					translateTextView.setVisibility(View.VISIBLE);
					// In the macro case the link only flips the stored flag, and no API call is
					// made.
					translateTextView.setOnClickListener(v -> onTranslateTap(content, memberAppName, replyEdittext,
						iconClickListener, commentId, translateTrackEvent, trackingParams, v));
					return;
				}

				messageTextView.setText(F2FUtil.getInstance().buildTextWithInputAndHandler(memberAppName, message,
					replyEdittext, iconClickListener));
				messageTextView.setMovementMethod(ClickableLinkMovement.getInstance());

				// call api
				translateTextView.setText(R.string.TranslationTap);
				// The first tap on a plain message goes to translateComment, which calls the
				// translation API.
				translateTextView.setVisibility(View.VISIBLE);
				translateTextView.setOnClickListener(v -> translateComment(feedItem, content,
					memberAppName, replyEdittext, iconClickListener, commentId, translateTrackEvent,
					trackingParams, v));
			}
		} else if (isTranslatable) {

			// The content is translatable but the platform chose not to offer translation, so the
			// text is rendered with links and no translate control.
			messageTextView.setText(F2FUtil.getInstance().buildTextWithInputAndHandler(memberAppName, message,
				replyEdittext, iconClickListener));
			messageTextView.setMovementMethod(ClickableLinkMovement.getInstance());

			translateTextView.setVisibility(View.GONE);
		} else {

			// Null content, an empty article or "[]" shows only the formatted name.
			messageTextView.setText(FeedUtil.buildFormattedText(memberAppName, ""));
			translateTextView.setVisibility(View.GONE);
		}
	}


	/**
	 * The tapped view is not used. All state lives in the content's article JSON.
	 */
	private void onTranslateTap(FanFeedContent content, String memberAppName, EditText
		replyEdittext,View.OnClickListener iconClickListener, long commentId, String
		translateTrackEvent, EventParams trackingParams,View v){
		toggleTranslation(content, memberAppName, replyEdittext, iconClickListener, commentId,
			translateTrackEvent, trackingParams);

	}

	/**
	 * Starts a translation request for a comment or reply. When the call ends, either way, the
	 * spinner is swapped back for the link.
	 */
	private void translateComment(Object itemData, FanFeedContent content, String memberAppName,
								  EditText replyEdittext, View.OnClickListener iconClickListener,
								  long commentId, String translateTrackEvent, EventParams trackingParams,View v) {

		// The link is hidden and the spinner shown until the callback runs, which prevents a
		// second tap while the request is in flight.
		translateTextView.setVisibility(View.GONE);
		pbTranslate.setVisibility(View.VISIBLE);

		ApiCallback callback = new ApiCallback() {

			@Override
			public void onSuccess(Object data) {

				// A success whose data is not a JSONObject changes nothing except restoring the
				// link and hiding the spinner.
				if (data instanceof JSONObject) {

					JSONObject translateJO = (JSONObject) data;
					// The model's article is overwritten with the translation JSON. From here on
					// this content is treated as a macro message, as bindComment explains.
					content.setArticle(translateJO.toString());

					// The flag is flipped right away so that the first successful tap shows the
					// translation. The link is then rewired so that further taps toggle locally
					// instead of calling the API again.
					toggleTranslation(content, memberAppName, replyEdittext, iconClickListener,
						commentId, translateTrackEvent, trackingParams);
					translateTextView.setOnClickListener(v->onTranslateTap(content, memberAppName, replyEdittext,
						iconClickListener, commentId, translateTrackEvent, trackingParams,v));
				}

				restoreViews();
			}

			@Override
			public void onFailure(Object error) {

				restoreViews();
			}

			// Shared by both outcomes, so a failed request leaves the link tappable for a retry.
			private void restoreViews() {

				translateTextView.setVisibility(View.VISIBLE);
				pbTranslate.setVisibility(View.GONE);
			}
		};

		if (itemData instanceof FanFeedComment) {

			FanFeedComment comment = (FanFeedComment) itemData;
			long postId = comment.getPostId();
			long cmtId = comment.getCommentId();
			// For example, with postId 12 and comment id 34, the path ends in
			// /posts/12/comments/34/translation under the current forum id.
			String callUrl = EnvManager.getApiUrl() + "/fanfeed/v1/forums/" + SysApplication
				.forumId + "/posts/" + postId + "/comments/" + cmtId + "/translation";
			EscapeXApi.translate(callUrl, callback);
		} else if (itemData instanceof FanFeedReply) {

			FanFeedReply reply = (FanFeedReply) itemData;
			long postId = reply.getPostId();
			// A reply's translation path needs its parent comment id as well as its own reply id.
			long cmtId = reply.getCommentId();
			long replyId = reply.getReplyId();
			String callUrl = EnvManager.getApiUrl() + "/fanfeed/v1/forums/" + SysApplication
				.forumId + "/posts/" + postId + "/comments/" + cmtId + "/replies/" + replyId +
				"/translation";
			EscapeXApi.translate(callUrl, callback);
		} else {

			// An unsupported item type fails at once so that the spinner does not stay visible.
			callback.onFailure(null);
		}
	}

	/**
	 * Shows at most one reply: the last artist-authored reply in list order. The list is scanned
	 * from the end, and the scan stops at the first artist reply found.
	 */
	private void bindTopReplies(List<FanFeedReply> replies, EditText
		replyEdittext) {
		FanFeedReply awesomeReply = null;
		if (replies != null) {
			for (int i = 0, size = replies.size(); i < size; i++) {
				// With size 3, i = 0, 1, 2 reads indices 2, 1, 0, so a later artist reply wins
				// over an earlier one.
				FanFeedReply reply = replies.get(size - 1 - i);
				if (reply.getUser() != null && reply.getUser().getIsArtist()) {
					awesomeReply = reply;
					break;
				}
			}
		}
		if (awesomeReply == null) {
			replyLayout.setVisibility(View.GONE);
		} else {
			// The chosen reply's content is used without a null check.
			FanFeedContent content = awesomeReply.getContent();
			int type = content.getType();
			boolean hasArticon = type == 4;

			if (!hasArticon) {
				replyArticonImageView.setVisibility(View.GONE);
				// The displayed name is the configured artist name from OfficialImages, not a name
				// taken from the reply's user.
				replyMessageTextView.setText(F2FUtil.getInstance().buildTextWithInput(OfficialImages.Loader.getArtistName
					(context), content.getArticle(), replyEdittext));
				replyMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				replyMessageTextView.setText(FeedUtil.buildFormattedText(OfficialImages.Loader
					.getArtistName(context), ""));

				String photoUrl = FeedUtil.extractPhotoOrIcon(content.getMetadata());
				// With no photo, any pending load is cancelled and the drawable cleared. Otherwise
				// a recycled view could finish loading an older item's image into this row.
				if (!TextUtils.isEmpty(photoUrl)) {
					ImageLoader.getInstance().displayImage(StickerAssetUtil.resolveStickerImageUrl(photoUrl),
						replyArticonImageView, imageOptions);
					replyArticonImageView.setVisibility(View.VISIBLE);
				} else {
					ImageLoader.getInstance().cancelDisplayTask(replyArticonImageView);
					replyArticonImageView.setImageDrawable(null);
					replyArticonImageView.setVisibility(View.GONE);
				}
			}
			replyLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The article must already hold the translation JSON. A parse failure is logged and nothing
	 * changes, including the analytics event.
	 */
	private void toggleTranslation(FanFeedContent content, String memberAppName, EditText
		replyEdittext,
								   View.OnClickListener iconClickListener, long commentId, String
		translateTrackEvent, EventParams trackingParams) {

		try {

			JSONObject translate = new JSONObject(content.getArticle());
			// A missing flag reads as false, which means the original text is currently showing.
			boolean isToggled = translate.optBoolean("translationToggle");

			// The logged status is the state before the tap. For example, a flag of false logs
			// "Original", and the flag is then set to true.
			String optionName = isToggled ? "Translation" : "Original";

			SysApplication.getInstance().amplitudeClient.logEvent(translateTrackEvent,
				trackingParams.setStatus(optionName).setLanguage(content.getLocale()));

			isToggled = !isToggled;
			translate.put("translationToggle", isToggled);
			content.setArticle(translate.toString());

			// For comments, the list is asked through an event to refresh the row carrying this
			// comment id, and bindComment redraws it from the updated article. Replies are redrawn
			// directly here.
			if ("FanCommentTranslateTap".equals(translateTrackEvent)) {
				FeedEvent feedEvent = new FeedEvent(Action.notifyItemChanged);
				feedEvent.secondValue = commentId;
				org.greenrobot.eventbus.EventBus.getDefault().post(feedEvent);
			} else {
				showMacroMessage(content, memberAppName, replyEdittext, iconClickListener);
			}
		} catch (Exception e) {

			Log.e("FanFeedCommentHolder", "switchTranslate - JSONException: ", e);
		}
	}

	/**
	 * Renders a macro article. It reads macro arguments from the JSON string under
	 * "macroArguments", and the toggle flag chooses between "translatedMessage" and "message". Any
	 * parse failure is logged, and the previous text stays.
	 */
	private void showMacroMessage(FanFeedContent content, String memberAppName, EditText
		replyEdittext, View.OnClickListener iconClickListener) {
		try {

			JSONObject translate = new JSONObject(content.getArticle());

			Map<String, Object> macroArguments = (Map<String, Object>) new com.google.gson.Gson().fromJson(translate.optString
					("macroArguments"),
				new com.google.gson.reflect.TypeToken<HashMap<String, Object>>() {
				}.getType());

			boolean isToggled = translate.optBoolean("translationToggle");
			// The link label always names the opposite state. Showing the translation offers
			// "original", and showing the original offers "translation".
			if (isToggled) {
				messageTextView.setText(F2FUtil.getInstance().buildMessageWithListener(memberAppName,
					translate.optString("translatedMessage"), macroArguments, replyEdittext, iconClickListener));
				translateTextView.setText(R.string.OriginalTap);

			} else {
				messageTextView.setText(F2FUtil.getInstance().buildMessageWithListener(memberAppName,
					translate.optString("message"), macroArguments, replyEdittext, iconClickListener));
				translateTextView.setText(R.string.TranslationTap);

			}
		} catch (Exception e) {

			Log.e("FanFeedCommentHolder", "showMacroMessage - JSONException: ", e);
		}
	}

	/**
	 * A null comment or a comment with id 0 hides the reply button, the reply count and the
	 * translate link. So does an author with no user record or one in the hidden set. Otherwise
	 * the reply button is shown, and the reply count is shown when it is above zero.
	 */
	public void bindReplyControls(FanFeedComment comment) {

		if (comment == null || comment.getCommentId() == 0) {

			replyButton.setVisibility(View.GONE);
			replyButton.setOnClickListener(null);
			replyMoreTextView.setVisibility(View.GONE);
			replyMoreTextView.setOnClickListener(null);
			translateTextView.setVisibility(View.GONE);
		} else {
			FanFeedUser user = comment.getUser();
			if (user != null && !blockedUserIds.contains(user.getMemberAppProfileId())) {
				replyButton.setVisibility(View.VISIBLE);
				replyButton.setOnClickListener(view -> onMoreCommentClick(comment, view));
				FanFeedCommentMeta meta = comment.getMeta();
				// Missing meta counts as zero replies, so the "more replies" link is hidden.
				int replyCount = meta == null ? 0 : meta.getReplyCount();
				if (replyCount > 0) {
					// The count is passed as a string. For example, 5 replies fills the
					// comment_reply_more format with "5".
					replyMoreTextView.setText(String.format(itemView.getResources().getString(R.string
						.comment_reply_more), String.valueOf(replyCount)));
					replyMoreTextView.setVisibility(View.VISIBLE);
					replyMoreTextView.setOnClickListener(view -> onReplyCommentClick(comment, view));
				} else {
					replyMoreTextView.setVisibility(View.GONE);
					replyMoreTextView.setOnClickListener(null);
				}
            } else {
                // Listeners are cleared as well as hidden, so a recycled row does not keep a
                // previous comment's click targets.
                replyButton.setVisibility(View.GONE);
                replyButton.setOnClickListener(null);
                replyMoreTextView.setVisibility(View.GONE);
                replyMoreTextView.setOnClickListener(null);
                translateTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the comment thread and, for a comment adapter, marks the adapter so it can refresh
     * when the user returns.
     */
    private void onMoreCommentClick(FanFeedComment comment, View v) {
        ActivityNavigator.openFanFeedCommentModel(context, comment);
        if (adapter instanceof FanFeedCommentAdapter) {
            ((FanFeedCommentAdapter) adapter).markActivityRefreshed();
        }
    }

    /**
     * Behaves the same as onMoreCommentClick. It is wired to the reply-count link instead of the
     * reply button.
     */
    private void onReplyCommentClick(FanFeedComment comment, View v) {
        ActivityNavigator.openFanFeedCommentModel(context, comment);
        if (adapter instanceof FanFeedCommentAdapter) {
            ((FanFeedCommentAdapter) adapter).markActivityRefreshed();
        }
    }

    /**
     * Wires the delete and block taps and the row tap for one comment. A null comment, a comment
     * id of 0 or a missing user leaves the row with no tap listener at all.
     */
    public void bindActions(FanFeedCommentAdapter adapter, FanFeedComment comment) {

        if (comment == null || comment.getCommentId() == 0) {
            commentLayout.setOnClickListener(null);
            return;
        }

        FanFeedUser user1 = comment.getUser();
        if (user1 == null) {
            commentLayout.setOnClickListener(null);
            return;
        }

        long userId = user1.getMemberAppProfileId();
        boolean isArtistLoggedIn = SysApplication.getInstance().isArtistLoggedIn();
        // The author check needs a positive id, so an id of 0 never matches the signed-in user. A
        // logged-in artist can delete any comment whose id is positive.
        boolean showDeleteBtn = ((userId > 0 && SysApplication.userId == userId) ||
                isArtistLoggedIn) && comment.getCommentId() > 0;
        if (showDeleteBtn) {
            deleteLayout.setOnClickListener(view -> onDeleteClick(adapter, comment, view));
            // Blocking asks for a reason through a two-button dialog. Each button sends one of the
            // two localized reason strings with the post and comment ids.
            blockLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String rightString = context.getString(R.string.feed_block_spam);
                    String leftString = context.getString(R.string.feed_block_abusive);

                        DialogUtil.showTwoButtonDialog(context, context.getString(R.string.feed_block_message),
                                rightString, leftString, new DialogUtil.TwoButtonListener() {
                                    @Override
                                    public void onLeftClick() {

                                        resetActionViews();
                                        ApiManager.getInstance().getFanFeedClient().blockComment(comment.getPostId(),
                                                comment.getCommentId(), rightString, new ApiCallback() {
                                                    @Override
                                                    public void onSuccess(Object data) {

                                                        // The position is read when the response arrives,
                                                        // not when the button was tapped, so it reflects any
                                                        // rows that moved in between.
                                                        adapter.removeComment(comment, getAdapterPosition());
                                                    }

                                                    @Override
                                                    public void onFailure(Object data) {

                                                    }
                                                });
                                    }

                                    @Override
                                    public void onRightClick() {

                                        resetActionViews();
                                        ApiManager.getInstance().getFanFeedClient().blockComment(comment.getPostId(),
                                                comment.getCommentId(), leftString, new ApiCallback() {
                                                    @Override
                                                    public void onSuccess(Object data) {

                                                        adapter.removeComment(comment, getAdapterPosition());
                                                    }

                                                    @Override
                                                    public void onFailure(Object data) {

                                                    }
                                                });
                                    }
                                });
                    }
                });
        } else {

            // Listeners are cleared so that this row does not keep another comment's delete or
            // block handlers.
            deleteLayout.setOnClickListener(null);
            blockLayout.setOnClickListener(null);
        }
        // Replaces the constructor's listener. The row tap now also opens the thread, unless the
        // author is hidden.
        commentLayout.setOnClickListener(view -> onCommentTapped(userId, comment, adapter, view));
    }


    /**
     * Closes the action views, then deletes only when both the post id and the comment id are
     * positive. On success the row is removed, and on failure the list is left as it was.
     */
    private void onDeleteClick(FanFeedCommentAdapter adapter, FanFeedComment comment, View v) {

        resetActionViews();

        if (comment != null) {
            long postId = comment.getPostId();
            long commentId = comment.getCommentId();
            if (postId > 0 && commentId > 0) {

                ApiManager apiClient = ApiManager.getInstance();
                ApiCallback callback = new ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        adapter.removeComment(comment, getAdapterPosition());
                    }

                    @Override
                    public void onFailure(Object data) {
                    }
                };
                apiClient.getFanFeedClient().deleteComment(postId, commentId, callback);
            }
        }

    }

    /**
     * The action views always close. The thread opens only when this comment's author is not in
     * the hidden set.
     */
    private void onCommentTapped(long userId, FanFeedComment comment, FanFeedCommentAdapter adapter, View v) {
        resetActionViews();
        boolean isBlocked = blockedUserIds.contains(userId);
        if (!isBlocked) {
            ActivityNavigator.openFanFeedCommentModel(context, comment);
            if (adapter != null)
                adapter.markActivityRefreshed();
        }
    }

    /**
     * Returns true only when a branch acted on the press, and false when there is no position, no
     * usable item or an unsupported adapter.
     */
    @OnLongClick
    boolean onLongClick() {

        int position = getAdapterPosition();
        // A negative adapter position means the holder is not currently bound to an item.
        if (position < 0)
            return false;

        if (adapter instanceof FanFeedCommentAdapter) {

            FanFeedCommentAdapter superStarAdapter = (FanFeedCommentAdapter) adapter;
            Object object = superStarAdapter.getItemAt(position);

            FanFeedComment comment;
            // SuperStarBean rows act on the last comment they carry.
            if (object instanceof SuperStarBean) {
                comment = ((SuperStarBean) object).lastFanFeedComment;
            } else if (object instanceof FanFeedComment) {
                comment = (FanFeedComment) object;
            } else
                return false;

            if (comment == null)
                return false;

            long commentId = comment.getCommentId();
            if (commentId <= 0)
                return false;

            FanFeedUser user = comment.getUser();
            if (user == null)
                return false;

            long userId = user.getMemberAppProfileId();

            boolean isArtistLoggedIn = SysApplication.getInstance().isArtistLoggedIn();
            // Own comments and any comment seen by a logged-in artist get the delete area. Other
            // users get the hide/report sheet instead.
            boolean showDeleteBtn = (SysApplication.userId == userId) || isArtistLoggedIn;

            if (showDeleteBtn) {

                // A second long press on an open row closes it.
                if (deleteLayout.getVisibility() == View.VISIBLE) {

                    resetActionViews();
                } else {

                    // The previously open holder is closed, and this one is recorded, so the
                    // adapter keeps at most one row open through this path.
                    if (superStarAdapter.currentHolder != null) {

                        superStarAdapter.currentHolder.resetActionViews();
                    }

                    // block option only when the artist acts on someone else's comment
                    showDeleteLayout(isArtistLoggedIn && SysApplication.userId != userId);
                    superStarAdapter.currentHolder = this;
                }
            } else {

                // Artist-authored comments open no sheet, but the press is still consumed.
                if (!user.getIsArtist()) {

                    long postId = comment.getPostId();
                    boolean isBlocked = blockedUserIds.contains(userId);
                    if (isBlocked) {

                        confirmUnblock(postId, commentId, userId, "FanCommentThreadSheetTap");
                    } else {

                        showCommentOptions(postId, commentId, userId, "FanCommentThreadSheetTap");
                    }
                }
            }
        } else if (adapter instanceof FanFeedReplyAdapter) {

            FanFeedReplyAdapter replyAdapter = (FanFeedReplyAdapter) adapter;
            Object object = null;
            // In the reply adapter, position 0 maps to its comment field and every other position
            // is shifted by one. For example, position 3 reads replies index 2.
            if (position == 0) {

                object = replyAdapter.comment;
            } else {

                position--;
                if (replyAdapter.replies != null && replyAdapter.replies.size() > position)
                    object = replyAdapter.replies.get(position);
            }

            // Only FanFeedReply items go on. Anything else, including an out-of-range index,
            // returns false.
            if (object instanceof FanFeedReply == false) {
                return false;
            }

            FanFeedReply reply = (FanFeedReply) object;
            FanFeedUser repliedUser = reply.getUser();
            if (repliedUser == null)
                return false;

            boolean isArtistLoggedIn = SysApplication.getInstance().isArtistLoggedIn();

            boolean showDeleteBtn = (SysApplication.userId == repliedUser.getMemberAppProfileId()) ||
                    isArtistLoggedIn;
            if (showDeleteBtn) {

                if (deleteLayout.getVisibility() == View.VISIBLE) {

                    resetActionViews();
                } else {

                    if (replyAdapter.commentHolder != null) {

                        replyAdapter.commentHolder.resetActionViews();
                    }

                    // block option only when the artist acts on someone else's reply
                    showDeleteLayout(isArtistLoggedIn && SysApplication.userId != repliedUser.getMemberAppProfileId().longValue());
                    // The reply adapter records its open holder separately from the comment
                    // adapter's currentHolder.
                    replyAdapter.commentHolder = this;
                }
            } else {

                // As with comments, an artist's reply opens no sheet, and a hidden author gets the
                // unhide confirmation instead of the options.
                if (!repliedUser.getIsArtist()) {

                    long userId = repliedUser.getMemberAppProfileId();
                    long postId = reply.getPostId();
                    long commentId = reply.getCommentId();
                    boolean isBlocked = blockedUserIds.contains(userId);
                    if (isBlocked) {

                        confirmUnblock(postId, commentId, userId, "FanReplySheetTap");
                    } else {

                        showCommentOptions(postId, commentId, userId, "FanReplySheetTap");
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Keeps the two lists parallel, so the index the dialog reports maps back to the resource id
     * of the chosen action.
     */
    private void addOption(List<Integer> actionTexts, List<String> options, int resourceId) {

        options.add(context.getString(resourceId));
        actionTexts.add(resourceId);
    }

    /**
     * Builds a sheet with two choices: hide the user, then report. The dialog's index is resolved
     * through actionTexts rather than through fixed positions.
     */
    private void showCommentOptions(long postId, long commentId, long userId, String eventName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        List<Integer> actionTexts = new ArrayList<>();
        List<String> options = new ArrayList<>();
        addOption(actionTexts, options, R.string.UserBlockText);
        addOption(actionTexts, options, R.string.Comment_Report_Text);

        builder.setTitle(R.string.MoreOption);
        builder.setItems(options.toArray(new CharSequence[options.size()]), (dialog, which) ->
                onOptionSelected(options, postId, commentId, userId, actionTexts, eventName, dialog, which));
        AlertDialog alertDialog = builder.create();
        // Tapping outside the sheet cancels it without choosing anything.
        alertDialog.setCanceledOnTouchOutside(true);
        DialogUtil.showDialogSafely(alertDialog);
    }

    private void onOptionSelected(List<String> options, long postId, long commentId, long
            userId, List<Integer> actionTexts, String eventName, DialogInterface dialog, int which) {

        String option = options.get(which);
        new StringBuilder("item: ").append(option);

        EventParams eventParams = new EventParams()
                .setPostId(postId)
                .setCommentId(commentId)
                .setUserId(userId);

        // The action is chosen by resource id, so reordering the addOption calls does not change
        // what each item does.
        int actionText = actionTexts.get(which);
        if (actionText == R.string.Comment_Report_Text) {

            // Reporting goes to the shared report dialog, tagged with the "report" option name.
            DialogUtil.showReportDialog(context, eventName, eventParams.setOptionName
                    ("report"));
        } else if (actionText == R.string.UserBlockText) {

            // The "hide" event is logged before confirmation, so it is recorded even if the user
            // then cancels.
            SysApplication.getInstance().amplitudeClient.logEvent(eventName, eventParams
                    .setOptionName("hide"));
            DialogUtil.showTwoButtonDialogDefault(context, null, context.getString(R
                            .string.UserBlockDBText), context.getString(R.string.cancel), context
                            .getString(R.string.UserBlockText),
                    new DialogUtil.TwoButtonListener() {
                        @Override
                        public void onRightClick() {

                            // Only the right button actually hides the user. The left button only
                            // closes the dialog.
                            SysApplication.getInstance().hideFansViewModel.hideFan(userId);
                        }

                        @Override
                        public void onLeftClick() {
                        }
                    });
        }
        // The sheet is dismissed after either action has been started.
        dialog.dismiss();
    }

    /**
     * Asks the user to confirm unhiding. Unlike hiding, the event is logged only when the user
     * confirms.
     */
    private void confirmUnblock(long postId, long commentId, long userId, String eventName) {

        DialogUtil.showTwoButtonDialogDefault(context, null, context
                        .getString(R.string.UserUnBlockDBText), context.getString(R.string.cancel),
                context.getString(R.string.UserUnBlockText),
                new DialogUtil.TwoButtonListener() {
                    @Override
                    public void onRightClick() {

                        EventParams eventParams = new EventParams()
                                .setPostId(postId)
                                .setCommentId(commentId)
                                .setUserId(userId);
                        SysApplication.getInstance().amplitudeClient.logEvent(eventName, eventParams
                                .setOptionName("unhide"));
                        // Removes the user from the hidden-fans set kept by the view model. This
                        // holder consults that set for its later hide checks.
                        SysApplication.getInstance().hideFansViewModel.unhideFan(userId);
                    }

                    @Override
                    public void onLeftClick() {
                    }
                });
    }
}
