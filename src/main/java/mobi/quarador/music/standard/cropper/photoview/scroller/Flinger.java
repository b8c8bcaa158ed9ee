package mobi.quarador.music.standard.cropper.photoview.scroller;

/**
 * A scroller seen through the calls a fling animation makes on it.
 */
public abstract class Flinger {

	public abstract boolean advance();

	public abstract void forceStop();

	public abstract boolean isFinished();

	public abstract int getCurrX();

	public abstract int getCurrY();
}
