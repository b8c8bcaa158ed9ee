/*
 * Measures one interval in milliseconds on SystemClock.elapsedRealtime, which keeps counting
 * through deep sleep and ignores wall-clock changes. start resets the start point; stop returns
 * the interval once, then returns 0 until the next start.
 */
package mobi.quarador.music.standard.session;

import android.os.SystemClock;

public final class Stopwatch {
    boolean running;
    private long startTime;

    public final void start() {
        startTime = SystemClock.elapsedRealtime();
        running = true;
    }

    public final long stop() {
        long foregroundTimeGet;
        if (!running) {
            return 0;
        }
        running = false;
        foregroundTimeGet = elapsedMillis();
        return foregroundTimeGet;
    }

    private long elapsedMillis() {
        long elapsedMillis = SystemClock.elapsedRealtime() - startTime;
        // A non-positive difference is clamped to 0, so the totals built from stop never decrease.
        if (elapsedMillis > 0) {
            return elapsedMillis;
        } else {
            return 0L;
        }
    }
}
