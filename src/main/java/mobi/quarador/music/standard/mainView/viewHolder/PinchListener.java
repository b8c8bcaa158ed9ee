package mobi.quarador.music.standard.mainView.viewHolder;

import com.gesture.image.OnScaleGestureListener;

import mobi.quarador.music.standard.application.SysApplication;

/**
 * Pinch callback for a post image. onScaleBegin() logs a pinch event carrying the post, and onScaleEnd() does nothing.
 */
final class PinchListener implements OnScaleGestureListener {
    final PostImageListener imageListener;

    PinchListener(PostImageListener imageListener) {
        this.imageListener = imageListener;
    }

    @Override
    public final void onScaleBegin() {
        SysApplication.getInstance().amplitudeClient.logEvent("FanPostPinch", new com.milevio.EventParams().setFeedItem(imageListener.post));
    }

    @Override
    public final void onScaleEnd() {
    }
}
