/*
 * Binds feed post data onto list item views: the author's avatar and star count, the last few
 * comments, the main image or video thumbnail, the article text and a translate toggle. The object
 * holds no fields; shared state lives on SysApplication (guest and subscriber status, hidden fans,
 * the switchVideoPlayOnStart flag) and on each post's FeedMessageContext, whose translation toggle
 * and cached translation decide which text is bound. Images load through Fresco controllers whose
 * listeners resize the layout and hide progress bars once the final image arrives. The translate
 * path first renders the current state, then each tap flips the toggle, may fetch a translation
 * asynchronously, re-renders and logs an analytics event.
 */
package mobi.quarador.music.standard.mainView

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.gesture.image.GestureImage
import com.nostra13.universalimageloader.core.ImageLoader
import com.milevio.EventParams
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.exoplayer.AspectRatioFrameLayout
import quarador.android.a637.R
import io.swagger.client.feed.model.FeedComment
import io.swagger.client.feed.model.FeedMessageContext
import io.swagger.client.feed.model.FeedPost
import mobi.quarador.music.config.FeedConfig
import mobi.quarador.music.config.RemoteConfigHolder
import mobi.quarador.music.standard.application.SysApplication
import mobi.quarador.music.standard.model.FeedPostBean
import mobi.quarador.music.standard.model.SuperStarBean
import mobi.quarador.music.standard.officialApp.OfficialImages
import mobi.quarador.music.standard.util.BlurPostprocessor
import mobi.quarador.music.standard.util.FeedTranslator
import mobi.quarador.music.standard.util.FeedUtil
import mobi.quarador.music.standard.util.LiveStreamUrls
import mobi.quarador.music.standard.util.StickerAssetUtil
import mobi.quarador.music.standard.util.TextFormatUtils
import mobi.quarador.music.standard.util.extendobject.ToastUtil
import mobi.quarador.music.standard.util.fan2fan.F2FUtil

object NotzzItemViewUtil {

    /**
     * Fresco listener for video thumbnails: when the final image is set it hides the progress bar
     * unless play-on-start is enabled, then resizes the thumbnail to the decoded image's width and
     * height.
     */
    class ThumbnailListener internal constructor(
        private val progressBar: ProgressBar,
        private val thumbnail: SimpleDraweeView
    ) : BaseControllerListener<ImageInfo>() {

        override fun onFinalImageSet(
            id: String?,
            imageInfo: ImageInfo?,
            animatable: Animatable?
        ) {
            super.onFinalImageSet(id, imageInfo, animatable)
            // With play-on-start enabled the progress bar stays visible, as showVideoThumbnail
            // left it.
            if (!SysApplication.switchVideoPlayOnStart) {
                progressBar.visibility = View.GONE
            }
            // imageInfo can be null, so the thumbnail is only resized when the real dimensions are
            // known.
            if (imageInfo != null) {
                setImageAspect(
                    thumbnail, imageInfo.width, imageInfo.height
                )
            }
        }

        override fun onRelease(id: String?) {
            super.onRelease(id)
        }

        override fun onFailure(id: String?, throwable: Throwable?) {
            super.onFailure(id, throwable)
            StringBuilder("showVideoThumbnail - onFailure - throwable: ").append(throwable)
        }
    }

    /**
     * Public entry to resizeToRatio; see that method for which heights are applied.
     */
    fun setImageAspect(thumbnail: SimpleDraweeView, w: Int, h: Int) {
        resizeToRatio(thumbnail, w, h)
    }

    /**
     * Public entry to setLoadingState, called from the translate tap handler and its callbacks.
     */
    fun setLoading(isLoading: Boolean, tv: TextView, progress: ProgressBar) {
        setLoadingState(isLoading, tv, progress)
    }

    /**
     * Public entry to refreshTranslation, used to re-render text and label after the translation
     * toggle changes.
     */
    fun updateTranslation(
        notzz: FeedPostBean, tv: TextView,
        progress: ProgressBar, authorTv: TextView, articleTv: TextView
    ) {
        refreshTranslation(notzz, tv, progress, authorTv, articleTv)
    }

    /**
     * Only in the test environment: shows the post id and type separated by two spaces, for
     * example "123  VIDEO". When the post has a video URL, tapping the label shows that URL in a
     * long toast. Outside the test environment the view is not touched.
     */
    @JvmStatic
    fun showFeedId(
        feed: FeedPostBean,
        tvId: TextView
    ) {
        val application = SysApplication.getInstance()
        if (application.isTestEnvironment()) {
            tvId.text = feed.getPostId().toString() + "  " + feed.getPostType().toString()
            tvId.visibility = View.VISIBLE
            val url: String? = feed.getVideoUrl()
            if (!TextUtils.isEmpty(url)) {
                tvId.setOnClickListener {
                    ToastUtil.makeToast(SysApplication.getInstance(), url, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Fills one superstar row: avatar, star count, rank label and the fan-feed icon.
     */
    @JvmStatic
    fun bindSuperStar(
        fanIconView: ImageView,
        subIconView: ImageView,
        fanStarCountView: TextView,
        starView: ImageView,
        fan: TextView,
        configRank: Int,
        superStarBean: SuperStarBean
    ) {

        var userIcon = superStarBean.userIcon
        val imageLoader = ImageLoader.getInstance()
        // For the signed-in user the app's own icon is shown instead of the one stored on the
        // bean.
        if (superStarBean.userId == SysApplication.userId) {
            userIcon = SysApplication.getInstance().getMyIcon()
        }
        imageLoader.displayImage(
            userIcon,
            fanIconView,
            SysApplication.getInstance().avatarImageOptions
        )
        val feedConfig: FeedConfig =
            RemoteConfigHolder.config.feed
        // When remote config hides other fans' counts, neither the count text nor the star image
        // is set, so both keep whatever they already showed.
        if (!feedConfig.isHideOtherFansSuperstarNumber()) {
            fanStarCountView.text = TextFormatUtils.formatCount(superStarBean.starCount)
            starView.setImageResource(R.drawable.superstar)
        }
        val appRes: Resources =
            SysApplication.getAppContext().getResources()
        // The rank label is looked up by name: configRank 0 resolves the string resource "fan_1",
        // configRank 2 resolves "fan_3".
        val rResourceName = "fan_" + (configRank + 1)
        val packageName: String =
            SysApplication.getInstance().packageNameValue
        val rid = appRes.getIdentifier(rResourceName, "string", packageName)


        fan.setText(rid)

        // FeedUtil.canSeeFanFeed decides from the superfan flag and user id whether the sub icon
        // shows.
        if (FeedUtil.canSeeFanFeed(superStarBean.isSuperFan, superStarBean.userId)) {
            subIconView.visibility = View.VISIBLE
        } else {
            subIconView.visibility = View.GONE
        }
    }

    /**
     * Shows the total comment count and rebuilds the container with up to three of the newest
     * comments. The list passed in is changed in place when its first comment has id 0, and a null
     * list leaves only the count and an empty container.
     */
    @JvmStatic
    fun bindComments(
        list: MutableList<FeedComment>?,
        commentCount: Int,
        linearComment: LinearLayout,
        tvCommentCount: TextView,
        context: Context
    ) {
        tvCommentCount.text = commentCount.toString()
        linearComment.removeAllViews()
        if (list == null) {
            return
        }
        // a leading comment with id 0 is not shown
        if (list.size > 0) {
            val commentId = list[0].commentId
            if (commentId != null && commentId == 0L) {
                list.removeAt(0)
            }
        }
        val size = list.size
        // the last three comments, oldest first
        for (index in 2 downTo 0) {
            if (size <= index) {
                continue
            }
            val comment = list[size - (index + 1)]
            // Comments without an author are skipped, so fewer than three rows can appear.
            if (comment.author == null) {
                continue
            }
            val commentLayout = LayoutInflater.from(context).inflate(R.layout.feed_item_comments, null)
            linearComment.addView(commentLayout)
            val commentView = commentLayout.findViewById<View>(R.id.notzz_comment) as TextView
            val stickerView = commentLayout.findViewById<View>(R.id.notzz_comment_articon) as ImageView
            val author = comment.author
            val userId = author.userId
            // For a user in the hidden-fans set the sticker is hidden and only the name with a
            // fixed symbol is shown, not the comment content.
            if (SysApplication.getInstance().hideFansViewModel.getHiddenFans().contains(userId)) {
                stickerView.visibility = View.GONE
                commentView.text = FeedUtil.buildFormattedText(author.displayName, "\uD83D\uDEAB")
                commentView.visibility = View.VISIBLE
            } else {
                var sticker = ""
                val macroArguments: Map<String, Any>? =
                    if (comment.context != null) comment.context.macroArguments else null
                if (macroArguments != null) {
                    // Every macro value is cast to a Map, and a non-map value throws
                    // ClassCastException. If several entries have type STICKER, the last one
                    // iterated wins.
                    for ((_, value) in macroArguments) {
                        val map = value as Map<*, *>
                        if (map["type"].toString() == "STICKER") {
                            sticker = map["value"].toString()
                        }
                    }
                }
                val displayName = FeedUtil.resolveDisplayName(author.artist, userId, author.displayName)
                // A valid sticker shows the image plus the name alone. Otherwise the message text
                // is built by F2FUtil with its macro arguments, using an empty message when the
                // comment has no context.
                if (StickerAssetUtil.isValidImageSource(sticker)) {
                    stickerView.visibility = View.VISIBLE
                    ImageLoader.getInstance().displayImage(
                        StickerAssetUtil.resolveStickerImageUrl(sticker),
                        stickerView,
                        SysApplication.getInstance().getNormalImageOptions()
                    )
                    commentView.text = FeedUtil.buildFormattedText(displayName, null)
                } else {
                    stickerView.visibility = View.GONE
                    val message: String? =
                        if (comment.context != null) comment.context.message else ""
                    commentView.text = F2FUtil.getInstance().buildMessageWithInput(
                        displayName,
                        message,
                        macroArguments,
                        null
                    )
                }
            }
        }
    }

    /**
     * Changes the height only when the current layout params don't match the image's width/height
     * ratio or either side is not positive, for example MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     * Landscape images (1920x1080) get a height of 200dp. Portrait and square images get a height
     * equal to the screen width, and the sibling blur_video view is given the very same params
     * object. The width is never changed.
     */
    private fun resizeToRatio(image: SimpleDraweeView, width: Int, height: Int) {
        val params: ViewGroup.LayoutParams = image.layoutParams
        if (params.width.toFloat() / params.height != width.toFloat() / height || params.width <= 0 || params.height <= 0) {
            if (width > height) {
                val parseHeight: Int = SysApplication.getInstance().dpToPx(200)
                params.height = parseHeight
            } else {
                params.height = SysApplication.getInstance().getScreenWidth()
                var blurView: View? = null
                val parentView = image.parent as? View
                if (parentView != null) blurView = parentView.findViewById(R.id.blur_video)

                if (blurView != null) {
                    blurView.layoutParams = params
                }
            }
            image.layoutParams = params
        }
    }

    /**
     * Loads the main image into notzz_image through Fresco. For an empty URL it returns before
     * touching any view, so the lock overlay keeps its previous visibility.
     */
    @JvmStatic
    fun bindMainImage(
        photoURL: String,
        notzzBean: FeedPostBean,
        mainImageLayout: View,
        builder: GestureImage.ImageLoadBuilder
    ) {
        if (TextUtils.isEmpty(photoURL)) {
            return
        }
        // A post is locked when it is subscriber-only and the user is a guest; this drives both
        // the lock overlay and the blur postprocessor.
        val locked = notzzBean.subscriberOnly && SysApplication.getInstance().isGuest

        val controllerListener: ControllerListener<ImageInfo> =
            object : BaseControllerListener<ImageInfo>() {
                // On failure the progress bar is shown again; tap-to-retry is enabled on the
                // controller.
                override fun onFailure(id: String?, throwable: Throwable?) {
                    super.onFailure(id, throwable)
                    StringBuilder("throwable = ").append(throwable)
                    mainImageLayout.findViewById<View>(R.id.notzz_image_progress_bar).visibility =
                        View.VISIBLE
                }

                override fun onFinalImageSet(
                    id: String?,
                    imageInfo: ImageInfo?,
                    animatable: Animatable?
                ) {
                    super.onFinalImageSet(id, imageInfo, animatable)
                    if (imageInfo == null) {
                        return
                    }
                    val oldWidth = imageInfo.width
                    val oldHeight = imageInfo.height
                    // Ratios here are height/width. When the decoded image differs from
                    // FeedUtil.getMediaRatio(post), the layout is resized to the smaller screen
                    // side. For example, a minimum side of 1080 and an 800x600 image give 1080 x
                    // 1080*600/800 = 810. Multiplying before dividing keeps integer precision.
                    if (oldWidth > 0 && oldHeight > 0 && FeedUtil.getMediaRatio(notzzBean) != oldHeight.toFloat() / oldWidth) {
                        val params = mainImageLayout.layoutParams
                        params.width = SysApplication.getInstance().getMinScreenSize()
                        params.height =
                            SysApplication.getInstance().getMinScreenSize() * oldHeight / oldWidth
                        mainImageLayout.layoutParams = params
                    }

                    // The progress bar stays visible only for a video post that is still
                    // processing.
                    if (notzzBean.postType !== FeedPost.PostTypeEnum.VIDEO
                        || notzzBean.postStatus !== FeedPost.PostStatusEnum.PROCESSING
                    ) {
                        mainImageLayout.findViewById<View>(R.id.notzz_image_progress_bar).visibility =
                            View.GONE
                    }
                    // The isRegistered guard means the gesture builder is registered once, even if
                    // a final image is set again, for example after a tap-to-retry.
                    if (!builder.isRegistered()) builder.register()
                }
            }
        try {
            val uri = Uri.parse(photoURL)
            mainImageLayout.findViewById<View>(R.id.feed_lock_layout)
                .setVisibility(if (locked) View.VISIBLE else View.GONE)
            val imageRequest: ImageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .setPostprocessor(
                    BlurPostprocessor(
                        locked,
                        photoURL
                    )
                )
                .build()
            // Passing the view's current controller as the old controller lets Fresco reuse it
            // when the item view is rebound.
            val controller: DraweeController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController((mainImageLayout.findViewById<View>(R.id.notzz_image) as SimpleDraweeView).controller)
                .setControllerListener(controllerListener)
                .setTapToRetryEnabled(true)
                .setAutoPlayAnimations(true)
                .build()
            (mainImageLayout.findViewById<View>(R.id.notzz_image) as SimpleDraweeView).controller = controller

        } catch (e: ClassCastException) {
            // Thrown if notzz_image is not a SimpleDraweeView; the image is then not loaded.
            Log.e("notzzItemViewUtil", "setMainImage ClassCastException e = $e")
        }
    }

    /**
     * Re-renders the article text for the current toggle, stops the spinner and sets the tap
     * label. While a translation is shown the label offers the original, otherwise it offers the
     * translation.
     */
    private fun refreshTranslation(
        notzz: FeedPostBean, tv: TextView,
        progress: ProgressBar, authorTv: TextView, articleTv: TextView
    ) {
        applyTranslatedText(notzz, authorTv, articleTv)
        setLoadingState(false, tv, progress)
        val context: FeedMessageContext = notzz.getContext()
        val label: String =
            if (context.getTranslationToggle()) SysApplication.getAppContext().getString(
                R.string.OriginalTap
            )
            else SysApplication.getAppContext().getString(
                R.string.TranslationTap
            )
        setLabel(label, tv)
    }

    private fun applyTranslatedText(
        notzz: FeedPostBean,
        authorTv: TextView,
        articleTv: TextView
    ) {
        // The toggle picks the translated or the original message. bindTranslate only sets the
        // toggle after a translation exists, or is cached.
        val text: String =
            if (notzz.getContext().getTranslationToggle()) notzz.getContext()
                .getTranslatedMessage() else notzz.getContext().getMessage()
        val macroArguments: Map<String, Any?> = notzz.getContext().getMacroArguments()
        bindArticleText(text, macroArguments, notzz.subscriberOnly, notzz.pinned, authorTv, articleTv)
    }


    /**
     * While loading, the label is INVISIBLE rather than GONE, so it keeps its space while the
     * spinner shows.
     */
    private fun setLoadingState(isLoading: Boolean, tv: TextView, progress: ProgressBar) {
        if (isLoading) {
            progress.visibility = View.VISIBLE
            tv.visibility = View.INVISIBLE
        } else {
            progress.visibility = View.GONE
            tv.visibility = View.VISIBLE
        }
    }

    private fun setLabel(label: String, tv: TextView) {
        tv.text = label
    }

    /**
     * The author label always shows the plain artist name. The name passed into the message
     * builder gets the superfan prefix string appended after a space when the post is
     * subscriber-only.
     */
    @JvmStatic
    fun bindArticleText(artistMsg: String, macroArguments: Map<String, Any?>, isSuperFanPost: Boolean, pinned: Boolean, tvAuthorName: TextView, tvArticle: TextView) {
        var msg = artistMsg
        var authorName = OfficialImages.Loader.getArtistName(SysApplication.getAppContext())
        tvAuthorName.setText(authorName)

        if (isSuperFanPost) {
            authorName +=
                (" " + SysApplication.getAppContext().getString(
                    R.string.FeedSuperArticlePrefix
                ))
        }
        // Pinned posts get a fixed symbol in front of the message; an empty or null message leaves
        // the symbol alone.
        val prefix = if (pinned)
            StringBuilder("\uD83D\uDCCC").append(if (TextUtils.isEmpty(msg)) "" else msg).toString()
        else
            msg

        tvArticle.text = F2FUtil.getInstance().buildMessageWithInput(
            authorName,
            prefix,
            macroArguments,
            null
        )

    }

    /**
     * Renders the current translation state, then installs the tap handler. On a tap with the
     * toggle off, a cached translation, meaning any non-null value including an empty one,
     * switches on at once. With no cached translation the spinner shows and FeedTranslator fetches
     * one. On a tap with the toggle on, it switches back to the original.
     */
    @JvmStatic
    fun bindTranslate(
        notzzBean: FeedPostBean,
        translateTextView: TextView,
        pbTranslate: ProgressBar,
        tvAuthorName: TextView,
        tvArticle: TextView
    ) {
        refreshTranslation(notzzBean, translateTextView, pbTranslate, tvAuthorName, tvArticle)

        val feedTranslator: FeedTranslator =
            SysApplication.getInstance().getUserPlatform()
        translateTextView.setOnClickListener {
            val context = notzzBean.getContext()
            val eventParams = EventParams()
            val translateToggle = context.getTranslationToggle()
            if (!translateToggle) {
                val existing = context.getTranslatedMessage()

                if (existing == null) {
                    setLoading(true, translateTextView, pbTranslate)
                    feedTranslator.translateFeedPost(notzzBean,
                        object : FeedTranslator.TranslateCallback {
                            override fun onSuccess() {
                                // An empty result only stops the spinner and leaves the toggle
                                // off, so the original text stays.
                                if (TextUtils.isEmpty(context.getTranslatedMessage())) {
                                    setLoading(false, translateTextView, pbTranslate)
                                } else {
                                    context.setTranslationToggle(true)
                                    updateTranslation(
                                        notzzBean,
                                        translateTextView,
                                        pbTranslate,
                                        tvAuthorName,
                                        tvArticle
                                    )
                                }
                            }

                            // On failure the toggle is still off, so re-rendering restores the
                            // original text and the translate label.
                            override fun onFailure() {
                                updateTranslation(
                                    notzzBean,
                                    translateTextView,
                                    pbTranslate,
                                    tvAuthorName,
                                    tvArticle
                                )
                            }
                        })
                } else {
                    context.setTranslationToggle(true)
                    updateTranslation(
                        notzzBean,
                        translateTextView,
                        pbTranslate,
                        tvAuthorName,
                        tvArticle
                    )
                }
                // The status is set when the tap happens, before an asynchronous fetch finishes or
                // fails.
                eventParams.setStatus("Translation")
            } else {
                context.setTranslationToggle(false)
                updateTranslation(
                    notzzBean,
                    translateTextView,
                    pbTranslate,
                    tvAuthorName,
                    tvArticle
                )
                eventParams.setStatus("Original")
            }
            // The event carries the post locale when it is non-empty. postId is asserted non-null,
            // so a post without an id throws here.
            val language = context.getLocale()
            if (!TextUtils.isEmpty(language)) {
                eventParams.setLanguage(language)
            }
            eventParams.setPostIdValue(notzzBean.getPostId()!!)
            SysApplication.getInstance().getAmplitudeClient().logEvent(
                "FeedPostTranslateTap", eventParams
            )
        }
    }

    /**
     * The superstar icon is used only for counts above zero; zero or negative counts show the
     * notzz_unlike icon.
     */
    @JvmStatic
    fun bindStarCount(starCount: Int, tvMyStar: TextView, ivStar: ImageView) {
        tvMyStar.text = TextFormatUtils.formatCount(starCount)
        ivStar.setImageResource(if (starCount > 0) R.drawable.superstar else R.drawable.notzz_unlike)
    }

    /**
     * Binds the current user's own avatar, the badge shown only for subscribers, and the star
     * count.
     */
    @JvmStatic
    fun bindMyStar(starCount: Int, ivMyAvatar: ImageView, ivMyBadge: ImageView, tvMyStar: TextView, ivStar: ImageView)  {

        ImageLoader.getInstance().displayImage(
            SysApplication.getInstance().myIcon,
            ivMyAvatar,
            SysApplication.getInstance().avatarImageOptions
        )

        if (SysApplication.getInstance().isSubscribed()) {
            ivMyBadge.visibility = View.VISIBLE
        } else {
            ivMyBadge.visibility = View.GONE
        }

        // Negative counts are clamped to 0 before formatting.
        bindStarCount(if (starCount < 0) 0 else starCount,tvMyStar, ivStar)


    }


    /**
     * Prepares a video item: the blur background and its visibility, the thumbnail size, the
     * player and play-button visibility, then starts the thumbnail load.
     */
    @JvmStatic
    fun bindVideo(
        notzzBean: FeedPostBean, context: Context, photoUrl: String?,
        videoLayout: AspectRatioFrameLayout,
        videoThumbnail: SimpleDraweeView,
        videoProgressBar: ProgressBar,
        mainVideoLayout: View
    ) {

        try {
            // Devices below Lollipop get the sdk19 blur drawable. If setting either drawable
            // throws, a plain blur color is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mainVideoLayout.findViewById<View>(R.id.blur_video).setBackgroundResource(R.drawable.feed_blur_view_sdk19)
            } else {
                mainVideoLayout.findViewById<View>(R.id.blur_video).setBackgroundResource(R.drawable.feed_blur_view)
            }
        } catch (e: Exception) {
            mainVideoLayout.findViewById<View>(R.id.blur_video)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.color_blur_square))
        }
        // The blur overlay covers the video only when the post is subscriber-only and the user is
        // a guest.
        if (notzzBean.subscriberOnly && SysApplication.getInstance().isGuest) {
            mainVideoLayout.findViewById<View>(R.id.blur_video).visibility = View.VISIBLE
        } else {
            mainVideoLayout.findViewById<View>(R.id.blur_video).visibility = View.GONE
        }

        // The thumbnail is resized from preview dimensions only when both are non-zero; otherwise
        // ThumbnailListener resizes it after loading.
        if (notzzBean.previewWidth != 0 && notzzBean.previewHeight != 0) {
            resizeToRatio(videoThumbnail, notzzBean.previewWidth, notzzBean.previewHeight)
        }

        // The player layout is hidden for Akamai live URLs and whenever play-on-start is off.
        if (LiveStreamUrls.isAkamaiLiveUrl(notzzBean.videoUrl) ||
            !SysApplication.switchVideoPlayOnStart
        ) {
            videoLayout.setVisibility(View.GONE)
        } else {
            videoLayout.setVisibility(View.VISIBLE)
        }

        val playButton: View = mainVideoLayout.findViewById(R.id.ivVideoPlay)

        // The play button is hidden when playback starts by itself or the post is locked.
        if (SysApplication.switchVideoPlayOnStart || (notzzBean.subscriberOnly && SysApplication.getInstance().isGuest)) {
            playButton.visibility = View.GONE
        } else {
            playButton.visibility = View.VISIBLE
        }

        showVideoThumbnail(notzzBean, context, photoUrl, videoThumbnail, videoProgressBar, mainVideoLayout)
    }

    /**
     * Shows the thumbnail and its progress bar, then loads the URL through a new Fresco controller
     * whose ThumbnailListener hides the bar and resizes the image. It reuses no previous
     * controller and applies no blur postprocessor. For an empty URL both views keep their current
     * visibility.
     */
    private fun showVideoThumbnail(
        notzz: FeedPostBean, mContext: Context?,
        photoUrl: String?,
        thumbnail: SimpleDraweeView,
        progressBar: ProgressBar,
        itemView: View?
    ) {


        if (TextUtils.isEmpty(photoUrl)) {
            return
        }
        StringBuilder("showVideoThumbnail - url: ").append(photoUrl).append(", id: ").append(notzz.postId)

        thumbnail.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        val thumbnailListener: ThumbnailListener = ThumbnailListener(progressBar, thumbnail)
        try {
            val thumbnailUri = Uri.parse(photoUrl)
            val imageRequest: ImageRequest = ImageRequestBuilder
                .newBuilderWithSource(thumbnailUri)
                .setProgressiveRenderingEnabled(true)
                .build()
            val controller: DraweeController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setControllerListener(thumbnailListener)
                .setAutoPlayAnimations(true)
                .build()
            thumbnail.setController(controller)
        } catch (ex: Exception) {
            // Any error while building the request is logged, and the thumbnail and progress bar
            // stay visible.
            Log.e("notzzItemViewUtil", "showVideoThumbnail Exception:" + ex.toString())
        }

    }

}
