/*
 * Handles the outcome of the in-app credit purchase started after a long-press release. On success
 * it calls the boost API directly if the balance now covers the stars. Otherwise it starts another
 * purchase of stars * 10 credits with a new copy of itself. A cancel either reports onCancel or,
 * when name holds text, shows that text in a dialog whose button starts the purchase again. A
 * failure reports onFail.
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

final class BoostResultListener implements ResultListener
{
  final BoostManager manager;
  final ActionListener listener;
  final int stars;
  final SuperStarBean bean;
  final Context context;
  /**
   * Dialog text offered after a cancelled purchase. LongPressReleaseListener passes null, so a
   * cancel from that path ends with onCancel.
   */
  final String name;

  BoostResultListener(BoostManager manager, ActionListener listener, int stars, SuperStarBean bean, Context context, String name)
  {
    this.manager = manager;
    this.listener = listener;
    this.stars = stars;
    this.bean = bean;
    this.context = context;
    this.name = name;
  }

  @Override
  public void onResult(ResultCode resultCode)
  {
    switch (resultCode)
    {
    case onSuccess:
      if (listener != null)
        listener.onEvent(BoostEvent.onIAPSuccess, null);
      if (FeedUtil.canAffordBoost(stars))
      {
        // Goes straight to callBoostApi with no confirmation dialog in between.
        manager.callBoostApi(bean, stars, listener);
        return;
      } else {
        // A balance that is still short repeats the purchase of the same amount.
        BoostResultListener resultListener = new BoostResultListener(manager, listener, stars, bean, context, name);
        IapManager iapManager = IapManager.getInstance();
        if (iapManager != null)
          iapManager.startPurchase(stars * 10, resultListener);
        return;
      }
    case onCancel:
      if (TextUtils.isEmpty(name))
      {
        if (listener != null)
          listener.onEvent(BoostEvent.onCancel, null);
        break;
      }
      else {
        DialogUtil.showOkDialog(context, null, name, context.getString(R.string.BoostDBConfirm), new DialogUtil.DismissListener()
            {
            @Override
            public void onDismissed()
            {
                if (BoostResultListener.this.listener != null)
                    BoostResultListener.this.listener.onEvent(BoostEvent.onCancel, null);
            }

            @Override
            public void onButtonClick()
            {
                // The retry builds a new listener with the same fields, so another cancel shows
                // this dialog again.
                BoostResultListener resultListener = new BoostResultListener(manager, BoostResultListener.this.listener, BoostResultListener.this.stars, BoostResultListener.this.bean, BoostResultListener.this.context, BoostResultListener.this.name);
                IapManager iapManager = IapManager.getInstance();
                if (iapManager != null)
                    iapManager.startPurchase(BoostResultListener.this.stars * 10, resultListener);
            }
        });
        return;
      }
    case onFail:
      if (listener != null)
        listener.onEvent(BoostEvent.onFail, null);
      break;
    }
    return;
  }
}
