/*
 * Holds an Action in a public field that getAction also returns.
 */
package mobi.quarador.music.standard.event;

public final class ActionWrapper {
	public Action action;

	public ActionWrapper(Action action) {
		this.action = action;
	}

	public final Action getAction() {
		return action;
	}
}
