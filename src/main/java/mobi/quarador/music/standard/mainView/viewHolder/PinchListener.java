package mobi.quarador.music.standard.mainView.viewHolder;

import com.a.a.g;

import mobi.quarador.music.standard.application.SysApplication;

/**
 * Pinch callback for a post image. a() logs a pinch event carrying the post, and b() does nothing.
 */
final class PinchListener implements g {
    final PostImageListener imageListener;

    PinchListener(PostImageListener imageListener) {
        this.imageListener = imageListener;
    }

    @Override
    public final void a() {
        SysApplication.getInstance().amplitudeClient.logEvent("FanPostPinch", new com.c.b().a(imageListener.post));
    }

    @Override
    public final void b() {
    }
}
