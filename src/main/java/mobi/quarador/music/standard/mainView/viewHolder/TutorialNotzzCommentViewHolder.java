/*
 * Binds one comment row of a comment or reply list and handles the row's long-press menu. The
 * constructor binds the views through ButterKnife and fills in fixed labels. An adapter then calls
 * bindComment, bindReplies and bindReplyMore for each position, and each of these resets the views
 * it owns, because holders are reused. A long-press reads the item at the holder's adapter
 * position from a TutorialCommentAdapter or a CommentReplyAdapter. It then toggles the inline
 * delete/block options, opens a block-or-report dialog, or opens an unblock dialog. The hidden-fan
 * set, taken from the application's view model when the holder is built, decides both how blocked
 * authors are drawn and which dialog a long-press opens.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.app.AlertDialog;
import android.content.Context;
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

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.adapter.CommentAdapter;
import mobi.quarador.music.standard.mainView.adapter.CommentReplyAdapter;
import mobi.quarador.music.standard.mainView.adapter.TutorialCommentAdapter;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.extendobject.ClickableLinkMovement;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.FeedTranslator;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.StickerAssetUtil;
import mobi.quarador.music.standard.util.TextFormatUtils;

import org.joda.time.DateTime;

public class TutorialNotzzCommentViewHolder extends RecyclerView.ViewHolder{

    private final String tag = "NotzzCommentViewHolder";

    /**
     * Checked by type in onLongClick. Only a TutorialCommentAdapter or a CommentReplyAdapter leads
     * to a reaction; any other type makes the long-press return false.
     */
    public RecyclerView.Adapter adapter;
    private View itemView;
    /**
     * Read once when the holder is built. bindComment uses it to mask blocked authors, and
     * onLongClick uses it to choose the unblock dialog over the options menu.
     */
    public Set<Long> blockedUserIds = SysApplication.getInstance().hideFansViewModel.getHiddenFans();

    public Context context;

    @BindView(R.id.comment_layout)     public View commentLayout;
    @BindView(R.id.comment_icon)       public ImageView iconImageView;
    @BindView(R.id.sub_icon)           View subIconView;
    @BindView(R.id.comment_message)    TextView messageTextView;
    @BindView(R.id.comment_articon)    ImageView articonImageView;
    @BindView(R.id.comment_reply)      public TextView replyButton;
    @BindView(R.id.comment_time)       TextView timeTextView;
    @BindView(R.id.debug_id)           TextView debugId;
    @BindView(R.id.comment_translate)  public TextView translateTextView;
    @BindView(R.id.pbTranslate)  public ProgressBar pbTranslate;
    @BindView(R.id.comment_delete_layout) public LinearLayout deleteLayout;
    @BindView(R.id.comment_block_layout) public LinearLayout blockLayout;
    @BindView(R.id.superstar_rank)  public  TextView rankTextView;
    @BindView(R.id.superstar_layout)  public  View superstarLayout;
    @BindView(R.id.superstar_count)   public TextView superstarCount;
    @BindView(R.id.vBoostOptionLayout)   public LinearLayout superStarOptionLayout;

    @BindView(R.id.comment_reply_layout)    View replyLayout;
    @BindView(R.id.comment_reply_message)   TextView replyMessageTextView;
    @BindView(R.id.comment_reply_articon)   ImageView replyArticonImageView;
    @BindView(R.id.comment_reply_more)      TextView replyMoreTextView;

    /**
     * Image options from the application, one set for sticker images and one for avatars, reused
     * on every bind.
     */
    private DisplayImageOptions articonOptions = SysApplication.getInstance().getNormalImageOptions();
    private DisplayImageOptions iconOptions = SysApplication.getInstance().getAvatarImageOptions();


    public TutorialNotzzCommentViewHolder(RecyclerView.Adapter adapter, View rootView) {
        super(rootView);
        // Must run before any annotated field is used, because those views stay null until the
        // binding fills them.
        ButterKnife.bind(this, rootView);

        context = rootView.getContext();
        this.adapter = adapter;
        this.itemView = rootView;

        // A plain tap on the row closes any inline delete/block options that a long-press opened.
        commentLayout.setOnClickListener(v -> hideOptions(v));

        final String reply = context.getString(R.string.reply);
        // right-to-left layouts wrap the separator in bidi isolate marks
        String message = (SysApplication.getInstance().isRtl() ? "\u2067．\u2069" : "．") + reply;
        replyButton.setText(message);
        // The boost option layout starts hidden, and bindComment hides it again on every bind.
        superStarOptionLayout.setVisibility(View.GONE);
        OfficialImages.Loader loader = OfficialImages.instance;
        String artistName = loader.getArtistName(context);
        TextView textView = (TextView) rootView.findViewById(R.id.tvBoostOptionMessage);
        // One specific artist name gets a message addressed to everyone. Any other name is
        // formatted into the boost_message string.
        if ("Bob Marley".equals(artistName)) {
            textView.setText(context.getString(R.string.boost_message_everyone));
        } else {
            textView.setText(String.format(context.getString(R.string.boost_message), artistName));
        }
        ImageView imageView = (ImageView) rootView.findViewById(R.id.comment_reply_icon);
        OfficialImages.Loader.displayImageRounded(context, imageView);
    }

    /**
     * Has the same effect as hideOptions(); this overload takes the clicked view so it fits the
     * click-listener lambda.
     */
    private void hideOptions(View v) {
            deleteLayout.setVisibility(View.GONE);
            blockLayout.setVisibility(View.INVISIBLE);
    }

    private void hideOptions(){
        deleteLayout.setVisibility( View.GONE);
        blockLayout.setVisibility(View.INVISIBLE);
    }
    /**
     * Delete is always shown. Block is shown only when isBlock is true; otherwise it is INVISIBLE
     * rather than GONE, so it keeps its space in the layout.
     */
    private void showOptions(boolean isBlock){
        deleteLayout.setVisibility( View.VISIBLE);
        blockLayout.setVisibility(isBlock?View.VISIBLE:View.INVISIBLE);
    }

    private void setSubIconVisible(boolean flag) {
        subIconView.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * isReply picks the main-row or the reply-row sticker view. A sticker id is resolved to a URL
     * and loaded; without one the view is hidden. The click listener is cleared in all four cases,
     * so a reused holder keeps no old handler.
     */
    private void bindArticon(boolean isArticon, String articon,boolean isReply) {
        if (isArticon) {
            if (isReply){
                ImageLoader.getInstance().displayImage(StickerAssetUtil.resolveStickerImageUrl(articon), replyArticonImageView, articonOptions);
                replyArticonImageView.setVisibility(View.VISIBLE);
                replyArticonImageView.setOnClickListener(null);
            }else{
                ImageLoader.getInstance().displayImage(StickerAssetUtil.resolveStickerImageUrl(articon), articonImageView, articonOptions);
                articonImageView.setVisibility(View.VISIBLE);
                articonImageView.setOnClickListener(null);
            }
        } else {
            if (isReply){
                replyArticonImageView.setVisibility(View.GONE);
                replyArticonImageView.setOnClickListener(null);
            }else{
                articonImageView.setVisibility(View.GONE);
                articonImageView.setOnClickListener(null);
            }
        }
    }

    /**
     * Order matters here: the options and the debug id are reset before the early returns, so a
     * reused holder never keeps them from an earlier item. With a null author, only the time and
     * the debug id change. A blocked author gets a fixed marker after the name, no sticker and no
     * translate button. A null context stops after the avatar and sub icon.
     */
    public final void bindComment(long commentId, FeedStarUser author, boolean isStarReplyFeed, FeedMessageContext context, DateTime feedCommentCreateAt, EditText editText) {
        deleteLayout.setVisibility(View.GONE);
        blockLayout.setVisibility(View.INVISIBLE);
        superStarOptionLayout.setVisibility(View.GONE);

        // Example: id 105 in the test environment on a left-to-right layout shows "．105"; id 0, or
        // any id outside the test environment, hides the view.
        if (commentId > 0 && SysApplication.getInstance().isTestEnvironment()) {
            String text = (SysApplication.getInstance().isRtl() ? "\u2067．\u2069" : "．") + commentId;
            debugId.setText(text);
            debugId.setVisibility(View.VISIBLE);
        } else {
            debugId.setVisibility(View.GONE);
        }

        // A null creation time leaves the time label empty instead of formatting a relative time.
        timeTextView.setText(feedCommentCreateAt == null ? "" : TextFormatUtils.formatTimeAgo(System.currentTimeMillis(), feedCommentCreateAt.getMillis()));

        if (author == null) {
            return;
        }

        boolean isArtist = author.getArtist();
        long userId = author.getUserId();
        String authorDisplayName = author.getDisplayName();

        // The avatar, and later the display name, are resolved as the artist's only when this is a
        // star-reply feed and the author is an artist.
        ImageLoader.getInstance().displayImage(FeedUtil.resolveAvatarUrl(isStarReplyFeed && isArtist, userId, author.getPortraitUrl()), iconImageView, iconOptions);
        setSubIconVisible(FeedUtil.canSeeFanFeed(author.getSuperFan(), userId));
        if (blockedUserIds.contains(userId)) {
            messageTextView.setText(FeedUtil.buildFormattedText(authorDisplayName, "\ud83d\udeab"));
            bindArticon(false, null,false);
            translateTextView.setVisibility(View.GONE);
            return;
        }

        if (context == null) {
            return;
        }

        Map<String, Object> macroArguments = context.getMacroArguments();
        String stickerId = FeedUtil.getStickerValue(macroArguments);

        // A valid sticker id in the macro arguments turns the message into a sticker: the name
        // alone, the image shown, and no translate button.
        if (StickerAssetUtil.isValidImageSource(stickerId)) {
            authorDisplayName = FeedUtil.resolveDisplayName(isStarReplyFeed && isArtist, userId, authorDisplayName);
            messageTextView.setText(FeedUtil.buildFormattedText(authorDisplayName, ""));
            bindArticon(true, stickerId,false);
            translateTextView.setVisibility(View.GONE);
        } else {
            // Uses the translated text when the context's toggle is on, so after a translation
            // this same bind path shows it.
            String message = context.getTranslationToggle() ? context.getTranslatedMessage() : context.getMessage();
            authorDisplayName = FeedUtil.resolveDisplayName(isStarReplyFeed && isArtist, userId, authorDisplayName);
            // The EditText and the macro arguments are passed to buildMessageWithListener.
            // ClickableLinkMovement is set so that clickable spans in the message respond to taps.
            messageTextView.setText(F2FUtil.getInstance().buildMessageWithListener(authorDisplayName, message, macroArguments, editText, null));
            messageTextView.setMovementMethod(ClickableLinkMovement.getInstance());
            bindArticon(false, null,false);
            // Whether the translate button shows depends on the user platform's check of the
            // author id, the artist flag, the locale and the FEED_COMMENT type.
            translateTextView.setVisibility(SysApplication.getInstance().getUserPlatform().shouldTranslate(userId, isArtist, context.getLocale(), FeedTranslator.TranslateType.FEED_COMMENT) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows at most one reply: the first one whose author is an artist. It is labelled with the
     * artist name from OfficialImages rather than the author's own name. Each reply examined must
     * have an author, and the matched reply must have a context. A null list, an empty list or a
     * list with no artist reply hides the reply layout.
     */
    public final void bindReplies(List<FeedReply> replies, EditText editText) {
        boolean hasReply = false;
        if (replies != null) {
            for (int i = 0; i < replies.size(); i++) {
                FeedReply feedReply = replies.get(i);
                FeedMessageContext context = feedReply.getContext();

                if (feedReply.getAuthor().getArtist()) {
                    Map<String, Object> macroArguments = context.getMacroArguments();
                    String stickerId = FeedUtil.getStickerValue(macroArguments);

                    if (StickerAssetUtil.isValidImageSource(stickerId)) {
                        replyMessageTextView.setText(FeedUtil.buildFormattedText(OfficialImages.Loader.getArtistName(this.context), ""));
                        bindArticon(true, stickerId,true);
                    } else {
                        String message = context.getTranslationToggle() ? context.getTranslatedMessage() : context.getMessage();
                        replyMessageTextView.setText(F2FUtil.getInstance().buildMessageWithListener(OfficialImages.Loader.getArtistName(this.context), message, macroArguments, editText, null));
                        replyMessageTextView.setMovementMethod(ClickableLinkMovement.getInstance());
                        bindArticon(false, null,true);
                    }
                    hasReply = true;
                    // Stops at the first artist reply, so later artist replies are never shown.
                    break;
                }
            }
        }

        replyLayout.setVisibility(hasReply ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: 3 formats the comment_reply_more string with "3" and shows it; 0 or a negative
     * count hides it. The click listener is cleared either way.
     */
    public final void bindReplyMore(int remainingCount) {
        if (remainingCount > 0) {
            replyMoreTextView.setText(String.format(itemView.getResources().getString(R.string.comment_reply_more), String.valueOf(remainingCount)));
            replyMoreTextView.setVisibility(View.VISIBLE);
            replyMoreTextView.setOnClickListener(null);
        } else {
            replyMoreTextView.setVisibility(View.GONE);
            replyMoreTextView.setOnClickListener(null);
        }
    }

    /**
     * All seven listed views route here, so a long-press anywhere on the main row runs the same
     * logic. Returning true consumes the press; false lets it pass on.
     */
    @OnLongClick(value = {R.id.comment_layout, R.id.comment_message, R.id.comment_articon, R.id.comment_icon, R.id.comment_reply, R.id.comment_time, R.id.comment_reply_more})
    public boolean onLongClick() {
        int pos = getAdapterPosition();

        // getAdapterPosition is negative when the holder is not tied to a current adapter
        // position, such as while it is being removed, so the press is ignored.
        if (pos < 0) {
            return false;
        }

        if (adapter instanceof TutorialCommentAdapter) {
            TutorialCommentAdapter commentAdapter = (TutorialCommentAdapter) adapter;
            Object data = commentAdapter.getItemAt(pos);
            long commenterId;
            long commentId;
            long postId;
            boolean isStarUser;
            // A SuperStarBean takes its comment id from its last comment and is never treated as a
            // star user.
            if (data instanceof SuperStarBean) {
                SuperStarBean superStarBean = (SuperStarBean) data;
                commenterId = superStarBean.userId;
                commentId = superStarBean.lastComment.getCommentId();
                postId = superStarBean.postId;
                isStarUser = false;
            } else if (data instanceof FeedComment) {
                FeedComment feedComment = (FeedComment) data;
                commentId = feedComment.getCommentId();
                postId = feedComment.getPostId();
                FeedStarUser author = feedComment.getAuthor();
                if (author != null) {
                    commenterId = author.getUserId();
                    isStarUser = author.getArtist();
                } else {
                    // Without an author, the commenter id is 0 and the commenter counts as a
                    // non-star user.
                    commenterId = 0;
                    isStarUser = false;
                }
            } else {
                return false;
            }
            // Items without a positive comment id get no menu at all.
            if (commentId <= 0) {
                return false;
            }
            boolean artist = SysApplication.getInstance().isArtistLoggedIn();
            // The comment's owner and a logged-in artist get the inline options. Example: an
            // artist logged in on commenter 7's comment gets delete and block; on the artist's own
            // comment, initiative is true, so only delete shows.
            boolean initiative = (SysApplication.userId == commenterId);
            boolean sendMsg = initiative || artist;
            if (sendMsg) {
                // A second long-press while delete is visible closes the options instead.
                if (deleteLayout.getVisibility() == View.VISIBLE) {
                    hideOptions();
                } else {
                    // The adapter remembers which holder is showing options. Opening options here
                    // first closes them on that other row, so at most one row stays open.
                    if (commentAdapter.viewHolder != null) {
                        commentAdapter.viewHolder.hideOptions();
                    }

                    showOptions(!initiative && artist);
                    commentAdapter.viewHolder = this;
                }
            } else if (!isStarUser){
                if (blockedUserIds.contains(commenterId)) {
                    unblockUser(commenterId);
                } else {
                    showMoreOptions(postId, commentId, commenterId,"CommentThreadSheetTap");
                }
            }
        } else if (adapter instanceof CommentReplyAdapter) {
            CommentReplyAdapter commentReplyAdapter = (CommentReplyAdapter) adapter;
            Object data = commentReplyAdapter.getItem(pos);
            if (data instanceof FeedReply) {
                FeedReply feedReply = (FeedReply) data;
                FeedStarUser author = feedReply.getAuthor();
                long commenterId = 0;
                boolean isStarUser = false;
                if (author != null) {
                    commenterId = author.getUserId();
                    isStarUser = author.getArtist();
                }

                boolean artist = SysApplication.getInstance().isArtistLoggedIn();
                boolean initiative = (SysApplication.userId == commenterId);
                boolean sendMsg = initiative || artist;

                if (sendMsg) {
                    if (deleteLayout.getVisibility() == View.VISIBLE) {
                        hideOptions();
                    } else {
                        // In the reply list, the adapter's clearHolder runs before this row shows
                        // its options.
                        commentReplyAdapter.clearHolder();
                        showOptions(!initiative && artist);
                        commentReplyAdapter.currentHolder = null;
                    }
                } else if (!isStarUser){
                    long postId = feedReply.getPostId();
                    long commentId = feedReply.getCommentId();
                    if (blockedUserIds.contains(commenterId)) {
                        unblockUser(commenterId);
                    } else {
                        showMoreOptions(postId, commentId, commenterId,"ReplySheetTap");
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Appends the label and its resource id at the same index, so the dialog's selected position
     * maps back to the option type.
     */
    private void addMenuItem(List<Integer> typeList, List<String> menuList, int type) {
        menuList.add(context.getString(type));
        typeList.add(type);
    }

    /**
     * Builds a two-item dialog, block then report, and acts on the resource id stored at the
     * chosen index. Block asks for confirmation and hides the fan only on the right button. Report
     * opens the report dialog with the event params and fromPage. The dialog closes after either
     * choice, and also on a touch outside it.
     */
    private void showMoreOptions(final long postId, final long commentId, final long commentUserId,String fromPage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final List<Integer> optionTypeList = new ArrayList<>();
        List<String> optionList = new ArrayList<>();

        addMenuItem(optionTypeList, optionList, R.string.UserBlockText);
        addMenuItem(optionTypeList, optionList, R.string.Comment_Report_Text);

        CharSequence[] cs = optionList.toArray(new CharSequence[optionList.size()]);
        builder.setTitle(R.string.MoreOption).setItems(cs, (dialog, which) -> {
            String message = "item: " + optionList.get(which);

            // The post, comment and user ids travel with the event params; the report path adds
            // the option name.
            EventParams params = new EventParams().setPostId(postId).setCommentId(commentId).setUserId(commentUserId);
            switch (optionTypeList.get(which)) {
                case R.string.UserBlockText: {
                    final String warnText = context.getString(R.string.UserBlockDBText);
                    DialogUtil.showTwoButtonDialogDefault(context, null, warnText, context.getString(R.string.cancel),
                            context.getString(R.string.UserBlockText), new DialogUtil.TwoButtonListener() {
                                @Override
                                public void onRightClick() {
                                    SysApplication.getInstance().hideFansViewModel.hideFan(commentUserId);
                                }

                                @Override
                                public void onLeftClick() {

                                }
                            });
                    break;
                }
                case R.string.Comment_Report_Text: {
                    DialogUtil.showReportDialog(context, fromPage, params.setOptionName("report"));
                    break;
                }
            }

            dialog.dismiss();
        });

        AlertDialog optionDialog = builder.create();
        optionDialog.setCanceledOnTouchOutside(true);
        DialogUtil.showDialogSafely(optionDialog);
    }

    /**
     * Asks for confirmation and unhides the user only on the right button; the cancel button does
     * nothing.
     */
    private void unblockUser(final long commentUserId) {
        final String warnText = context.getString(R.string.UserUnBlockDBText);

        DialogUtil.showTwoButtonDialogDefault(context, null, warnText, context.getString(R.string.cancel),
                context.getString(R.string.UserUnBlockText), new DialogUtil.TwoButtonListener() {
                    @Override
                    public void onRightClick() {
                        SysApplication.getInstance().hideFansViewModel.unhideFan(commentUserId);
                    }

                    @Override
                    public void onLeftClick() {

                    }
                });
    }
}
