/*
 * Button handler for the redemption success dialog: posts a CountEvent with
 * MainActivity.notzzPosition on the default EventBus, then finishes RedemptionActivity, so the
 * event goes out before the screen closes.
 */
package mobi.quarador.music.standard.redemption;

import org.greenrobot.eventbus.EventBus;

import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.event.CountEvent;
import mobi.quarador.music.standard.util.DialogUtil;

final class RedeemSuccessListener implements DialogUtil.ButtonClickListener {
    final RedemptionActivity activity;

    @Override
    public final void onButtonClick() {
        EventBus.getDefault().post(new CountEvent(MainActivity.notzzPosition));
        activity.finish();
    }

    RedeemSuccessListener(RedemptionActivity activity) {
        this.activity = activity;
    }
}
