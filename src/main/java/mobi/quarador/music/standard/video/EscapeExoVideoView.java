/*
 * Extends the library's texture video view so that, once setup() runs, it registers itself with
 * the shared VideoManager and listens to the underlying ExoMediaPlayer. A state change to 2 in
 * mid-video starts a PlaybackRetryTask, which reloads the video and seeks back after a delay. A
 * size change resizes the surrounding AspectRatioFrameLayout and an optional blur_video view, then
 * posts a PointEvent. An error schedules reloadVideo with a delay chosen by uri type, up to
 * maxRetries times. Every reload acts on VideoManager.getInstance().videoView rather than on this
 * view, and goes ahead only while that view still shows the same uri.
 */
package mobi.quarador.music.standard.video;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ExoPlaybackException;

import org.greenrobot.eventbus.EventBus;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.PointEvent;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

public class EscapeExoVideoView extends com.devbrackets.android.exomedia.core.video.exo.ExoTextureVideoView {

    private static final String TAG = "EscapeExoVideoView";

    /**
     * Cap on error-driven reloads. retryCount is compared before it is incremented, so errors
     * arriving while the count is 0 through 9 can schedule a reload: ten errors in all.
     */
    private int maxRetries = 10;
    /**
     * Counts errors for the lifetime of this view. Each error with a non-null uri adds one. Errors
     * with a null uri, or those that return early in onError, leave it unchanged.
     */
    private int retryCount;
    /**
     * Set when a PlaybackRetryTask is launched and cleared only when state 3 arrives. Repeated
     * state-2 callbacks during one stall therefore start no second task.
     */
    private boolean isRestarting = false;

    public EscapeExoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers this view with VideoManager and attaches the state, size and error callbacks to
     * the object returned by delegate.getExoMediaPlayer().
     */
    @Override
    public void setup() {
        super.setup();
        // The listener below is attached to this player. Its callbacks still read the uri and
        // sizes through VideoManager, not through this view.
        final com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer player = delegate.getExoMediaPlayer();
        VideoManager manager = VideoManager.getInstance();
        // The view whose setup() ran last is the one VideoManager holds.
        manager.exoView = this;
        player.addListener(new com.devbrackets.android.exomedia.core.listener.ExoPlayerListener() {

            // At most one delayed reload per stall. The regex keeps live m3u8 uris out, and the position
            // must lie strictly between 0 and the duration, so state 2 at position 0 or at the end never
            // starts the task.
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                new StringBuilder("onStateChanged - playWhenReady: ").append(playWhenReady).append(", playbackState: ").append(playbackState);
                // Reads the uri from the manager's current PlayerVideoView, so the check follows
                // whichever view the manager holds at callback time.
                Uri uri = VideoManager.getInstance().videoView.getVideoUri();
                // Buffering in the middle of a non-live video: reload it after a delay
                if (uri != null && !uri.toString().matches("^http.+akamai.*live.*m3u8.*")
                        && playbackState == 2
                        && !isRestarting
                        && player.getCurrentPosition() > 0 && player.getCurrentPosition() < player.getDuration()) {
                    isRestarting = true;
                    // The player is handed to the task, which sleeps off the main thread and
                    // returns the player to onPostExecute.
                    new PlaybackRetryTask().execute(player);
                } else if (playbackState == 3) {
                    // State 3 ends the stall, so the next state 2 may start a new task.
                    isRestarting = false;
                }
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees) {
                new StringBuilder("onVideoSizeChanged - width: ").append(width).append(", height: ").append(height);
                VideoManager videoManager = VideoManager.getInstance();
                new StringBuilder("setVideoSize - w: ").append(width).append(", h: ").append(height);
                // Stored on the manager so that isPortrait and isSquare, used just below and by
                // other classes, see the new size.
                videoManager.videoWidth = width;
                videoManager.videoHeight = height;
                PlayerVideoView vv = videoManager.videoView;
                new StringBuilder("resizeContainer - vv: ").append(vv);
                // Do boxing on the player according to the video size
                AspectRatioFrameLayout container = (AspectRatioFrameLayout) vv.getParent();

                if (container != null) {
                    ViewGroup.LayoutParams lp = container.getLayoutParams();

                    View blurVideo = null;

                    new StringBuilder("VideoSize - clipW: ").append(videoManager.videoWidth).append(", clipH: ").append(videoManager.videoHeight);

                    // Used as is when the video width is 0, so an unknown size keeps the
                    // container's measured height.
                    int containerHeight = container.getMeasuredHeight();
                    if (videoManager.videoWidth != 0) {
                        // Takes the smaller side, scaled by container width over video width. A
                        // 1920x1080 video in a 1080-px-wide container gives 1080 * (1080 / 1920) =
                        // 607. A 720x1280 video gives 720 * (1080 / 720) = 1080, a square box.
                        int maxLength = videoManager.videoWidth >= videoManager.videoHeight ? videoManager.videoHeight : videoManager.videoWidth;
                        containerHeight = (int) (maxLength * ((float) container.getMeasuredWidth() / videoManager.videoWidth));
                    }

                    // isPortrait is width <= height, so square videos, and a 0x0 size, already
                    // pass it. All of them get CENTER_CROP, while landscape videos keep the scale
                    // type they had.
                    if (videoManager.isPortrait() || videoManager.isSquare()) {
                        videoManager.videoView.setScaleType(com.devbrackets.android.exomedia.core.video.scale.ScaleType.CENTER_CROP);
                    }

                    // blur_video is searched within the container's parent and its descendants. It
                    // is found only when the layout places it there.
                    ViewParent parent = container.getParent();
                    if (parent instanceof View) {
                        blurVideo = ((View) parent).findViewById(R.id.blur_video);
                    }

                    // There are three layouts. With fillScreen, the container matches its parent.
                    // When not fullscreen, the container and blur view are sized to full width by
                    // containerHeight and that size is posted. In fullscreen, the container is
                    // left alone and only the blur view is sized.
                    if (videoManager.fillScreen) {
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

                        container.setLayoutParams(lp);

                    } else if (!videoManager.fullscreen) {
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.height = containerHeight;

                        container.setLayoutParams(lp);

                        // The blur view receives the same LayoutParams instance as the container,
                        // so the two share one object.
                        if (blurVideo != null)
                            blurVideo.setLayoutParams(lp);

                        // The width sent is MATCH_PARENT (-1), not a pixel count; the height is
                        // the computed containerHeight.
                        EventBus.getDefault().post(new PointEvent(lp.width, lp.height));
                    } else {
                        if (blurVideo != null) {
                            ViewGroup.LayoutParams lpBlur = blurVideo.getLayoutParams();

                            lpBlur.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            lpBlur.height = containerHeight;
                            blurVideo.setLayoutParams(lpBlur);

                            EventBus.getDefault().post(new PointEvent(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight));
                        }
                    }
                }
            }

            @Override
            public void onSeekComplete() {

            }

            @Override
            public void onError(com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer player, Exception exception) {
                // Errors are ignored while fillScreen is set or the network is down. These early
                // returns do not touch retryCount.
                Log.e(TAG, "onError - Exception: " + exception);
                if (VideoManager.getInstance().fillScreen || !SysApplication.getInstance().isNetworkConnected()) {
                    return;
                }

                final Uri uri = VideoManager.getInstance().videoView.getVideoUri();
                // With a non-null uri, the count is incremented even when none of the branches
                // below schedules a reload.
                if (uri != null && retryCount++ < maxRetries) {
                    // The delay depends on the uri. Uris matching the stream pattern wait 5000 ms
                    // and .mp4 uris wait 1000 ms. Any other uri waits 100 ms when the error is an
                    // ExoPlaybackException, otherwise 0 ms, but the 0 ms case applies only while
                    // the incremented count is below 3, so only on the first two errors.
                    if (uri.toString().matches("^http.+akamai.*live.*m3u8.*")) {
                        new StringBuilder("restart stream, uri = ").append(uri.toString()).append(", retryTimes = ").append(retryCount);

                        //reload video for url of stream
                        new Handler().postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          reloadVideo(uri);
                                                      }
                                                  }
                                , 5000);
                    } else if (uri.toString().contains(".mp4")) {
                        new StringBuilder("restart .mp4 , uri = ").append(uri.toString()).append(", retryTimes = ").append(retryCount);

                        //reload video for url of mp4
                        new Handler().postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          reloadVideo(uri);
                                                      }
                                                  }
                                , 1000);
                    } else if (exception instanceof ExoPlaybackException) {
                        new StringBuilder("restart video, uri = ").append(uri.toString()).append(", retryTimes = ").append(retryCount);

                        //reload video
                        new Handler().postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          reloadVideo(uri);
                                                      }
                                                  }
                                , 100);
                    } else if (retryCount < 3) {
                        new StringBuilder("restart, uri = ").append(uri.toString()).append(", retryTimes = ").append(retryCount);

                        //reload video for initial retry
                        new Handler().postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          reloadVideo(uri);
                                                      }
                                                  }
                                , 0);
                    }

                } else if (retryCount == maxRetries + 1 && uri != null && uri.toString().matches("^http.+akamai.*live.*m3u8.*")) {
                    // Reached on the first error after the cap: the 11th error leaves retryCount
                    // at 11, which equals maxRetries + 1. The increment below moves it past 11, so
                    // the toast shows once, and only for stream uris.
                    new StringBuilder("show fail toast, retryTimes = ").append(retryCount);

                    //show toast when failed to play stream
                    retryCount++;
                    ToastUtil.makeToastFromResource(SysApplication.getInstance().getApplicationContext(), R.string.comment_loading_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void updateLayout() {
        super.updateLayout();
    }

    /**
     * Stops, calls reset(), sets the uri and plays. Because stopPlayback sets feedId to -1, the next
     * getVideoView call with any id builds a new view.
     */
    private static void reloadVideo(Uri uri) {
        // Only reload when the uri is still the one being shown
        if (VideoManager.getInstance().videoView == null ||
                !uri.equals(VideoManager.getInstance().videoView.getVideoUri())) {
            // Skips the reload when the manager has no view or has moved on to another uri during
            // the delay.
            return;
        }

        // Order matters: pause through stopPlayback, reset the view, set the uri, record
        // currentUri so isCurrentUri matches it, then start. PlaybackRetryTask follows the same
        // order.
        VideoManager.getInstance().stopPlayback();
        VideoManager.getInstance().videoView.reset();
        VideoManager.getInstance().videoView.setVideoURI(uri);
        VideoManager.getInstance().currentUri = uri.toString();
        VideoManager.getInstance().play();
    }

    /**
     * Waits 5 s off the main thread, then reloads the same uri on the main thread and calls seekTo()
     * with 500 less than the position it had. This happens only if the state is still 2 and the shown uri
     * is unchanged.
     */
    final class PlaybackRetryTask extends AsyncTask<com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer, Void, com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer> {

        /**
         * Captured on the main thread in onPreExecute. onPostExecute reloads only if the manager's
         * view still shows this uri after the wait.
         */
        private Uri pendingUri;

        @Override
        protected com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer doInBackground(com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer... params) {
            // Runs off the main thread; it only sleeps and then hands the player back.
            return waitForPlayer(params);
        }

        @Override
        protected void onPostExecute(com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer player) {
            super.onPostExecute(player);
            // State 2 is checked again after the wait, so a stall that cleared in the meantime
            // causes no reload.
            if (player.getPlaybackState() == 2 && pendingUri != null &&
                    pendingUri.equals(VideoManager.getInstance().videoView.getVideoUri())) {
                // Taken before the reload. For example, 12000 passes 11500 to seekTo(); values under
                // 500 pass 0.
                long position = player.getCurrentPosition();
                VideoManager.getInstance().stopPlayback();
                VideoManager.getInstance().videoView.reset();
                VideoManager.getInstance().videoView.setVideoURI(pendingUri);
                VideoManager.getInstance().currentUri = pendingUri.toString();
                VideoManager.getInstance().play();
                // The seek is issued on the freshly reset view right after play().
                VideoManager.getInstance().videoView.seekTo(Math.max(0, position - 500));
            }
        }

        private com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer waitForPlayer(com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer... params) {
            try {
                // An interrupt is caught and printed, which ends the wait early; the task still
                // returns the player and onPostExecute still runs.
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Returns the single player passed to execute().
            return params[0];
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the uri is the one
            // shown when the stall began.
            pendingUri = VideoManager.getInstance().videoView.getVideoUri();
            // The loading toast shows immediately, 5 s before any reload happens.
            Toast.makeText(SysApplication.getInstance().getApplicationContext(), R.string.list_footer_loading, Toast.LENGTH_SHORT).show();
        }
    }
}
