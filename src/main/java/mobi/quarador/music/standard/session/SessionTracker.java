/*
 * Acts when ForegroundTracker reports a switch between foreground and background. On a switch it
 * tells the activity server about foreground entry, moves elapsed time between the two stopwatches
 * in SessionTimers, and sets the FlushTimer running flag while playback is active. It then logs an
 * analytics event. A call that sees the same state as the previous call does nothing, so the
 * method can be polled repeatedly.
 */
package mobi.quarador.music.standard.session;

import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.escapexAPI.ForegroundCallback;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event2.FlushTimer;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.ForegroundTracker;

public final class SessionTracker {
    private boolean isForeground;
    private Boolean lastForeground;
    private SessionTimers timers = new SessionTimers();

    public final void updateSessionMode() {
        isForeground = ForegroundTracker.instance.checkForegroundState();
        // lastForeground is null before the first call, so the first call always takes the switch
        // path. After that only a change passes: true followed by true does nothing.
        if (lastForeground == null || isForeground != lastForeground) {
            StringBuilder sb = new StringBuilder();
            sb.append("sessionCheckMode - isForeground: ").append(isForeground);

            if (isForeground) {
                long userId = SysApplication.userId;
                // The foreground report needs a positive user id. With zero or less the request is
                // skipped, but the timer bookkeeping below still runs.
                if (userId > 0) {
                    String sUrl = EnvManager.getApiUrl()
                            + "/activity/activity/v1/memberAppProfiles/" + userId + "/foreground";

                    EscapeXApi.getClient().activityForeground(sUrl).enqueue(new ForegroundCallback());
                }
            }

            // Stop the timer of the state being left, add its time and start the other one
            SessionTimers timers = this.timers;
            if (isForeground) {
                // The timer of the state entered starts unless it runs already; stopping the other
                // adds nothing when it never ran (the first switch).
                if (!timers.foregroundTimer.running) {
                    timers.backgroundTotal += timers.backgroundTimer.stop();
                    timers.foregroundTimer.start();
                    // The flush flag follows the foreground state only while playback is active.
                    // Otherwise it is left as it was.
                    if (timers.playbackActive) {
                        FlushTimer flushTimer = FlushTimer.getInstance();
                        if (!flushTimer.running) {
                            flushTimer.running = true;
                        }
                    }
                }
            } else if (!timers.backgroundTimer.running) {
                timers.foregroundTotal += timers.foregroundTimer.stop();
                if (timers.playbackActive) {
                    FlushTimer flushTimer = FlushTimer.getInstance();
                    if (flushTimer.running) {
                        flushTimer.running = false;
                    }
                }
                timers.backgroundTimer.start();
            }

            // Recorded only after the timers move, so the next call compares against the state
            // just handled.
            lastForeground = isForeground;

            if (isForeground) {
                SysApplication.getInstance().amplitudeClient.logEvent("AppInForeground");
            } else {
                SysApplication.getInstance().amplitudeClient.logEvent("AppInBackground");
            }
        }
    }
}
