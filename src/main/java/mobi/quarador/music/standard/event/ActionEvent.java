/*
 * Carries one Action. The constructor always replaces the none default, even with null.
 */
package mobi.quarador.music.standard.event;

public final class ActionEvent {
	public Action action = Action.none;

	public ActionEvent(Action action) {
		this.action = action;
	}
}
