/*
 * Carries one checked state in a public field set at construction.
 */
package mobi.quarador.music.standard.event;

public final class CheckEvent {
	public boolean checked;

	public CheckEvent(boolean checked) {
		this.checked = checked;
	}
}
