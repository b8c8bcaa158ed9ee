/*
 * Feeds a RecyclerView with one parent comment as a header row followed by its replies, and wires
 * each reply row to delete, block, translate and superstar-boost actions. Adapter positions map to
 * data through getItem: position 0 is the comment when one is present, and every later position is
 * shifted down by one into the replies list. Boost state is shared through boostedPosition and the
 * optionLayout/commentLayout pair: binding reopens the boost options on the row whose position
 * matches boostedPosition, and switchOptionLayout hides the previously open pair before tracking a
 * new one. onAttachedToRecyclerView must run before addReply or showSuperStarOptions, because both
 * use the stored recyclerView. Results from the boost, translation and star-user calls come back
 * through listeners that rebind rows and toggle the activity's loading indicator.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedGetStarUsersByPostIdResponse;
import io.swagger.client.feed.model.FeedMessageContext;
import io.swagger.client.feed.model.FeedReply;
import io.swagger.client.feed.model.FeedStarUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.CommentReplyActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.mainView.viewHolder.CommentViewHolder;
import mobi.quarador.music.standard.mainView.viewHolder.NotzzCommentViewHolder;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FanFeedBoostManager;
import mobi.quarador.music.standard.util.FeedTranslator;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.ReplyTranslateCallback;
import mobi.quarador.music.standard.util.StickerAssetUtil;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

public class CommentReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Row whose options clearHolder hides; it is not assigned anywhere in this class, so it stays
	 * null unless set from outside, and clearHolder then does nothing.
	 */
	public NotzzCommentViewHolder currentHolder;

	/**
	 * Adapter position, counting the header, whose superstar options are opened on the next bind;
	 * -1 means no row. With a header present, the first reply is position 1.
	 */
	public int boostedPosition = -1;

	private CommentReplyActivity activity;

	/**
	 * The replies list is the caller's own list object, so addReply, deleteReply and blockUser
	 * change it in place for every holder of that reference.
	 */
	private FeedComment comment;
	private List<FeedReply> replies;

	private RecyclerView recyclerView;

	private DisplayImageOptions imageOptions;

	/**
	 * The option and comment layouts of the row whose boost buttons are currently open, remembered
	 * so switchOptionLayout can hide them when another row opens.
	 */
	private View optionLayout;
	private View commentLayout;

	/**
	 * These values must match the literal cases 0 and 1 in onCreateViewHolder, which switches on
	 * the raw numbers.
	 */
	private final int headerType = 0;
	private final int itemType = 1;

	protected final static String TAG = "";

	public CommentReplyAdapter(CommentReplyActivity activity, FeedComment comment, List<FeedReply> replies) {
		this.activity = activity;
		// Options for header sticker images: disk cache only, the target view is cleared before
		// loading, images are downsampled by an integer factor, and RGB_565 uses two bytes per
		// pixel.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(false);
		builder.cacheOnDisk(true);
		builder.resetViewBeforeLoading(true);
		builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT);
		builder.considerExifParams(true);
		imageOptions = builder.bitmapConfig(Bitmap.Config.RGB_565).build();

		this.comment = comment;
		this.replies = replies;

		// Kept for toggleTranslation, which hands it to ReplyTranslateCallback when a reply has no
		// translated text yet.
		translator = SysApplication.getInstance().getUserPlatform();
	}

	public final void clearHolder() {
		if (currentHolder != null) {
			currentHolder.hideOptions();
		}
	}

	/**
	 * Re-selecting the same pair is a no-op. Otherwise the old pair's boost buttons are hidden
	 * before the new pair is stored. Both fields are null before the first switch, so that first
	 * call passes nulls to hideBoostButtons.
	 */
	private void switchOptionLayout(View option, View comment) {
		if (this.optionLayout == option && this.commentLayout == comment) {
			return;
		}
		FanFeedBoostManager.getInstance().hideBoostButtons(this.optionLayout, this.commentLayout);
		this.optionLayout = option;
		this.commentLayout = comment;
	}

	public final void addReply(FeedReply reply, SuperStarBean boostUser) {
		// Read before the add, the item count equals the new reply's adapter position: with a
		// header and three replies the count is 4, and the new reply lands at position 4.
		int position = getItemCount();
		replies.add(reply);

		FeedStarUser author = reply.getAuthor();
		// Only the current user's own non-artist reply triggers boost handling. A bean with stars
		// marks the row as boosted, so the rebind opens its options. Otherwise a boost request
		// follows once the row exists.
		if (author != null && !author.getArtist() && author.getUserId() == SysApplication.userId) {
			if (boostUser != null) {
				if (boostUser.starCount > 0) {
					boostedPosition = position;
					notifyDataSetChanged();
				} else {
					notifyDataSetChanged();
					// The 100 ms delay lets layout create a holder for the new position. If none
					// is laid out by then, findViewHolderForAdapterPosition returns null and
					// showSuperStarOptions does nothing.
					recyclerView.postDelayed(() -> showSuperStarOptions(position, boostUser), 100);
				}
				return;
			}
		}
		notifyDataSetChanged();
	}

	private void showSuperStarOptions(int position, SuperStarBean boostUser) {
		// Only an item holder carries the superstar option layout. A header or missing holder is
		// skipped silently.
		RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
		if (holder instanceof NotzzCommentViewHolder) {
			NotzzCommentViewHolder commentHolder = (NotzzCommentViewHolder) holder;
			requestBoost(commentHolder.superStarOptionLayout, commentHolder.commentLayout, boostUser, position);
		}
	}

	@Override
	public int getItemCount() {
		// Replies plus one header row. For example, 5 replies with a comment give 6, and null
		// replies with a comment give 1.
		int count = 0;
		if (replies != null) {
			count = replies.size();
		}

		if (comment != null) {
			count++;
		}

		return count;
	}

	@Override
	public int getItemViewType(int position) {
		new StringBuilder().append("getItemViewType(").append(position).append(")");

		int viewType;

		// The header exists only at position 0 and only with a comment. Without a comment, every
		// row, including position 0, is a reply row.
		if (position == 0 && comment != null) {
			viewType = headerType;
		} else {
			viewType = itemType;
		}

		return viewType;
	}

	public final Object getItem(int position) {
		boolean hasComment = comment != null;
		// Maps an adapter position to its data. With a comment, position 3 becomes replies index
		// 2. Out-of-range positions return null instead of throwing.
		if (position == 0 && hasComment) {
			return comment;
		}

		if (hasComment) {
			position--;
		}

		Object object;

		if (position >= 0 && position < replies.size()) {
			object = replies.get(position);
		} else {
			object = null;
		}
		return object;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// Stored for addReply's delayed post and for showSuperStarOptions' holder lookup.
		this.recyclerView = recyclerView;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder holder;
		// Case 0 is the header and case 1 a reply row. Any other type throws at creation.
		switch (viewType) {
		case 0:
			View headerView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.comment_header_layout, parent, false);
			holder = new CommentViewHolder(headerView);

			break;

		case 1:
			View itemView = LayoutInflater.from(parent.getContext())
			                              .inflate(R.layout.notzz_comment_item, parent, false);
			holder = new NotzzCommentViewHolder(this, itemView);
			break;
		default:
			throw new RuntimeException("there is no type that matches the type " 
					+ viewType + " + make sure your using types correctly");
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (position == 0) {
			SysApplication.getInstance();
		}

		SysApplication application = SysApplication.getInstance();

		// Reply row binding. Holders are recycled, so every view this branch might show is reset
		// or reassigned here.
		if (holder instanceof NotzzCommentViewHolder) {
			NotzzCommentViewHolder commentHolder = (NotzzCommentViewHolder) holder;
			new StringBuilder().append("onBindItemHolder(").append(position).append(")");
			Object item = getItem(position);
			if (item instanceof FeedReply) {
				FeedReply reply = (FeedReply) item;

				CommentReplyActivity activity = this.activity;

				// Reply rows never use the rank, superstar, reply button, more-replies or nested
				// reply views. They are hidden each time because a recycled holder may still show
				// them.
				commentHolder.rankTextView.setVisibility(View.GONE);
				commentHolder.superstarLayout.setVisibility(View.GONE);
				commentHolder.replyButton.setVisibility(View.GONE);
				commentHolder.replyMoreTextView.setVisibility(View.GONE);
				commentHolder.replyLayout.setVisibility(View.GONE);

				if (reply != null) {
					commentHolder.bindCommentContent(reply.getReplyId(), reply.getAuthor(), true, reply.getContext(), reply
							.getCreatedAt(), activity.editText, null);
				}

				View commentLayout = commentHolder.commentLayout;
				View superStarOptionLayout = commentHolder.superStarOptionLayout;
				ImageView iconImageView = commentHolder.iconImageView;

				FeedStarUser author = reply.getAuthor();
				if (author != null) {

					long postId = reply.getPostId();

					long userId = author.getUserId();

					// The cache is keyed by 0, the post id and the author id. On a miss, a bean is
					// built from the author and stored, so later binds of the same author on the
					// same post share one bean.
					SuperStarBean superStarBean = application.getFeedCacheItem(0, postId, userId);
					if (superStarBean == null) {
						superStarBean = FeedUtil.toSuperstarEntry(author);
						application.putFeedCacheItem(0, postId, userId, superStarBean);
					}

					// Reconciles the star count so the larger value wins on both sides. With
					// author 2 and cache 5, the author is set to 5. With author 7 and cache 5, the
					// bean becomes 7.
					int starCount = author.getSuperstarCount();
					if (starCount > superStarBean.starCount) {
						superStarBean.starCount = starCount;
					} else {
						starCount = superStarBean.starCount;
						author.setSuperstarCount(starCount);
					}

					boolean superStarUser = userId > 0 && starCount > 0;
					boolean isMyselfUser = userId > 0 && userId == SysApplication.userId;

					SuperStarBean boostUser = superStarBean;

					// Portrait taps are routed by priority: artist, then superstar, then the
					// user's own reply, then everyone else. A superstar's own reply therefore
					// takes the superstar branch.
					if (author.getArtist()) {
						iconImageView.setOnClickListener(v -> trackAdminPortraitTap(reply, v));
					} else if (superStarUser) {
						boostUser.userName = author.getDisplayName();

						// Only the recorded row reopens its options. All other superstar rows hide
						// theirs, since a recycled holder may carry open buttons from a different
						// row.
						if (position == boostedPosition) {
							openSuperStarOption(superStarOptionLayout, commentLayout, boostUser, position);
						} else {
							FanFeedBoostManager.getInstance().hideBoostButtons(superStarOptionLayout, commentLayout);
						}

						// The position is read with getAdapterPosition at tap time rather than
						// captured at bind, so rows shifted by later deletions still report their
						// current position.
						iconImageView.setOnClickListener(v -> onSuperStarTap(reply, superStarOptionLayout, commentLayout, commentHolder.getAdapterPosition(), boostUser, v));
					} else if (isMyselfUser) {
						iconImageView.setOnClickListener(v -> onSuperStarBoostTap(reply, superStarOptionLayout, commentLayout, boostUser, commentHolder.getAdapterPosition(), v));
					} else {
						iconImageView.setOnClickListener(v -> trackUnboostedPortraitTap(reply, v));
					}

					commentLayout.setOnClickListener(v -> onCommentClick(commentHolder, v));
					commentHolder.deleteLayout.setOnClickListener(v -> deleteReply(commentHolder, reply, v));
					commentHolder.blockLayout.setOnClickListener(v -> blockUser(commentHolder, reply, v));

					//process translation
					commentHolder.setTranslating(false);
					commentHolder.setTranslateText(
							reply.getContext()
							     .getTranslationToggle() ? activity.getString(R.string.OriginalTap) : activity
									.getString(R.string.TranslationTap));
					commentHolder.setTranslateListener(v -> toggleTranslation(reply, commentHolder, v));
				}
			}
		}

		if (holder instanceof CommentViewHolder) {
			CommentViewHolder headerHolder = (CommentViewHolder) holder;

			// "See more" needs both conditions. For example, with replyCount 12 and 10 loaded
			// replies it becomes visible, but only while the activity's hasMoreReplies flag is
			// also set.
			boolean visibleSeeMore = comment.getReplyCount() > replies.size();

			headerHolder.setSeeMoreEnabled(visibleSeeMore && CommentReplyActivity.hasMoreReplies);
			headerHolder.setTime(comment.getCreatedAt());

			FeedStarUser user = comment.getAuthor();
			if (user != null) {
				boolean isArtist = user.getArtist();
				long userId = user.getUserId();

				String displayName = FeedUtil.resolveDisplayName(isArtist, userId, user.getDisplayName());

				String litePortrait = FeedUtil.resolveAvatarUrl(isArtist, userId, user.getPortraitUrl());

				ImageLoader.getInstance().displayImage(litePortrait, headerHolder.iconView, headerHolder.displayOptions);

				boolean superStarUser = user.getSuperFan();
				headerHolder.setSubIconVisible(FeedUtil.canSeeFanFeed(superStarUser, userId));

				FeedMessageContext context = comment.getContext();
				if (context != null) {
					Map<String, Object> macroArgs = context.getMacroArguments();

					TextView messageView = headerHolder.messageView;
					ImageView articonView = headerHolder.articonView;

					// A hidden fan's comment shows only the name: the sticker is hidden and no
					// message text is rendered.
					if (application.hideFansViewModel.getHiddenFans()
					                                 .contains(user.getUserId())) {
						articonView.setVisibility(View.GONE);
						Spanned builder = FeedUtil.buildFormattedText(displayName, "");
						messageView.setText(builder);
					} else {
						String sticker = FeedUtil.getStickerValue(macroArgs);

						// A valid sticker shows the name plus the sticker image. Otherwise the
						// text is shown, using the translated message while the toggle is on.
						if (StickerAssetUtil.isValidImageSource(sticker)) {
							Spanned builder = FeedUtil.buildFormattedText(displayName, "");
							messageView.setText(builder);
							ImageLoader.getInstance().displayImage(StickerAssetUtil.resolveStickerImageUrl(sticker), articonView, imageOptions);
							articonView.setVisibility(View.VISIBLE);
						} else {
							articonView.setVisibility(View.GONE);

							String targetMessage;
							if (context.getTranslationToggle()) {
								targetMessage = context.getTranslatedMessage();
							} else {
								targetMessage = context.getMessage();
							}

							F2FUtil util = F2FUtil.getInstance();
							SpannableStringBuilder builder = util.buildMessageWithListener(displayName, targetMessage, macroArgs, this.activity.editText, null);
							messageView.setText(builder);
							// LinkMovementMethod is needed for the clickable spans produced by
							// buildMessageWithListener to respond to taps.
							messageView.setMovementMethod(LinkMovementMethod.getInstance());
						}
					}
				}
			}
		}

	}

	/**
	 * Logs a portrait tap on an artist reply with the admin boost type; nothing else happens.
	 */
	private static void trackAdminPortraitTap(FeedReply reply, View target) {
		SysApplication.getInstance()
		              .amplitudeClient
		              .trackEvent("ReplyPortraitTap",
		                          new EventParams().setPostCommentType(reply.getPostId(), reply.getCommentId(), EventParams.BoostType.admin));
	}

	/**
	 * Toggles the row's options. If they are visible, the boost record is cleared and the buttons
	 * hidden. Otherwise the position is recorded so later binds keep the options open, and then
	 * they are opened.
	 */
	private void onSuperStarTap(FeedReply reply, View superStarOptionLayout, View commentLayout, int position, SuperStarBean boostUser, View target) {
		SysApplication.getInstance()
		              .amplitudeClient
		              .trackEvent("ReplyPortraitTap",
		                          new EventParams().setPostCommentType(reply.getPostId(), reply.getCommentId(), EventParams.BoostType.boosted));

		boolean visible = superStarOptionLayout.getVisibility() == View.VISIBLE;

		if (visible) {
			boostedPosition = -1;
			FanFeedBoostManager.getInstance().hideBoostButtons(superStarOptionLayout, commentLayout);
		} else {
			boostedPosition = position;
			openSuperStarOption(superStarOptionLayout, commentLayout, boostUser, position);
		}
	}

	/**
	 * For the user's own reply without stars, the tap is logged as boosted and goes straight to a
	 * boost request instead of opening options.
	 */
	private void onSuperStarBoostTap(FeedReply reply, View superStarOptionLayout, View commentLayout, SuperStarBean boostUser, int position, View target) {
		SysApplication.getInstance()
		              .amplitudeClient
		              .trackEvent("ReplyPortraitTap",
		                          new EventParams().setPostCommentType(reply.getPostId(), reply.getCommentId(), EventParams.BoostType.boosted));

		requestBoost(superStarOptionLayout, commentLayout, boostUser, position);
	}

	private static void trackUnboostedPortraitTap(FeedReply reply, View target) {
		SysApplication.getInstance()
		              .amplitudeClient
		              .trackEvent("ReplyPortraitTap",
		                          new EventParams().setPostCommentType(reply.getPostId(), reply.getCommentId(), EventParams.BoostType.unboosted));
	}

	private void onCommentClick(NotzzCommentViewHolder commentHolder, View view) {
		commentHolder.hideOptions();
	}

	/**
	 * Stops without changes when showNoInternetIfNeeded returns false. The server request is sent
	 * first, and then the row is removed locally whatever the response.
	 */
	private void deleteReply(NotzzCommentViewHolder commentHolder, FeedReply reply, View target) {
		SysApplication application = SysApplication.getInstance();
		boolean isConnected = application.showNoInternetIfNeeded(true);
		if (!isConnected) {
			return;
		}

		commentHolder.hideOptions();

		long postId = reply.getPostId();
		long commentId = reply.getCommentId();
		long replyId = reply.getReplyId();

		reportReply(postId, commentId, replyId, false, null);

		// The index must be read before the remove. Reply index 2 becomes adapter position 3 once
		// the header is counted.
		int position = replies.indexOf(reply);
		if (comment != null) {
			position++;

			// The comment's reply count and the activity's engagement count drop only when a
			// header comment exists.
			comment.setReplyCount(comment.getReplyCount() - 1);

			activity.decrementEngagement();
		}
		replies.remove(reply);

		notifyItemRemoved(position);
	}

	/**
	 * Asks for a reason in a two-button dialog. The left button sends the spam label and the right
	 * one the abusive label; that label string becomes the block reason.
	 */
	private void blockUser(NotzzCommentViewHolder commentHolder, FeedReply reply, View target) {

		String spam = activity.getString(R.string.feed_block_spam);
		String abusive = activity.getString(R.string.feed_block_abusive);

		DialogUtil.showTwoButtonDialog(activity, activity.getString(R.string.feed_block_message), spam, abusive, new DialogUtil.TwoButtonListener() {

			@Override
			public void onLeftClick() {
				blockWithReason(spam);
			}

			@Override
			public void onRightClick() {
				blockWithReason(abusive);
			}

			private void blockWithReason(String report) {
				SysApplication application = SysApplication.getInstance();
				if (!application.showNoInternetIfNeeded(true)) {
					return;
				}

				commentHolder.hideOptions();

				reportReply(reply.getPostId(), reply.getCommentId(), reply.getReplyId(), true, report);

				// Like deleteReply, this removes the reply locally and decrements both counts, but
				// it rebinds the whole list instead of animating a single removal.
				comment.setReplyCount(comment.getReplyCount() - 1);

				activity.decrementEngagement();

				replies.remove(reply);
				notifyDataSetChanged();
			}
		});
	}

	private FeedTranslator translator;

	/**
	 * Handles three cases. Showing the original with no cached translation requests one. Showing
	 * the original with a cached translation flips the toggle on. Showing the translation flips it
	 * off. The tap event is logged immediately, before any asynchronous result.
	 */
	private void toggleTranslation(FeedReply reply, NotzzCommentViewHolder commentHolder, View v) {
		long id = reply.getReplyId();
		FeedMessageContext context = reply.getContext();

		EventParams eventParams = new EventParams();

		if (!context.getTranslationToggle()) {
			if (context.getTranslatedMessage() == null) {
				commentHolder.setTranslating(true);

				FeedTranslator translator = this.translator;
				FeedTranslator.TranslateCallback callback = new FeedTranslator.TranslateCallback() {

					@Override
					public void onSuccess() {
						// The toggle flips only for non-empty translated text, so an empty result
						// keeps the original. Both outcomes refresh the row, and the rebind clears
						// the translating state through setTranslating(false).
						if (!TextUtils.isEmpty(context.getTranslatedMessage())) {
							context.setTranslationToggle(true);
						}
						refreshReplyItem(reply.getReplyId());
					}

					@Override
					public void onFailure() {
						refreshReplyItem(reply.getReplyId());
					}
				};

				long commentId = reply.getCommentId();
				long replyId = reply.getReplyId();

				ApiManager apiManager = ApiManager.getInstance();
				long postId = reply.getPostId();
				ReplyTranslateCallback apiCallback = new ReplyTranslateCallback(translator, reply, callback, commentId, replyId);
				apiManager.getFeedApi()
				          .translateReply(postId, commentId, replyId, apiCallback);
			} else {
				context.setTranslationToggle(true);

				refreshReplyItem(reply.getReplyId());
			}

			eventParams.setStatus("Translation");
		} else {
			context.setTranslationToggle(false);

			refreshReplyItem(reply.getReplyId());

			eventParams.setStatus("Original");
		}

		String locale = context.getLocale();
		if (!TextUtils.isEmpty(locale)) {
			eventParams.setLanguage(locale);
		}

		eventParams.setContextId(id);
		eventParams.setPostIdValue(reply.getPostId());

		SysApplication.getInstance()
		              .amplitudeClient
		              .trackEvent("ReplyTranslateTap", eventParams);
	}

	/**
	 * Searches the replies linearly by id and adds one for the header row. For example, index 0
	 * refreshes adapter position 1. No match refreshes nothing.
	 */
	private void refreshReplyItem(long replyId) {
		for (int index = 0; index < replies.size(); index++) {
			long id = replies.get(index).getReplyId();
			if (id == replyId) {
				// the header comment occupies the first adapter position
				notifyItemChanged(index + 1);
				break;
			}
		}
	}

	/**
	 * Starts a boost of one through BoostManager. Loading is shown on start and hidden on cancel
	 * or failure. A failure whose data has the isNoCredit key also rebinds every row.
	 */
	private void requestBoost(View optionLayout, View commentLayout, SuperStarBean boostUser, int position) {
		BoostManager manager = BoostManager.getInstance();
		manager.callBoostApi(boostUser, 1, new ActionListener() {
			@Override
			public void onEvent(BoostEvent type, HashMap<String, Object> data) {
				switch (type) {
				case onCallApiStart:
					activity.showLoading(true);
					break;
				case onCancel:
					activity.showLoading(false);
					break;
				case onFail:
					
					if (data != null && data.containsKey("isNoCredit")) {
						notifyDataSetChanged();
					}
					
					activity.showLoading(false);
					break;
				default:
					break;
				}
			}

			@Override
			public void onStatusChanged(int statusIndex) {

				// After a status change: push the bean's star count to the activity, flag the
				// boost change, record and rebind the row, reopen its options, scroll to it, and
				// hide the loading indicator.
				activity.updateStarCount(boostUser.starCount);

				activity.boostChanged = true;
				boostedPosition = position;
				notifyDataSetChanged();
				openSuperStarOption(optionLayout, commentLayout, boostUser, position);
				activity.scrollToPosition(position);
				activity.showLoading(false);
			}
		});
	}

	/**
	 * The old position is saved before clearing so that the row is rebound. Since boostedPosition
	 * is now -1, the rebind hides its options.
	 */
	public final void resetBoostedPosition() {
		int position = boostedPosition;
		boostedPosition = -1;
		notifyItemChanged(position);
	}

	/**
	 * Hides the previously open pair first. If a cached top fan-feed entry exists for the post,
	 * the dialog opens immediately. Otherwise one star user is fetched, the first is taken as the
	 * top user, and the dialog opens with null as the top user when the list is empty or the call
	 * fails.
	 */
	private void openSuperStarOption(View optionLayout, View senderLayout, SuperStarBean boostUser, int position) {

		new StringBuilder().append("openSuperStarOption - boostUser: ").append(boostUser)
		                   .append(", position: ")
		                   .append(position);

		switchOptionLayout(optionLayout, senderLayout);

		SuperStarBean bean = FeedUtil.findFanFeedEntry(false, boostUser.postId);

		long postId = boostUser.postId;
		if (bean != null) {
			showBoostDialog(optionLayout, senderLayout, boostUser, bean, position);
		} else {
			activity.showLoading(true);
			ApiManager manager = ApiManager.getInstance();
			manager.getStarUsers(postId, 1, new ApiCallback() {

				@Override
				public void onSuccess(Object response) {
					SuperStarBean topUser = null;
					if (response instanceof FeedGetStarUsersByPostIdResponse) {
						List<FeedStarUser> users = ((FeedGetStarUsersByPostIdResponse) response).getData();
						if (users != null && users.size() > 0) {
							topUser = FeedUtil.toSuperstarEntry(users.get(0));
						}
					}
					showBoostDialog(optionLayout, senderLayout, boostUser, topUser, position);
					activity.showLoading(false);
				}

				@Override
				public void onFailure(Object reason) {
					showBoostDialog(optionLayout, senderLayout, boostUser, null, position);
					activity.showLoading(false);
				}
			});
		}
	}

	private void showBoostDialog(View optionLayout, 
			View senderLayout, final SuperStarBean boostUser, SuperStarBean top1User, int position) {
		// A top-stars value of zero or less omits the purchase listener. A boost step of zero or
		// less omits the step listener. The API-call listener is always passed.
		int top1Stars = FeedUtil.calcBoostTop1Stars(top1User, boostUser.userId, boostUser.starCount);
		int boostStep = FeedUtil.getBoostStep();

		ActionListener iapListener = top1Stars <= 0 ? null : new ActionListener() {

			@Override
			public void onEvent(BoostEvent type, HashMap<String, Object> data) {
				switch (type) {
				// There is no break here: a failure falls through into onCancel, so loading is
				// always hidden. Rows are rebound first only when the data has the isNoCredit key.
				case onFail:
					
					if (data != null && data.containsKey("isNoCredit")) {
						notifyDataSetChanged();
					}
					
				case onCancel:
					activity.showLoading(false);
					break;
				case onClick:
					// The click payload is logged only when it is an EventParams, tagged with the
					// header comment's id. Loading is shown in either case.
					if (data instanceof EventParams) {
						EventParams eventParams = (EventParams) data;
						SysApplication.getInstance()
						              .amplitudeClient
						              .trackEvent("ReplyPortraitBoostMenuItemTap", eventParams.setCommentId(comment.getCommentId()));
					}

					activity.showLoading(true);
					break;
				case onIAPSuccess:
					FeedUtil.trackIapPurchase("Reply");
					break;
				default:
					break;
				}
			}

			@Override
			public void onStatusChanged(int status) {
				
				// A completed purchase boost rebinds all rows, flags the change for the activity,
				// shows the completion toast and hides loading.
				notifyDataSetChanged();
				
				activity.boostChanged = true;
				ToastUtil.makeToastFromResource(activity, R.string.boost_completed, Toast.LENGTH_SHORT)
				         .show();
				activity.showLoading(false);
			}
		};

		ActionListener boostListener = boostStep <= 0 ? null : new ActionListener() {
			
			@Override
			public void onStatusChanged(int status) {
				
				notifyDataSetChanged();
				
				activity.boostChanged = true;
				ToastUtil.makeToastFromResource(activity, R.string.boost_completed, Toast.LENGTH_SHORT)
				         .show();
				activity.showLoading(false);
			}
			
			@Override
			public void onEvent(BoostEvent type, HashMap<String, Object> data) {
				switch (type) {
				case onFail:
					
					// Same fall-through as in the purchase listener: a failure continues into
					// onCancel to hide loading.
					if (data != null && data.containsKey("isNoCredit")) {
						notifyDataSetChanged();
					}
					
				case onCancel:
					activity.showLoading(false);
					break;
				case onClick:
					if (data instanceof EventParams) {
						EventParams eventParams = (EventParams) data;
						SysApplication.getInstance()
						              .amplitudeClient
						              .trackEvent("ReplyPortraitBoostMenuItemTap", eventParams.setCommentId(comment.getCommentId()));
					}

					activity.showLoading(true);
					break;
				case onIAPSuccess:
					FeedUtil.trackIapPurchase("Reply");
					break;
				default:
					break;
				}
				
			}
		};

		// This listener also covers the API start and long-press release, which the other two
		// listeners ignore.
		ActionListener callApiListener = new ActionListener() {
			@Override
			public void onStatusChanged(int status) {
				ToastUtil.makeToastFromResource(activity, R.string.boost_completed, Toast.LENGTH_SHORT)
				         .show();

				notifyDataSetChanged();

				activity.boostChanged = true;
				activity.showLoading(false);
			}

			@Override
			public void onEvent(BoostEvent type, HashMap<String, Object> data) {
				switch (type) {
				case onClick:
					if (data instanceof EventParams) {
						EventParams eventParams = (EventParams) data;
						SysApplication.getInstance()
						              .amplitudeClient
						              .trackEvent("ReplyPortraitBoostMenuItemTap", eventParams.setCommentId(comment.getCommentId()));
					}
					activity.showLoading(true);
					break;
				// A released long press is logged under its own event name and leaves the loading
				// indicator unchanged.
				case onReleaseLongPress:
					if (data instanceof EventParams) {
						EventParams eventParams = (EventParams) data;
						SysApplication.getInstance()
						              .amplitudeClient
						              .trackEvent("ReplyPortraitBoostMenuItemPress", eventParams.setCommentId(comment.getCommentId()));
					}
					break;
				case onCallApiStart:
					activity.showLoading(true);
					break;
				case onFail:
					
					// The failure falls through into onCancel here too, so loading is hidden after
					// every failure.
					if (data != null && data.containsKey("isNoCredit")) {
						notifyDataSetChanged();
					}
					
				case onCancel:
					activity.showLoading(false);
					break;
				case onIAPSuccess:
					FeedUtil.trackIapPurchase("Reply");
					break;
				default:
					break;
				}
			}
		};

		BoostManager.getInstance()
		            .bindSuperstarOptions(activity, boostUser, optionLayout, senderLayout, top1Stars, iapListener, boostStep, boostListener, callApiListener);
		activity.scrollToPosition(position);
	}

	private void reportReply(long postId, long commentId, long replyId, boolean blockUser, String blockReportReason) {
		// Non-positive ids end the call before anything is set, so the activity's replyChanged
		// flag stays untouched and no request is sent.
		if (postId <= 0 || commentId <= 0 || replyId <= 0) {
			return;
		}

		activity.replyChanged = true;

		Map<String, String> postParams = new HashMap<>();
		postParams.put("", String.valueOf(postId));
		postParams.put("comment_id", String.valueOf(commentId));
		postParams.put("reply_id", String.valueOf(replyId));

		// Block requests add the block flag and the chosen reason to the same delete parameters.
		if (blockUser) {
			postParams.put("blockUser", "true");
			postParams.put("blockReason", blockReportReason);
		}

		// Both outcomes of the request are ignored. Callers have already removed the reply
		// locally, so the list does not reflect a failed request.
		EscapeXApi.deleteReply(postParams, new ApiCallback() {
			@Override
			public void onSuccess(Object o) {
				String tag = TAG;
			}

			@Override
			public void onFailure(Object o) {
				String tag = TAG;
			}
		});
	}
}
