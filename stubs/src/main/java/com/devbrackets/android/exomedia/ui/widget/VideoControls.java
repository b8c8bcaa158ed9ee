// Stand-in for ExoMedia's ui.widget.VideoControls (ExoMedia 3 is not served): the controls laid
// over a VideoView. setup inflates the subclass's layout and adds a play/pause button that starts
// or pauses the video; show and hideDelayed show the controls and hide them after a delay.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public abstract class VideoControls extends RelativeLayout {

    protected VideoView videoView;
    protected ImageButton playPauseButton;
    protected Drawable playDrawable, pauseDrawable;
    protected long duration;
    private final Runnable hideRunnable = () -> setVisibility(INVISIBLE);

    public VideoControls(Context context) {
        super(context);
        setup(context);
    }

    /** The layout resource of the controls. */
    protected abstract int getLayoutResource();

    protected void setup(Context context) {
        inflate(context, getLayoutResource(), this);
        playPauseButton = new ImageButton(context);
        playPauseButton.setBackground(null);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(playPauseButton, params);
        playPauseButton.setOnClickListener(v -> {
            if (videoView == null) {
                return;
            }
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    public void setPlayPauseDrawables(Drawable playDrawable, Drawable pauseDrawable) {
        this.playDrawable = playDrawable;
        this.pauseDrawable = pauseDrawable;
        updatePlayPauseImage(videoView != null && videoView.isPlaying());
    }

    public void updatePlayPauseImage(boolean isPlaying) {
        playPauseButton.setImageDrawable(isPlaying ? pauseDrawable : playDrawable);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void show() {
        removeCallbacks(hideRunnable);
        setVisibility(VISIBLE);
    }

    public void hideDelayed(long delay) {
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, delay);
    }
}
