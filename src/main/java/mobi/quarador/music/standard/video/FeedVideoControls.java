package mobi.quarador.music.standard.video;

import android.content.Context;

import quarador.android.a637.R;

/**
 * The controls of the feed's shared video player.
 */
public final class FeedVideoControls extends VideoControls {

    public FeedVideoControls(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.feed_video_controls;
    }
}
