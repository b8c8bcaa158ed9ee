/*
 * Fills NotzzFragment's three view fields with views found by id in the inflated layout, and
 * clears them on unbind. ButterKnife.bind in onCreateView creates it; findRequiredViewAsType fails
 * with the quoted field name when a view is missing or has another type.
 */
package mobi.quarador.music.standard.mainView;

import android.support.annotation.CallSuper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import quarador.android.a637.R;

import mobi.quarador.music.standard.util.extendobject.VideoRecyclerView;

public class NotzzFragment_ViewBinding implements Unbinder {
  private NotzzFragment target;

  public NotzzFragment_ViewBinding(NotzzFragment target, View source) {
    this.target = target;

    target.notzzListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'notzzListView'", VideoRecyclerView.class);
    target.notzzProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'notzzProgressBar'", ProgressBar.class);
    target.notzzSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.notzz_list_swipelayout, "field 'notzzSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    NotzzFragment target = this.target;
    // Unbinding is allowed once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notzzListView = null;
    target.notzzProgressBar = null;
    target.notzzSwipeRefreshLayout = null;
  }
}
