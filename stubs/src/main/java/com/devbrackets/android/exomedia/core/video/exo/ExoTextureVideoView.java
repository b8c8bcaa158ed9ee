// Stand-in for ExoMedia's core.video.exo.ExoTextureVideoView (ExoMedia 3 is not served): the
// video surface inside an ExoMedia VideoView. It shows a surface view,
// sized after the clip by the scale type, and plays through the delegate's player.
package com.devbrackets.android.exomedia.core.video.exo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.core.listener.ExoPlayerListener;
import com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;

public class ExoTextureVideoView extends FrameLayout {

    protected ExoVideoDelegate delegate;
    private SurfaceView surface;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private int videoWidth, videoHeight;

    public ExoTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    protected void setup() {
        surface = new SurfaceView(getContext());
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        delegate = new ExoVideoDelegate(surface);
        delegate.getExoMediaPlayer().addListener(new ExoPlayerListener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees) {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }

            @Override
            public void onSeekComplete() {
            }

            @Override
            public void onError(ExoMediaPlayer exoMediaPlayer, Exception e) {
            }
        });
    }

    public ExoMediaPlayer getExoMediaPlayer() {
        return delegate.getExoMediaPlayer();
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        requestLayout();
    }

    /** Lays the surface out again for the view's current size. */
    public void updateLayout() {
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left, height = bottom - top;
        int w = width, h = height;
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // Only CENTER_CROP fills the view and crops here. Every other scale type fits the
            // whole clip inside the view with its aspect kept, while ExoMedia stretches the clip
            // for FIT_XY and leaves it unscaled for CENTER or NONE.
            float scale = scaleType == ScaleType.CENTER_CROP
                    ? Math.max((float) width / videoWidth, (float) height / videoHeight)
                    : Math.min((float) width / videoWidth, (float) height / videoHeight);
            w = Math.round(videoWidth * scale);
            h = Math.round(videoHeight * scale);
        }
        surface.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        int l = (width - w) / 2, t = (height - h) / 2;
        surface.layout(l, t, l + w, t + h);
    }
}
