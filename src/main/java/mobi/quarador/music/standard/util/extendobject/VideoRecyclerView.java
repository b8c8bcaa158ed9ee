/*
 * A header-and-footer RecyclerView that auto-plays muted video for one visible feed item. A scroll
 * listener calls playVisibleVideo when scrolling goes idle, when it slows down or when dy is 0.
 * playVisibleVideo scans the visible rows and picks the first usable video item. It then moves the
 * player view from the VideoManager singleton into that row's container and starts it. The fields
 * currentHolder, updatingVideo and VideoManager's feedId carry state between these calls and the
 * player's listeners.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.takwolf.android.hfrecyclerview.HeaderAndFooterRecyclerView;

import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.video.FeedItem;
import mobi.quarador.music.standard.video.FeedItemProvider;
import mobi.quarador.music.standard.video.PlayerVideoView;
import mobi.quarador.music.standard.video.VideoManager;
import mobi.quarador.music.standard.video.VideoPlayerHolder;

public class VideoRecyclerView  extends HeaderAndFooterRecyclerView {

    /**
     * The row chosen by the last successful scan. attachVideoView and both player listeners read
     * it, and it is cleared when no row qualifies.
     */
    private VideoPlayerHolder currentHolder;
    /**
     * A buffer reused by getLocationInWindow, so each scanned row does not allocate a new array.
     */
    private int[] location = new int[2];
    /**
     * Guards against playVisibleVideo running again while it is already running. Every return path
     * inside that method resets it.
     */
    private boolean updatingVideo = false;
    private long lastScrollTime = 0;
    /**
     * Counts onScrolled callbacks since the last slow-scroll trigger.
     */
    private int scrollCount = 0;


    public VideoRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && SysApplication.getInstance().currentActivity instanceof MainActivity) {
                    // The Handler binds to the looper of the thread delivering scroll events. The
                    // scan therefore runs 200 ms after scrolling stops, once row positions have
                    // settled.
                    new Handler().postDelayed(this::playVideoDelayed, 200);
                }
            }

            private void playVideoDelayed() {
                playVisibleVideo();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                long curTime = System.currentTimeMillis();
                long interval = curTime - lastScrollTime;
                lastScrollTime = curTime;

                // Speed is pixels per millisecond. Once at least three callbacks have been
                // counted, any callback slower than 1 px/ms triggers playback and restarts the
                // count. For example, dy=12 over 16 ms gives 0.75. The first callback measures
                // against time 0, so its speed is near zero. An interval of 0 gives Infinity or
                // NaN, which never passes.
                if (++scrollCount >= 3 &&
                        Math.abs(dy) / (double) interval < 1) {
                    scrollCount = 0;
                    playVisibleVideo();
                    return;
                }

                // dy of 0 arrives on a layout pass without scrolling, for example after the
                // adapter changes, so the check is repeated there.
                if (dy == 0 && (SysApplication.getInstance()
                        .currentActivity instanceof MainActivity)) {
                    scrollCount = 0;
                    playVisibleVideo();
                    return;
                }
            }
        });
    }

    private static boolean isVideoItem(Object item) {
        return item != null && item instanceof FeedItem;
    }

    private static boolean isVideoViewHolder(Object holder) {
        return holder != null && holder instanceof VideoPlayerHolder;
    }

    public final void playVisibleVideo() {
        if (updatingVideo) {
            return;
        }
        updatingVideo = true;

        RecyclerView.Adapter adapter = getAdapter();
        // Autoplay runs only with an adapter set and the SysApplication.switchVideoPlayOnStart
        // flag on. The adapter must also implement FeedItemProvider.
        if (adapter == null || !SysApplication.switchVideoPlayOnStart) {
            updatingVideo = false;
            return;
        }

        if (!(adapter instanceof FeedItemProvider)) {
            updatingVideo = false;
            return;
        }
        FeedItemProvider feedProvider = (FeedItemProvider) adapter;

        FeedItem result = null;
        // The layout manager is cast to LinearLayoutManager, so any other layout manager throws
        // ClassCastException here.
        final int startPosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        final int endPosition = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        final int gap = endPosition - startPosition + 1;

        new StringBuilder("playVideo - gap: ").append(gap).append(", startPosition: ")
                .append(startPosition).append(", endPosition: ")
                .append(endPosition);

        // The scan runs from top to bottom. The first match wins: a FeedItem with a video URL
        // whose bound holder is a VideoPlayerHolder and whose container's top is at or below the
        // window's top edge.
        for (int i = 0; i < gap; i++) {
            int offset = startPosition + i;
            Object item = feedProvider.getItem(offset);
            if (isVideoItem(item)) {
                FeedItem feedItem = (FeedItem) item;
                if (!TextUtils.isEmpty(feedItem.getVideoUrl())) {
                    RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(offset);
                    if (isVideoViewHolder(viewHolder)) {
                        VideoPlayerHolder playerViewHolder = (VideoPlayerHolder) viewHolder;
                        if (playerViewHolder.getVideoContainer() != null) {
                            playerViewHolder.getVideoContainer().getLocationInWindow(location);

                            new StringBuilder("playVideo - offset: ").append(offset).append(", locationY: ")
                                    .append(location[1]);

                            if (location[1] >= 0) {
                                result = feedItem;
                                currentHolder = playerViewHolder;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (result == null) {
            // Setting feedId to -1 means the next chosen item cannot match the "already playing"
            // check. Playback is paused only if the view is actually playing.
            VideoManager.getInstance().feedId = -1;
            if (VideoManager.getInstance().videoView != null) {
                if(VideoManager.getInstance().videoView.isPlaying()) {
                    VideoManager.getInstance().pauseVideo();
                }
            }
            currentHolder = null;
            updatingVideo = false;
            return;
        }

        long feedId = result.getFeedId();
        long playId = VideoManager.getInstance().feedId;
        // The URI given to the player is the item's getAudioUrl value. An empty value stops here,
        // with currentHolder already pointing at the row.
        String url = result.getAudioUrl();

        //如果正在播放就不需要再播放
        if (feedId == playId) {
            VideoManager.getInstance().onResume();
            updatingVideo = false;
            return;
        }

        //如果无视频可播放
        if (TextUtils.isEmpty(url)) {
            updatingVideo = false;
            return;
        }

        new StringBuilder("playVideo - url: ").append(url).append(", feedId: ").append(feedId).append(", playId: ")
                .append(playId);
        VideoManager.getInstance().audioUrl = result.getCoverUrl();
        final PlayerVideoView videoView = VideoManager.getInstance().getVideoView(feedId);
        // When VideoManager returns no view for this feed id, nothing is attached or started.
        if (videoView != null) {
            attachVideoView(videoView);
            videoView.setVideoURI(Uri.parse(url));
            VideoManager.getInstance().currentUri = url;
            videoView.setOnPreparedListener(new com.devbrackets.android.exomedia.listener.OnPreparedListener() {
                @Override
                public void onPrepared() {
                    // The player is muted. The listener uses whichever holder is current when
                    // preparation finishes, which may differ from the one it was attached to. It
                    // swaps that row's cover and overlay for the video container, then resumes.
                    VideoManager.getInstance().wasPlaying = true;
                    videoView.setVolume(0.0F);
                    if (currentHolder != null) {
                        VideoPlayerHolder holder = currentHolder;
                        // Hide the placeholder views and reveal the video container
                        synchronized (videoView) {
                            if (holder.getCoverView() != null) {
                                holder.getCoverView().setVisibility(View.GONE);
                            }
                            if (holder.getOverlayView() != null) {
                                holder.getOverlayView().setVisibility(View.GONE);
                            }
                            if (holder.getVideoContainer() != null) {
                                holder.getVideoContainer().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    VideoManager.getInstance().onResume();
                }
            });
            videoView.setOnErrorListener(new com.devbrackets.android.exomedia.listener.OnErrorListener() {
                @Override
                public boolean onError(Exception e) {
                    // On a playback error the current row's video container is hidden. Its cover
                    // and overlay are not restored.
                    if (currentHolder != null && currentHolder.getVideoContainer() != null) {
                        currentHolder.getVideoContainer().setVisibility(View.GONE);
                    }
                    return false;
                }
            });

        }

        updatingVideo = false;
    }

    private void attachVideoView(PlayerVideoView videoView) {
        // A View can have only one parent, so the shared player is detached from its previous row
        // first. Otherwise addView would throw IllegalStateException. currentHolder is non-null
        // here because a result was found in the scan.
        ViewGroup parent = (ViewGroup) videoView.getParent();
        if (parent != null) {
            parent.removeView(videoView);
        }
        currentHolder.getVideoContainer().addView(videoView);
    }

}
