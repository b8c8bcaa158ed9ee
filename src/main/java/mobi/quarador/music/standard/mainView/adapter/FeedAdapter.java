/*
 * Backs the main feed list: it holds feed posts and Appodeal native ads in one mixed list, maps
 * each entry to a post row or an ad row, and binds them. Ads are woven in either while a page of
 * posts is built (mergeAds) or later into the live list (insertAds). Both follow the feed
 * native-ad rule's start position and interval, and both are skipped for logged-in artists. Attach
 * and detach callbacks keep a per-position exposure flag that trackExposure consumes, so one view
 * event is logged per attachment. Post rows also drive the boost popup through showBoostMenu and
 * refreshPost, which rebind star counts after a boost, along with the go-button color fade and the
 * tap-here bounce.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.feed.model.FeedMultimediaResolution;
import io.swagger.client.feed.model.FeedPost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.quarador.music.config.AdConfigHolder;
import mobi.quarador.music.config.AdRule;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.TypedEvent;
import mobi.quarador.music.standard.mainView.NotzzFragment;
import mobi.quarador.music.standard.mainView.NotzzItemViewUtil;
import mobi.quarador.music.standard.mainView.viewHolder.NativeAdViewHolder;
import mobi.quarador.music.standard.mainView.viewHolder.NotzzListViewHolder;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.model.SuperStarHolder;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.FeedTranslator;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.TextFormatUtils;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.video.FeedItem;
import mobi.quarador.music.standard.video.FeedItemProvider;

import org.greenrobot.eventbus.EventBus;

/**
 * Also serves as the FeedItemProvider, so getItem exposes only entries that are FeedItem instances
 * and returns null for ads and for out-of-range positions.
 */
final public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FeedItemProvider {

    /**
     * Mixed list of FeedPostBean and NativeAd entries whose indices are adapter positions, so any
     * direct change must be followed by the matching notify call; insertAds changes it inside
     * synchronized(this).
     */
    public final List<Object> items = new ArrayList<>();
    private RecyclerView recyclerView;

    /**
     * Size of the whole entries list last passed to mergeAds, not the number of items it returned,
     * since mergeAds starts copying at startPosition.
     */
    public int feedSize;

    public FragmentActivity activity;
    public Handler handler;
    public NotzzFragment fragment;


    /**
     * Lower bound in window pixels, screen height minus 40 dp; a go button whose top is at or
     * below this is treated as off screen by animateGoButton.
     */
    private int visibleBottom = SysApplication.getInstance().screenHeight - SysApplication.getInstance().dpToPx(40);
    /**
     * Upper bound in window pixels: 113 dp plus the status bar height when the platform dimension
     * exists, plus zero otherwise. For example, at 3x density with a 72 px status bar this gives
     * 339 + 72 = 411.
     */
    private int topOffset = SysApplication.getInstance().dpToPx(113)
            + (SysApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android") > 0
            ? SysApplication.getInstance().getResources().getDimensionPixelSize(SysApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android"))
            : 0);
    /**
     * Maps an adapter position to whether an exposure is still pending: set to true on attach,
     * flipped to false once logged, removed on detach.
     */
    private LongSparseArray<Boolean> exposedPositions = new LongSparseArray<>();
    /**
     * Position of the first post row ever bound, -1 until then; only onBindViewHolder writes it.
     */
    private int firstBoundPosition = -1;

    /**
     * Boost popup, reused while it is still showing and replaced with a new one otherwise.
     */
    public PopupWindow popupWindow;

    public FeedAdapter(FragmentActivity activity, Handler handler, NotzzFragment fragment ) {
        this.activity = activity;
        this.handler = handler;
        this.fragment = fragment;
    }

    /**
     * True at adStartPosition and at every adInterval steps after it. With start 2 and interval 5,
     * positions 2, 7 and 12 are slots and 3 is not. A negative start disables ads, and an interval
     * of zero or less leaves only the start slot.
     */
    private static boolean isAdPosition(int position, int adStartPosition, int adInterval) {
        if (adStartPosition < 0 || position < adStartPosition) {
            return false;
        }
        if (position == adStartPosition) {
            return true;
        }
        return adInterval > 0 && (position - adStartPosition) % adInterval == 0;
    }

    /**
     * Returns entries from startPosition to the end, with an ad placed before each post whose
     * index in entries is a slot. Slots are counted in entries, not in the result, so inserted ads
     * do not shift later slots. Logged-in artists, a missing rule, or uninitialized native ads get
     * a plain copy of the posts. subList throws if startPosition is negative or past the end.
     */
    public final List<Object> mergeAds(final List<FeedPostBean> entries, final int startPosition) {
        if (entries == null) {
            return new ArrayList<>();
        }

        // Recorded before the early returns, so it is updated even when no ads get merged.
        feedSize = entries.size();
        AdRule config = AdConfigHolder.config.feedNativeAd;
        if (SysApplication.getInstance().isArtistLoggedIn()) {
            return new ArrayList<>(entries.subList(startPosition, feedSize));
        }
        // 512: native ads
        if (config == null || !Appodeal.isInitialized(512)) {
            return new ArrayList<>(entries.subList(startPosition, feedSize));
        }

        // With start 0, interval 3 and startPosition 0, posts p0..p4 become ad, p0, p1, p2, ad,
        // p3, p4 when ads are ready; a slot with no ad ready is simply skipped.
        final List<Object> results = new ArrayList<>();
        int adStartPosition = config.startPosition;
        int adInterval = config.interval;
        for (int i = startPosition; i < feedSize; i++) {
            if (isAdPosition(i, adStartPosition, adInterval)) {
                addAd(results);
            }
            results.add(entries.get(i));
        }
        return results;
    }

    /**
     * Appends only when an ad is available, so the list never gets a null entry, which
     * getItemViewType would reject.
     */
    private static void addAd(List<Object> results) {
        NativeAd nativeAd = getNativeAd();
        if (nativeAd != null) {
            results.add(nativeAd);
        }
    }

    /**
     * Requests one native ad from Appodeal; an empty list yields null.
     */
    private static NativeAd getNativeAd() {
        final List<NativeAd> nativeAds = Appodeal.getNativeAds(1);
        return nativeAds.isEmpty() ? null : nativeAds.get(0);
    }

    /**
     * Inserts ads into the list already on screen. The slot test spaces slots adInterval + 1 apart
     * because each inserted ad takes a position itself: with start 1 and interval 3, slots are 1,
     * 5 and 9, leaving three posts between ads. Slots that already hold an ad are skipped, so
     * repeated calls do not add a second ad there.
     */
    public final void insertAds() {
        AdRule config = AdConfigHolder.config.feedNativeAd;
        if (SysApplication.getInstance().isArtistLoggedIn()) {
            return;
        }
        if (config == null) {
            return;
        }
        int adStartPosition;
        int adInterval;
        // Holding the adapter lock while reading the rule and changing items keeps two insertAds
        // calls from interleaving their inserts.
        synchronized (this) {
            adStartPosition = config.startPosition;
            adInterval = config.interval;
            // Scanning starts at adStartPosition, or 0 when it is not positive. items.size() is
            // re-read on each pass, so the loop also covers rows pushed down by its own inserts.
            for (int listPosition = (adStartPosition > 0) ? adStartPosition : 0; listPosition < items.size(); listPosition++) {
                // A negative start never equals a non-negative listPosition, and the interval
                // branch requires start >= 0, so a negative start inserts nothing.
                if (listPosition == adStartPosition || adInterval > 0 && adStartPosition >= 0 && (listPosition - adStartPosition) % (adInterval + 1) == 0) {

                    if (items.get(listPosition) instanceof NativeAd) {
                        continue;
                    }

                    NativeAd nativeAd = getNativeAd();
                    if (nativeAd != null) {
                        // The ad takes the slot and pushes the post there one step down.
                        // notifyItemRangeChanged then rebinds every row from the slot to the end,
                        // because their positions shifted.
                        items.add(listPosition, nativeAd);
                        notifyItemInserted(listPosition);
                        notifyItemRangeChanged(listPosition, items.size() - listPosition);
                        // When the ad lands at position 0 while the first visible row is at or
                        // above 0, a scrollToTop event is posted on the default EventBus. The
                        // layout manager must be a LinearLayoutManager for this cast to succeed.
                        if (listPosition == 0 && recyclerView != null) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            if (layoutManager.findFirstVisibleItemPosition() <= 0) {
                                EventBus.getDefault().post(new TypedEvent(Action.scrollToTop));
                            }
                        }
                        // Jump taken only after a real insert. With the loop's own ++, the next
                        // test lands at listPosition + adInterval + 1, the next slot under the
                        // wider spacing.
                        listPosition += adInterval;
                    }
                }
            }
        }
    }

    // view types: 0 = feed post, 3 = native ad
    @Override
    public int getItemViewType(int position) {
        // getItem2 also returns null for out-of-range positions, so both a stored null and a bad
        // position raise this error.
        Object item = getItem2(position);
        if (item == null) {
            throw new IllegalStateException("Null object added");
        }
        if (item instanceof FeedPostBean) {
            return 0;
        } else if (item instanceof NativeAd) {
            return 3;
        }
        // Any other type falls back to the post row type, whose bind step then skips it because it
        // is not a FeedPostBean.
        return 0;
    }

    @Override
    public FeedItem getItem(int position) {
        Object item = getItem2(position);
        if (item instanceof FeedItem) {
            return (FeedItem) item;
        }
        return null;
    }

    /**
     * Bounds-checked lookup that returns null for any position outside items, including
     * RecyclerView.NO_POSITION (-1).
     */
    public Object getItem2(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Tracks ad/post exposure once for each time the item was attached to the window
     *
     * @param position position in list
     */
    public void trackExposure(int position) {
        // Only a pending true flag passes, and it is reset to false before logging, so each
        // attachment logs at most once. Positions that were never attached, already logged or
        // detached default to false and return early.
        if (exposedPositions.get(position, false)) {
            exposedPositions.put(position, false);
        } else {
            return;
        }
        Object item = getItem2(position);
        // Posts are logged with their details; ads use the same event name with the ad marker
        // instead.
        if (item instanceof FeedPostBean) {
            FeedPostBean post = (FeedPostBean) item;
            SysApplication.getInstance().amplitudeClient.logEvent("FeedPostView", new EventParams().setPost(post));
        } else if (item instanceof NativeAd) {
            SysApplication.getInstance().amplitudeClient.logEvent("FeedPostView", new EventParams().setAdPost());
        }
    }

    //*******************************************************************************
    // animations

    private void animateGoButton(int position) {
        // Without an attached RecyclerView there is no holder to look up.
        if (recyclerView == null) {
            return;
        }

        // Null when the row is not currently laid out, which fails the instanceof check and skips
        // the row.
        RecyclerView.ViewHolder viewHolderForAdapterPosition = recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolderForAdapterPosition instanceof NotzzListViewHolder) {
            final TextView view = ((NotzzListViewHolder) viewHolderForAdapterPosition).tvGo;
            int[] locationInWindow = new int[2];
            view.getLocationInWindow(locationInWindow);

            int startColor = ContextCompat.getColor(activity, R.color.color_go_start);
            // Fades to the end color only while the button's top is strictly between topOffset and
            // visibleBottom, and back to the start color otherwise. With 411 and 2280 as bounds, a
            // button at y 500 turns to the end color and one at y 300 returns to the start color.
            int endColor = (locationInWindow[1] > topOffset && locationInWindow[1] < visibleBottom)
                    ? ContextCompat.getColor(activity, R.color.color_go_end)
                    : ContextCompat.getColor(activity, R.color.color_go_start);
            // Starting from the current background color lets a repeated call continue from where
            // the last fade stopped; backgrounds that are not a ColorDrawable start from the start
            // color.
            int currentColor = view.getBackground() instanceof ColorDrawable
                    ? ((ColorDrawable) view.getBackground()).getColor()
                    : startColor;
            // Drives the view's backgroundColor property. ArgbEvaluator blends each color channel
            // separately; plain int interpolation would pass through unrelated colors.
            ValueAnimator drawableColorAnimator = ObjectAnimator.ofInt(view, "backgroundColor", new int[]{currentColor, endColor});
            //noinspection ResourceType
            drawableColorAnimator.setDuration(300);
            drawableColorAnimator.setEvaluator(new ArgbEvaluator());
            drawableColorAnimator.start();
        }
    }

    /**
     * Animates the go buttons of posts with a deep link in the given position range
     *
     * @param startItemIndex first position to check
     * @param lastItemIndex last position to check (inclusive)
     */
    public void animateGoButtons(int startItemIndex, int lastItemIndex) {
        // Inclusive range. Positions outside items yield null and are skipped. Only posts whose
        // deep link passes isEscOrHttpUrl are animated, the same test onBindViewHolder uses to
        // show the button.
        for (int i = startItemIndex; i <= lastItemIndex; i++) {
            Object item = getItem2(i);
            if (item instanceof FeedPostBean) {
                FeedPostBean post = (FeedPostBean) item;
                if (FeedUtil.isEscOrHttpUrl(post.getDeepLink())) {
                    animateGoButton(i);
                }
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // May be RecyclerView.NO_POSITION (-1) when the item was removed; the flag is still stored
        // under that key, but getItem2 yields null for it.
        final int position = holder.getAdapterPosition();
        long id = getItemId(position);
        // Arms a pending exposure that trackExposure consumes.
        exposedPositions.put(position, true);

        // Only position 0 gets a scheduled check here, and only while the Notzz page is current
        // and not paused. After 1.5 s, trackIfVisible logs it if it is still visible.
        if ("Notzz".equalsIgnoreCase(MainActivity.pageName) && !NotzzFragment.isPaused) {
            if (handler != null) {
                if (position == 0) {
                    handler.postDelayed(() -> trackIfVisible(position), 1500);
                }
            }
        }
    }

    private void trackIfVisible(int position) {
        // Counts as visible when the position is the first completely visible row, or the first
        // visible row, of the fragment's layout manager, which must be set by then.
        boolean isVisible = (position == fragment.layoutManager.findFirstCompletelyVisibleItemPosition())
                || (position == fragment.layoutManager.findFirstVisibleItemPosition() &&
                position == fragment.layoutManager.findFirstVisibleItemPosition());
        // Pause is checked again because the page may have paused during the 1.5 s delay.
        if (isVisible && !NotzzFragment.isPaused) {
            trackExposure(position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        final int position = holder.getAdapterPosition();
        // Removing the flag means a row that is attached again later can be logged again.
        exposedPositions.remove(position);
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem2(position);
        if (item instanceof FeedPostBean) {
            return ((FeedPostBean) item).getPostId();
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Matches getItemViewType: 0 inflates a post row bound to this adapter, 3 an ad row, and
        // any other value throws.
        if (viewType == 0) {
            return new NotzzListViewHolder(this, LayoutInflater.from(activity).inflate(R.layout.feed_item, parent, false));
        } else if (viewType == 3) {
            return new NativeAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_item, parent, false));
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NotzzListViewHolder) {
            final NotzzListViewHolder viewHolder = (NotzzListViewHolder) holder;
            // Set only on the first post bind; later binds leave it unchanged.
            if (firstBoundPosition == -1) {
                firstBoundPosition = position;
                SysApplication.getInstance();
            }

            Object boundItem = getItem2(position);
            if (boundItem instanceof FeedPostBean) {
                FeedPostBean item = (FeedPostBean) boundItem;

                // bind whole row (item)
                boolean isArtist = item.getSubscriberOnly();

                // ivArtistBadge
                viewHolder.ivArtistBadge.setVisibility(isArtist ? View.VISIBLE : View.GONE);

                // topFanView
                viewHolder.bindFans(item);

                // flMyAvatar
                NotzzItemViewUtil.bindMyStar(item.getMe().getBoosted(), viewHolder.ivMyAvatar, viewHolder.ivMyBadge, viewHolder.tvMyStar, viewHolder.ivStar);

                // tvId
                NotzzItemViewUtil.showFeedId(item, viewHolder.tvId);

                // tvPostTime
                long postTime = item.getCreatedAt().getMillis();
                // Time-ago text is computed from the clock at bind time, so it changes only when
                // the row is rebound.
                viewHolder.tvPostTime.setText(TextFormatUtils.buildTimeAgo(System.currentTimeMillis(), postTime, false));

                // tvAuthorName
                NotzzItemViewUtil.bindArticleText(item.getContext().getMessage(), item.getContext().getMacroArguments(), isArtist, item.getPinned(), viewHolder.tvAuthorName, viewHolder.tvArticle);

                // tvGo ; ivFanFeedBadge
                if (FeedUtil.isEscOrHttpUrl(item.getDeepLink())) {
                    // Reset to the start color because a recycled holder may still carry the end
                    // color left by animateGoButton.
                    viewHolder.tvGo.setBackgroundColor(ContextCompat.getColor(viewHolder.context, R.color.color_go_start));
                    viewHolder.tvGo.setVisibility(View.VISIBLE);
                    // The fan-feed badge shows only for deep links that also pass isFanFeedLink.
                    viewHolder.ivFanFeedBadge.setVisibility(FeedUtil.isFanFeedLink(item.getDeepLink()) ? View.VISIBLE : View.GONE);
                } else {
                    viewHolder.ivFanFeedBadge.setVisibility(View.GONE);
                    viewHolder.tvGo.setVisibility(View.GONE);
                }

                // linearComment , tvCommentCount
                NotzzItemViewUtil.bindComments(item.getTopComments(), item.getEngagementCount(), viewHolder.linearComment, viewHolder.tvCommentCount, viewHolder.context);

                // tvStarCount
                viewHolder.tvStarCount.setText(String.valueOf(item.getSuperstarCount()));

                // feedRightBtnPanel
                viewHolder.ivShare.setVisibility(TextUtils.isEmpty(item.getSharedUrl()) ? View.GONE : View.VISIBLE);

                // Hidden first so a recycled row does not keep an earlier post's translation view.
                viewHolder.translateTextView.setVisibility(View.GONE);
                // The translate decision depends on the post's locale and the feed-post translate
                // type.
                boolean shouldTranslate = SysApplication.getInstance().getUserPlatform().shouldTranslate(-1L, true,  item.getContext().getLocale(), FeedTranslator.TranslateType.FEED_POST);
                if (shouldTranslate) {
                    NotzzItemViewUtil.bindTranslate(item, viewHolder.translateTextView, viewHolder.pbTranslate, viewHolder.tvAuthorName, viewHolder.tvArticle);
                } else {
                    // bind top comment only when translation section is not visible
                    if (item.getTopComments().size() > 0) {
                        // Top comments are bound here only when translation is off and the post
                        // has at least one top comment.
                        viewHolder.bindCommentsSection(item);
                    }
                }

                // ivMedia
                viewHolder.rlMediaContent.removeAllViews();
                // The media container is cleared first so recycled rows do not stack views. Every
                // post type other than VIDEO and LIVE is shown as an image.
                if (item.getPostType() != FeedPost.PostTypeEnum.VIDEO && item.getPostType() != FeedPost.PostTypeEnum.LIVE) {
                    viewHolder.bindImage(item);
                } else {
                    // A new video layout is inflated on every bind, and its views replace those
                    // stored in the holder from any earlier bind.
                    View videoView = LayoutInflater.from(viewHolder.context).inflate(R.layout.feed_item_video, null);
                    viewHolder.rlMediaContent.addView(videoView);
                    viewHolder.aspectRatioLayout = (AspectRatioFrameLayout) videoView.findViewById(R.id.video_layout);
                    viewHolder.photoView = (SimpleDraweeView) videoView.findViewById(R.id.video_thumbnail);
                    viewHolder.progressBar = (ProgressBar) videoView.findViewById(R.id.video_progress_bar);
                    // Prefers the photo of the "preview" resolution, falls back to the multimedia
                    // photo, and stays empty when there is no multimedia.
                    String previewImageURL = "";
                    if (item.getMultimedia() != null && item.getMultimedia().getResolutions() != null &&
                            item.getMultimedia().getResolutions().containsKey("preview")) {
                        previewImageURL = ((FeedMultimediaResolution) item.getMultimedia().getResolutions().get("preview")).getMediaPhotoUrl();
                    } else if (item.getMultimedia() != null) {
                        previewImageURL = item.getMultimedia().getMediaPhotoUrl();
                    }
                    NotzzItemViewUtil.bindVideo(item, viewHolder.context, previewImageURL, viewHolder.aspectRatioLayout, viewHolder.photoView, viewHolder.progressBar, videoView);
                    viewHolder.bindLongClick(viewHolder.aspectRatioLayout, item);
                    viewHolder.bindLongClick(viewHolder.photoView, item);
                    viewHolder.bindClickListeners(videoView, item);
                }

            }

        } else if (holder instanceof NativeAdViewHolder) {

            final NativeAdViewHolder adsHolder = (NativeAdViewHolder)holder;
            NativeAd nativeAd = null;
            // Reads items directly, so the position must be in range here, unlike with getItem2.
            Object item = items.get(position);
            if (item instanceof NativeAd) {
                nativeAd = (NativeAd) item;
            }
            if (nativeAd == null) {
                // Anything but an ad at this position hides the ad view instead of leaving earlier
                // content shown.
                adsHolder.adView.setVisibility(View.GONE);
                return;
            }

            adsHolder.titleView.setText(nativeAd.getTitle());
            adsHolder.actionButton.setText(nativeAd.getCallToAction());
            adsHolder.descriptionView.setText(nativeAd.getDescription());
            // Each component view is assigned to the ad view before registerView is called with
            // the ad.
            adsHolder.adView.setNativeMediaView(adsHolder.mediaView);
            adsHolder.adView.setTitleView(adsHolder.titleView);
            adsHolder.adView.setCallToActionView(adsHolder.actionButton);
            adsHolder.adView.setDescriptionView(adsHolder.descriptionView);
            adsHolder.adView.setNativeIconView(adsHolder.iconView);
            adsHolder.adView.registerView(nativeAd);
            adsHolder.adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the cached star entry for this post and the current user. On a miss, it builds one
     * through loadMyProfile and caches it. starCount is overwritten with superstarCount on every
     * call, so the caller always gets back the count it passed.
     */
    public static SuperStarBean getPostEntry(long postId, int superstarCount) {
        SuperStarBean entry = SysApplication.getInstance().getFeedCacheItem(0, postId, SysApplication.userId);
        if (entry == null) {
            SuperStarBean dummy = new SuperStarBean();
            dummy.postId = postId;
            dummy.userId = SysApplication.userId;
            entry = dummy.loadMyProfile();

            SysApplication.getInstance().putFeedCacheItem(0, postId, SysApplication.userId, entry);
        }
        entry.starCount = superstarCount;
        return entry;
    }

    /**
     * Called from the boost explanation popup's click and opens the boost menu for the same row.
     */
    private void onPostClick(NotzzListViewHolder holder, FeedPostBean item, View view) {
        // boost menu
        showBoostMenu(holder, item);
    }

    /**
     * Refreshes the star views of the holder and shows the boost explanation or the boost menu
     *
     * @param holder row to refresh
     * @param item post bound to the row
     * @param needFirstLike {@code true} to show the boost explanation first
     */
    public void refreshPost(NotzzListViewHolder holder, final FeedPostBean item, boolean needFirstLike) {
        // Null holder or item skips all rebinding, but notifications are still disabled at the
        // end.
        if (holder != null && item != null) {
            holder.tvStarCount.setText(String.valueOf(item.getSuperstarCount()));

            // topFanView
            holder.bindFans(item);

            // A missing me section counts as zero boosts.
            int superstarCount = item.getMe() != null ? item.getMe().getBoosted() : 0;
            NotzzItemViewUtil.bindStarCount(superstarCount, holder.tvMyStar, holder.ivStar);

            if (needFirstLike) {
                // First-like state is cleared before the explanation popup appears, so that popup
                // is reached only through this branch.
                SysApplication.getInstance().clearFirstLike();

                // show boostExplain
                if (activity != null && !activity.isFinishing()) {
                    // The explanation popup's click continues to the boost menu through
                    // onPostClick.
                    FeedUtil.createBoostExplainPopup(activity, view -> onPostClick(holder, item, view));
                }
            } else {
                // show boostPopup
                showBoostMenu(holder, item);
            }
        }
        // Runs on every call, including when holder or item is null.
        SysApplication.getInstance().sendNotifyEnable(false);
    }

    public void showBoostMenu(final NotzzListViewHolder holder, final FeedPostBean item) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A popup that is still showing is reused and rebound; a closed or absent one is
        // recreated.
        if (popupWindow == null || !popupWindow.isShowing()) {
            popupWindow = FeedUtil.createBoostOptionPopup(activity);
        }

        final int superstarCount = item.getMe() != null ? item.getMe().getBoosted() : 0;
        long postId = item.getPostId();
        SuperStarBean oldTop = FeedUtil.firstEntryOf(item);
        // Stars this user needs for the top spot, computed from the current first entry and the
        // user's own boosts. A value of zero or less passes null for that option's listener.
        int top1StarsForBoost = FeedUtil.calcBoostTop1Stars(oldTop, SysApplication.userId, superstarCount);
        // A daily step of zero or less likewise passes null for the daily option's listener.
        int dailyBenefitQuota = FeedUtil.getBoostStep();

        // Three listeners follow: one for the top-1 option, one for the daily step, and a third
        // that is always present and also logs long-press release. Each one turns notifications on
        // for click and API start, off for dialogs, cancel and failures, and reopens this menu on
        // a failure marked isNoCredit.
        BoostManager.getInstance().bindBoostPopup(activity, getPostEntry(postId, superstarCount), popupWindow, top1StarsForBoost,
                (top1StarsForBoost <= 0 ? null : new ActionListener() {
                    @Override
                    public void onEvent(final BoostEvent event, final HashMap<String, Object> args) {
                        switch (event) {
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FeedPostBoostMenuItemTap", args);
                                SysApplication.getInstance().sendNotifyEnable(true);
                                break;
                            case onCallApiStart:
                                SysApplication.getInstance().sendNotifyEnable(true);
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Superstar");
                                break;
                            case onShowNoCreditDialog:
                            case onShowConfirmDialog:
                            case onCancel:
                                SysApplication.getInstance().sendNotifyEnable(false);
                                break;
                            case onFail:
                                if (args != null && args.containsKey("isNoCredit")) {
                                    // Reopening rebinds the same popup if it is still showing,
                                    // since it is only recreated once closed.
                                    showBoostMenu(holder, item);
                                }
                                SysApplication.getInstance().sendNotifyEnable(false);
                                break;
                            case onClickNoCreditDialogYesButton:
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int status) {
                        // refresh UI
                        refreshPost(holder, item, false);
                        // After a status change, the row is refreshed before the toast is shown.
                        ToastUtil.makeToastFromResource(SysApplication.getInstance(), R.string.boost_completed_to_first, Toast.LENGTH_SHORT).show();
                    }
                }), dailyBenefitQuota,
                (dailyBenefitQuota <= 0 ? null : new ActionListener() {
                    @Override
                    public void onEvent(final BoostEvent event, final HashMap<String, Object> args) {
                        switch (event) {
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FeedPostBoostMenuItemTap", args);
                                SysApplication.getInstance().sendNotifyEnable(true);
                                break;
                            case onCallApiStart:
                                SysApplication.getInstance().sendNotifyEnable(true);
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Superstar");
                                break;
                            case onShowNoCreditDialog:
                            case onShowConfirmDialog:
                            case onCancel:
                                SysApplication.getInstance().sendNotifyEnable(false);
                                break;
                            case onFail:
                                if (args != null && args.containsKey("isNoCredit")) {
                                    showBoostMenu(holder, item);
                                }
                                SysApplication.getInstance().sendNotifyEnable(false);
                                break;
                            case onClickNoCreditDialogYesButton:
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int status) {
                        refreshPost(holder, item, false);
                        ToastUtil.makeToastFromResource(SysApplication.getInstance(), R.string.boost_completed, Toast.LENGTH_SHORT).show();
                    }
                }),
                new ActionListener() {
                    @Override
                    public void onEvent(final BoostEvent event, final HashMap<String, Object> args) {
                        switch (event) {
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("FeedPostBoostMenuItemTap", args);
                                SysApplication.getInstance().sendNotifyEnable(true);
                                break;
                            case onCallApiStart:
                                SysApplication.getInstance().sendNotifyEnable(true);
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Superstar");
                                break;
                            case onReleaseLongPress:
                                SysApplication.getInstance().amplitudeClient.logEvent("FeedPostBoostMenuItemPress", args);
                                break;
                            case onShowNoCreditDialog:
                            case onShowConfirmDialog:
                            case onCancel:
                                SysApplication.getInstance().sendNotifyEnable(false);
                                break;
                            case onFail:
                                if (args != null && args.containsKey("isNoCredit")) {
                                    showBoostMenu(holder, item);
                                }
                                SysApplication.getInstance().sendNotifyEnable(false);
                                break;
                            case onClickNoCreditDialogYesButton:
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int status) {
                        refreshPost(holder, item, false);
                        // status is used as the count added: exactly 1 shows the singular text,
                        // and any other value is formatted into the plural text with the currency
                        // name.
                        if (status == 1) {
                            ToastUtil.makeToastFromResource(SysApplication.getInstance(), R.string.boost_completed_add_one, Toast.LENGTH_SHORT).show();
                        } else {
                            String boosts = SysApplication.getInstance().getString(R.string.boost_completed_add_N);
                            boosts = String.format(boosts, String.valueOf(status), SysApplication.getInstance().getString(R.string.CurrencySuperstar));
                            ToastUtil.makeToast(SysApplication.getInstance(), boosts, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        // showAtLocation uses the popup's own content view as the parent whose window it attaches
        // to.
        View rootLayout = popupWindow.getContentView();
        popupWindow.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored so animations, insertAds and refreshTapHere can look up holders by adapter
        // position.
        this.recyclerView = recyclerView;
    }

    public void refreshTapHere() {
        // Ads are skipped. Post rows on screen are updated directly, and post rows without a bound
        // holder are rebound through notifyItemChanged.
        boolean showTapHere = SysApplication.getInstance().isFirstLaunch();
        for (int i = 0, l = items.size(); i < l; i++) {
            Object item = items.get(i);
            if (!(item instanceof FeedPostBean)) {
                continue;
            }
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder instanceof NotzzListViewHolder) {
                NotzzListViewHolder listHolder = (NotzzListViewHolder) holder;
                if (showTapHere) {
                    listHolder.tvTapHere.setVisibility(View.VISIBLE);
                    bounceView(listHolder.tvTapHere);
                } else {
                    listHolder.tvTapHere.setVisibility(View.GONE);
                }
            } else {
                notifyItemChanged(i);
            }
        }
    }

    public void bounceView(final View view) {
        // Each cycle moves the view 25 px up and then back down, 300 ms each way. Every finished
        // cycle starts the next one while the view stays visible and the tap-here flag is on.
        view.animate().translationY(-25).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().translationY(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Checked only after the return half ends, so the loop stops once the view
                        // is hidden or first launch is cleared.
                        if (view.getVisibility() == View.VISIBLE && SysApplication.getInstance().isFirstLaunch()) {
                            bounceView(view);
                        }
                    }
                });
            }
        });

    }

}
