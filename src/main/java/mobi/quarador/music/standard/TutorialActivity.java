/*
 * Runs a two-stage tutorial around one feed post: a welcome stage that bounces a "tap here" hint,
 * then a comment stage where the user writes and sends a first comment. onCreate resolves the post
 * id from the intent and binds views; onResume takes the post from the shared feedPostsViewModel
 * or fetches it; initData renders the media, the top three superstar fans, the user's own star
 * count, the caption and the three newest comments. Tapping the post switches state to COMMENT and
 * reveals the input, and onCreditHeaderClicked uploads the comment. For a non-artist author it
 * also boosts one star before recording the tutorial preference and moving to
 * TutorialCommentActivity. The post, state, mySuperstar, boostPopup and progressDialog fields are
 * shared across these callbacks, and the boost popup is reached through the superstar explain
 * popup.
 */
package mobi.quarador.music.standard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.feed.model.FeedBoost;
import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedGetBoostsResponse;
import io.swagger.client.feed.model.FeedGetPostResponse;
import io.swagger.client.feed.model.FeedPost;
import io.swagger.client.feed.model.FeedStarUser;
import io.swagger.client.member.model.MembershipUserPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.escapexAPI.CommentType;
import mobi.quarador.music.escapexAPI.CommentUploadTask;
import mobi.quarador.music.standard.application.LoginListener;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.model.SuperStarHolder;
import mobi.quarador.music.standard.event.ActionWrapper;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.AppSettings;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.StickerAssetUtil;
import mobi.quarador.music.standard.util.TextFormatUtils;
import mobi.quarador.music.standard.util.TextLineUtil;
import mobi.quarador.music.standard.util.cooldown.CoolDownManager;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.video.VideoManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TutorialActivity extends HeaderBaseActivity implements View.OnClickListener {
    private AppSettings userPrefs = SysApplication.getInstance().preferenceHelper;
    private ProgressDialog progressDialog;
    /**
     * One shared loader draws the main image, every avatar and the comment stickers.
     */
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    /**
     * Built in onCreate: disk-only caching, RGB_565 bitmaps and a placeholder icon while loading
     * and on failure; used for the main image and stickers.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    /**
     * Built in onCreate with a RoundedBitmapDisplayer of corner radius 360 and no memory cache;
     * used for the user's own avatar and the fan avatars.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions avatarOptions;
    /**
     * Read from the intent and consumed at most once: onWindowFocusChanged clears it before
     * opening the explain popup.
     */
    private boolean showSuperstarExplain;
    /**
     * Reused while it is on screen; showBoostPopup builds a new popup when this is null or already
     * dismissed.
     */
    private PopupWindow boostPopup;
    /**
     * Starts at WELCOME and is only ever set to COMMENT, by the first tap in onClick; nothing in
     * this class returns it to WELCOME.
     */
    private PageState2 state = PageState2.WELCOME;

    /**
     * Read once when the activity is constructed, so fans hidden later are not reflected until the
     * screen is recreated; bindComment reduces their comments to a name plus marker.
     */
    private Set<Long> blockedUserIds = SysApplication.getInstance().hideFansViewModel.getHiddenFans();

    /**
     * Sized in onCreate to a square whose side is the smaller screen dimension.
     */
    @BindView(R.id.notzz_image_layout)
    RelativeLayout mainImageLayout;
    @BindView(R.id.notzz_image)
    SimpleDraweeView mainImage;
    @BindView(R.id.video_layout)
    AspectRatioFrameLayout videoLayout;
    @BindView(R.id.video_thumb)
    SimpleDraweeView videoThumbnail;
    @BindView(R.id.lock_layout)
    View lockLayout;
    @BindView(R.id.video_progress_bar)
    ProgressBar videoProgressBar;
    @BindView(R.id.video_shining_image)
    ImageView videoShiningImage;
    @BindView(R.id.notzz_image_shining_star)
    ImageView ivImageShiningStar;
    @BindView(R.id.progress_bar)
    ProgressBar imageProgressBar;

    @BindView(R.id.header_avatar_image)
    ImageView ivMyAvatar;
    @BindView(R.id.ivMyBadge)
    ImageView ivMyBadge;
    @BindView(R.id.ivArtistAvatar)
    ImageView ivArtistAvatar;
    @BindView(R.id.artist_badge)
    ImageView ivArtistBadge;
    /**
     * Rows for the top three superstar fans; bindFanStar hides a row when there is no fan for that
     * rank.
     */
    @BindView(R.id.vFan1)
    View vFan1;
    @BindView(R.id.vFan2)
    View vFan2;
    @BindView(R.id.vFan3)
    View vFan3;
    /**
     * Other fans' star counts; onCreate hides these and their star icons when the remote config
     * flag asks for it.
     */
    @BindView(R.id.star_count_1)
    TextView tvFanStar1;
    @BindView(R.id.star_count_2)
    TextView tvFanStar2;
    @BindView(R.id.star_count_3)
    TextView tvFanStar3;
    @BindView(R.id.ivFanAvatar1)
    ImageView ivFanAvatar1;
    @BindView(R.id.ivFanAvatar2)
    ImageView ivFanAvatar2;
    @BindView(R.id.ivFanAvatar3)
    ImageView ivFanAvatar3;
    @BindView(R.id.ivFanBadge1)
    ImageView ivFanBadge1;
    @BindView(R.id.ivFanBadge2)
    ImageView ivFanBadge2;
    @BindView(R.id.ivFanBadge3)
    ImageView ivFanBadge3;
    @BindView(R.id.iv_image_fan_feed_badge)
    ImageView ivFanFeedBadge;
    @BindView(R.id.ivShare)
    ImageView ivShare;

    @BindView(R.id.star_board)
    ImageView ivSeeStarBoard;

    /**
     * Row showing the current user's avatar and their own star count for this post.
     */
    @BindView(R.id.vMyLayout)
    View vMyLayout;
    @BindView(R.id.tvMyStar)
    TextView tvMyStar;
    @BindView(R.id.ivStar)
    ImageView ivStar;

    @BindView(R.id.caption_profile)
    TextView tvAuthorName;
    @BindView(R.id.caption_time)
    TextView tvPostTime;
    @BindView(R.id.caption)
    TextView tvArticle;
    /**
     * Each sticker image is paired with the comment text view of the same number and is shown only
     * for sticker comments.
     */
    @BindView(R.id.ivSticker1)
    ImageView ivSticker1;
    @BindView(R.id.ivSticker2)
    ImageView ivSticker2;
    @BindView(R.id.ivSticker3)
    ImageView ivSticker3;
    /**
     * Filled newest-first by setTopComments: tvComment1 holds the latest comment.
     */
    @BindView(R.id.tvComment1)
    TextView tvComment1;
    @BindView(R.id.tvComment2)
    TextView tvComment2;
    @BindView(R.id.tvComment3)
    TextView tvComment3;
    @BindView(R.id.tvStarCount)
    TextView tvStarCount;
    @BindView(R.id.tvCommentCount)
    TextView tvCommentCount;

    /**
     * The send and article buttons swap visibility as the comment text becomes empty or non-empty.
     */
    @BindView(R.id.notzz_send_button)
    ImageView sendButton;
    @BindView(R.id.notzz_article_icon_button)
    ImageView articonButton;
    @BindView(R.id.notzz_edit_comment_layout)
    ConstraintLayout commentLayout;
    @BindView(R.id.notzz_comment_edit)
    EditText editText;

    /**
     * Welcome texts, replaced with the comment-stage texts when the user first taps the post.
     */
    @BindView(R.id.tvWelcome)
    TextView tvWelcome;
    @BindView(R.id.tvTapHere)
    TextView tvTapHere;
    @BindView(R.id.tvWelcomeTitle)
    TextView tvWelcomeTitle;

    /**
     * Taken from the intent; a value below 1 finishes the activity in onCreate.
     */
    long postId;
    /**
     * Stays null until the view model or the network supplies the post, so onClick and
     * showBoostPopup return early while it is null.
     */
    FeedPostBean post;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);

        // Memory caching is off and disk caching on, and EXIF orientation is honoured when
        // decoding.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        // bitmapConfig returns the same builder; RGB_565 drops the alpha channel and uses two
        // bytes per pixel instead of four.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder rgbBuilder = builder.bitmapConfig(Bitmap.Config.RGB_565);
        rgbBuilder.showImageOnFail(R.drawable.notzz_icon);
        rgbBuilder.showImageOnLoading(R.drawable.notzz_icon);
        imageOptions = rgbBuilder.build();

        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder avatarBuildr = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        avatarBuildr.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(360));
        avatarBuildr.cacheInMemory(false);
        avatarBuildr.cacheOnDisk(true);
        avatarBuildr.considerExifParams(true);


        avatarOptions = avatarBuildr
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        setPageName(R.string.menu_notzz);

        Intent intent = getIntent();
        // Falls back to the "notzzId" extra when "postId" is absent or below 1: an intent carrying
        // only notzzId=42 reads 0 first and then 42.
        postId = intent.getLongExtra("postId", 0L);
        if (postId < 1) {
            new StringBuilder("postId: ").append(postId);
            postId = intent.getLongExtra("notzzId", 0L);
        }

        // With no usable id the activity finishes before the observer, view binding and EventBus
        // registration happen; onDestroy's isRegistered check then skips the unregister.
        if (postId < 1) {
            new StringBuilder("postId: ").append(postId);
            finish();
            return;
        }

        // The observer is tied to this activity's lifecycle; onPostChanged adopts a newly selected
        // post only when its id matches postId.
        SysApplication.getInstance().feedPostsViewModel.selectedPost.observe(this, this::onPostChanged);

        // findPost may return null, in which case onResume fetches the post from the API.
        post = SysApplication.getInstance().feedPostsViewModel.findPost(postId);
        showSuperstarExplain = intent.getBooleanExtra("isPopupSuperstarExplain", false);

        // Binding must come before any @BindView field is used, starting with sendButton just
        // below.
        ButterKnife.bind(this);

        // In right-to-left layouts the send icon is turned half a turn so it points in the reading
        // direction.
        if (SysApplication.getInstance().isRtl()) {
            sendButton.setRotation(180);
        }

        // Both the container and the image are forced square, e.g. a 1080x1920 screen gives
        // 1080x1080.
        int min = SysApplication.getInstance().getMinScreenSize();
        AppSettings.setViewSize(mainImageLayout, min, min);
        AppSettings.setViewSize(mainImage, min, min);

        OfficialImages.Loader.displayImageRounded(this, ivArtistAvatar);

        // The remote flag hides star icons and counts for the three fan rows, not the user's own
        // count.
        if (RemoteConfigHolder.config.feed.isHideOtherFansSuperstarNumber) {
            findViewById(R.id.star_1).setVisibility(View.GONE);
            findViewById(R.id.star_2).setVisibility(View.GONE);
            findViewById(R.id.star_3).setVisibility(View.GONE);
            tvFanStar1.setVisibility(View.GONE);
            tvFanStar2.setVisibility(View.GONE);
            tvFanStar3.setVisibility(View.GONE);
        }

        // The guard avoids registering twice, which EventBus would reject.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The tutorial hides the regular header and the starboard that the shared layout contains.
        findViewById(R.id.header_layout).setVisibility(View.GONE);
        findViewById(R.id.starboard).setVisibility(View.GONE);

        // The caption is capped at three lines and each comment at one, each ending with an
        // ellipsis when cut.
        tvArticle.setMaxLines(3);
        tvComment1.setMaxLines(1);
        tvComment2.setMaxLines(1);
        tvComment3.setMaxLines(1);
        tvArticle.setEllipsize(TextUtils.TruncateAt.END);
        tvComment1.setEllipsize(TextUtils.TruncateAt.END);
        tvComment2.setEllipsize(TextUtils.TruncateAt.END);
        tvComment3.setEllipsize(TextUtils.TruncateAt.END);

        tvWelcomeTitle.setText(getString(R.string.TutorialWelcomeTextArtist, OfficialImages.Loader.getArtistName(this)));

        // Starts the endless bounce of the "tap here" hint.
        startTapHereAnimation();
    }


    /**
     * Moves the hint 25 pixels up over 300 ms, then 25 pixels back down over 300 ms, and the
     * second end callback calls this method again, so the bounce repeats in a 600 ms cycle with no
     * stop condition.
     */
    final void startTapHereAnimation() {
        tvTapHere.animate().translationYBy(-25).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                tvTapHere.animate().translationYBy(25).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        startTapHereAnimation();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no post in hand, a progress dialog is shown while the post is fetched by id.
        if (this.post == null) {
            showProgress(true);

            ApiManager.getInstance().getPost(postId, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    if (response instanceof FeedGetPostResponse) {
                        FeedPost post = ((FeedGetPostResponse) response).getData();

                        // The response is wrapped as a FeedPostBean and selected in the shared
                        // view model before being kept here, so other observers receive the same
                        // object.
                        FeedPostBean viewModelPost = new FeedPostBean(post);
                        SysApplication.getInstance().feedPostsViewModel.selectPost(viewModelPost);

                        TutorialActivity.this.post = viewModelPost;
                        showProgress(false);

                        TutorialActivity.this.initData();
                    } else {
                        // Any response that is not a FeedGetPostResponse is handled exactly like a
                        // network failure.
                        onFailure(response);
                    }
                }

                @Override
                public void onFailure(Object error) {
                    showProgress(false);

                    // On failure the user sees a "post does not exist" toast and the screen
                    // closes.
                    ToastUtil.makeToastFromResource(TutorialActivity.this, R.string.post_not_exist, Toast.LENGTH_SHORT).show();
                    TutorialActivity.this.finish();
                }
            });
        } else {
            TutorialActivity.this.initData();
        }

        // The welcome page view is logged only while still on the welcome stage, so resuming after
        // entering the comment stage logs nothing.
        if (state == PageState2.WELCOME) {
            SysApplication.getInstance().amplitudeClient.logEvent("TutorialWelcomePV");
        }
    }

    @Override
    public void onBackPressed() {
        if (state == PageState2.COMMENT) {
            DialogUtil.showTwoButtonDialogColored(this, "", getString(R.string.TutorialExitText),
                    getString(R.string.cancel).toUpperCase(), getString(R.string.yes).toUpperCase(), getResources().getColor(R.color.tutorial_main_color), new DialogUtil.TwoButtonListener() {

                        @Override
                        public void onLeftClick() {
                        }

                        // Confirming exit records the tutorial as shown before closing; the left
                        // button just dismisses the dialog.
                        @Override
                        public void onRightClick() {
                            markTutorialShown();

                            TutorialActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * Renders the whole post from the post field, which must be non-null when this runs.
     */
    private void initData() {
        new StringBuilder("initData(): ").append(post);
        // Only VIDEO and LIVE count as non-image; every other post type, including unknown ones,
        // is drawn as an image.
        boolean isImage = !(post.getPostType() == FeedPost.PostTypeEnum.VIDEO || post.getPostType() == FeedPost.PostTypeEnum.LIVE);


        // The video area is always hidden here, and video or live posts show the artist image from
        // OfficialImages instead.
        videoLayout.setVisibility(View.GONE);

        ivArtistBadge.setVisibility(
                (post.getSubscriberOnly()) ? View.VISIBLE : View.GONE);

        // Falls back to an empty URL when the post has no multimedia, which the image options turn
        // into the failure placeholder.
        String imageUrl = "";
        if (post.getMultimedia() != null) {
            imageUrl = post.getMultimedia().getMediaPhotoUrl();
        }

        if (isImage) {
            imageLoader.displayImage(imageUrl, mainImage, imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The progress spinner over the image is shown when loading starts and hidden
                    // when it completes.
                    imageProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    boolean isVideoProcess = post.getPostType() == FeedPost.PostTypeEnum.VIDEO && post.getPostStatus() == FeedPost.PostStatusEnum.PROCESSING;
                    if (!isVideoProcess) {
                        imageProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            OfficialImages.Loader.displayImage(this, mainImage);
        }
        // An empty superstar list is passed as null so setFanStars hides all three rows and the
        // star board icon.
        setFanStars(post.getSuperStars().isEmpty() ? null : post.getSuperStars());
        // The user's own boosted count comes from the post's "me" part, or 0 when the post has
        // none.
        refreshMyStar(post.getMe() != null ? post.getMe().getBoosted() : 0);

        String name = OfficialImages.Loader.getArtistName(this);
        tvAuthorName.setText(name);

        // Subscriber-only posts append the super-article prefix after the artist name in the
        // caption.
        String displayName = (post.getSubscriberOnly()) ? name + " " + getString(R.string.FeedSuperArticlePrefix) : name;

        String msg = (post.getContext() != null) ? post.getContext().getMessage() : "";
        // Message and macro arguments come from the post context; a missing context gives an empty
        // message and null macros.
        Map<String, Object> macros = (post.getContext() != null) ? post.getContext().getMacroArguments() : null;
        tvArticle.setText(F2FUtil.getInstance().buildMessageWithInput(displayName, msg, macros, null));
        // The age of the post is computed against the current clock time.
        tvPostTime.setText(TextFormatUtils.buildTimeAgo(System.currentTimeMillis(), post.getCreatedAt().getMillis(), false));
        setTopComments(post.getTopComments(), post.getEngagementCount());

        tvStarCount.setText(String.valueOf(post.getSuperstarCount()));

        // The share icon appears only when the post has a non-empty shared URL.
        ivShare.setVisibility(TextUtils.isEmpty(post.getSharedUrl()) ? View.GONE : View.VISIBLE);
    }

    private void setHeaderStars(String myIconUrl) {
        imageLoader.displayImage(myIconUrl, ivMyAvatar, avatarOptions);
        // The badge next to the user's own avatar reflects whether the user is subscribed.
        ivMyBadge.setVisibility(SysApplication.getInstance().isSubscribed() ? View.VISIBLE : View.GONE);
    }

    private void setMyStarCount(int starCount) {
        // Negative counts are clamped, so -3 shows "0" with the unlike icon; any count above 0
        // shows the superstar icon.
        if (starCount < 0) {
            starCount = 0;
        }
        tvMyStar.setText(TextFormatUtils.formatCount(starCount));
        ivStar.setImageResource((starCount > 0) ? R.drawable.superstar : R.drawable.notzz_unlike);
    }

    /**
     * Redraws the user's own avatar, badge and star count; used on bind and after a login
     * refreshes the boost count.
     */
    public final void refreshMyStar(int starCount) {
        setHeaderStars(SysApplication.getInstance().getMyIcon());
        setMyStarCount(starCount);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && showSuperstarExplain) {
            showSuperstarExplain = false;

            // clearFirstLike is called before the popup opens; choosing the popup's action then
            // opens the boost popup through onLeftHeaderClicked.
            SysApplication.getInstance().clearFirstLike();

            FeedUtil.createBoostExplainPopup(this, this::onLeftHeaderClicked);
        }
    }

    /**
     * Fills the three fan rows from the first three entries; rank slot i is filled only when the
     * list has more than i entries, so two entries show rows 1 and 2 and hide row 3, and entries
     * past the third are ignored.
     */
    private void setFanStars(List<SuperStarBean> top3superStars) {
        int top3Count = top3superStars == null ? 0 : top3superStars.size() ;
        ivSeeStarBoard.setVisibility(top3Count > 0 ? View.VISIBLE : View.GONE);
        bindFanStar(vFan1, ivFanAvatar1, ivFanBadge1, tvFanStar1, top3Count > 0 ? top3superStars.get(0) : null);
        bindFanStar(vFan2, ivFanAvatar2, ivFanBadge2, tvFanStar2, top3Count > 1 ? top3superStars.get(1) : null);
        bindFanStar(vFan3, ivFanAvatar3, ivFanBadge3, tvFanStar3, top3Count > 2 ? top3superStars.get(2) : null);
    }

    /**
     * A null fan hides the row; otherwise avatar, star count and fan-feed badge are bound and the
     * row is shown.
     */
    private void bindFanStar(View vFan, ImageView ivFanAvatar, ImageView ivFanBadge, TextView tvFanStar, SuperStarBean superStar) {
        if (superStar == null) {
            vFan.setVisibility(View.GONE);
            return;
        }

        String iconUrl = superStar.getUserIcon();
        long userId = superStar.userId;
        // When the fan is the logged-in user (positive id equal to SysApplication.userId), the
        // app's own icon replaces the server icon.
        String fanIcon = (userId > 0 && userId == SysApplication.userId)
                ? SysApplication.getInstance().getMyIcon() : iconUrl;

        imageLoader.displayImage(fanIcon, ivFanAvatar, avatarOptions);
        tvFanStar.setText(TextFormatUtils.formatCount(superStar.starCount));
        // The badge is shown when FeedUtil.canSeeFanFeed allows it for this fan's super-fan flag
        // and id.
        ivFanBadge.setVisibility(FeedUtil.canSeeFanFeed(superStar.isSuperFan, userId) ? View.VISIBLE : View.GONE);
        vFan.setVisibility(View.VISIBLE);
    }

    @Override
    @OnClick({
            R.id.caption,
            R.id.notzz_image_layout,
            R.id.notzz_comment_layout,
            R.id.video_layout,
            R.id.notzz_edit_comment_layout,
    })
    public void onClick(View v) {
        if (post == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.caption:
            case R.id.notzz_image_layout:
            case R.id.notzz_comment_layout:
            case R.id.video_layout:
            case R.id.notzz_edit_comment_layout:
                if (state == PageState2.COMMENT) {
                    break;
                }
                state = PageState2.COMMENT;

                // Switches the texts to the comment stage, stops showing the hint and reveals the
                // comment input.
                tvWelcomeTitle.setText(R.string.TutorialCommentTitle);
                tvWelcome.setText(R.string.TutorialCommentText);
                tvTapHere.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);

                editText.setTypeface(SysApplication.appTypeface, Typeface.NORMAL);

                // The watcher is added only during the single transition, so the edit text never
                // collects duplicate watchers.
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // An empty field shows the article button and hides send; any text shows
                        // send instead.
                        if (charSequence.length() == 0) {
                            sendButton.setVisibility(View.GONE);
                            articonButton.setVisibility(View.VISIBLE);
                        } else {
                            sendButton.setVisibility(View.VISIBLE);
                            articonButton.setVisibility(View.GONE);
                        }

                        // trim the input once more than two line breaks are entered
                        int countEntered = TextLineUtil.countLineSeparators(charSequence);
                        // Once the text holds more than two line separators: if the text just
                        // inserted (from i for i2 characters) is exactly the line separator, that
                        // Enter is removed; otherwise, for example after a paste, everything from
                        // the separator position that indexOfNthNewline returns for 2 onward is
                        // cut off.
                        if (countEntered > 2) {
                            int startSeparatorIndex = TextLineUtil.indexOfNthNewline(charSequence.toString(), 2);
                            if (startSeparatorIndex != -1) {
                                int endSeparatorIndex = i + i2;
                                String enterPressed = charSequence.subSequence(i, endSeparatorIndex).toString();
                                if (enterPressed.equals(System.getProperty("line.separator"))) {
                                    editText.getText().delete(i, endSeparatorIndex);
                                } else {
                                    int textLeng = charSequence.length();
                                    editText.getText().delete(startSeparatorIndex, textLeng);
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                // Sending goes through onCreditHeaderClicked, which reads the text itself and
                // ignores the clicked view.
                sendButton.setOnClickListener((clickedView) -> onCreditHeaderClicked(clickedView));

                // Non-artist users are limited to 500 characters; setFilters replaces any filters
                // already on the field, and artists get no limit here.
                if (!SysApplication.getInstance().isArtistLoggedIn()) {
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(500);
                    editText.setFilters(filterArray);
                }

                // Focuses the input and toggles the soft keyboard so the user can type at once.
                editText.requestFocus();
                Object systemService = editText.getContext().getSystemService(INPUT_METHOD_SERVICE);
                if (systemService instanceof InputMethodManager) {
                    ((InputMethodManager) systemService).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }

                F2FUtil.getInstance().attachWithCounter(this, editText, null, 0, 2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        VideoManager videoManager = VideoManager.getInstance();

        if (videoManager != null) {
            videoManager.unregisterAudio();
        }

        if (post != null) {
            SysApplication.getInstance().feedPostsViewModel.selectPost(post);
        }

        super.onPause();
    }

    /**
     * The count label shows the engagement count, not the comment count.
     */
    private void setTopComments(List<FeedComment> comments, int engagementCount) {
        tvCommentCount.setText(String.valueOf(engagementCount));

        if (comments != null && comments.size() > 0) {
            FeedComment comment = comments.get(0);

            // A leading comment with id 0 is removed from the list itself, so the post's own
            // top-comment list is changed.
            if (comment.getCommentId() == 0) {
                comments.remove(0);
            }
        }

        int count = (comments != null) ? comments.size() : 0;

        // The list is read from its end so the newest comment is first: [A, B, C, D] shows D, C,
        // B, and lists shorter than three hide the remaining slots.
        bindComment(tvComment1, ivSticker1, count > 0 ? comments.get(count - 1) : null);
        bindComment(tvComment2, ivSticker2, count > 1 ? comments.get(count - 2) : null);
        bindComment(tvComment3, ivSticker3, count > 2 ? comments.get(count - 3) : null);
    }

    /**
     * Binds one comment slot: hidden when there is no comment or author, reduced to name and
     * marker for hidden fans, otherwise a sticker or formatted text.
     */
    private void bindComment(TextView tv, ImageView iv, FeedComment comment) {
        FeedStarUser author = (comment != null) ? comment.getAuthor() : null;

        if (author == null) {
            tv.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
            return;
        } else {
            long authorId = author.getUserId();

            // blocked author: show only the name with a marker
            if (blockedUserIds.contains(authorId)) {
                iv.setVisibility(View.GONE);
                // A hidden fan's comment shows only their display name with a fixed marker and
                // never the message or sticker.
                tv.setText(FeedUtil.buildFormattedText(author.getDisplayName(), "\ud83d\udeab"));
                tv.setVisibility(View.VISIBLE);
                return;
            }

            Map<String, Object> macroArguments = null;
            String stickerUrl = "";

            if (comment.getContext() != null) {
                macroArguments = comment.getContext().getMacroArguments();
            }
            if (macroArguments != null) {
                // Each macro value is treated as a map; when its "type" is "STICKER" its "value"
                // becomes the sticker URL, and the last such entry wins, so
                // {m1:{type:STICKER,value:"s.png"}} gives "s.png".
                Set<Map.Entry<String, Object>> entries = macroArguments.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    Map<String, Object> value = (Map<String, Object>) entry.getValue();
                    if (value != null) {
                        if (String.valueOf(value.get("type")).equals("STICKER")) {
                            stickerUrl = String.valueOf(value.get("value"));
                        }
                    }
                }
            }

            boolean isOfficial = author.getArtist();
            // The shown name depends on whether the author is the artist, resolved by FeedUtil
            // from the flag, id and display name.
            String displayName = FeedUtil.resolveDisplayName(isOfficial, authorId, author.getDisplayName());

            // A valid sticker source shows the sticker image with only the author name as text;
            // otherwise the text is the message built with the author name and macros.
            if (StickerAssetUtil.isValidImageSource(stickerUrl)) {
                iv.setVisibility(View.VISIBLE);
                imageLoader.displayImage(StickerAssetUtil.resolveStickerImageUrl(stickerUrl), iv, imageOptions);
                tv.setText(FeedUtil.buildFormattedText(displayName, null));
            } else {
                iv.setVisibility(View.GONE);
                String msg = (comment.getContext() != null) ? comment.getContext().getMessage() : "";
                tv.setText(F2FUtil.getInstance().buildMessageWithInput(displayName, msg, macroArguments, null));
            }

            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callback from the explain popup; the view is ignored and the boost popup opens.
     */
    private void onLeftHeaderClicked(View header) {
        showBoostPopup();
    }

    /**
     * Opens the boost popup with three options: boost to first place, boost by the step size, and
     * a third general boost whose listener also handles long-press release.
     */
    private void showBoostPopup() {
        if (post == null) {
            return;
        }

        if (boostPopup == null || !boostPopup.isShowing()) {
            boostPopup = FeedUtil.createBoostOptionPopup(this);
        }

        // The user's current stars on this post, 0 when the post has no "me" part.
        int myStarCount = post.getMe() != null ? post.getMe().getBoosted() : 0;
        // Stars needed to reach first place, computed from the first superstar entry, the user's
        // id and their current stars; a value of 0 or less passes a null listener for that option.
        int boostTop1To1 = FeedUtil.calcBoostTop1Stars(FeedUtil.firstEntryOf((SuperStarHolder) post), SysApplication.userId, myStarCount);
        // The step amount for the second option comes from FeedUtil.getBoostStep; 0 or less
        // likewise gives that option no listener.
        int boostTop1Or20 = FeedUtil.getBoostStep();

        BoostManager boostManager = BoostManager.getInstance();
        long postId = post.getPostId();
        // The user's profile is looked up in the feed cache under (0, postId, userId) and built
        // and cached when absent, then its star count is overwritten with the current boosted
        // count.
        SuperStarBean myProfile = SysApplication.getInstance().getFeedCacheItem(0, postId, SysApplication.userId);
        if (myProfile == null) {
            SuperStarBean superStarBean = new SuperStarBean();
            superStarBean.postId = postId;
            superStarBean.userId = SysApplication.userId;
            myProfile = superStarBean.loadMyProfile();
            SysApplication.getInstance().putFeedCacheItem(0, postId, SysApplication.userId, myProfile);
        }
        myProfile.starCount = myStarCount;

        boostManager.bindBoostPopup(this,
                myProfile,
                boostPopup,
                boostTop1To1,
                boostTop1To1 <= 0 ? null : new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> diff) {
                        switch (event) {
                            case onClickNoCreditDialogYesButton:
                                return;
                            case onIAPSuccess:
                                return;
                            case onClick:
                            case onCallApiStart:
                                showProgress(true);
                                return;
                            case onFail:
                                // A failure flagged with "isNoCredit" reopens the popup, then
                                // falls through to hide the progress dialog like a cancel.
                                if (diff != null && diff.containsKey("isNoCredit")) {
                                    showBoostPopup();
                                }
                                // fall through
                            case onCancel:
                                showProgress(false);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int starCount) {
                        int mySuperStarCount = 0;
                        tvStarCount.setText(String.valueOf(post.getSuperstarCount()));
                        setFanStars(post.getSuperStars());
                        mySuperStarCount = post.getMe() != null ? post.getMe().getBoosted() : 0;

                        if (mySuperStarCount < 0) {
                            mySuperStarCount = 0;
                        }
                        tvMyStar.setText(TextFormatUtils.formatCount(mySuperStarCount));
                        ivStar.setImageResource((mySuperStarCount > 0) ? R.drawable.superstar : R.drawable.notzz_unlike);

                        showBoostPopup();
                        ToastUtil.makeToastFromResource(TutorialActivity.this, R.string.boost_completed_to_first, Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }
                },
                boostTop1Or20,
                boostTop1Or20 <= 0 ? null : new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> diff) {
                        switch (event) {
                            case onClickNoCreditDialogYesButton:
                                return;
                            case onIAPSuccess:
                                return;
                            // Unlike the other two listeners, this one shows progress only on the
                            // click, not on onCallApiStart.
                            case onClick:
                                showProgress(true);
                                return;
                            case onFail:
                                if (diff != null && diff.containsKey("isNoCredit")) {
                                    showBoostPopup();
                                }
                                // fall through
                            case onCancel:
                                showProgress(false);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int starCount) {
                        int mySuperStarCount = 0;
                        tvStarCount.setText(String.valueOf(post.getSuperstarCount()));
                        setFanStars(post.getSuperStars());
                        mySuperStarCount = post.getMe() != null ? post.getMe().getBoosted() : 0;

                        if (mySuperStarCount < 0) {
                            mySuperStarCount = 0;
                        }
                        tvMyStar.setText(TextFormatUtils.formatCount(mySuperStarCount));
                        ivStar.setImageResource((mySuperStarCount > 0) ? R.drawable.superstar : R.drawable.notzz_unlike);

                        showBoostPopup();
                        ToastUtil.makeToastFromResource(TutorialActivity.this, R.string.boost_completed, Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }
                },
                new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> diff) {
                        switch (event) {
                            case onClickNoCreditDialogYesButton:
                                return;
                            case onIAPSuccess:
                                return;
                            case onClick:
                            case onCallApiStart:
                                showProgress(true);
                                return;
                            case onFail:
                                if (diff != null && diff.containsKey("isNoCredit")) {
                                    showBoostPopup();
                                }
                                // fall through
                            case onCancel:
                                showProgress(false);
                                break;
                            // Releasing a long press changes nothing here; the boost result
                            // arrives later through onStatusChanged.
                            case onReleaseLongPress:
                                return;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int starCount) {
                        int mySuperStarCount = 0;
                        tvStarCount.setText(String.valueOf(post.getSuperstarCount()));
                        setFanStars(post.getSuperStars());
                        mySuperStarCount = post.getMe() != null ? post.getMe().getBoosted() : 0;

                        if(mySuperStarCount < 0) mySuperStarCount = 0;
                        tvMyStar.setText(TextFormatUtils.formatCount(mySuperStarCount));
                        ivStar.setImageResource((mySuperStarCount > 0) ? R.drawable.superstar : R.drawable.notzz_unlike);

                        showBoostPopup();

                        // A single star uses the singular toast; otherwise the count is formatted
                        // in, so starCount 5 puts "5" and the currency name into
                        // boost_completed_add_N.
                        if (starCount == 1) {
                            ToastUtil.makeToastFromResource(TutorialActivity.this, R.string.boost_completed_add_one, Toast.LENGTH_SHORT).show();
                            showProgress(false);
                            return;
                        }

                        String message = String.format(getString(R.string.boost_completed_add_N), String.valueOf(starCount), getString(R.string.CurrencySuperstar));
                        ToastUtil.makeToast(TutorialActivity.this, message, Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }
                }
        );

        // The popup is anchored to the activity's decor view.
        View layout = getWindow().getDecorView();

        // Shown at the bottom, anchored to the activity's window.
        boostPopup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Delivered on the main thread, so the handlers can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionWrapper event) {
        switch (event.action) {
            case loginSuccess:
                if(post != null) {
                    // Notification sending is enabled for the length of the boost fetch and
                    // disabled again in onFetchDone.
                    SysApplication.getInstance().sendNotifyEnable(true);

                    ApiManager.getInstance().getMeBoosts(post.getPostId(), new ApiCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            // The boosts map is keyed by the post id as a string; a missing map or
                            // entry counts as 0 stars, which is written into the post and shown.
                            Map<String, FeedBoost> boosts = response instanceof FeedGetBoostsResponse ? ((FeedGetBoostsResponse) response).getData() : null;
                            String key = String.valueOf(TutorialActivity.this.post.getPostId());
                            FeedBoost boost = boosts != null && boosts.containsKey(key) ? boosts.get(key) : null;
                            int boosted = boost == null ? 0 : boost.getSuperstarCount();
                            TutorialActivity.this.post.getMe().setBoosted(boosted);
                            TutorialActivity.this.refreshMyStar(boosted);
                            onFetchDone();
                        }

                        @Override
                        public void onFailure(Object error) {
                            onFetchDone();
                        }

                        // Runs after both success and failure, so a pending login callback fires
                        // even when the boost count could not be refreshed, and is cleared so it
                        // fires at most once.
                        private void onFetchDone() {
                            SysApplication.getInstance().sendNotifyEnable(false);

                            if (TutorialActivity.this.loginCallback != null) {
                                TutorialActivity.this.loginCallback.loginSuccess();
                                TutorialActivity.this.loginCallback = null;
                            }
                        }
                    });
                }
                break;

            case loginFail:
                // A failed login drops the pending callback without calling it.
                loginCallback = null;
                break;

            default:
                break;
        }
    }

    /**
     * Pending continuation run once after a successful login's boost fetch, or dropped on a failed
     * login.
     */
    LoginListener loginCallback;

    @Override
    public void onDestroy() {
        if (boostPopup != null) {
            boostPopup.dismiss();
            boostPopup = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
    }

    /**
     * Observer of the view model's selected post: a post with the same id replaces the local copy,
     * a cleared selection is restored from the local copy, and posts with other ids are ignored.
     */
    private void onPostChanged(FeedPostBean post) {
        if (post != null && post.getPostId().equals(postId)) {
            this.post = post;
        } else if (post == null) {
            SysApplication.getInstance().feedPostsViewModel.selectPost(this.post); // restore it
        }
    }

    /**
     * Keeps at most one progress dialog: showing creates it only when none exists, so repeated
     * calls do not stack, and hiding dismisses it only while it is showing and then drops the
     * reference.
     */
    private void showProgress(boolean isShown) {
        if (isShown) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.list_footer_loading));
                progressDialog.setCanceledOnTouchOutside(false);
                DialogUtil.showDialogSafely(progressDialog);
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Sends the trimmed input as a comment; empty or whitespace-only text does nothing at all.
     */
    private void onCreditHeaderClicked(View header) {
        String msg = editText.getText().toString().trim();

        if (!TextUtils.isEmpty(msg)) {
            View view = getCurrentFocus();
            if (view != null) {
                Object object = getSystemService(INPUT_METHOD_SERVICE);
                if (object instanceof InputMethodManager) {
                    InputMethodManager imm = (InputMethodManager) object;
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            //ここで入力チェック
            while (msg.contains("\n\n\n")) {
                msg = msg.replace("\n\n\n", "\n\n");
            }

            // A copy of the cleaned text is captured by the callbacks: it restores the field on
            // error and is recorded in the cooldown on success.
            String safeMsg = msg; // for lambda

            // The formatted text goes to execute while the plain cleaned text goes to the task
            // constructor.
            String formattedMsg = F2FUtil.getInstance().composeComment(msg).toString();

            // send message to backend
            long postId = post.getPostId();
            CommentType type = CommentType.Message;

            // Upload needs a network connection (showNoInternetIfNeeded shows the notice
            // otherwise) and a positive post id.
            boolean canUpload = SysApplication.getInstance().showNoInternetIfNeeded(true) && postId > 0;
            if (canUpload) {
                showProgress(true);

                CommentUploadTask uploadTask = new CommentUploadTask(postId, type, safeMsg, new CommentUploadTask.UploadCallback() {
                    @Override
                    public void onSuccess(FeedComment comment) {
                        // On success the comment is recorded for cooldown, appended to the top
                        // comments, and both comment and engagement counts grow by one.
                        CoolDownManager.getInstance().recordComment(safeMsg);
                        post.getTopComments().add(comment);
                        post.setCommentCount(post.getCommentCount() + 1);
                        post.setEngagementCount(post.getEngagementCount() + 1);

                        if (!comment.getAuthor().getArtist()) {
                            TutorialActivity.this.lastCommentId = comment.getCommentId();
                        }

                        // update comment tree view
                        List<FeedComment> comments = post.topComments;
                        // An artist's comment skips boosting: the tutorial is recorded and the
                        // next screen opens with this comment's id.
                        if (comment.getAuthor().getArtist()) {
                            if (!containsTopComment(comment.getCommentId())) {
                                comments.add(comment);
                            }
                            showProgress(false);

                            markTutorialShown();

                            // navigate
                            Intent intent = new Intent(TutorialActivity.this, TutorialCommentActivity.class);
                            intent.putExtra("postId", TutorialActivity.this.postId);
                            intent.putExtra("commentId", comment.getCommentId());
                            startActivity(intent);
                            finish();
                        } else {
                            SuperStarBean superstar = getMySuperstar();
                            // On the user's first comment the superstar entry takes it as last
                            // comment and joins the superstar list when fewer than 20 are listed,
                            // ranked one past the end, so with 4 listed it gets rank 5.
                            if (superstar.lastComment == null) {
                                superstar.setLastComment(comment);
                                if (post.getSuperStars().size() < 20) {
                                    superstar.rank = post.getSuperStars().size() + 1;
                                    post.getSuperStars().add(superstar);
                                }
                            } else {
                                // An earlier last comment with a nonzero id that is not already
                                // listed is added to the top comments before being replaced by the
                                // new one.
                                FeedComment lastComment = superstar.lastComment;
                                if (!containsTopComment(lastComment.getCommentId()) && lastComment.getCommentId() != 0) {
                                    comments.add(lastComment);
                                }
                                superstar.setLastComment(comment);
                            }

                            if (!containsTopComment(comment.getCommentId())) {
                                comments.add(comment);
                            }

                            // A non-artist comment then boosts the post by one star; whether the
                            // boost fails, is cancelled or succeeds, the tutorial is recorded and
                            // the next screen opens with the new comment's id.
                            BoostManager.getInstance().callBoostApi(superstar, 1, new ActionListener() {
                                @Override
                                public void onEvent(BoostEvent event, HashMap<String, Object> diff) {
                                    switch (event) {
                                        case onCallApiStart:
                                            return;
                                        case onFail:
                                        case onCancel: {
                                            showProgress(false);

                                            markTutorialShown();

                                            // navigate
                                            Intent intent = new Intent(TutorialActivity.this, TutorialCommentActivity.class);
                                            intent.putExtra("postId", TutorialActivity.this.postId);
                                            intent.putExtra("commentId", superstar.lastComment.getCommentId());
                                            startActivity(intent);
                                            finish();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }

                                @Override
                                public void onStatusChanged(int starCount) {
                                    showProgress(false);

                                    markTutorialShown();

                                    // navigate
                                    Intent intent = new Intent(TutorialActivity.this, TutorialCommentActivity.class);
                                    intent.putExtra("postId", TutorialActivity.this.postId);
                                    intent.putExtra("commentId", superstar.lastComment.getCommentId());
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }

                        // Runs right after the boost request is issued, before its result arrives,
                        // so the view model receives the updated comments at once.
                        SysApplication.getInstance().feedPostsViewModel.selectPost(post);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        showProgress(false);
                        Log.e("TutorialActivity", "onFailed: " + errorMsg);
                        // The field was cleared when the upload started, so the sent text is put
                        // back for another try.
                        editText.setText(safeMsg);
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ToastUtil.makeToast(TutorialActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onBlocked() {
                        showProgress(false);

                        DialogUtil.showSimpleDialog(TutorialActivity.this, getString(R.string.feed_block_notify),
                                getString(R.string.ok), null);
                    }
                });

                uploadTask.execute(formattedMsg);
            }

            // The send tap is tracked even when the upload could not start.
            SysApplication.getInstance()
                    .amplitudeClient
                    .trackEvent("TutorialCommentInputSendTap",
                            new EventParams().setPostId(post.getPostId()).setTagCounts(F2FUtil.getInstance().getNumTags()));

            // The input and mentions are cleared only when an upload started, so offline text
            // stays in the field.
            if (canUpload) {
                editText.setText("");
                F2FUtil.getInstance().clearMentions();
            }
        }
    }

    /**
     * Id of the latest comment this screen posted for a non-artist author.
     */
    long lastCommentId = 0L;
    /**
     * Cached superstar entry for the current user on this post, resolved lazily by getMySuperstar.
     */
    SuperStarBean mySuperstar;

    /**
     * Returns the user's superstar entry, taken from this field, then the feed cache under (0,
     * postId, userId), or else built with the current boosted count and cached.
     */
    private SuperStarBean getMySuperstar() {
        new StringBuilder("getMySuperstar(): ").append(mySuperstar);
        long postId = post.getPostId();
        if (mySuperstar == null) {
            mySuperstar = SysApplication.getInstance().getFeedCacheItem(0, postId, SysApplication.userId);
            new StringBuilder("getMySuperstar() - cache: ").append(mySuperstar);
        }

        if (mySuperstar == null) {
            SuperStarBean superstar = new SuperStarBean();
            superstar.postId = postId;
            superstar.userId = SysApplication.userId;
            superstar.starCount = post.getMe() != null ? post.getMe().getBoosted() : 0;
            mySuperstar = superstar.loadMyProfile();
            new StringBuilder("getMySuperstar() - create: ").append(mySuperstar);
            SysApplication.getInstance().putFeedCacheItem(0, postId, SysApplication.userId, mySuperstar);
        } else {
            // A reused entry and the post are reconciled so the larger count wins: a cached 3
            // against a post count of 5 raises the entry to 5, while a cached 7 against 5 raises
            // the post to 7.
            int currentCount = post.getMe() != null ? post.getMe().getBoosted() : 0;
            int superstarCount = mySuperstar.starCount;
            if (superstarCount < currentCount) {
                mySuperstar.starCount = currentCount;
                new StringBuilder("getMySuperstar() - currentCount: ").append(currentCount).append(", superstarCount: ").append(superstarCount);
            } else if (superstarCount > currentCount && post.getMe() != null) {
                post.getMe().setBoosted(superstarCount);
                new StringBuilder("getMySuperstar() - currentCount: ").append(currentCount).append(", superstarCount: ").append(superstarCount);
            }
        }
        return mySuperstar;
    }

    /**
     * Linear scan of the post's top comments comparing ids with equals.
     */
    private boolean containsTopComment(Long commentId) {
        for (FeedComment item : post.topComments) {
            if (item.getCommentId().equals(commentId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the single preference FEED_TUTORIAL_COUNT=1 with no callback, so its result is
     * ignored; called after confirming exit and after a comment is posted.
     */
    static void markTutorialShown() {
        List<MembershipUserPreference> items = new ArrayList<>();
        MembershipUserPreference item = new MembershipUserPreference();
        item.setPreferenceKey("FEED_TUTORIAL_COUNT");
        item.setPreferenceValue(1);
        items.add(item);

        ApiManager.getInstance().updateUserPreference(items, null);
    }

    /**
     * The two tutorial stages; onClick moves from WELCOME to COMMENT, and onBackPressed and
     * onResume branch on them.
     */
    enum PageState2 {WELCOME, COMMENT}
}
