/*
 * Carries one boolean in a public mutable field set at construction.
 */
package mobi.quarador.music.standard.event;

public final class ToggleEvent {
	public boolean flag;

	public ToggleEvent(boolean flag) {
		this.flag = flag;
	}
}
