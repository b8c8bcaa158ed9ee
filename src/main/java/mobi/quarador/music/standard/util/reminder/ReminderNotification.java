/*
 * Receives the alarm broadcasts armed by ReminderUtil.scheduleNotification and takes the prebuilt
 * Notification and its index from the intent extras. It removes every notification this app
 * currently shows, posts the new one and records its index in default preferences. Any exception
 * is only logged.
 */
package mobi.quarador.music.standard.util.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Shows the reminder notifications scheduled by the update dialogs.
 */

public class ReminderNotification extends BroadcastReceiver {

    public ReminderNotification() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = intent.getParcelableExtra(ReminderUtil.NOTIFICATION);
            // A missing index extra falls back to 0, the index of the first, one-day reminder.
            int notifyId = intent.getIntExtra(ReminderUtil.NOTIFICATION_ID, 0);

            notificationManager.cancelAll();
            notificationManager.notify(notifyId, notification);
            sharedPrefs.edit().putInt(ReminderUtil.NOTIFICATION_ID, notifyId).apply();

        } catch (Exception e) {
            Log.e("ReminderNotification", "onReceive Exception = " + e);
        }
    }
}
