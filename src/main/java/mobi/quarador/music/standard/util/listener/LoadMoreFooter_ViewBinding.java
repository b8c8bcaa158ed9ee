/*
 * Connects a LoadMoreFooter's progress wheel and text view from an inflated view and routes
 * debounced taps on the text to its onBtnTextClick; unbind undoes all of it.
 */
package mobi.quarador.music.standard.util.listener;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pnikosis.materialishprogress.ProgressWheel;

import quarador.android.a637.R;

public class LoadMoreFooter_ViewBinding implements Unbinder {
  private LoadMoreFooter target;

  /**
   * Kept so unbind can detach the click listener from the same view.
   */
  private View tvTextRoot;

  public LoadMoreFooter_ViewBinding(final LoadMoreFooter target, View source) {
    this.target = target;

    target.progressWheel = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progressWheel'", ProgressWheel.class);
    View view;
    view = Utils.findRequiredView(source, R.id.tv_text, "field 'tvText' and method 'onBtnTextClick'");
    // findRequiredView throws when tv_text is absent, and castView throws when it is not a
    // TextView.
    target.tvText = Utils.castView(view, R.id.tv_text, "field 'tvText'", TextView.class);
    tvTextRoot = view;
    tvTextRoot.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnTextClick();
      }
    });
  }

  @Override
  public void unbind() {
    LoadMoreFooter target = this.target;
    // A second unbind throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressWheel = null;
    target.tvText = null;

    tvTextRoot.setOnClickListener(null);
    tvTextRoot = null;

  }
}
