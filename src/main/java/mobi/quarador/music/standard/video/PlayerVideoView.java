/*
 * Extends the library VideoView with scroll-driven autoplay, touch handling and a loading-state
 * toggle. setup() stores the context and computes a vertical band whose edges lie 150 times the
 * TouchAreaUtils density in from the top and bottom of the display. checkAutoplay() compares the
 * view's vertical center against that band to start muted playback or pause, subscribing or
 * unsubscribing audio through VideoManager. setControls() swaps the control overlay and installs a
 * GestureListener, which either turns touches into a DoneEvent or shows the controls.
 */
package mobi.quarador.music.standard.video;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.exoplayer.AspectRatioFrameLayout;

import org.greenrobot.eventbus.EventBus;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.DoneEvent;
import mobi.quarador.music.standard.util.TouchAreaUtils;

public final class PlayerVideoView extends com.devbrackets.android.exomedia.ui.widget.VideoView {

    /**
     * Height of the inner video view, cached by getContainerSize once it is non-zero.
     */
    private int containerHeight;
    /**
     * Pixel edges of the autoplay band, computed once in setup from the display size at that time.
     */
    private int topOffset, bottomOffset;
    private Context context;
    /**
     * Reused buffer for getLocationInWindow, so checkAutoplay allocates no array per call.
     */
    private int[] location = new int[2];

    public PlayerVideoView(Context context) {
        super(context);
    }

    @Override
    public void setup(Context context, AttributeSet attrs) {
        super.setup(context, attrs);
        // Must be stored before getScreenSize, which reads this field.
        this.context = context;

        getScreenSize();
        // The library does not manage audio focus for this view; VideoManager requests focus when
        // the video is unmuted.
        setHandleAudioFocus(false);
    }

    private void getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenHeight = size.y;

        // With a density of 3, topOffset is 450; on a display 1920 px tall, bottomOffset is 1920 -
        // 450 = 1470.
        topOffset = (int) (TouchAreaUtils.getDensity(context) * 150);
        bottomOffset = screenHeight - (int) (TouchAreaUtils.getDensity(context) * 150);

        new StringBuilder("topOffset:").append(topOffset).append(" ,bottom:").append(bottomOffset);
    }

    private void getContainerSize() {
        // Cached after the first non-zero read; while videoViewImpl.getHeight() returns 0, it is read again on
        // each call.
        if (containerHeight == 0) {
            containerHeight = videoViewImpl.getHeight();
            new StringBuilder("getContainerSize -  height: ").append(containerHeight);
        }
    }

    private int getLocationY() {
        // Window coordinates: index 1 holds the view's top edge.
        getLocationInWindow(location);
        return location[1];
    }

    // Starts the video when its center is inside the visible band of the screen, pauses it otherwise
    public final void checkAutoplay() {
        if (!SysApplication.switchVideoPlayOnStart) {
            return;
        }
        getContainerSize();

        int locationY = getLocationY();
        // The view's vertical center. A top of 600 with a height of 400 gives startY 800, which
        // lies inside a 450–1470 band, so playback starts.
        int startY = locationY + containerHeight / 2;

        // locationY == startY holds when containerHeight / 2 is 0, that is while the height is 0
        // or 1, so an unmeasured view counts as visible.
        if (locationY == startY || (startY > topOffset && startY < bottomOffset)) {
            if (!isPlaying()) {
                new StringBuilder("checkAutoplay - start - startY: ").append(startY).append(", top: ").append(topOffset)
                        .append(", bottom: ").append(bottomOffset);
                VideoManager.getInstance().registerAudio();
                start();
                // Autoplay is always muted, and setMuted(true) skips the focus request, so
                // scrolling a video into view does not take audio focus.
                VideoManager.getInstance().setMuted(true);
            }
        } else {
            if (isPlaying()) {
                new StringBuilder("checkAutoplay - pause - startY: ").append(startY).append(", top: ").append(topOffset)
                        .append(", bottom: ").append(bottomOffset);
                pause();
                // The audio channel is unsubscribed only after the pause, the reverse of the start
                // path.
                VideoManager.getInstance().unregisterAudio();
            }
        }
    }

    /**
     * Set the current view to be controlled
     *
     * @param controls The view to use as controls
     */
    @Override
    public void setControls(com.devbrackets.android.exomedia.ui.widget.VideoControls controls) {
        // New controls are detached from any parent and the old ones removed before adding.
        // Passing null removes the old view from its parent but keeps it in videoControls.
        if (controls != null) {
            //We first make sure its detached
            ViewGroup controlParent = (ViewGroup) controls.getParent();
            if (controlParent != null) {
                controlParent.removeView(controls);
            }

            if (videoControls != null) {
                ViewGroup parent = (ViewGroup) videoControls.getParent();
                if (parent != null) {
                    parent.removeView(videoControls);
                }
            }

            videoControls = controls;
            videoControls.setVideoView(this);

            // The controls become a child of this view, added after any existing children.
            addView(videoControls);
        } else if (videoControls != null) {
            ViewGroup parent = (ViewGroup) videoControls.getParent();
            if (parent != null) {
                parent.removeView(videoControls);
            }
        }
        // With null, the touch listener is removed, so touches no longer show controls or post
        // DoneEvent.
        setOnTouchListener(controls != null ? new GestureListener(context) : null);
    }

    public void setLoadingState(boolean isBuffering,
                                ImageView thumbView,
                                ProgressBar loadingIndicator,
                                AspectRatioFrameLayout videoFrame) {
        // Each view argument may be null and is then skipped. Buffering shows the thumbnail and
        // spinner and hides the frame; otherwise the reverse.
        synchronized (this) {
            if (isBuffering) {
                if (thumbView != null) {
                    thumbView.setVisibility(View.VISIBLE);
                }
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                }
                if (videoFrame != null) {
                    // INVISIBLE rather than GONE keeps the frame's layout space while buffering.
                    videoFrame.setVisibility(View.INVISIBLE);
                }
            } else {
                if (thumbView != null) {
                    thumbView.setVisibility(View.GONE);
                }
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.GONE);
                }
                if (videoFrame != null) {
                    videoFrame.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    protected final class GestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        protected GestureDetector detector;

        public GestureListener(Context context) {
            detector = new GestureDetector(context, this);
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // While interceptTouches is set, every touch is consumed and turned into a DoneEvent,
            // and the controls stay as they are.
            if (VideoManager.getInstance().interceptTouches) {
                EventBus.getDefault().post(new DoneEvent());
                return true;
            } else {
                if (videoControls != null) {
                    videoControls.show();
                    if (isPlaying()) {
                        // The controls hide 2 s later only while playing; when paused they stay
                        // shown.
                        videoControls.hideDelayed(2000L);
                    }
                }
            }
            // Returning false leaves the touch unconsumed after the controls are shown.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }
}
