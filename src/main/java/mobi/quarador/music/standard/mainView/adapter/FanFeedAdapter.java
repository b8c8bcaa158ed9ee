/*
 * Binds a list of fan posts to RecyclerView rows and reports which post the user has viewed. Each
 * row is a FanFeedHolder. onBindViewHolder picks a video or image layout from the post type, loads
 * the media through Fresco, then fills the header, avatars, counts and share buttons. Attaching
 * and detaching rows maintains a per-position map that logPostView consults, so a view event fires
 * at most once per attachment. For position 0 that check is delayed 1.5 s on the supplied handler
 * and logs only if the row is still first on screen. The posts list is assigned from outside, and
 * recyclerView is captured on attachment, before updateMyStars can use it.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import quarador.android.a637.R;

import java.util.List;

import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.mainView.FanFeedListFragment;
import mobi.quarador.music.standard.mainView.viewHolder.FanFeedHolder;
import mobi.quarador.music.standard.mainView.viewHolder.PostImageListener;
import mobi.quarador.music.standard.mainView.viewHolder.VideoThumbnailListener;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.TextFormatUtils;
import mobi.quarador.music.standard.video.FeedItem;
import mobi.quarador.music.standard.video.FeedItemProvider;

public final class FanFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FeedItemProvider {
    /**
     * getItemCount and getPost treat null as empty, but binding, selectPost, updateMyStars and
     * logPostView read the list directly, so it must be non-null before those run.
     */
    public List<FanFeedBean> posts;
    public RecyclerView recyclerView;
    /**
     * Keyed by adapter position: TRUE means attached and not yet logged, FALSE means already
     * logged, and a missing entry means detached.
     */
    private LongSparseArray<Boolean> reportedPositions = new LongSparseArray<>();
    public FanFeedListFragment fragment;
    /**
     * May be null, in which case neither the delayed view check nor the delayed scroll reset in
     * selectPost is scheduled.
     */
    private Handler handler;
    private Context context;

    public FanFeedAdapter(Context context, Handler handler, FanFeedListFragment fragment) {
        this.fragment = fragment;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the row gets the parent's layout params while the RecyclerView
        // stays responsible for adding the view.
        View itemView = LayoutInflater.from(context).inflate(R.layout.fanfeed_item, parent, false);
        // There is a single view type, so every row holder is a FanFeedHolder that can reach back
        // to this adapter.
        return new FanFeedHolder(this, itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FanFeedHolder) {
            FanFeedHolder h = (FanFeedHolder) holder;
            FanFeedBean post = posts.get(position);

            h.bindPostHeader(post);

            // Lets code holding only the row view recover its holder.
            h.itemView.setTag(h);

            // Types 1 and 2 use the video layout; every other value, including unknown ones, falls
            // to the image layout.
            switch (post.type) {
                case 1:
                case 2:
                    // Rows are recycled, so each branch hides the other branch's views; otherwise
                    // a rebound row could still show the previous post's media.
                    h.vImageGroup.setVisibility(View.GONE);
                    h.vVideoGroup.setVisibility(View.VISIBLE);
                    h.bindLongClick(h.videoLayout, post);
                    h.bindLongClick(h.ivVideoThumbnail, post);

                    final String url = post.photo;
                    new StringBuilder("showVideoThumbnail - url: ").append(url).append(", id: ").append(post.postId);
                    // The play icon is hidden when videos start playing on their own.
                    h.ivVideoPlay.setVisibility(SysApplication.switchVideoPlayOnStart ? View.GONE : View.VISIBLE);

                    // A null or empty photo URL collapses the whole video area, thumbnail and
                    // spinner.
                    if (!TextUtils.isEmpty(url)) {
                        FanFeedHolder.resizeThumbnail(h.ivVideoThumbnail, post.badgeCount, post.rankCount);
                        h.videoLayout.setVisibility(View.VISIBLE);
                        h.ivVideoThumbnail.setVisibility(View.VISIBLE);
                        h.pbVideo.setVisibility(View.VISIBLE);
                        // The listener receives this load's Fresco callbacks for this holder.
                        final VideoThumbnailListener listener = new VideoThumbnailListener(h);
                        try {
                            // Progressive rendering lets progressive JPEGs draw at rising quality
                            // while downloading.
                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(true).build();
                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(request)
                                    .setControllerListener(listener)
                                    .setAutoPlayAnimations(true)
                                    .build();
                            h.ivVideoThumbnail.setController(controller);
                        } catch (Exception e) {
                            // Any failure while parsing or building the request is only logged,
                            // and the spinner made visible above stays visible.
                            Log.e("FanFeedHolder", "showVideoThumbnail Exception:" + String.valueOf(e));
                        }
                    } else {
                        h.videoLayout.setVisibility(View.GONE);
                        h.ivVideoThumbnail.setVisibility(View.GONE);
                        h.pbVideo.setVisibility(View.GONE);
                    }
                    break;
                default:
                    h.vVideoGroup.setVisibility(View.GONE);
                    h.ivVideoPlay.setVisibility(View.GONE);

                    String imageUrl = post.photo;
                    // Only URLs starting with "http", which also covers "https", are loaded;
                    // anything else hides the image group.
                    if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
                        ViewGroup.LayoutParams layoutParams = h.vImageGroup.getLayoutParams();
                        // Fixes the image box height to getMinScreenSize before loading, so the
                        // row does not change height when the image arrives.
                        layoutParams.height = SysApplication.getInstance().getMinScreenSize();
                        h.vImageGroup.setLayoutParams(layoutParams);
                        h.vImageGroup.setVisibility(View.VISIBLE);
                        h.pbImage.setVisibility(View.VISIBLE);
                        h.bindLongClick(h.vImageGroup, post);

                        PostImageListener controllerListener = new PostImageListener(h, post);
                        try {
                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).setProgressiveRenderingEnabled(true).build();
                            // Passing the current controller as the old one lets Fresco reuse it
                            // when a recycled row is rebound; tap-to-retry lets the user reload a
                            // failed image.
                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(request)
                                    .setOldController(h.ivMainImage.getController())
                                    .setControllerListener(controllerListener)
                                    .setTapToRetryEnabled(true)
                                    .setAutoPlayAnimations(true)
                                    .build();
                            h.ivMainImage.setController(controller);

                        } catch (ClassCastException e) {
                            // Only ClassCastException is caught in this branch; other exceptions
                            // leave onBindViewHolder.
                            Log.e("FanFeedHolder", "setMainImage ClassCastException e = " + String.valueOf(e));
                        }
                    } else {
                        h.vImageGroup.setVisibility(View.GONE);
                    }
                    break;
            }

            // Top fans are passed only once the post reports them as downloaded; otherwise null is
            // passed.
            h.bindFanAvatars(post.isDownloadTopFans ? post.getSuperStars() : null);
            h.refreshStarCount(post.selfSuperstarCount);

            h.imageLoader.displayImage(FeedUtil.resolveAvatarUrl(false, post.userId, post.userIcon), h.ivAuthorAvatar, h.displayOptions);
            // The relative time is computed against the clock at bind time, so it only changes
            // when the row is bound again.
            h.tvPostTime.setText(TextFormatUtils.buildTimeAgo(System.currentTimeMillis(), post.createTime, false));

            h.ivSubscribeBadge.setVisibility(post.isSuperFan ? View.VISIBLE : View.GONE);

            h.bindPostBody(post);

            h.bindComments(post.getTopComments());

            // The total star count is shown here, separately from the user's own count refreshed
            // above.
            h.tvStarCount.setText(String.valueOf(post.superstarCount));
            h.tvCommentCount.setText(String.valueOf(post.engagementCount));

            h.updateShareButtons(SysApplication.getInstance().isArtistLoggedIn(), post.getSharingLink());
        }

    }

    /**
     * 返回数据的总个数
     */
    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return posts == null ? 0 : posts.size();
    }

    @Override
    public FeedItem getItem(int position) {
        // Delegates to getPost, so out-of-range positions yield null.
        return getPost(position);
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // getAdapterPosition can return -1 while updates are pending; that value is recorded but
        // never triggers the delayed check, which needs position 0.
        final int pos = holder.getAdapterPosition();
        long id = getItemId(pos);

        reportedPositions.put(pos, Boolean.TRUE);

        new StringBuilder("onViewAttachedToWindow , Position: ").append(pos).append(", feedId: ").append(id);

        // Only row 0 gets the automatic check, and only while the social media page is current and
        // the fragment is not paused; the constant-first comparison also handles a null pageName.
        if ("SocialMedia".equalsIgnoreCase(MainActivity.pageName)
                && !FanFeedListFragment.isPaused
                && handler != null && pos == 0) {
            // The row must remain at the top for 1.5 s before a view is logged.
            handler.postDelayed(() -> onPositionVisible(pos), 1500);
        }
    }

    private void onPositionVisible(final int pos) {
        boolean atTop = false;
        // Tries the first completely visible row, then falls back to the first partly visible one;
        // e.g. if row 0 is half scrolled off, the first call returns 1, the fallback returns 0,
        // and it still counts as at the top.
        if (fragment.recyclerView != null) {
            RecyclerView.LayoutManager lm = fragment.recyclerView.getLayoutManager();
            if (lm != null &&
                    lm instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) lm;
                int firstVisiblePosition = llm.findFirstCompletelyVisibleItemPosition();
                atTop = pos == firstVisiblePosition;
                if (!atTop) {
                    int firstPosition = llm.findFirstVisibleItemPosition();
                    atTop = pos == firstPosition && pos == firstPosition;
                }
            }
        }
        // Pause is checked again because the fragment may have paused during the delay.
        if (atTop && !FanFeedListFragment.isPaused) {
            logPostView(pos);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        int pos = holder.getAdapterPosition();
        // After removal, logPostView for this position does nothing until the row is attached
        // again.
        reportedPositions.remove(pos);

    }

    public FanFeedBean getPost(int pos) {
        // Negative or past-end positions, such as -1 from a pending update, give null.
        if (pos >= 0 && pos < getItemCount()) {
            return posts.get(pos);
        } else {
            return null;
        }
    }

    public final void selectPost(FanFeedBean post) {
        // indexOf compares with equals and yields -1 for a post not in the list; that -1 is stored
        // as the selected index.
        int index = posts.indexOf(post);
        SysApplication.getInstance().fanFeedListViewModel.selectedIndex = index;
        SysApplication.getInstance().fanFeedListViewModel.setSelectedPost(post);

        if (handler != null) {
            // After 1.5 s the fragment is asked to schedule a scroll reset.
            handler.postDelayed(() -> refreshList(), 1500);
        }
    }

    private void refreshList() {
        fragment.scheduleScrollReset();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored so updateMyStars can look up live holders.
        this.recyclerView = recyclerView;
    }

    public void updateMyStars(LongSparseArray<Integer> starsDeltaMap) {
        int size = posts.size();
        for (int i = 0; i < size; i++) {
            FanFeedBean post = posts.get(i);
            // Posts absent from the map get 0, so they are reset rather than left unchanged; e.g.
            // a map holding only post 7 with 3 sets post 7 to 3 and every other post to 0.
            int count = starsDeltaMap.get(post.postId, 0);
            post.selfSuperstarCount = count;

            // Rows with a live holder are updated in place; off-screen or not yet laid out rows
            // are marked changed so their next bind reads the new count.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder instanceof FanFeedHolder) {
                FanFeedHolder h = (FanFeedHolder) holder;
                h.refreshStarCount(count);
                h.updateShareButtons(SysApplication.getInstance().isArtistLoggedIn(), post.getSharingLink());
                new StringBuilder("resetMyStars - position: ").append(i).append(", postId: ").append(post.postId);
            } else {
                notifyItemChanged(i);
                new StringBuilder("resetMyStars - position: ").append(i).append(", postId: ").append(post.postId).append("(notifyItemChanged)");
            }
        }
    }

    public final void logPostView(final int position) {
        // Setting FALSE before logging means repeated calls log once per attachment.
        if (reportedPositions.get(position, Boolean.FALSE)) {
            reportedPositions.put(position, Boolean.FALSE);

            // The bounds check covers the list shrinking during the 1.5 s delay.
            if (position >= 0 && position < posts.size()) {
                SysApplication.getInstance().amplitudeClient.logEvent("FanPostView", new com.milevio.EventParams().setFeedItem(posts.get(position)));
            }
        }
    }
}
