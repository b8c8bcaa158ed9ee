/*
 * Runs when the device finishes booting. On versions below Android O it starts the pre-launch
 * service directly. On every version it then reschedules the reminder notifications that were
 * still pending, using the last shown reminder id and the reminder type flag stored in
 * ReminderUtil's preferences. The last index to schedule is the position of the remotely
 * configured maximum period within fibonacciDays.
 */
package mobi.quarador.music.standard.util.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.reminder.ReminderUtil;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored and the receiver does nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            try {
                // Below API 26 the service is started from this receiver; from Android O onward
                // this step is skipped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // The cast requires the application object to be a SysApplication; if it is
                    // not, the outer catch swallows the exception and no reminders are
                    // rescheduled.
                    SysApplication sysApplication = (SysApplication) context.getApplicationContext();
                    sysApplication.startPreLaunchService();
                }
                final ReminderUtil reminderUtil = ReminderUtil.getInstance();
                try {
                    // The default of -1 means no reminder has been shown, which later blocks
                    // rescheduling.
                    int id = reminderUtil.preferences.getInt("reminder_notification_id", -1);
                    int end = -1;
                    String type = ReminderUtil.OPTIONAL_NOTIFICATION;
                    // The optional flag is checked first, so when both flags are set the optional
                    // period and type win.
                    if (reminderUtil.preferences.getBoolean("OPTIONAL_NOTIFICATION", false)) {
                        // indexOf gives -1 when the configured period is not one of the listed
                        // days, and that -1 turns rescheduling off.
                        end = Arrays.asList(ReminderUtil.fibonacciDays).indexOf(RemoteConfigHolder.config.checkVersion.android.optionalMaxPeriod);
                    } else if (reminderUtil.preferences.getBoolean("MANDATORY_NOTIFICATION", false)) {
                        end = Arrays.asList(ReminderUtil.fibonacciDays).indexOf(RemoteConfigHolder.config.checkVersion.android.mustMaxPeriod);
                        type = ReminderUtil.MANDATORY_NOTIFICATION;
                    }

                    // Reschedule the reminders that were still pending before the reboot
                    if (end != -1 && id != -1 && id < end) {
                        // id is the reminder last shown, so the pending indexes are id+1..end, of
                        // the type that was scheduled. For example, id 1 and end 4 schedule indexes
                        // 2, 3 and 4 (days 3, 5 and 8).
                        for (int i = id + 1; i <= end; i++) {
                            // Each pending index gets its own notification, which is built for
                            // that index and type and scheduled under that index.
                            ReminderUtil.scheduleNotification(ReminderUtil.buildNotification(i, type, context), i, context);
                        }
                    }
                } catch (Exception e) {
                    // A failure here is only logged. The pre-O service start above has already run
                    // by this point.
                    Log.e("ReminderUtil", "addNotify Exception e = " + e);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
