package mobi.quarador.music.standard.util.reminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.config.RemoteConfigHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** An optional update schedules its reminders on Fibonacci days up to the remote maximum, once. */
@RunWith(RobolectricTestRunner.class)
public class UpdateReminderTest {
    @Test
    public void remindersStopAtTheMaximumPeriodAndAreScheduledOnce() {
        RemoteConfigHolder.config.checkVersion.android.optionalMaxPeriod = 8;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ReminderUtil.getInstance().showOptionalDialog(activity);
        List<Long> days = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            days.add(Math.round((alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) / (double) AlarmManager.INTERVAL_DAY));
        }
        days.sort(null);
        assertEquals(List.of(1L, 2L, 3L, 5L, 8L), days);
        ReminderUtil.getInstance().showOptionalDialog(activity);
        assertEquals(5, shadowOf(alarms).getScheduledAlarms().size());
    }
}
