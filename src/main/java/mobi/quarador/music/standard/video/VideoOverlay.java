package mobi.quarador.music.standard.video;

import android.app.Activity;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * Plays the app's intro video (the raw resource "splash_video") over a layout, filling it, and
 * tells the listener when it starts and when it is over. Without that resource, or on an error,
 * it is over at once.
 */
public final class VideoOverlay {

    public interface Listener {
        void onVideoStarted();

        void onVideoFinished();
    }

    private final Activity activity;
    private final Listener listener;
    private VideoView videoView;
    private boolean finished;

    public VideoOverlay(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void attach(RelativeLayout parent) {
        int resId = activity.getResources().getIdentifier("splash_video", "raw", activity.getPackageName());
        if (resId == 0) {
            finish();
            return;
        }
        videoView = new VideoView(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(videoView, params);
        videoView.setOnPreparedListener(mp -> listener.onVideoStarted());
        videoView.setOnCompletionListener(mp -> finish());
        videoView.setOnErrorListener((mp, what, extra) -> {
            finish();
            return true;
        });
        videoView.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/" + resId));
        videoView.start();
    }

    public void resume() {
        if (videoView != null && !finished) {
            videoView.start();
        }
    }

    public void pause() {
        if (videoView != null && !finished) {
            videoView.pause();
        }
    }

    /**
     * Stops the video and takes it off the layout, without telling the listener.
     */
    public void hide() {
        finished = true;
        if (videoView != null) {
            videoView.stopPlayback();
            if (videoView.getParent() instanceof RelativeLayout) {
                ((RelativeLayout) videoView.getParent()).removeView(videoView);
            }
        }
    }

    private void finish() {
        if (!finished) {
            hide();
            listener.onVideoFinished();
        }
    }
}
