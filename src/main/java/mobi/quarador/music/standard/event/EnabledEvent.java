/*
 * Carries one boolean in a public mutable field set at construction.
 */
package mobi.quarador.music.standard.event;

public final class EnabledEvent {
	public boolean flag;

	public EnabledEvent(boolean flag) {
		this.flag = flag;
	}
}
