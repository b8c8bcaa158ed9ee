/*
 * Handles the dialog shown when credits are short. Its button hands the stored request to
 * purchaseCreditsAndBoost, which buys stars * 10 credits and then continues to the confirmation
 * step. Dismissing it reports onCancel.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;

import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

/**
 * credit不足時dialog的listener
 */

final class NoCreditBoostListener implements DialogUtil.DismissListener
{
  final BoostManager manager;
  final Context context;
  final SuperStarBean bean;
  final int stars;
  /**
   * Confirmation text passed along so that boostWithConfirm can still show it after the purchase.
   */
  final String name;
  final ActionListener listener;

  NoCreditBoostListener(BoostManager manager, Context paramContext, SuperStarBean paramSuperStarBean, int paramInt, String paramString, ActionListener paramActionListener)
  {
    this.manager = manager;
    context = paramContext;
    bean = paramSuperStarBean;
    stars = paramInt;
    name = paramString;
    listener = paramActionListener;
  }

  @Override
  public void onButtonClick()
  {
    manager.purchaseCreditsAndBoost(context, bean, stars, name, listener);
  }

  @Override
  public void onDismissed()
  {
    if (listener != null)
      listener.onEvent(BoostEvent.onCancel, null);
  }
}
