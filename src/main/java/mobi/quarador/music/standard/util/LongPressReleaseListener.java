/*
 * Handles the confirmation dialog shown when a long-pressed one-star button is released.
 * Dismissing it reports onCancel. Confirming records the tap option and reports onReleaseLongPress
 * with the credit amount. It then either boosts the counted stars or first buys their credits.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;

import com.milevio.EventParams;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

/**
 * superStar button長按後抬手時, 確認dialog的listener
 */

final class LongPressReleaseListener implements DialogUtil.DismissListener
{
  final BoostManager manager;
  final ActionListener listener;
  final SuperStarBean bean;
  final Context context;

  LongPressReleaseListener(BoostManager paramBoostManager, ActionListener paramActionListener, SuperStarBean paramSuperStarBean, Context paramContext)
  {
    manager = paramBoostManager;
    listener = paramActionListener;
    bean = paramSuperStarBean;
    context = paramContext;
  }

  @Override
  public void onDismissed()
  {
    if (listener != null)
      listener.onEvent(BoostEvent.onCancel, null);
  }

  @Override
  public void onButtonClick()
  {
    SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume", new EventParams().addParam("tapOption", "holdToBoost"));
    // boostStarCount is read from the manager when the button is pressed, and the reported amount
    // is ten credits per star, e.g. 12 stars report 120.
    boolean bool = FeedUtil.canAffordBoost(manager.boostStarCount);
    if (listener != null)
      listener.onEvent(BoostEvent.onReleaseLongPress, new EventParams().setPostId(bean.postId).setEnough(bool).setAmount(manager.boostStarCount * 10));
    if (bool)
    {
      manager.callBoostApi(bean, manager.boostStarCount, listener);
      return;
    } else {
      //credit不足, 先in-app purchase
      BoostResultListener resultListener = new BoostResultListener(manager, listener, manager.boostStarCount, bean, context, null);
      IapManager iapManager = IapManager.getInstance();
      if (iapManager != null)
        iapManager.startPurchase(manager.boostStarCount * 10, resultListener);
      return;
    }
  }
}
