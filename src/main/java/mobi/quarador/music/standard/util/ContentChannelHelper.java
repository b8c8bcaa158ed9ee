/*
 * Registers the content notification channel on Android O and later, named from string resources,
 * with default importance, lights and vibration; older versions have no channels, so nothing
 * happens there.
 */
package mobi.quarador.music.standard.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import quarador.android.a637.R;

public final class ContentChannelHelper {

    public static void createContentChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = context.getString(R.string.contentChannelNotify);
            String channelName = context.getString(R.string.SettingPushNotiMessage);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            // Re-creating a channel whose id already exists does not add a second one.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
