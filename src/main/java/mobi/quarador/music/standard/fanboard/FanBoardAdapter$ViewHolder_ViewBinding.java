/*
 * Binds the three views of a fan board row into a FanBoardAdapter.ViewHolder by id, and clears
 * them again on unbind. The holder is kept in target between the two calls, so unbind works once
 * per binding.
 */
package mobi.quarador.music.standard.fanboard;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import quarador.android.a637.R;

public class FanBoardAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FanBoardAdapter.ViewHolder target;

  public FanBoardAdapter$ViewHolder_ViewBinding(FanBoardAdapter.ViewHolder target, View source) {
    this.target = target;

    target.icon = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.fan_icon_imageView, "field 'icon'", ImageView.class);
    target.name = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.fan_nickname_textView, "field 'name'", TextView.class);
    target.trophy = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.fan_trophy, "field 'trophy'", ImageView.class);
  }

  @Override
  public void unbind() {
    FanBoardAdapter.ViewHolder target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Target is dropped before the fields are cleared, so a second unbind hits the check above and
    // throws.
    this.target = null;

    target.icon = null;
    target.name = null;
    target.trophy = null;
  }
}
