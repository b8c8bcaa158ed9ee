/*
 * Backs the Flinger operations with a platform Scroller, each method passing straight to the
 * matching Scroller call.
 */
package mobi.quarador.music.standard.cropper.photoview.scroller;

import android.content.Context;
import android.widget.Scroller;

public final class ScrollerWrapper extends Flinger {
	private final Scroller scroller;

	public ScrollerWrapper(Context context) {
		scroller = new Scroller(context);
	}

	@Override
	public final boolean advance() {
		// Returns true while the animation is still running, and updates the position that
		// getCurrX and getCurrY report.
		return scroller.computeScrollOffset();
	}

	@Override
	public final void forceStop() {
		scroller.forceFinished(true);
	}

	@Override
	public final boolean isFinished() {
		return scroller.isFinished();
	}

	@Override
	public final int getCurrX() {
		return scroller.getCurrX();
	}

	@Override
	public final int getCurrY() {
		return scroller.getCurrY();
	}
}
