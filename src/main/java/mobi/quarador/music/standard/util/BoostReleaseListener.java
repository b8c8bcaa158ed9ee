/*
 * Handles the confirm dialog shown when a long-press hold boost is released. Confirming records a
 * CreditConsume entry tagged holdToBoost, reports onReleaseLongPress with the post id, whether
 * credits suffice and the credit cost, and then boosts with the manager's current boostStarCount.
 * If credits are short, it starts a purchase for that count through BoostIapListener instead.
 * Dismissing only reports onCancel.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;

import com.milevio.EventParams;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

final class BoostReleaseListener implements DialogUtil.DismissListener {
    final FanFeedBoostManager manager;
    final ActionListener      listener;
    final SuperStarBean       star;
    final Context             context;

    BoostReleaseListener(FanFeedBoostManager manager, ActionListener listener,
                                SuperStarBean star, Context context) {
        this.manager = manager;
        this.listener = listener;
        this.star = star;
        this.context = context;
    }

    @Override
    public void onDismissed() {
        if (listener != null) {
            listener.onEvent(BoostEvent.onCancel, null);
        }
    }

    @Override
    public void onButtonClick() {
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume", new EventParams().addParam("tapOption", "holdToBoost"));
        // The hold timer is shut down before this dialog appears, so the count read here is
        // normally the one the dialog showed.
        boolean enoughCredit = FeedUtil.canAffordBoost(manager.boostStarCount);
        //analytics
        if (null != listener) {
            listener.onEvent(BoostEvent.onReleaseLongPress, new EventParams().setPostId(star.postId)
                    .setEnough(enoughCredit).setAmount(manager.boostStarCount * 10));
        }
        if (enoughCredit) {
            manager.callBoostApi(star, manager.boostStarCount, listener);
        } else {
            // A null message means a cancelled purchase just reports onCancel rather than offering
            // a retry dialog.
            BoostIapListener iapListener = new BoostIapListener(manager,
                    listener, manager.boostStarCount, star, context, null);
            IapManager iapManager = IapManager.getInstance();
            if (null != iapManager) {
                iapManager.startPurchase(manager.boostStarCount * 10, iapListener);
            }
        }
    }
}
