/*
 * Checks ReminderUtil's optional-update reminders. With the remote optionalMaxPeriod at 8, showing
 * the optional dialog must schedule alarms on days 1, 2, 3, 5 and 8, and showing it again must add
 * none. A boot broadcast must reschedule only the reminders not yet shown. A version announced by
 * the stub server must show the dialog; the first alarm's notification, when tapped, opens
 * MainActivity with a fresh dialog. Each test first clears ReminderUtil's preferences, since the
 * singleton outlives each test's application.
 */
package mobi.quarador.music.standard.util.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.quarador.music.TestServer;
import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.AppStartTest;
import mobi.quarador.music.standard.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ServerState;

/** An optional update schedules its reminders on Fibonacci days up to the remote maximum, once. */
@RunWith(RobolectricTestRunner.class)
public class UpdateReminderTest {
    private static List<Long> scheduledDays(AlarmManager alarms) {
        List<Long> days = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm's day is its trigger time minus now, in days, rounded. An alarm 2 days
            // and a few ms away counts as 2. The list is sorted so scheduling order doesn't
            // matter.
            days.add(Math.round((alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) / (double) AlarmManager.INTERVAL_DAY));
        }
        days.sort(null);
        return days;
    }

    /** ReminderUtil keeps the preferences of the first application it met: no test's reminders are scheduled yet. */
    @Before
    public void noRemindersScheduledYet() {
        // commit writes synchronously, so the cleared state holds before the test body runs.
        ReminderUtil.getInstance().preferences.edit().clear().commit();
    }

    @Test
    public void remindersStopAtTheMaximumPeriodAndAreScheduledOnce() {
        // Set on the static remote config before the dialog reads it. Fibonacci days stop at 8, so
        // 13 is never scheduled.
        RemoteConfigHolder.config.checkVersion.android.optionalMaxPeriod = 8;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ReminderUtil.getInstance().showOptionalDialog(activity);
        assertEquals(List.of(1L, 2L, 3L, 5L, 8L), scheduledDays(alarms));
        ReminderUtil.getInstance().showOptionalDialog(activity);
        // Still five alarms, so the second showing scheduled nothing new.
        assertEquals(5, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void bootReschedulesExactlyTheRemindersNotYetShown() {
        RemoteConfigHolder.config.checkVersion.android.optionalMaxPeriod = 8;
        Application app = RuntimeEnvironment.getApplication();
        // With the optional flag on and notification id 1 recorded, the reminders for days 1 and 2
        // count as shown.
        ReminderUtil.getInstance().preferences.edit().putBoolean(ReminderUtil.OPTIONAL_NOTIFICATION, true)
                .putInt(ReminderUtil.NOTIFICATION_ID, 1).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the looper runs the boot receiver, which reschedules only days 3, 5 and 8.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(3L, 5L, 8L), scheduledDays((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)));
    }

    @Test
    public void anAnnouncedNewerVersionIsShownAndItsReminderNotificationChecksAgain() throws Exception {
        // The stub server announces a newer version. The finally block restores "1.0" and resets
        // the config, so later tests see no update.
        ServerState.announceNewestVersion(TestServer.SERVER, "1.9382.0001");
        try {
            ForumConfigManager.reset(); // a fresh install: its first start downloads the forum config
            AppStartTest.startFromLauncher();
            Robolectric.buildActivity(SplashActivity.class).setup(); // the next start compares the versions
            // the server's answers come on the main looper once they have arrived
            for (int i = 0; i < 100 && (ReminderUtil.dialog == null || !ReminderUtil.dialog.isShowing()); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            AlertDialog shown = ReminderUtil.dialog;
            assertTrue(shown.isShowing());

            Application app = RuntimeEnvironment.getApplication();
            ShadowAlarmManager.ScheduledAlarm first = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            // Sending the alarm's PendingIntent does what the alarm would when it fires, and
            // idling runs its receiver.
            first.operation.send();
            ShadowLooper.idleMainLooper();
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The saved intent of the first notification's content intent is what a tap would
            // start; MainActivity is built with it.
            Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
            Robolectric.buildActivity(MainActivity.class, tapped).setup();
            // A different dialog instance shows, so the tapped notification checked the versions
            // again rather than reusing the first dialog.
            assertNotSame(shown, ReminderUtil.dialog);
            assertTrue(ReminderUtil.dialog.isShowing());
        } finally {
            ServerState.announceNewestVersion(TestServer.SERVER, "1.0");
            ForumConfigManager.reset();
        }
    }
}
