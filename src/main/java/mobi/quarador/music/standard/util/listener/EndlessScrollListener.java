/*
 * Watches a RecyclerView's scrolling and reports direction and visible ranges to subclasses
 * through empty overridable hooks. onScrolled detects the layout type once and records the last
 * visible position, using the highest span position for staggered grids. For linear and grid
 * managers, onScrollStateChanged snapshots the completely visible range when a drag starts and
 * compares it at idle to pick onScrollDown or onScrollUp before calling onVisibleRangeChanged.
 */
package mobi.quarador.music.standard.util.listener;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public class EndlessScrollListener extends RecyclerView.OnScrollListener {

  /**
   * Detected on the first onScrolled call and reused afterwards.
   */
  protected LayoutType layout;
  private int lastVisiblePosition;
  /**
   * Buffer for per-span last positions, allocated once at the span count seen first.
   */
  private int[] staggeredPositions;
  private String tag = getClass().getSimpleName();
  private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
  /**
   * Completely visible range captured when a drag starts; NO_POSITION means no drag has been
   * recorded since the last idle.
   */
  private int prevFirstVisible = RecyclerView.NO_POSITION;
  private int prevLastVisible = RecyclerView.NO_POSITION;

  @Override
  public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onScrolled(recyclerView, dx, dy);

    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

    if (layout == null)
    {
      // GridLayoutManager must be tested before LinearLayoutManager because it is a subclass and
      // would otherwise be classified as LINEAR.
      if (layoutManager instanceof GridLayoutManager) layout = LayoutType.GRID;
      else if (layoutManager instanceof LinearLayoutManager) layout = LayoutType.LINEAR;
      else if (layoutManager instanceof StaggeredGridLayoutManager) layout = LayoutType.STAGGERED_GRID;
      else
        throw new RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
    }

    switch (layout)
    {
      case LINEAR:
        lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        break;
      case GRID:
        lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        break;
      case STAGGERED_GRID:
        StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
        if (staggeredPositions == null)
          staggeredPositions = new int[staggeredGridLayoutManager.getSpanCount()];
        staggeredGridLayoutManager.findLastVisibleItemPositions(staggeredPositions);
        lastVisiblePosition = maxValue(staggeredPositions);
        break;
    }
  }

  @Override
  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    super.onScrollStateChanged(recyclerView, newState);

    scrollState = newState;
    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    int childCount = layoutManager.getChildCount();
    int itemCount = layoutManager.getItemCount();

    // Grid managers pass this check too since they extend LinearLayoutManager; staggered grids get
    // no direction or range callbacks.
    if (layoutManager instanceof LinearLayoutManager) {
      LinearLayoutManager lmm = (LinearLayoutManager) layoutManager;

      switch (newState) {

        case RecyclerView.SCROLL_STATE_DRAGGING:
          prevFirstVisible = lmm.findFirstCompletelyVisibleItemPosition();
          prevLastVisible = lmm.findLastCompletelyVisibleItemPosition();
          break;

        case RecyclerView.SCROLL_STATE_SETTLING: {
          break;
        }

        case RecyclerView.SCROLL_STATE_IDLE: {

          int firstVisible = lmm.findFirstCompletelyVisibleItemPosition();
          int lastVisible = lmm.findLastCompletelyVisibleItemPosition();

          boolean scrolledDown = false;
          boolean scrolledUp = false;
          // Both positions must be real indices; a negative value, such as NO_POSITION when no
          // drag preceded this idle, disables that comparison.
          boolean fValid = prevFirstVisible >= 0 && firstVisible >= 0;
          boolean lValid = prevLastVisible >= 0 && lastVisible >= 0;

          // Example: a drag starting with 3 to 8 fully visible that settles on 5 to 10 has 3 < 5,
          // so it counts as down.
          if ((fValid && prevFirstVisible < firstVisible) ||
            lValid && prevLastVisible < lastVisible) {
            scrolledDown = true;
          }

          if ((fValid && prevFirstVisible > firstVisible) ||
            lValid && prevLastVisible > lastVisible) {
            scrolledUp = true;
          }

          prevLastVisible = RecyclerView.NO_POSITION;
          prevFirstVisible = RecyclerView.NO_POSITION;

          // When both directions hold, as when first and last move opposite ways, down wins.
          if (scrolledDown) onScrollDown();
          else if (scrolledUp) onScrollUp();

          onVisibleRangeChanged(lmm.findFirstVisibleItemPosition(), lmm.findLastVisibleItemPosition(), firstVisible, lastVisible);
        }
        break;
      }
    }
  }

  /**
   * Assumes a non-empty array; for span positions {7, 9, 8} it returns 9.
   */
  private static int maxValue(int[] array){
    int max = array[0];
    for(int v:array)
    {
      if(v > max) max = v;
    }

    return max;
  }

  public void onScrollDown()
  {
  }

  public void onVisibleRangeChanged(int visibleStart, int visibleEnd, int completelyVisibleStart, int completelyVisibleEnd) {}

  public void onScrollUp()
  {
  }

  public enum LayoutType
  {
    LINEAR, GRID, STAGGERED_GRID
  }
}
