/*
 * Holds no fields, so an instance carries nothing but its type.
 */
package mobi.quarador.music.standard.event;

public final class DoneEvent {
    public DoneEvent() {}
}
