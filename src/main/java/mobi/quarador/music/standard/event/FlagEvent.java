/*
 * Carries one boolean that starts false and is set only through the public field, as the
 * constructor takes no argument.
 */
package mobi.quarador.music.standard.event;

public final class FlagEvent {
	public boolean flag;

	public FlagEvent() {}
}
