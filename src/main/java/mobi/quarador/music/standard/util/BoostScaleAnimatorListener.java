/*
 * Restarts the boost button's pulse when its shrink animation ends, so animateBoostButton loops
 * until the animation listener is replaced.
 */
package mobi.quarador.music.standard.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class BoostScaleAnimatorListener extends AnimatorListenerAdapter
{
  final BoostManager manager;
  final View button;

  BoostScaleAnimatorListener(BoostManager manager, View button)
  {
    super();
    this.manager = manager;
    this.button = button;
  }

  @Override
  public void onAnimationEnd(Animator animation)
  {
    manager.animateBoostButton(button);
  }
}
