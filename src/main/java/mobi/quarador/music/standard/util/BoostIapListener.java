/*
 * Handles the result of an in-app credit purchase made for a boost. On success it reports
 * onIAPSuccess, then either sends the boost through the manager or, if credits still fall short,
 * starts another purchase of the same size with a fresh copy of itself. On cancel it either
 * reports onCancel at once or, when a message was given, shows that message with a confirm button
 * that restarts the purchase. Failure is reported as onFail. Each listener call is skipped when no
 * ActionListener was supplied, but the purchase and boost steps still run.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.text.TextUtils;

import quarador.android.a637.R;

import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.util.listener.ResultCode;
import mobi.quarador.music.standard.util.listener.ResultListener;

/**
 * boost in-app-purchase listener
 */
final class BoostIapListener implements ResultListener {
    final FanFeedBoostManager manager;
    final ActionListener      listener;
    /**
     * Number of stars to boost; each purchase asks for ten times this, e.g. 4 stars start a
     * purchase of 40.
     */
    final int                 amount;
    final SuperStarBean       star;
    final Context             context;
    /**
     * Optional retry prompt; when null or empty, a cancelled purchase ends the flow with onCancel
     * instead of offering a retry.
     */
    final String              message;

    BoostIapListener(FanFeedBoostManager manager, ActionListener listener, int amount,
                            SuperStarBean star, Context context, String message) {
        this.manager = manager;
        this.listener = listener;
        this.amount = amount;
        this.star = star;
        this.context = context;
        this.message = message;
    }

    @Override
    public void onResult(ResultCode code) {
        switch (code) {
            case onSuccess:
                if (null != listener) {
                    listener.onEvent(BoostEvent.onIAPSuccess, null);
                }
                // Credits are checked again because the bought amount may still not cover the
                // boost; if it does not, the purchase repeats until credits suffice or the user
                // cancels or the purchase fails.
                if (FeedUtil.canAffordBoost(amount)) {
                    manager.callBoostApi(star, amount, listener);
                } else {
                    BoostIapListener iapListener = new BoostIapListener(manager,
                            listener, amount, star, context, message);
                    IapManager iapManager = IapManager.getInstance();
                    if (null != iapManager) {
                        iapManager.startPurchase(amount * 10, iapListener);
                    }
                }
                break;
            case onCancel:
                if (TextUtils.isEmpty(message)) {
                    if (listener != null) {
                        listener.onEvent(BoostEvent.onCancel, null);
                    }
                } else {
                    // Confirming restarts a purchase of the same size; dismissing reports
                    // onCancel, which is the only end signal in this branch.
                    DialogUtil.showOkDialog(context, null, message,
                            context.getString(R.string.BoostDBConfirm),
                            new DialogUtil.DismissListener() {
                                @Override
                                public void onButtonClick() {
                                    BoostIapListener iapListener = new BoostIapListener(manager,
                                            listener, amount, star, context, message);
                                    IapManager iapManager = IapManager.getInstance();
                                    if (null != iapManager) {
                                        iapManager.startPurchase(amount * 10, iapListener);
                                    }
                                }

                                @Override
                                public void onDismissed() {
                                    if (listener != null) {
                                        listener.onEvent(BoostEvent.onCancel, null);
                                    }
                                }
                            });
                }
                break;
            case onFail:
                if (listener != null) {
                    listener.onEvent(BoostEvent.onFail, null);
                }
                break;
            default:
                break;
        }
    }
}
