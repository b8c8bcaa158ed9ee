/*
 * Binds and unbinds the views of a ProgressWindow by id. The constructor copies each view from the
 * inflated layout into the window's fields, and unbind clears them all so the window stops holding
 * the views.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class ProgressWindow_ViewBinding implements Unbinder {
  private ProgressWindow target;

  public ProgressWindow_ViewBinding(ProgressWindow target, View source) {
    this.target = target;

    // findRequiredView throws when the id is missing from the layout. The quoted field name
    // appears in that error message.
    target.tvProgressMsg = Utils.findRequiredViewAsType(source, R.id.tvProgressMsg, "field 'tvProgressMsg'", TextView.class);
    target.pbSpin = Utils.findRequiredView(source, R.id.pbSpin, "field 'pbSpin'");
    target.pbProgress = Utils.findRequiredViewAsType(source, R.id.pbProgress, "field 'pbProgress'", ProgressBar.class);
    target.tvPercent = Utils.findRequiredViewAsType(source, R.id.tvPercent, "field 'tvPercent'", TextView.class);
    target.tvFooterTitle = Utils.findRequiredViewAsType(source, R.id.tvFooterTitle, "field 'tvFooterTitle'", TextView.class);
    target.tvFooterMessage = Utils.findRequiredViewAsType(source, R.id.tvFooterMessage, "field 'tvFooterMessage'", TextView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.button, "field 'button'", TextView.class);
  }

  @Override
  public void unbind() {
    ProgressWindow target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvProgressMsg = null;
    target.pbSpin = null;
    target.pbProgress = null;
    target.tvPercent = null;
    target.tvFooterTitle = null;
    target.tvFooterMessage = null;
    target.button = null;
  }
}
