/*
 * Carries two ints, primary and secondary, in public fields set at construction.
 */
package mobi.quarador.music.standard.event;

public final class PointEvent {
    public int primary;
    public int secondary;

    public PointEvent(int primary, int secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
