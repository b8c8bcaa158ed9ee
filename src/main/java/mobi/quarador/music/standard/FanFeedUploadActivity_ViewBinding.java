/*
 * ButterKnife view binding: the constructor finds the header view and the page-name TextView in
 * source and stores them in the activity's fields, and unbind clears them.
 */
package mobi.quarador.music.standard;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class FanFeedUploadActivity_ViewBinding implements Unbinder {
  private FanFeedUploadActivity target;

  public FanFeedUploadActivity_ViewBinding(FanFeedUploadActivity target, View source) {
    this.target = target;

    target.inHeader = Utils.findRequiredView(source, R.id.inHeader, "field 'inHeader'");
    target.backpress_pagename = Utils.findRequiredViewAsType(source, R.id.backpress_pagename, "field 'backpress_pagename'", TextView.class);
  }

  @Override
  public void unbind() {
    FanFeedUploadActivity target = this.target;
    // A second unbind throws, because the target is cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inHeader = null;
    target.backpress_pagename = null;
  }
}
