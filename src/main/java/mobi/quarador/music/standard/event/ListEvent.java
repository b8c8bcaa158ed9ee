/*
 * Keeps the given list reference, so later changes to that list show through the event.
 */
package mobi.quarador.music.standard.event;

import java.util.ArrayList;

public final class ListEvent {
	public ArrayList<String> items;

	public ListEvent(ArrayList<String> items) {
		this.items = items;
	}
}
