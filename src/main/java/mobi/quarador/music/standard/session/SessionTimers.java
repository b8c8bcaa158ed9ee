/*
 * State that SessionTracker shares: two stopwatches, their summed millisecond totals, and a
 * playback flag.
 */
package mobi.quarador.music.standard.session;

public final class SessionTimers {
    Stopwatch foregroundTimer = new Stopwatch();
    Stopwatch backgroundTimer = new Stopwatch();
    long backgroundTotal = 0L;
    long foregroundTotal = 0L;
    boolean playbackActive = false;
}
