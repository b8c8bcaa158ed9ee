/*
 * Wraps an OverScroller created from the context, so fling code can step it, stop it and read its
 * position. advance returns true while the scroller still has movement to compute.
 */
package mobi.quarador.music.standard.cropper.photoview.scroller;

import android.content.Context;
import android.widget.OverScroller;

/**
 * A {@link Flinger} on an {@link OverScroller}.
 */
public class BaseFlinger extends Flinger {

	protected final OverScroller scroller;

	public BaseFlinger(Context context) {
		scroller = new OverScroller(context);
	}

	@Override
	public boolean advance() {
		return scroller.computeScrollOffset();
	}

	@Override
	public void forceStop() {
		// forceFinished(true) ends the scroll where it currently is.
		scroller.forceFinished(true);
	}

	@Override
	public boolean isFinished() {
		return scroller.isFinished();
	}

	@Override
	public int getCurrX() {
		return scroller.getCurrX();
	}

	@Override
	public int getCurrY() {
		return scroller.getCurrY();
	}
}
