/*
 * Button handler for the dialog shown when a subscribed user enters a valid code. It posts a
 * CountEvent carrying MainActivity.notzzPosition on the default EventBus, then finishes the
 * fragment's activity. The callback is held only to reach that fragment.
 */
package mobi.quarador.music.standard.redemption;

import android.support.v4.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;

import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.event.CountEvent;
import mobi.quarador.music.standard.util.DialogUtil;

final class CouponErrorDialogListener implements DialogUtil.ButtonClickListener {
    final CouponCheckCallback callback;

    @Override
    public final void onButtonClick() {
        EventBus.getDefault().post(new CountEvent(MainActivity.notzzPosition));
        FragmentActivity activity = callback.fragment.getActivity();
        // getActivity returns null once the fragment is detached, and then the event is still
        // posted but nothing is finished.
        if (activity != null) {
            activity.finish();
        }
    }

    CouponErrorDialogListener(CouponCheckCallback callback) {
        this.callback = callback;
    }
}
