/*
 * Native-ad callbacks that react only to a successful load, by posting a TypedEvent with
 * onNativeLoaded to the default EventBus; failure, shown, clicked and expired callbacks do
 * nothing.
 */
package mobi.quarador.music.standard;

import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;

import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.TypedEvent;

import org.greenrobot.eventbus.EventBus;

final class NativeLoadedCallbacks implements NativeCallbacks {
    final MainActivity activity;

    NativeLoadedCallbacks(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onNativeLoaded() {
        // Any subscriber registered on the default bus at this moment receives the load
        // notification.
        EventBus.getDefault().post(new TypedEvent(Action.onNativeLoaded));
    }

    @Override
    public final void onNativeFailedToLoad() {
    }

    @Override
    public final void onNativeShown(NativeAd nativeAd) {
    }

    @Override
    public final void onNativeClicked(NativeAd nativeAd) {
    }

    @Override
    public final void onNativeExpired() {
    }
}
