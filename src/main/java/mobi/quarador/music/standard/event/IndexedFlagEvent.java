/*
 * Pairs an int index with an enabled flag, both public and set at construction.
 */
package mobi.quarador.music.standard.event;

public final class IndexedFlagEvent {
	public int index;
	public boolean enabled;

	public IndexedFlagEvent(int index, boolean enabled) {
		this.index = index;
		this.enabled = enabled;
	}
}
