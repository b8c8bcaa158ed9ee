/*
 * Carries one int count in a public mutable field set at construction.
 */
package mobi.quarador.music.standard.event;

public final class CountEvent {
	public int count;

	public CountEvent(int count) {
		this.count = count;
	}
}
