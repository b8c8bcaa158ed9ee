/*
 * Drives periodic uploads from a background HandlerThread. A message repeats every second and
 * counts the elapsed time, and each time the configured interval is reached it calls
 * EventQueue.instance.uploadEvents. stop needs a prior start, since only start creates the
 * handler.
 */
package mobi.quarador.music.standard.event2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.application.SysApplication;

public final class FlushTimer {
    private static FlushTimer instance = new FlushTimer();
    private Handler handler;
    private long intervalMillis;
    private long elapsedMillis;
    public boolean running;

    private FlushTimer() {
    }

    public static FlushTimer getInstance() {
        return instance;
    }

    /**
     * Restarting quits the old looper first, so only one ticking thread remains; start also
     * uploads once right away.
     */
    public final void start() {
        SysApplication.getInstance();
        intervalMillis = RemoteConfigHolder.config.heart.eventQueueFreq;
        StringBuilder sb = new StringBuilder();
        sb.append("initData - duration: ").append(intervalMillis);
        if (handler != null) {
            handler.removeMessages(1);
            handler.getLooper().quit();
        }
        final HandlerThread handlerThread = new HandlerThread("EventFlushQueueTimer");
        handlerThread.start();
        elapsedMillis = 0L;
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    elapsedMillis += 1000L;
                    // Subtracting instead of zeroing keeps any overshoot: with an interval of
                    // 2500, uploads happen at ticks 3 (500 left over), 5 and 8.
                    if (elapsedMillis >= intervalMillis) {
                        elapsedMillis -= intervalMillis;
                        EventQueue.instance.uploadEvents();
                    }

                    sendEmptyMessageDelayed(1, 1000L);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, 1000L);
        EventQueue.instance.uploadEvents();
        SysApplication.getInstance();
    }

    public final void stop() {
        handler.removeMessages(1);
        handler.getLooper().quit();
    }
}
