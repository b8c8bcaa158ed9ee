/*
 * Binds one comment row in a comment list or reply list and handles its long-press actions. The
 * adapter calls bindFeedItem for ranked superstar rows or bindComment for plain comments. Both
 * then call bindCommentContent for the avatar, name, message or sticker and the translate option,
 * and then bindReplyPreview to show the first artist reply. The adapter drives bindReplyMore and
 * the translate setters separately. On a long press, an artist account or the comment's own author
 * toggles the delete/block option layouts, and the adapter remembers which holder has them open.
 * Other users instead get a block/report menu or an unblock confirmation, both acting on the
 * application's hidden-fan model.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnLongClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedMessageContext;
import io.swagger.client.feed.model.FeedReply;
import io.swagger.client.feed.model.FeedStarUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.mainView.adapter.CommentAdapter;
import mobi.quarador.music.standard.mainView.adapter.CommentReplyAdapter;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedTranslator;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.StickerAssetUtil;
import mobi.quarador.music.standard.util.TextFormatUtils;
import mobi.quarador.music.standard.util.extendobject.ClickableLinkMovement;
import mobi.quarador.music.standard.util.extendobject.ParamMap;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;

import org.joda.time.DateTime;

public class NotzzCommentViewHolder extends RecyclerView.ViewHolder {

    private final String tag = "NotzzCommentViewHolder";

    private Context context;
    /**
     * Hidden-fan ids, fetched once when the holder is created. Every blocked check in binding and
     * in long-press handling reads this same set.
     */
    private Set<Long> blockedUserIds = SysApplication.getInstance().hideFansViewModel.getHiddenFans();
    private DisplayImageOptions normalImageOptions = SysApplication.getInstance().getNormalImageOptions();
    private DisplayImageOptions avatarImageOptions = SysApplication.getInstance().getAvatarImageOptions();

    /**
     * The owning adapter. It is used for the item count (rank), for item lookup on long press, and
     * for recording which holder currently shows its options.
     */
    private RecyclerView.Adapter adapter;

    @BindView(R.id.vBoostOptionLayout)
    public LinearLayout superStarOptionLayout;

    @BindView(R.id.comment_icon)
    public ImageView iconImageView;

    @BindView(R.id.comment_message)
    TextView messageTextView;

    private View rootView;

    @BindView(R.id.comment_layout)
    public View commentLayout;

    @BindView(R.id.superstar_layout)
    public View superstarLayout;

    @BindView(R.id.superstar_count)
    TextView superstarCount;

    @BindView(R.id.superstar_rank)
    public TextView rankTextView;

    @BindView(R.id.comment_time)
    TextView timeTextView;

    @BindView(R.id.comment_reply)
    public TextView replyButton;

    @BindView(R.id.comment_articon)
    ImageView articonImageView;

    @BindView(R.id.comment_reply_layout)
    public View replyLayout;

    @BindView(R.id.comment_reply_message)
    TextView replyMessageTextView;

    @BindView(R.id.comment_reply_articon)
    ImageView replyArticonImageView;

    @BindView(R.id.comment_reply_more)
    public TextView replyMoreTextView;

    @BindView(R.id.sub_icon)
    View subIconView;

    @BindView(R.id.comment_translate)
    TextView translateTextView;

    @BindView(R.id.pbTranslate)
    ProgressBar pbTranslate;

    @BindView(R.id.debug_id)
    TextView debugId;

    public NotzzCommentViewHolder(RecyclerView.Adapter _adapter, View _rootView) {
        super(_rootView);

        // Binding must happen before any annotated view is touched; the listener and text setup
        // below would otherwise hit unbound fields.
        ButterKnife.bind(this, _rootView);
        context = _rootView.getContext();

        adapter = _adapter;
        rootView = _rootView;
        // Tapping the comment body closes any open delete/block options on this row.
        commentLayout.setOnClickListener(view -> onCommentLayoutClick(view));

        // string.xml replyButton reply
        String replyString = SysApplication.getInstance().isRtl() ? "⁧．⁩" : "．";
        replyString += context.getString(R.string.reply);
        replyButton.setText(replyString);

        // The boost option starts hidden, and bindCommentContent hides it again on every bind.
        superStarOptionLayout.setVisibility(View.GONE);

        // When the artist name equals one fixed name, the generic everyone message is used;
        // otherwise the artist name is formatted into the boost message.
        String artistName = OfficialImages.Loader.getArtistName(context);
        ((TextView) _rootView.findViewById(R.id.tvBoostOptionMessage)).setText(
                "Casey Morgan".equals(artistName) ?
                context.getString(R.string.boost_message_everyone) :
                String.format(context.getString(R.string.boost_message), artistName)
        );
        // The reply icon always shows the artist photo, because bindReplyPreview only ever
        // displays replies written by an artist.
        OfficialImages.Loader.showArtistPhoto(context, (ImageView) _rootView.findViewById(R.id.comment_reply_icon));
    }

    private void onCommentLayoutClick(View view) {
        hideOptions();
    }

    /**
     * Closes the option layouts. The block layout becomes INVISIBLE rather than GONE, so it keeps
     * its space while the delete layout collapses.
     */
    public final void hideOptions() {
        deleteLayout.setVisibility(View.GONE);
        blockLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the options. The delete layout always shows; the block layout shows only when the flag
     * is true, which onLongClick sets for an artist account acting on someone else's item.
     */
    private void showOptions(boolean canShowBlockMenu) {
        deleteLayout.setVisibility(View.VISIBLE);
        blockLayout.setVisibility(canShowBlockMenu ? View.VISIBLE : View.INVISIBLE);
    }

    public final void bindFeedItem(SuperStarBean superStar, EditText input) {
        // Rank counts from the end of the list: with 10 items, position 9 shows rank 1 and
        // position 0 shows rank 10.
        rankTextView.setText(String.format(context.getString(R.string.top_fan_rank), String.valueOf(adapter.getItemCount() - getAdapterPosition())));
        rankTextView.setVisibility(View.VISIBLE);

        superstarCount.setText(String.valueOf(superStar.starCount));
        // The star count shows on the user's own entry, or on any entry when remote config does
        // not hide other fans' counts.
        superstarLayout.setVisibility(superStar.userId == SysApplication.userId || !RemoteConfigHolder.config.feed.isHideOtherFansSuperstarNumber ? View.VISIBLE : View.GONE);

        FeedComment c = superStar.lastComment;
        // With no last comment, only the rank and star count are bound; the rest of the row keeps
        // whatever it showed before.
        if (c == null) return;

        FeedStarUser author = c.getAuthor();
        // A missing author counts as blocked, so no mention listener is attached and the reply
        // preview is hidden.
        boolean isBlocked = author == null || blockedUserIds.contains(author.getUserId());
        View.OnClickListener onReplyMention = isBlocked ? null : view -> onReplyMention(c, author, view);

        // Passes isSeedUser false, so artist-specific avatar and name resolution never applies to
        // superstar rows.
        bindCommentContent(c.getCommentId(), author, false, c.getContext(),
                c.getCreatedAt(), input, onReplyMention);
        List<FeedReply> replies = isBlocked ? null : c.getTopReplies();
        bindReplyPreview(replies, input, onReplyMention);
    }

    /**
     * Opens the comment screen with the author preset as the mention target. It then tells a
     * CommentAdapter that it has been refreshed; other adapter types are skipped.
     */
    private void onReplyMention(FeedComment c, FeedStarUser author, View view) {
        ActivityNavigator.openFeedComment(context, c, new ParamMap()
                .putParam("mentionUserId", author.getUserId())
                .putParam("mentionName", author.getDisplayName()));
        if (adapter instanceof CommentAdapter) {
            ((CommentAdapter) adapter).markRefreshed();
        }
    }

    /**
     * Binds a plain comment. Rank and superstar views are hidden first, so a recycled superstar
     * row does not keep them.
     */
    public final void bindComment(FeedComment c, EditText input) {
        rankTextView.setVisibility(View.GONE);
        superstarLayout.setVisibility(View.GONE);

        if (c == null) return;

        FeedStarUser author = c.getAuthor();
        boolean isBlocked = author == null || blockedUserIds.contains(author.getUserId());
        View.OnClickListener onReplyMention = isBlocked ? null : view -> onCommentMention(c, author, view);

        // Passes isSeedUser true; together with the author's artist flag this lets FeedUtil pick
        // artist-specific avatar and name.
        bindCommentContent(c.getCommentId(), author, true, c.getContext(),
                c.getCreatedAt(), input, onReplyMention);
        List<FeedReply> replies = isBlocked ? null : c.getTopReplies();
        bindReplyPreview(replies, input, onReplyMention);
    }

    /**
     * Does the same as onReplyMention; bindComment wires this one while bindFeedItem wires the
     * other.
     */
    private void onCommentMention(FeedComment c, FeedStarUser author, View view) {
        ActivityNavigator.openFeedComment(context, c, new ParamMap()
                .putParam("mentionUserId", author.getUserId())
                .putParam("mentionName", author.getDisplayName()));
        if (adapter instanceof CommentAdapter) {
            ((CommentAdapter) adapter).markRefreshed();
        }
    }

    private void setSubIconVisibility(boolean isSubIconVisible) {
        subIconView.setVisibility(isSubIconVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The visibility of this layout doubles as the "options open" flag that onLongClick checks to
     * toggle.
     */
    @BindView(R.id.comment_delete_layout)
    public LinearLayout deleteLayout;

    @BindView(R.id.comment_block_layout)
    public LinearLayout blockLayout;

    /**
     * Shows or hides the sticker image for the main comment (isReply false) or the reply preview
     * (isReply true). Hiding also clears the click listener, so a recycled row cannot fire a stale
     * mention.
     */
    private void bindArticon(boolean shouldShow, String articonPath, boolean isReply, View.OnClickListener onClick) {
        if (shouldShow) {
            if (isReply) {
                ImageLoader.getInstance().displayImage(StickerAssetUtil.resolveStickerImageUrl(articonPath),
                        replyArticonImageView, normalImageOptions);
                replyArticonImageView.setVisibility(View.VISIBLE);
                replyArticonImageView.setOnClickListener(onClick);
            } else {
                ImageLoader.getInstance().displayImage(StickerAssetUtil.resolveStickerImageUrl(articonPath),
                        articonImageView, normalImageOptions);
                articonImageView.setVisibility(View.VISIBLE);
                articonImageView.setOnClickListener(onClick);
            }
        } else {
            if (isReply) {
                replyArticonImageView.setVisibility(View.GONE);
                replyArticonImageView.setOnClickListener(null);
            } else {
                articonImageView.setVisibility(View.GONE);
                articonImageView.setOnClickListener(null);
            }
        }
    }

    public final void bindCommentContent(long commentId, FeedStarUser author, boolean isSeedUser,
                                         FeedMessageContext ctx, DateTime createdAt, EditText input, View.OnClickListener onMention) {
        // Placeholder only; it is overwritten once an author is present.
        long userId = 0;
        // Resets per-row UI state left over from a recycled binding before any new content is
        // applied.
        hideOptions();
        superStarOptionLayout.setVisibility(View.GONE);

        // debugID
        if (commentId > 0 && SysApplication.getInstance().isTestEnvironment()) {
            debugId.setText((String.valueOf(SysApplication.getInstance().isRtl() ? "⁧．⁩" : "．") + commentId));
            debugId.setVisibility(View.VISIBLE);
        } else {
            debugId.setVisibility(View.GONE);
        }

        // createdAt
        timeTextView.setText(createdAt == null ? "" : TextFormatUtils.formatTimeAgo(System.currentTimeMillis(), createdAt.getMillis()));

        // author
        if (author == null) {
            // Cancels any pending avatar load from a previous binding so it cannot land on this
            // row after it has been cleared.
            ImageLoader.getInstance().cancelDisplayTask(iconImageView);
            iconImageView.setImageDrawable(null);
            messageTextView.setText("");
            bindArticon(false, null, false, null);
            translateTextView.setVisibility(View.GONE);
            return;
        }

        boolean isArtist = author.getArtist();
        userId = author.getUserId();
        String displayName = author.getDisplayName();

        // The avatar URL is resolved from the artist/seed flags, the user id and the portrait URL;
        // the name goes through the same flags below.
        ImageLoader.getInstance().displayImage(FeedUtil.resolveAvatarUrl(isArtist && isSeedUser, userId, author.getPortraitUrl()),
                iconImageView, avatarImageOptions);
        setSubIconVisibility(FeedUtil.canSeeFanFeed(author.getSuperFan(), userId));

        // A hidden fan's comment shows only the name with a marker symbol; the message, sticker
        // and translate option are suppressed.
        if (blockedUserIds.contains(userId)) {
            messageTextView.setText(FeedUtil.buildFormattedText(displayName, "🚫"));
            bindArticon(false, null, false, null);
            translateTextView.setVisibility(View.GONE);
            return;
        }

        // context
        if (ctx == null) return;
        Map<String, Object> arguments = ctx.getMacroArguments();

        // check sticker first
        String sticker = FeedUtil.getStickerValue(arguments);
        // A valid sticker takes priority over text: only the name is shown, with the sticker image
        // as the clickable content.
        if (StickerAssetUtil.isValidImageSource(sticker)) {
            String resolvedName = FeedUtil.resolveDisplayName(isArtist && isSeedUser, userId, displayName);
            messageTextView.setText(FeedUtil.buildFormattedText(resolvedName, ""));
            bindArticon(true, sticker, false, onMention);
            translateTextView.setVisibility(View.GONE);
        } else {
            // message - translated if user toggled
            boolean showTranslated = ctx.getTranslationToggle();
            // The context's toggle decides whether the translated or the original message is
            // shown; the adapter flips it through the translate listener.
            String displayMessage = showTranslated ? ctx.getTranslatedMessage() : ctx.getMessage();
            String resolvedName = FeedUtil.resolveDisplayName(isArtist && isSeedUser, userId, displayName);
            // F2FUtil builds the text with clickable spans, and the movement method on the next
            // line is what makes those spans respond to taps.
            messageTextView.setText(F2FUtil.getInstance().buildMessageWithListener(resolvedName, displayMessage, arguments, input, onMention));
            messageTextView.setMovementMethod(ClickableLinkMovement.getInstance());

            bindArticon(false, null, false, null);

            // show the translate option only when this comment can be translated
            boolean shouldTranslate = SysApplication.getInstance().getUserPlatform().shouldTranslate(userId, isArtist, ctx.getLocale(), FeedTranslator.TranslateType.FEED_COMMENT);
            translateTextView.setVisibility(shouldTranslate ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows at most one reply: the first one in list order whose author is an artist. A null list,
     * or one with no artist reply, hides the reply layout.
     */
    private void bindReplyPreview(List<FeedReply> replies, EditText input, View.OnClickListener onMention) {
        boolean displayReply = false;

        if (replies != null) {
            for (int i = 0; i < replies.size(); ++i) {
                FeedReply r = replies.get(i);
                FeedMessageContext replyCtx = r.getContext();
                boolean isArtist = r.getAuthor().getArtist();

                if (isArtist) {
                    displayReply = true;
                    Map<String, Object> arguments = replyCtx.getMacroArguments();

                    // check sticker first
                    String sticker = FeedUtil.getStickerValue(arguments);
                    if (StickerAssetUtil.isValidImageSource(sticker)) {
                        // The name in the reply preview is always the artist name from
                        // OfficialImages, not the reply author's display name.
                        replyMessageTextView.setText(FeedUtil.buildFormattedText(OfficialImages.Loader.getArtistName(context), ""));
                        bindArticon(true, sticker, true, onMention);
                    } else {
                        boolean replyShowTranslated = replyCtx.getTranslationToggle();
                        String replyMessage = replyShowTranslated ? replyCtx.getTranslatedMessage() : replyCtx.getMessage();
                        replyMessageTextView.setText(F2FUtil.getInstance().buildMessageWithListener(OfficialImages.Loader.getArtistName(context), replyMessage, arguments, input, onMention));
                        replyMessageTextView.setMovementMethod(ClickableLinkMovement.getInstance());

                        bindArticon(false, null, true, null);
                    }
                    // Stops at the first artist reply, so later replies never overwrite the
                    // preview.
                    break;
                }
            }
        }

        replyLayout.setVisibility(displayReply ? View.VISIBLE : View.GONE);
    }

    /**
     * A count above zero shows the formatted "more replies" text with the click handler. Zero or a
     * negative count hides it and drops the listener.
     */
    public final void bindReplyMore(int replyMoreNumber, View.OnClickListener onReplyMoreClick) {
        if (replyMoreNumber > 0) {
            // string.xml comment_reply_more
            replyMoreTextView.setText(String.format(
                    rootView.getResources().getString(R.string.comment_reply_more), String.valueOf(replyMoreNumber)));
            replyMoreTextView.setVisibility(View.VISIBLE);
            replyMoreTextView.setOnClickListener(onReplyMoreClick);
        } else {
            replyMoreTextView.setVisibility(View.GONE);
            replyMoreTextView.setOnClickListener(null);
        }
    }

    public final void setTranslateListener(View.OnClickListener listener) {
        translateTextView.setOnClickListener(listener);
    }

    /**
     * Starting hides the translate label behind the progress bar. Stopping only hides the progress
     * bar; the label stays hidden until a later bind or the caller shows it again.
     */
    public final void setTranslating(boolean isTranslating) {
        if (isTranslating) {
            pbTranslate.setVisibility(View.VISIBLE);
            translateTextView.setVisibility(View.GONE);
        } else {
            pbTranslate.setVisibility(View.GONE);
        }
    }

    public final void setTranslateText(String translateText) {
        translateTextView.setText(translateText);
    }

    @OnLongClick
    public boolean onLongClick() {
        int position = getAdapterPosition();
        // getAdapterPosition is negative while the holder is not bound to a position, for example
        // during removal.
        if (position < 0) return false;

        if (adapter instanceof CommentAdapter) {
            CommentAdapter cAdapter = (CommentAdapter) adapter;
            Object item = cAdapter.getItem(position);
            long userId, commentId, postId;
            boolean isArtist;

            // Superstar rows are always treated as non-artist, so a non-owner always gets the menu
            // or the unblock dialog.
            if (item instanceof SuperStarBean) {
                SuperStarBean superStar = (SuperStarBean) item;
                userId = superStar.userId;
                commentId = superStar.lastComment.getCommentId();
                postId = superStar.postId;
                isArtist = false;
            } else if (item instanceof FeedComment) {
                FeedComment c = (FeedComment) item;
                commentId = c.getCommentId();
                postId = c.getPostId();
                FeedStarUser author = c.getAuthor();
                // A missing author gives user id 0 and non-artist; the row is then treated as
                // someone else's comment.
                userId = author != null ? author.getUserId() : 0;
                isArtist = author != null && author.getArtist();
            } else {
                return false;
            }

            if (commentId <= 0) return false;

            // show delete options if artist is logged in or self comment
            boolean isArtistAccount = SysApplication.getInstance().isArtistLoggedIn();
            boolean isSelfComment = (SysApplication.userId == userId);
            boolean canConduct = isSelfComment || isArtistAccount;

            if (canConduct) {
                // A second long press on a row whose options are open closes them.
                if (deleteLayout.getVisibility() == View.VISIBLE) {
                    hideOptions();
                } else {
                    // Only one row keeps its options open: the row that had them is closed before
                    // this one opens and becomes the adapter's holder.
                    if (cAdapter.holder != null) {
                        cAdapter.holder.hideOptions();
                    }
                    showOptions(isArtistAccount && !isSelfComment);
                    cAdapter.holder = this;
                }
            } else {
                // Non-owners get no menu on artist comments, but the press is still consumed.
                if (isArtist) return true;

                // For a hidden fan the only action offered is unhiding; otherwise the block/report
                // menu is shown. The event name marks the comment list as the source.
                if (blockedUserIds.contains(userId)) {
                    confirmUnblock(postId, commentId, userId, "CommentThreadSheetTap");
                } else {
                    showCommentMenu(postId, commentId, userId, "CommentThreadSheetTap");
                }
            }
            return true;

        } else if (adapter instanceof CommentReplyAdapter) {
            CommentReplyAdapter rAdapter = (CommentReplyAdapter) adapter;
            Object item = rAdapter.getItem(position);
            if (item instanceof FeedReply) {
                FeedReply r = (FeedReply) item;
                FeedStarUser author = r.getAuthor();
                long userId = author != null ? author.getUserId() : 0;
                boolean isArtist = author != null && author.getArtist();

                boolean isArtistAccount = SysApplication.getInstance().isArtistLoggedIn();
                boolean isSelfReply = (SysApplication.userId == userId);
                boolean canConduct = isSelfReply || isArtistAccount;

                if (canConduct) {
                    if (deleteLayout.getVisibility() == View.VISIBLE) {
                        hideOptions();
                    } else {
                        // The reply adapter closes its own tracked holder before this row is
                        // recorded as the new one.
                        rAdapter.clearHolder();
                        showOptions(isArtistAccount && !isSelfReply);
                        rAdapter.currentHolder = this;
                    }
                } else {
                    // As in the comment branch, artist replies give non-owners nothing, yet the
                    // press is consumed.
                    if (isArtist) return true;

                    long postId = r.getPostId();
                    long commentId = r.getCommentId();

                    if (blockedUserIds.contains(userId)) {
                        // The same flows as for comments, but tagged with the reply-list event
                        // name.
                        confirmUnblock(postId, commentId, userId, "ReplySheetTap");
                    } else {
                        showCommentMenu(postId, commentId, userId, "ReplySheetTap");
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Keeps two parallel lists: the label at each index and its string resource id, which later
     * acts as the action key.
     */
    private void addMenuItem(List<Integer> optionIds, List<String> options, int textId) {
        options.add(context.getString(textId));
        optionIds.add(textId);
    }

    private void showCommentMenu(long postId, long commentId, long userId, String eventname) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        List<Integer> optionIds = new ArrayList<>();
        List<String> options = new ArrayList<>();

        // The order of these calls sets the menu order and the "which" index that maps back
        // through optionIds.
        addMenuItem(optionIds, options, R.string.UserBlockText);
        addMenuItem(optionIds, options, R.string.Comment_Report_Text);

        builder.setTitle(R.string.MoreOption)
                .setItems(options.toArray(new CharSequence[options.size()]),
                        (dialog, which) -> {
                            onMenuItemSelected(options, postId, commentId, userId, optionIds, eventname, dialog, which);

                        });
        AlertDialog d = builder.create();
        // Tapping outside dismisses the menu with no action taken.
        d.setCanceledOnTouchOutside(true);
        DialogUtil.showDialogSafely(d);
    }

    private void onMenuItemSelected(List<String> options, long postId, long commentId, long userId, List<Integer> optionIds, String eventName, DialogInterface dialog, int which) {
        new StringBuilder("item: ").append(options.get(which));

        // Maps the tapped index back to the string resource id that selects the action.
        int id = optionIds.get(which);
        EventParams params = new EventParams()
                .setPostId(postId)
                .setCommentId(commentId)
                .setUserId(userId);

        switch (id) {
            case R.string.Comment_Report_Text:
                // Report hands off to the shared report dialog with the option tagged "report".
                DialogUtil.showReportDialog(context, eventName, params.setOptionName("report"));
                break;

            case R.string.UserBlockText:
                // The "hide" event is logged as soon as the option is picked, before the
                // confirmation; the fan is hidden only if the right button is pressed.
                SysApplication.getInstance().amplitudeClient.logEvent(eventName, params.setOptionName("hide"));
                DialogUtil.showTwoButtonDialogDefault(context, null, context.getString(R.string.UserBlockDBText),
                        context.getString(R.string.cancel),
                        context.getString(R.string.UserBlockText),
                        new DialogUtil.TwoButtonListener() {
                            @Override
                            public void onLeftClick() {
                            }

                            @Override
                            public void onRightClick() {
                                SysApplication.getInstance().hideFansViewModel.hideFan(userId);
                            }
                        });
                break;
        }

        // The menu closes after either action has started its own dialog.
        dialog.dismiss();
    }

    /**
     * Unhiding and its "unhide" event both happen only on the confirm button; cancel does nothing.
     */
    private void confirmUnblock(long postId, long commentId, long userId, String eventName) {
        DialogUtil.showTwoButtonDialogDefault(context, null, context.getString(R.string.UserUnBlockDBText),
                context.getString(R.string.cancel),
                context.getString(R.string.UserUnBlockText),
                new DialogUtil.TwoButtonListener() {
                    @Override
                    public void onLeftClick() {
                    }

                    @Override
                    public void onRightClick() {
                        EventParams params = new EventParams()
                                .setPostId(postId)
                                .setCommentId(commentId)
                                .setUserId(userId);
                        SysApplication.getInstance().amplitudeClient.logEvent(eventName, params.setOptionName("unhide"));
                        SysApplication.getInstance().hideFansViewModel.unhideFan(userId);

                    }
                });
    }


}
