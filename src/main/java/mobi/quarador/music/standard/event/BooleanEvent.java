/*
 * Carries one boolean in a public mutable field set at construction.
 */
package mobi.quarador.music.standard.event;

public final class BooleanEvent {
	public boolean flag;

	public BooleanEvent(boolean flag) {
		this.flag = flag;
	}
}
