/*
 * Button handler for the not-enough-credits dialog: confirming hands the original star, amount,
 * message and listener to the manager's purchaseCreditsThenBoost, so the boost resumes after a
 * successful purchase, while dismissing only reports onCancel when a listener exists.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;

import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

final class BoostNoCreditListener implements DialogUtil.DismissListener {
    final FanFeedBoostManager manager;
    final Context             context;
    final SuperStarBean       star;
    final int                 amount;
    final String              message;
    final ActionListener      listener;

    BoostNoCreditListener(FanFeedBoostManager manager, Context context,
                                 SuperStarBean star, int amount, String message,
                                 ActionListener listener) {
        this.manager = manager;
        this.context = context;
        this.star = star;
        this.amount = amount;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void onButtonClick() {
        // The message is passed on so the confirm-boost dialog can still appear once credits are
        // bought.
        manager.purchaseCreditsThenBoost(context, star, amount, message, listener);
    }

    @Override
    public void onDismissed() {
        if (listener != null) {
            listener.onEvent(BoostEvent.onCancel, null);
        }
    }
}
