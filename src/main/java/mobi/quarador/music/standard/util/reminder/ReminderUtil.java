/*
 * Decides whether the app should prompt for an update and, if so, shows a dialog and arms a series
 * of reminder notifications. checkReminder compares the local version with a mandatory and an
 * optional version, then calls showMandatoryDialog or showOptionalDialog, or posts a PingEvent
 * when neither is newer. The first time a dialog kind is shown, it builds one notification per
 * entry of fibonacciDays with buildNotification and hands each to scheduleNotification, which sets
 * an AlarmManager broadcast to ReminderNotification. Two preference flags record which series is
 * armed; setting one clears the other, so switching kinds arms a new series.
 */
package mobi.quarador.music.standard.util.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.milevio.EventParams;

import quarador.android.a637.R;

import mobi.quarador.music.config.PeriodConfig;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.PingEvent;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.ContentChannelHelper;
import mobi.quarador.music.standard.util.DialogUtil;

public final class ReminderUtil {

    /**
     * Created when the class loads, which also reads the preferences field from SysApplication, so
     * SysApplication and its preferenceHelper must be set up before this class is first touched.
     */
    private static ReminderUtil instance = new ReminderUtil();
    public SharedPreferences preferences =  SysApplication.getInstance().preferenceHelper.preferences;
    /**
     * Both dialogs loop this many times and index fibonacciDays with the counter, so it must not
     * exceed that array's length of 9.
     */
    public static final int fibonacciCount = 9;
    // Days until each scheduled reminder notification
    public static final Integer[] fibonacciDays = {1, 2, 3, 5, 8, 13, 21, 34, 55};

    /**
     * Holds only the optional dialog, so SplashActivity.onDestroy can dismiss it; the mandatory
     * dialog is never stored here.
     */
    public static AlertDialog dialog;

    public static ReminderUtil getInstance() {
        return instance;
    }

    /**
     * Posts the reminder event when the user postpones the update.
     */
    static void dismissReminder() {
        postReminderEvent();
    }

    /**
     * Dots are removed so the result parses as a long: "1.9381.0001" becomes 193810001, and the
     * remote versions are stripped the same way before the numeric comparison.
     */
    static String getCurrentVersion() {
        return "1.9381.0001".replace(".", "");
    }

    /**
     * SplashActivity.onMessageEvent subscribes to this event and sets its messageHandled flag, so
     * posting it lets the splash route on.
     */
    static void postReminderEvent() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new PingEvent());
    }

    /**
     * NOTIFICATION and NOTIFICATION_ID are intent extra keys read back by ReminderNotification;
     * NOTIFICATION_ID is also the preference key where it stores the last shown index.
     */
    public final static String NOTIFICATION = "reminder_notification";
    public final static String NOTIFICATION_ID = "reminder_notification_id";
    /**
     * These two strings serve as preference flag keys and as the type argument of
     * buildNotification, and OPTIONAL_NOTIFICATION is also the action and extra of every
     * notification's tap intent.
     */
    public final static String MANDATORY_NOTIFICATION = "MANDATORY_NOTIFICATION";
    public final static String OPTIONAL_NOTIFICATION = "OPTIONAL_NOTIFICATION";

    /**
     * This will show the forceful dialog that forces updates, there is no way out of this!
     */
    final void showMandatoryDialog(final Activity activity) {

        // isDestroyed exists only from API 17, so older devices skip that check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return;
            }
        }

        if(null == activity || activity.isFinishing()){
            return;
        }

        // Scheduling happens once per kind, because the flag written below stays true until the
        // other dialog kind clears it. With mustMaxPeriod equal to 5, indices 0 to 3 are armed at
        // 1, 2, 3 and 5 days and the loop stops; a value matching no entry arms all nine, the last
        // at 55 days.
        if (!SysApplication.getInstance().preferenceHelper.preferences.getBoolean(MANDATORY_NOTIFICATION, false)) {
            for (int i = 0; i < fibonacciCount; i++) {
                scheduleNotification(buildNotification(i, MANDATORY_NOTIFICATION, activity), i, activity);
                if (fibonacciDays[i].equals(RemoteConfigHolder.config.checkVersion.android.mustMaxPeriod)) {
                    new StringBuilder("break - MANDATORY -- ConfigManager.config.getCheckVersion().getAndroid().getMustMaxPeriod() = ").append(RemoteConfigHolder.config.checkVersion.android.mustMaxPeriod);
                    break;
                }
            }

            // commit writes synchronously; clearing the optional flag makes a later optional
            // dialog arm its series again.
            preferences.edit()
                    .putBoolean(MANDATORY_NOTIFICATION, true)
                    .putBoolean(OPTIONAL_NOTIFICATION, false)
                    .commit();

        }

        // The dialog cannot be cancelled and has only the update button, which opens the store and
        // finishes the activity, so this path posts no PingEvent.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(activity.getString(R.string.reminder_mandatory_dialog_title))
                    .setMessage(activity.getString(R.string.reminder_mandatory_dialog_message))
                    .setPositiveButton(activity.getString(R.string.reminder_mandatory_dialog_btn_update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SysApplication.getInstance().amplitudeClient.logEvent("Upgrade_Version_Reminder", new EventParams().addParam("Mandatory", "Y"));

                            new StringBuilder("google play link = ").append(activity.getString(R.string.store_link)).append(SysApplication.getInstance().getPackageName());
                            // The store address is the store_link string with the package name
                            // appended.
                            Intent navToStore = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.store_link) + SysApplication.getInstance().getPackageName()));
                            navToStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(navToStore);
                            activity.finish();
                        }
                    });

            DialogUtil.showDialogSafely(builder.create());
        } catch (Exception e) {
            Log.e("ReminderUtil", "mandatoryDialog Exception e = " + e);
        }
    }

    /**
     * This will show the optional dialog, users can either go to store or postpone update.
     */
    final void showOptionalDialog(final Activity activityContext) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activityContext.isDestroyed()) {
                return;
            }
        }

        if(null == activityContext || activityContext.isFinishing()){
            return;
        }

        // Same once-per-kind scheduling as the mandatory dialog, bounded by optionalMaxPeriod
        // instead.
        if (!SysApplication.getInstance().preferenceHelper.preferences.getBoolean(OPTIONAL_NOTIFICATION, false)) {
            for (int i = 0; i < fibonacciCount; i++) {
                Notification notification = buildNotification(i, OPTIONAL_NOTIFICATION, activityContext);
                scheduleNotification(notification, i, activityContext);
                if (fibonacciDays[i].equals(RemoteConfigHolder.config.checkVersion.android.optionalMaxPeriod)) {
                    new StringBuilder("break - OPTION -- ConfigManager.config.getCheckVersion().getAndroid().getOptionalMaxPeriod() = ").append(RemoteConfigHolder.config.checkVersion.android.optionalMaxPeriod);
                    break;
                }
            }

            preferences.edit()
                    .putBoolean(OPTIONAL_NOTIFICATION, true)
                    .putBoolean(MANDATORY_NOTIFICATION, false)
                    .commit();
        }

        try {
            // Kept in the static dialog field so the splash can dismiss it when destroyed.
            dialog = new AlertDialog.Builder(activityContext)
                    .setCancelable(false)
                    .setTitle(activityContext.getString(R.string.reminder_optional_dialog_title))
                    .setMessage(activityContext.getString(R.string.reminder_optional_dialog_message))
                    .setNegativeButton(activityContext.getString(R.string.reminder_optional_dialog_btn_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SysApplication.getInstance().amplitudeClient.logEvent("Upgrade_Version_Reminder", new EventParams().addParam("Optional", "Later"));
                            // Choosing later posts the PingEvent, which lets the splash continue
                            // as if no update were pending.
                            dismissReminder();
                        }
                    })
                    .setPositiveButton(activityContext.getString(R.string.reminder_optional_dialog_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SysApplication.getInstance().amplitudeClient.logEvent("Upgrade_Version_Reminder", new EventParams().addParam("Optional", "Update"));

                            new StringBuilder("google play link = ").append(activityContext.getString(R.string.store_link)).append(SysApplication.getInstance().getPackageName());
                            Intent navToStore = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(activityContext.getString(R.string.store_link) + SysApplication.getInstance().getPackageName()));
                            navToStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activityContext.startActivity(navToStore);
                            activityContext.finish();
                        }
                    })
                    .create();

            DialogUtil.showDialogSafely(dialog);
        } catch (Exception e) {
            Log.e("ReminderUtil", "optionalDialog Exception e = " + e);
        }
    }

    /**
     * Arms one reminder. Index id picks the delay from fibonacciDays and also serves as the
     * PendingIntent request code and, in ReminderNotification, as the notification id. For id 3
     * the delay is 5 days: 5 × 86,400,000 = 432,000,000 ms after the current elapsed realtime.
     */
    public static void scheduleNotification(Notification notification, int id, Context context) {
        new StringBuilder("scheduleNotification fib[").append(id).append("] = ").append(fibonacciDays[id]);
        Intent notificationIntent = new Intent(context, ReminderNotification.class);

        new StringBuilder("SystemClock.elapsedRealtime() = ").append(SystemClock.elapsedRealtime());
        long futureInMillis = SystemClock.elapsedRealtime() + (AlarmManager.INTERVAL_DAY * (fibonacciDays[id]));
        new StringBuilder("SystemClock.elapsedRealtime() = ").append(SystemClock.elapsedRealtime());
        new StringBuilder("(AlarmManager.INTERVAL_DAY * FIBONACCI_ARRAY[id]) = ").append(AlarmManager.INTERVAL_DAY * (fibonacciDays[id]));

        notificationIntent.putExtra(NOTIFICATION_ID, id);
        notificationIntent.putExtra(NOTIFICATION, notification);

        // Equal request codes and intents resolve to the same PendingIntent, so
        // FLAG_UPDATE_CURRENT swaps in the new notification and set replaces the pending alarm at
        // that index. Indices above the point where a new series stops keep their earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME counts from boot and does not wake the device, so the reminder fires
        // once the device is next awake; alarms are lost on reboot.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);
    }

    /**
     * The large icon is the rounded artist bitmap at half the platform large-icon size and the
     * title is the artist name; tapping opens SplashActivity for the mandatory kind and
     * MainActivity otherwise.
     */
    public static Notification buildNotification(int notificationId,
                                                 String type,
                                                 Context context) {

        Bitmap icon = OfficialImages.Loader.getRoundedArtistBitmap(context);

        Resources res = context.getResources();
        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        icon = Bitmap.createScaledBitmap(icon, width / 2, height / 2, false);

        String title;
        Class clazz;

        if (type.equals(MANDATORY_NOTIFICATION)) {
            clazz = SplashActivity.class;
            title = context.getString(R.string.reminder_mandatory_banner);
        } else {
            clazz = MainActivity.class;
            title = context.getString(R.string.reminder_optional_banner);
        }

        //context通知渠道
        ContentChannelHelper.createContentChannel(context);
        // The channel is created just before, so on platforms with notification channels the
        // builder's channel id already exists when the notification is posted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.contentChannelNotify))
                .setAutoCancel(true) // 设置为true表示：通知（Notification）被用户点击会自动被清除
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(OfficialImages.Loader.getArtistName(context))
                .setContentText(title)
                .setSmallIcon(R.drawable.push_icon)
                .setLargeIcon(icon);

        // The action and extra are the same for both kinds, and only the target class differs;
        // CLEAR_TOP reuses an existing instance of the target activity in the task and closes
        // those above it.
        Intent notificationIntent = new Intent(context, clazz)
                .setAction(OPTIONAL_NOTIFICATION)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(OPTIONAL_NOTIFICATION, OPTIONAL_NOTIFICATION);
        // Using notificationId as the request code gives each of the nine notifications its own
        // tap PendingIntent instead of a shared one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    /**
     * Versions here come from default preferences, where the official package stores them
     * (FeedApiCallbackA). When unset, they are the remote config's must and newest versions, which
     * the splash compares for other packages.
     */
    public final void checkReminder(Activity activity) {
        String currentVersion = getCurrentVersion();
        PeriodConfig versions = RemoteConfigHolder.config.checkVersion.android;
        // The default is evaluated even when the key is stored, so a remote version that is not
        // all digits after dot removal throws NumberFormatException here; SplashActivity.onResume
        // catches that and posts the PingEvent.
        long mandatoryVersion = PreferenceManager.getDefaultSharedPreferences(activity).getLong("mandatoryVersion", Long.parseLong(versions.must.replace(".", "")));
        long optionVersion = PreferenceManager.getDefaultSharedPreferences(activity).getLong("optionVersion", Long.parseLong(versions.newest.replace(".", "")));
        long localVersion = Long.parseLong(currentVersion);
        // Mandatory wins: with local 193810001, mandatory 193810002 and optional 193820000, only
        // the mandatory dialog shows.
        if (mandatoryVersion > localVersion) {
            showMandatoryDialog(activity);
        } else if (optionVersion > localVersion) {
            showOptionalDialog(activity);
        } else {
            postReminderEvent();
        }
    }
}
