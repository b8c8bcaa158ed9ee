/*
 * Binds one fan-feed post row in a RecyclerView and handles taps on it. A row has the author
 * header, the caption with optional translation, the top three star-giving fans, the top three
 * comments, share controls and media views. The adapter held in listener supplies the post for the
 * current adapter position, the owning fragment for login callbacks, and selectPost(), which is
 * called after a hide, report or delete succeeds. Actions that need a signed-in user either run at
 * once or are stored on the fragment as a login callback before login is requested. Translation
 * state lives inside the content's article JSON, so a toggle persists when the same content object
 * is bound again. A boost request leaves through the event bus and carries this holder.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import quarador.android.a637.R;

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.fanfeed.model.FanFeedContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.FeedEvent;
import mobi.quarador.music.standard.mainView.adapter.FanFeedAdapter;
import mobi.quarador.music.standard.util.UserPrefs;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedTranslator;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.StickerAssetUtil;
import mobi.quarador.music.standard.util.TextFormatUtils;
import mobi.quarador.music.standard.util.delay.DelayTask;
import mobi.quarador.music.standard.util.extendobject.ParamMap;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.video.VideoPlayerHolder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Also acts as the VideoPlayerHolder for this row, handing its video container, cover view and
 * progress overlay to the player code.
 */
public class FanFeedHolder extends RecyclerView.ViewHolder implements VideoPlayerHolder {
    public android.view.View rootView;
    @BindView(R.id.video_layout)
    public AspectRatioFrameLayout videoLayout;
    @BindView(R.id.video_thumbnail)
    public SimpleDraweeView ivVideoThumbnail;
    @BindView(R.id.ivVideoPlay)
    public ImageView ivVideoPlay;
    @BindView(R.id.video_progress_bar)
    public ProgressBar pbVideo;
    @BindView(R.id.image_group_view)
    public RelativeLayout vImageGroup;
    @BindView(R.id.image_main_view)
    public SimpleDraweeView ivMainImage;
    @BindView(R.id.image_shining_star_image)
    ImageView ivImageShiningStar;
    @BindView(R.id.image_progress_bar)
    public ProgressBar pbImage;
    @BindView(R.id.video_shining_star_image)
    ImageView ivVideoShiningStar;
    @BindView(R.id.video_group_view)
    public RelativeLayout vVideoGroup;
    @BindView(R.id.notzz_comment_count)
    public TextView tvCommentCount;
    @BindView(R.id.notzz_share_time)
    public TextView tvPostTime;
    @BindView(R.id.notzz_like_count)
    public TextView tvStarCount;
    @BindView(R.id.ivSubscribeBadge)
    public ImageView ivSubscribeBadge;
    /**
     * Owning adapter: getPost() resolves the tapped row, fragment receives login callbacks, and
     * selectPost() is called after a successful hide, report or delete.
     */
    FanFeedAdapter listener;
    @BindView(R.id.my_icon)
    ImageView ivMyAvatar;
    @BindView(R.id.notzz_id)
    TextView tvId;
    @BindView(R.id.tvPostType)
    TextView tvPostType;
    @BindView(R.id.fan_layout_1)
    View vFan1;
    @BindView(R.id.fan_layout_2)
    View vFan2;
    @BindView(R.id.fan_layout_3)
    View vFan3;
    @BindView(R.id.see_more_fans_button)
    ImageView ivSeeStarBoard;
    @BindView(R.id.load_fans_progress)
    AVLoadingIndicatorView pbLoadStarBoard;
    @BindView(R.id.my_star_count)
    TextView tvMyStar;
    @BindView(R.id.my_sub_icon)
    ImageView ivMyBadge;
    @BindView(R.id.fan_icon_1)
    ImageView ivFanAvatar1;
    @BindView(R.id.fan_star_count_1)
    TextView tvFanStar1;
    @BindView(R.id.fan_icon_2)
    ImageView ivFanAvatar2;
    @BindView(R.id.fan_star_count_2)
    TextView tvFanStar2;
    @BindView(R.id.fan_icon_3)
    ImageView ivFanAvatar3;
    @BindView(R.id.fan_star_count_3)
    TextView tvFanStar3;
    @BindView(R.id.sub_icon_1)
    ImageView ivFanBadge1;
    @BindView(R.id.sub_icon_2)
    ImageView ivFanBadge2;
    @BindView(R.id.sub_icon_3)
    ImageView ivFanBadge3;
    @BindView(R.id.caption)
    TextView tvArticle;
    @BindView(R.id.notzz_like_layout)
    View vLikeLayout;
    @BindView(R.id.my_star_layout)
    View vMyLayout;
    @BindView(R.id.notzz_like_image)
    ImageView ivStar;
    @BindView(R.id.feed_share_social_image)
    ImageView ivShare;
    @BindView(R.id.artist_repost_image)
    ImageView ivRepostButton;
    @BindView(R.id.more_image)
    ImageView ivMoreButton;
    @BindView(R.id.tvAuthorName)
    TextView tvAuthorName;
    @BindView(R.id.notzz_artist_icon)
    public ImageView ivAuthorAvatar;
    @BindView(R.id.tvTranslate)
    TextView tvTranslate;
    @BindView(R.id.pbTranslate)
    ProgressBar pbTranslate;
    @BindView(R.id.image_lock_layout)
    View vImageLock;
    @BindView(R.id.tvViewComments)
    TextView tvViewComments;
    @BindView(R.id.notzz_comment_articon_1)
    ImageView ivSticker1;
    @BindView(R.id.notzz_comment_articon_2)
    ImageView ivSticker2;
    @BindView(R.id.notzz_comment_articon_3)
    ImageView ivSticker3;
    @BindView(R.id.notzz_comment_1)
    TextView tvComment1;
    @BindView(R.id.notzz_comment_2)
    TextView tvComment2;
    @BindView(R.id.notzz_comment_3)
    TextView tvComment3;
    public DisplayImageOptions displayOptions = SysApplication.getInstance().getAvatarImageOptions();
    private DisplayImageOptions photoOptions = SysApplication.getInstance().getNormalImageOptions();
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Post id of a first media tap still inside its 250 ms window; 0 means no tap is pending.
     */
    private long pendingTapPostId;
    /**
     * Ids of hidden fans, fetched once in the constructor; bindComment masks any comment whose
     * author's profile id is in this set.
     */
    private Set<Long> blockedUserIds;
    /**
     * Context of the item view; PostImageListener also reads it to open the comment screen.
     */
    Context context;

    public FanFeedHolder(FanFeedAdapter fanFeedAdapter, android.view.View itemView) {
        super(itemView);
        blockedUserIds = SysApplication.getInstance().hideFansViewModel.getHiddenFans();

        // Binding must run before any @BindView field is touched, including the rotation just
        // below.
        ButterKnife.bind(this, itemView);
        if (SysApplication.getInstance().isRtl()) {
            // In right-to-left layouts the see-more arrow is turned half a circle so it points the
            // other way.
            ivSeeStarBoard.setRotation(180.0F);
        }
        listener = fanFeedAdapter;
        rootView = itemView;
        context = itemView.getContext();
        // Shows the current user's avatar as soon as the holder is built; updateMyAvatar reloads
        // it whenever the star count is refreshed.
        imageLoader.displayImage(SysApplication.getInstance().getMyIcon(), ivMyAvatar, displayOptions);

        // When remote config hides other fans' star numbers, the star icons and counts of all
        // three fan slots are hidden for the life of this holder. bindFan still writes the counts,
        // but it only toggles the slot layout, so these stay GONE.
        if (RemoteConfigHolder.config.feed.isHideOtherFansSuperstarNumber) {
            itemView.findViewById(R.id.star_1).setVisibility(android.view.View.GONE);
            itemView.findViewById(R.id.star_2).setVisibility(android.view.View.GONE);
            itemView.findViewById(R.id.star_3).setVisibility(android.view.View.GONE);
            tvFanStar1.setVisibility(android.view.View.GONE);
            tvFanStar2.setVisibility(android.view.View.GONE);
            tvFanStar3.setVisibility(android.view.View.GONE);
        }
    }

    public final void bindPostHeader(FanFeedBean post) {
        // Post id and type labels are only filled and shown in a test environment; elsewhere this
        // method changes nothing.
        if (SysApplication.getInstance().isTestEnvironment()) {
            tvId.setText(String.valueOf(post.postId));
            tvId.setVisibility(android.view.View.VISIBLE);
            tvPostType.setText(post.getTypeName());
            tvPostType.setVisibility(android.view.View.VISIBLE);
            final String videoUrl = post.getVideoUrl();
            if (!TextUtils.isEmpty(videoUrl)) {
                // The type label becomes tappable only for posts with a video URL, and a tap shows
                // that URL in a long toast.
                tvPostType.setOnClickListener(view -> showToast(videoUrl, view));
            }
        }
    }

    private static void showToast(String videoUrl, android.view.View v) {
        ToastUtil.makeToast(SysApplication.getInstance(), videoUrl, Toast.LENGTH_LONG).show();
    }

    @Override
    public final AspectRatioFrameLayout getVideoContainer() {
        return videoLayout;
    }

    @Override
    public final SimpleDraweeView getCoverView() {
        return ivVideoThumbnail;
    }

    @Override
    public final ProgressBar getOverlayView() {
        return pbVideo;
    }

    private void updateMyAvatar(String url) {
        imageLoader.displayImage(url, ivMyAvatar, displayOptions);
        // The badge follows the app's current subscription state, not anything in the post.
        ivMyBadge.setVisibility(SysApplication.getInstance().isSubscribed() ? View.VISIBLE : View.GONE);
    }

    public final void setMyStarCount(int starCount) {
        // Negative counts are clamped, so -3 shows as a zero count with the unfilled star icon;
        // any positive count gets the filled star.
        if (starCount < 0) starCount = 0;
        tvMyStar.setText(TextFormatUtils.formatCount(starCount));
        ivStar.setImageResource(starCount > 0 ? R.drawable.superstar : R.drawable.notzz_unlike);
    }

    /**
     * Reloads the user's icon and subscription badge before the count, so both are current
     * whenever the number changes.
     */
    public final void refreshStarCount(final int starCount) {
        String url = SysApplication.getInstance().getMyIcon();
        updateMyAvatar(url);
        setMyStarCount(starCount);
    }

    public final void bindFanAvatars(final List<SuperStarBean> fans) {
        int count = fans == null ? 0 : fans.size();
        // A null list means the star board is still loading: the spinner shows and every slot is
        // hidden. An empty list hides both the spinner and the see-more arrow.
        pbLoadStarBoard.setVisibility(fans == null ? android.view.View.VISIBLE : android.view.View.GONE);
        ivSeeStarBoard.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // Slots fill in order. With two fans, slots 1 and 2 show and slot 3 is hidden by bindFan's
        // null branch.
        bindFan(vFan1, ivFanAvatar1, ivFanBadge1, tvFanStar1, count > 0 ? fans.get(0) : null);
        bindFan(vFan2, ivFanAvatar2, ivFanBadge2, tvFanStar2, count > 1 ? fans.get(1) : null);
        bindFan(vFan3, ivFanAvatar3, ivFanBadge3, tvFanStar3, count > 2 ? fans.get(2) : null);
    }

    public final void bindComments(final List<FanFeedComment> comments) {

        // A leading comment with id 0 is removed from the caller's own list, not a copy. For ids
        // [0, 5, 7, 9], the row shows 5, 7 and 9.
        if (comments != null && comments.size() > 0
                && comments.get(0).getCommentId() == 0L)
            comments.remove(0);

        int size = comments != null ? comments.size() : 0;

        bindComment(tvComment1, ivSticker1, size > 0 ? comments.get(0) : null);
        bindComment(tvComment2, ivSticker2, size > 1 ? comments.get(1) : null);
        bindComment(tvComment3, ivSticker3, size > 2 ? comments.get(2) : null);
    }

    private void bindComment(TextView textView, ImageView imageView, FanFeedComment comment) {
        // A missing comment, or one without a user, hides both the text and the sticker view of
        // that slot.
        if (comment == null || comment.getUser() == null) {
            textView.setVisibility(android.view.View.GONE);
            imageView.setVisibility(android.view.View.GONE);
        } else if (blockedUserIds.contains(comment.getUser().getMemberAppProfileId())) {
            imageView.setVisibility(android.view.View.GONE);
            textView.setText(FeedUtil.buildFormattedText(comment.getUser().getDisplayName(), "\uD83D\uDEAB"));
            textView.setVisibility(android.view.View.VISIBLE);
        } else {
            // The name is resolved from the artist flag, profile id and display name before it is
            // rendered.
            String userName = FeedUtil.resolveDisplayName(comment.getUser().getIsArtist(), comment.getUser().getMemberAppProfileId(), comment.getUser().getDisplayName());
            FanFeedContent content = comment.getContent();
            switch (content.getType()) {
                // Type 0 renders the article after the name and hides the sticker view.
                case 0:
                    imageView.setVisibility(android.view.View.GONE);
                    textView.setText(F2FUtil.getInstance().buildTextWithInput(userName, content.getArticle(), (EditText) null));
                    break;
                case 4:
                    // Sticker comment: the sticker image comes from the metadata
                    textView.setText(FeedUtil.buildFormattedText(userName, null));
                    // If the metadata fails to parse, the name line still shows and the sticker
                    // view is hidden.
                    try {
                        // The metadata's photo field is passed through resolveStickerImageUrl to
                        // get the URL that is loaded.
                        JSONObject jsonObject = new JSONObject(content.getMetadata());
                        String photoUrl = StickerAssetUtil.resolveStickerImageUrl(jsonObject.optString("photo"));
                        imageLoader.displayImage(photoUrl, imageView, photoOptions);
                        imageView.setVisibility(android.view.View.VISIBLE);
                    } catch (Exception e) {
                        new StringBuilder("setComment - JSONException: ").append(e);
                        imageView.setVisibility(android.view.View.GONE);
                    }
                    break;
                default:
                    break;
            }
            // The text line becomes visible for every comment that reaches this branch, whatever
            // its content type.
            textView.setVisibility(android.view.View.VISIBLE);
        }
    }

    private void bindFan(View view, ImageView imageView, ImageView badgeView, TextView starText, SuperStarBean fan) {
        if (fan == null) {
            view.setVisibility(android.view.View.GONE);
        } else {
            final String userIcon = fan.getUserIcon();
            // For the signed-in user's own entry, the app's own icon is used instead of the
            // server's. The id must also be positive to count as a match.
            String url = fan.userId > 0L
                    && fan.userId == SysApplication.userId ? SysApplication.getInstance().getMyIcon() : userIcon;
            imageLoader.displayImage(url, imageView, displayOptions);
            starText.setText(TextFormatUtils.formatCount(fan.starCount));
            // The badge shows only when FeedUtil.canSeeFanFeed accepts the fan's super-fan flag
            // and user id.
            badgeView.setVisibility(FeedUtil.canSeeFanFeed(fan.isSuperFan, fan.userId) ? View.VISIBLE : View.GONE);
            view.setVisibility(android.view.View.VISIBLE);
        }
    }

    public final void bindPostBody(FanFeedBean post) {
        // The translate spinner is reset first, since a recycled holder may still show it from an
        // earlier post.
        pbTranslate.setVisibility(android.view.View.GONE);
        final FanFeedContent content = post.content;
        final String userName = post.userName;
        tvAuthorName.setText(userName);
        final long postId = post.postId;

        new StringBuilder().append(postId).append(", content: ").append(content);
        // Null content is treated the same as an empty article.
        String article = content != null ? content.getArticle() : "";
        // An empty string, the literal [] and the exact literal [{"t":0,"w":""}] all count as no
        // caption, so only the author name is shown.
        if (content == null || TextUtils.isEmpty(article)
                || article.equals("[]") || article.equals("[{\"t\":0,\"w\":\"\"}]")) {
            tvArticle.setText(FeedUtil.buildFormattedText(userName, ""));
            tvTranslate.setVisibility(android.view.View.GONE);
            // Without a translate button, the view-comments link appears only when the post has
            // top comments.
            tvViewComments.setVisibility(post.getTopComments().size() > 0 ? View.VISIBLE : View.GONE);
        } else {
            FeedTranslator userPlatform = SysApplication.getInstance().getUserPlatform();
            String locale = content.getLocale();
            // Translation is offered when the translator accepts this author and locale for fan
            // posts. One fixed single-character article literal is excluded.
            if (userPlatform.shouldTranslate(post.userId, false, locale, FeedTranslator.TranslateType.FANFEED_POST)
                    && !article.equals("[{\"t\":0,\"w\":\"\u2B50\"}]")) {
                tvViewComments.setVisibility(android.view.View.GONE);
                // An article in JSON object form is a macro message that already carries its translation
                if (article.startsWith("{") && article.endsWith("}")) {
                    showMacroMessage(content, userName);
                    tvTranslate.setVisibility(android.view.View.VISIBLE);
                    // Macro messages already hold both texts, so taps only flip the toggle locally
                    // and send no request.
                    tvTranslate.setOnClickListener(v -> this.onTranslateTap(postId, content, userName, v));
                } else {
                    tvArticle.setText(F2FUtil.getInstance().buildText(userName, article));
                    tvTranslate.setText(R.string.TranslationTap);
                    tvTranslate.setVisibility(android.view.View.VISIBLE);
                    // Plain text has no translation yet, so the first tap fetches one from the
                    // server.
                    tvTranslate.setOnClickListener(v -> this.requestTranslation(post, content, postId, userName, v));
                }
            } else {
                tvArticle.setText(F2FUtil.getInstance().buildText(userName, article));
                tvTranslate.setVisibility(android.view.View.GONE);
                tvViewComments.setVisibility(post.getTopComments().size() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void onTranslateTap(long postId, FanFeedContent content, String userName, android.view.View v) {
        switchTranslation(postId, content, userName);
    }

    /**
     * Swaps the button for a spinner while the request runs. restoreTranslateButton swaps them
     * back on both success and failure.
     */
    private void requestTranslation(FanFeedBean post, FanFeedContent content, final long postId, final String userName, android.view.View v) {
        tvTranslate.setVisibility(android.view.View.GONE);
        pbTranslate.setVisibility(android.view.View.VISIBLE);
        EscapeXApi.translatePost(post.postId, new ApiCallback() {
            @Override
            public final void onSuccess(Object obj) {
                // Only a JSONObject result is used; it replaces the article. org.json's optBoolean
                // reads a missing translationToggle as false, so switchTranslation flips it to
                // true and shows translatedMessage. A non-JSON result leaves the article
                // unchanged, and the next tap sends the request again.
                if (obj instanceof JSONObject) {
                    final String article = obj.toString();
                    content.setArticle(article);
                    switchTranslation(postId, content, userName);
                    // After the first successful fetch, later taps toggle locally instead of
                    // requesting again.
                    tvTranslate.setOnClickListener(v -> onTranslateTap(postId, content, userName, v));
                }
                restoreTranslateButton();
            }

            private void onTranslateTap(long postId, FanFeedContent content, String userName, android.view.View v) {
                switchTranslation(postId, content, userName);
            }

            @Override
            public final void onFailure(Object obj) {
                restoreTranslateButton();
            }

            private void restoreTranslateButton() {
                tvTranslate.setVisibility(android.view.View.VISIBLE);
                pbTranslate.setVisibility(android.view.View.GONE);
            }
        });
    }

    /**
     * Flips translationToggle inside the stored article JSON and writes the result back into
     * content, so a later bindPostBody of the same content shows the same side. The logged status
     * is the side shown before the flip, e.g. "Original" when switching to the translation. A
     * parse or put failure is only logged and the display stays as it was.
     */
    private void switchTranslation(long postId, FanFeedContent content, String userName) {
        try {
            JSONObject obj = new JSONObject(content.getArticle());
            boolean translationToggle = obj.optBoolean("translationToggle");
            SysApplication.getInstance().amplitudeClient.logEvent("FanPostTranslateTap", new
                            com.milevio.EventParams()
                            .setPostIdValue(postId)
                            .setStatus(translationToggle ? "Translation" : "Original")
                            .setLanguage(content.getLocale())
            );
            obj.put("translationToggle", !translationToggle);
            String article = obj.toString();
            content.setArticle(article);
            showMacroMessage(content, userName);
        } catch (Exception e) {
            Log.e("FanFeedHolder", "switchTranslate - JSONException: ", e);
        }
    }

    /**
     * Parses macroArguments (a JSON string) into a map with Gson and renders either message or
     * translatedMessage, depending on translationToggle. The button then offers the opposite
     * action: translated text gets the show-original label. Any failure is logged and leaves the
     * caption and button text as they were.
     */
    private void showMacroMessage(FanFeedContent content, final String userName) {
        int buttonTextId;
        try {
            JSONObject obj = new JSONObject(content.getArticle());
            Map macroArguments = (Map) (new Gson()).fromJson(obj.optString("macroArguments"), (new com.google.gson.reflect.TypeToken<HashMap<String, Object>>() {
            }).getType());
            boolean translationToggle = obj.optBoolean("translationToggle");
            if (translationToggle) {
                tvArticle.setText(F2FUtil.getInstance().buildMessage(userName, obj.optString("translatedMessage"), macroArguments));
                buttonTextId = R.string.OriginalTap;
            } else {
                tvArticle.setText(F2FUtil.getInstance().buildMessage(userName, obj.optString("message"), macroArguments));
                buttonTextId = R.string.TranslationTap;
            }
            tvTranslate.setText(buttonTextId);
        } catch (Exception e) {
            Log.e("FanFeedHolder", "showMacroMessage - JSONException: ", e);
        }
    }

    /**
     * Repost and share never show together. With repost allowed the share icon is hidden;
     * otherwise share shows only when a sharing link exists.
     */
    public final void updateShareButtons(boolean allowRepost, String sharingLink) {
        if (allowRepost) {
            ivRepostButton.setVisibility(android.view.View.VISIBLE);
            ivShare.setVisibility(android.view.View.GONE);
        } else {
            ivRepostButton.setVisibility(android.view.View.GONE);
            ivShare.setVisibility(!TextUtils.isEmpty(sharingLink) ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    /**
     * Adds to ids and items together so they stay index-aligned, letting the dialog's chosen index
     * map back to the action's string resource id.
     */
    private void addMenuItem(List<Integer> ids, List<String> items, int id) {
        items.add(context.getString(id));
        ids.add(id);
    }

    /**
     * Builds the menu from role and ownership. A sharing link adds Copy link first. Admins then
     * get Share (only with a link), Delete and Block; the post's author gets Delete; anyone else
     * gets Hide and Report. For example, a non-admin on another user's post with a link sees Copy,
     * Hide, Report, and choosing index 2 maps to the report id.
     */
    private void showPostMenu(FanFeedBean post) {
        List ids = new ArrayList();
        List items = new ArrayList();
        if (!TextUtils.isEmpty(post.getSharingLink())) {
            addMenuItem(ids, items, R.string.CopyPostLink);
        }
        if (UserPrefs.isAdmin(SysApplication.getInstance())) {
            if (!TextUtils.isEmpty(post.getSharingLink())) {
                addMenuItem(ids, items, R.string.PostActionMoreSharePost);
            }
            addMenuItem(ids, items, R.string.PostActionMoreDeletePost);
            addMenuItem(ids, items, R.string.PostActionMoreBlockThisUser);
        } else {
            if (post.userId == SysApplication.userId) {
                addMenuItem(ids, items, R.string.PostActionMoreDeletePost);
            } else {
                addMenuItem(ids, items, R.string.PostActionMoreHidePost);
                addMenuItem(ids, items, R.string.PostActionMoreReportPost);
            }
        }
        AlertDialog.Builder builder = (new AlertDialog.Builder(context)).setTitle(null).setItems((CharSequence[]) items.toArray(new CharSequence[items.size()]), (dialog, which) -> {
            new StringBuilder("item: ").append((String) items.get(which));
            com.milevio.EventParams eventParams = (new com.milevio.EventParams())
                    .setPostId(post.postId)
                    .setType(post.getContentType())
                    .setUserId(post.userId);
            // Actions are matched by the string resource id stored at the tapped index, not by
            // position, because the list's length and order depend on the user.
            switch ((Integer) ids.get(which)) {
                case R.string.CopyPostLink:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("copy"));
                    Object systemService = context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copy and its toast happen only when the system service really is a
                    // ClipboardManager.
                    if (systemService instanceof ClipboardManager) {
                        ClipboardManager clipboardManager = (ClipboardManager) systemService;
                        String label = "Copy link";
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(label, post.getSharingLink()));
                        ToastUtil.makeToastFromResource(context, R.string.CopyPostLinkToast, 0).show();
                    }
                    break;
                case R.string.PostActionMoreSharePost:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("share"));
                    FeedUtil.shareText(context, post.getSharingLink());
                    break;
                case R.string.PostActionMoreDeletePost:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("delete"));
                    confirmDeletePost(post);
                    break;
                case R.string.PostActionMoreHidePost:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("hide"));
                    DialogUtil.showTwoButtonDialogDefault(context, context.getString(R.string.HidePostDBTitle), context
                            .getString(R.string.HidePostDBBody), context
                            .getString(R.string.cancel), context
                            .getString(R.string.HidePostDBHide), new DialogUtil.TwoButtonListener() {

                        @Override
                        public final void onRightClick() {
                            // On success the post id is recorded as hidden app-wide and the
                            // adapter is told through selectPost; a failure only shows a toast.
                            ApiManager.getInstance().hidePost(post.postId, new ApiCallback() {

                                @Override
                                public final void onSuccess(Object obj) {
                                    SysApplication.getInstance().addFanFeedHideId(post.postId);
                                    FanFeedHolder.this.listener.selectPost(post);
                                }

                                @Override
                                public final void onFailure(Object obj) {
                                    ToastUtil.makeToastFromResource(FanFeedHolder.this.context, R.string.feed_block_notify, 0).show();
                                }
                            });
                        }

                        @Override
                        public final void onLeftClick() {
                        }
                    });
                    break;
                case R.string.PostActionMoreReportPost:
                    // Report hands the event name and params to the report dialog helper instead
                    // of logging the event here.
                    DialogUtil.showReportDialog(context, "FanPostMoreSheetTap", eventParams.setOptionName("report"));
                    break;
                case R.string.PostActionMoreBlockThisUser:
                    SysApplication.getInstance().amplitudeClient.logEvent("FanPostMoreSheetTap", eventParams.setOptionName("block"));
                    // The block option files a report on this post with the chosen localized
                    // reason text as the reason: the left button sends spam, the right button
                    // sends abusive.
                    String reasonSpam = context.getString(R.string.feed_block_spam);
                    String reasonAbusive = context.getString(R.string.feed_block_abusive);
                    DialogUtil.showTwoButtonDialog(context, context.getString(R.string.feed_block_message), reasonSpam, reasonAbusive, new DialogUtil.TwoButtonListener() {

                        @Override
                        public final void onLeftClick() {
                            ApiManager.getInstance().reportPost(post.postId, reasonSpam, new ApiCallback() {

                                @Override
                                public final void onSuccess(Object obj) {
                                    FanFeedHolder.this.listener.selectPost(post);
                                }

                                @Override
                                public final void onFailure(Object obj) {
                                    ToastUtil.makeToastFromResource(FanFeedHolder.this.context, R.string.feed_block_notify, 0).show();
                                }
                            });
                        }

                        @Override
                        public final void onRightClick() {
                            ApiManager.getInstance().reportPost(post.postId, reasonAbusive, new ApiCallback() {

                                @Override
                                public final void onSuccess(Object obj) {
                                    FanFeedHolder.this.listener.selectPost(post);
                                }

                                @Override
                                public final void onFailure(Object obj) {
                                    ToastUtil.makeToastFromResource(FanFeedHolder.this.context, R.string.feed_block_notify, 0).show();
                                }
                            });
                        }
                    });
                    break;
                default:
                    break;
            }
            // The menu closes after every choice, including an id that matches no case.
            dialog.dismiss();
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        DialogUtil.showDialogSafely(dialog);
    }

    /**
     * Only admins and the post's author get the confirmation; for anyone else this does nothing.
     * This is also the path taken by long-presses on the row and on the image.
     */
    final void confirmDeletePost(FanFeedBean post) {
        if (UserPrefs.isAdmin(SysApplication.getInstance()) || post.userId == SysApplication.userId) {
            DialogUtil.showTwoButtonDialogDefault(context, context.getString(R.string.DeletePostDBTitle), context.getString(R.string.DeletePostDBBody), context.getString(R.string.cancel), context.getString(R.string.DeletePostDBDelete), new DialogUtil.TwoButtonListener() {
                @Override
                public final void onLeftClick() {
                }

                @Override
                public final void onRightClick() {
                    // A successful delete calls selectPost, the same adapter hook used after hide
                    // and report; a failure only shows a toast.
                    ApiManager.getInstance().deletePost(post.postId, new ApiCallback() {
                        @Override
                        public final void onSuccess(Object obj) {
                            FanFeedHolder.this.listener.selectPost(post);
                        }

                        @Override
                        public final void onFailure(Object obj) {
                            ToastUtil.makeToastFromResource(FanFeedHolder.this.context, R.string.feed_block_notify, 0).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Landscape sizes get a fixed 200 dp height; portrait and square sizes get a height equal to
     * the screen width, and the width is never changed. For example, 1920x1080 gives 200 dp, while
     * 1080x1920 or 1000x1000 gives screenWidth.
     */
    public static void resizeThumbnail(SimpleDraweeView thumbnail, int width, int height) {
        ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();
        if (width > height) {
            layoutParams.height = SysApplication.getInstance().dpToPx(200);
        } else {
            layoutParams.height = SysApplication.getInstance().screenWidth;
        }

        thumbnail.setLayoutParams(layoutParams);
    }

    public final void bindLongClick(android.view.View itemView, FanFeedBean post) {
        itemView.setOnLongClickListener(v -> {
            // When signed out, the delete confirmation is stored as the fragment's login callback
            // before login is requested.
            if (SysApplication.isLogin) {
                confirmDeletePost(post);
            } else {
                listener.fragment.setLoginCallback(() -> deletePostNow(post));
                ActivityNavigator.requireLogin(context, ApiManager.LoginType2.TYPE_FANFEED, null);
            }
            // Returning true marks the long press as handled in both branches.
            return true;
        });
    }

    private void deletePostNow(FanFeedBean post) {
        confirmDeletePost(post);
    }

    @OnClick
    public void onClick(android.view.View v) {
        // The post is looked up by the adapter position at tap time; if no post is found there,
        // the tap is ignored.
        int position = getAdapterPosition();
        final FanFeedBean post = listener.getPost(position);
        if (post == null) return;
        final long postId = post.postId;
        switch (v.getId()) {
            case R.id.image_group_view:
            case R.id.video_layout:
            case R.id.video_thumbnail:
                // Image and video taps share the double-tap logic; isVideo only picks which star
                // overlay flashes.
                final boolean isVideo = v.getId() == R.id.video_layout || v.getId() == R.id.video_thumbnail;
                // A second tap on the same post within 250 ms stars it, a single tap opens it
                if (pendingTapPostId == postId) {
                    // Clearing the pending id here is what stops the delayed openPostAfterTap from
                    // also opening the post. For taps at 0 ms and 180 ms, the first sets the id,
                    // the second clears it and stars the post, and at 250 ms the check fails so
                    // nothing opens.
                    pendingTapPostId = 0L;
                    if (SysApplication.isLogin) showStarAndBoost(postId, isVideo);
                    else {
                        listener.fragment.setLoginCallback(() -> handleVideoTap(postId, isVideo));
                        ActivityNavigator.requireLogin(context, ApiManager.LoginType2.TYPE_FANFEED, null);
                    }
                } else {
                    pendingTapPostId = postId;
                    // If no second tap arrives within 250 ms, the delayed task still finds this id
                    // and opens the comment screen.
                    new DelayTask(() -> openPostAfterTap(postId, post)).execute(250);
                }
                break;
            case R.id.more_image:
                if (SysApplication.isLogin) showPostMenu(post);
                else {
                    listener.fragment.setLoginCallback(() -> showMoreMenu(post));
                    ActivityNavigator.requireLogin(context, ApiManager.LoginType2.TYPE_FANFEED, null);
                }
                break;
            case R.id.fan_layout_1:
                // Tapping a fan slot opens the comment composer with that fan pre-mentioned by
                // user id and name.
                SuperStarBean fan = (SuperStarBean) post.getSuperStars().get(0);
                ActivityNavigator.openFanFeedCommentEntry(context, post, new ParamMap()
                        .putParam("mentionUserId", Long.valueOf(fan.userId))
                        .putParam("mentionName", fan.getUserName()));
                break;
            case R.id.fan_layout_2:
                fan = (SuperStarBean) post.getSuperStars().get(1);
                ActivityNavigator.openFanFeedCommentEntry(context, post, new ParamMap()
                        .putParam("mentionUserId", Long.valueOf(fan.userId))
                        .putParam("mentionName", fan.getUserName()));
                break;
            case R.id.fan_layout_3:
                fan = (SuperStarBean) post.getSuperStars().get(2);
                ActivityNavigator.openFanFeedCommentEntry(context, post, new ParamMap()
                        .putParam("mentionUserId", Long.valueOf(fan.userId))
                        .putParam("mentionName", fan.getUserName()));
                break;
            case R.id.my_star_layout:
            case R.id.notzz_artist_icon:
            case R.id.notzz_like_layout:
                // The star layout, author avatar and like area all open the boost popup, after
                // login when signed out.
                if (SysApplication.isLogin) showBoostPopup(postId);
                else {
                    listener.fragment.setLoginCallback(() -> showBoostPopup(postId));
                    ActivityNavigator.requireLogin(context, ApiManager.LoginType2.TYPE_FANFEED, null);
                }
                break;
            case R.id.feed_share_social_image:
                final String sharingLink = post.getSharingLink();
                if (!TextUtils.isEmpty(sharingLink)) FeedUtil.shareText(context, sharingLink);
                break;
            case R.id.artist_repost_image:
                SysApplication.getInstance().amplitudeClient.logEvent("FanPostRepostTap", new com.milevio.EventParams().setPostId(postId).addParam("type", post.getContentType()));
                // Repost passes sharePost to requireLogin as its callback instead of checking
                // isLogin here. sharePost opens the upload screen with this post's id and author.
                ActivityNavigator.requireLogin(context, ApiManager.LoginType2.TYPE_FANFEED, () -> sharePost(postId, post));
                break;
            case R.id.see_more_fans_button:
                ActivityNavigator.openStarBoardFromFanFeed(context, post);
                break;
            case R.id.caption:
            case R.id.notzz_comment_layout:
            case R.id.notzz_edit_comment_layout:
            case R.id.tvViewComments:
                // The caption and comment areas open the comment screen with zoomVideoToSmall set.
                ActivityNavigator.openFanFeedCommentEntry(context, post, new ParamMap().putParam("zoomVideoToSmall", Boolean.TRUE));
                break;
            default:
                break;
        }
    }

    /**
     * Requests the boost popup through the default EventBus. The event carries the post id and
     * this holder, so the receiver can reach this row's views.
     */
    private void showBoostPopup(final long postId) {
        EventBus eventBus = EventBus.getDefault();
        FeedEvent event = new FeedEvent(Action.popupBoostWindow);
        event.firstValue = postId;
        event.feed = FanFeedHolder.this;
        eventBus.post(event);
    }

    private void sharePost(long postId, FanFeedBean post) {
        FeedUtil.openUploadActivity(context, postId, post.userId, post.userName);
    }

    private void showMoreMenu(FanFeedBean post) {
        showPostMenu(post);
    }

    private void handleVideoTap(long postId, boolean isVideo) {
        showStarAndBoost(postId, isVideo);
    }

    /**
     * Runs 250 ms after a first tap and opens the post only if no second tap has cleared the
     * pending id or replaced it with another post's id.
     */
    private void openPostAfterTap(long postId, FanFeedBean post) {
        if (pendingTapPostId == postId) {
            pendingTapPostId = 0L;
            ActivityNavigator.openFanFeedCommentEntry(context, post, null);
        }
    }

    /**
     * Flashes the star overlay over the video or image for 1000 ms and requests the boost popup at
     * once, without waiting for the overlay to hide.
     */
    void showStarAndBoost(final long postId, boolean isVideo) {
        android.view.View view = isVideo ? ivVideoShiningStar : ivImageShiningStar;
        view.setVisibility(android.view.View.VISIBLE);
        new DelayTask(() -> hideView(view)).execute(1000);
        showBoostPopup(postId);
    }

    private static void hideView(android.view.View v) {
        v.setVisibility(android.view.View.GONE);
    }
}
