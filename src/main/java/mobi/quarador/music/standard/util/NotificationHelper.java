/*
 * Builds and updates the ongoing music playback notification. One eager singleton's constructor
 * creates the layout RemoteViews, the music channel on Android O and later, and a builder tied to
 * that channel; these are static, so the static helpers updatePlayButton and setClickIntents edit
 * the same views. setClickIntents wires the layout's buttons to MusicService actions and a close
 * broadcast. showNotification re-posts id 1 only while notificationShown is true and a manager is
 * set, and cancelNotification clears both.
 */
package mobi.quarador.music.standard.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.service.MusicService;

public final class NotificationHelper {
    private static NotificationHelper instance = new NotificationHelper();
    /**
     * Neither static field has an initialiser, so the values the constructor sets while instance
     * is being initialised are kept; adding initialisers here would overwrite them with later
     * values.
     */
    public static RemoteViews remoteViews;
    public static NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned only null within this class; showNotification and cancelNotification do nothing
     * while it is null.
     */
    public NotificationManager notificationManager;
    public boolean notificationShown;

    public static NotificationHelper getInstance() {
        return instance;
    }

    /**
     * Removes notification id 1 and resets both fields, so showNotification stays idle until they
     * are set again.
     */
    public final void cancelNotification() {
        NotificationManager notificationManager = this.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancel(1);
            this.notificationManager = null;
            this.notificationShown = false;
        }
    }

    /**
     * "play" marks the view model as not playing and shows the play icon; any other string sets
     * playing to true and shows pause. Calling any static method here first initialises the class,
     * which runs the constructor, so remoteViews is non-null.
     */
    public static void updatePlayButton(String playState) {
        SysApplication.getInstance().playMusicViewModel.setPlaying(!"play".equals(playState));
        RemoteViews remoteviews = remoteViews;
        int playResId;
        if ("play".equals(playState)) {
            playResId = R.drawable.noti_play;
        } else {
            playResId = R.drawable.noti_pause;
        }
        remoteviews.setInt(R.id.notifyNormalPlay, "setImageResource", playResId);
    }

    /**
     * All four PendingIntents use request code 0 but different actions, so each stays distinct and
     * FLAG_UPDATE_CURRENT refreshes only its own extras.
     */
    public static void setClickIntents() {
        SysApplication.getInstance();
        Intent playIntent = new Intent(SysApplication.getInstance().getApplicationContext(), MusicService.class);
        playIntent.setAction("mobi.quarador.music.standard.CHANGE_PLAY");
        PendingIntent pIntent = PendingIntent.getService(SysApplication.getInstance().getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notifyNormalPlay, pIntent);

        Intent nextIntent = new Intent(SysApplication.getInstance().getApplicationContext(), MusicService.class);
        nextIntent.setAction("mobi.quarador.music.standard.CHANGE_NEXT");
        PendingIntent pNextIntent = PendingIntent.getService(SysApplication.getInstance().getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notifyNormalNext, pNextIntent);

        Intent previousIntent = new Intent(SysApplication.getInstance().getApplicationContext(), MusicService.class);
        previousIntent.setAction("mobi.quarador.music.standard.CHANGE_PREVIOUS");
        PendingIntent pPreviousIntent = PendingIntent.getService(SysApplication.getInstance().getApplicationContext(), 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notifyNormalPrevious, pPreviousIntent);

        // Close is sent as a broadcast to CloseAppBroadcastReceiver, carrying the app's package
        // name as an extra.
        Intent closeIntent = new Intent(SysApplication.getInstance().getApplicationContext(), CloseAppBroadcastReceiver.class);
        closeIntent.setAction("mobi.quarador.music.standard.CLOSEAPP");
        closeIntent.putExtra("packageName", SysApplication.getInstance().getPackageName());
        PendingIntent pCloseIntent = PendingIntent.getBroadcast(SysApplication.getInstance().getApplicationContext(), 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notifyNormalPower, pCloseIntent);
        SysApplication.getInstance();

    }

    @SuppressLint("NewApi")
    public final void showNotification() {
        if (notificationShown && notificationManager != null) {
            Notification notification;
            notification = notificationBuilder.build();
            // The layout replaces the built notification's content view directly, so changes made
            // through updatePlayButton appear on each re-post.
            notification.contentView = remoteViews;
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Runs once, when the class is initialised, so SysApplication must already be available by
     * then.
     */
    public NotificationHelper() {
        remoteViews = new RemoteViews(SysApplication.getInstance().getPackageName(), R.layout.notification_layout);
        Context context = SysApplication.getAppContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = context.getString(R.string.musicChannelNotify);
            String channelName = context.getString(R.string.SettingPushNotiControl);
            // Low importance with vibration and lights off keeps frequent playback updates silent.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The builder uses the same channel id string as the channel above; on Android O and later
        // a notification needs an existing channel to show.
        notificationBuilder = new NotificationCompat.Builder(SysApplication.getAppContext(),
                SysApplication.getAppContext().getString(R.string.musicChannelNotify));
    }
}
