/*
 * Keeps the given map reference, so later changes to that map show through the event.
 */
package mobi.quarador.music.standard.event;

import java.util.Map;

public final class MapEvent {
	public Map<String, String> values;

	public MapEvent(Map<String, String> values) {
		this.values = values;
	}
}
