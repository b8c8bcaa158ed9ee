/*
 * Handles incoming push messages: it logs each message and, for messages from the sender named by
 * the project-number resource, sets the launcher badge and, when notifications are switched on,
 * posts a system notification. The payload takes one of two shapes. A "meta" JSON string carrying
 * title, context and deeplink opens SplashActivity; a "noti_msg" JSON string carrying title,
 * subtitle and function opens MainActivity through showNotiMessage. Both paths create the content
 * channel first, build a large icon with createLargeIcon and post under the shared notificationId.
 * JSON that fails to parse is logged, and the notification is still posted with empty text.
 */
package mobi.quarador.music.standard.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.milevio.EventParams;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import quarador.android.a637.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.ContentChannelHelper;
import mobi.quarador.music.standard.util.reminder.SplashActivity;
import mobi.quarador.music.standard.util.TextFormatUtils;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Only ever read in the shown code, so every notification uses the same id, and a new one
     * replaces whichever is still showing.
     */
    private static int notificationId = 1000;

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Read on their own because from and google.to are left out of the data map.
        String senderId = remoteMessage.getFrom();
        String getTo = remoteMessage.getTo();

        EventParams evParams = new EventParams();
        evParams.addParam("senderId", senderId);
        evParams.addParam("getTo", getTo);
        // Logged for every message, before the sender check, so messages from other senders are
        // counted too.
        SysApplication.getInstance().amplitudeClient.logEvent("SystemNotificationRCV", evParams, true);

        // A null sender makes equals return false, so such messages are only logged.
        if (getString(R.string.Google_Project_Number).equals(senderId)) {
            // The badge is set before the switch check, so it appears even when notifications are
            // switched off.
            ShortcutBadger.applyCount(getApplicationContext(), 1);
            if (!SysApplication.switchAllNotification) {
                return;     //  notifications are switched off
            }

            //  Process content push
            String messageId = data.get("id");
            String sMetaData = data.get("meta");
            // The presence of the "meta" key chooses the path. A present but empty value posts
            // nothing and does not fall through to "noti_msg".
            if (sMetaData != null) {
                if (!TextUtils.isEmpty(sMetaData)) {
                    //  DEEPLINK
                    String title = "";
                    String context = "";
                    String deeplink = "";
                    EventParams evParamsNoti = new EventParams();

                    try {
                        Object jsonDecode = new JSONParser().parse(sMetaData);
                        // Valid JSON that is not an object, such as an array, leaves all three
                        // fields empty, and a blank notification is still posted.
                        if (jsonDecode instanceof JSONObject) {
                            JSONObject jsonObjectMap = (JSONObject) jsonDecode;
                            if (jsonObjectMap.containsKey("title")) {
                                // The cast selects String.valueOf(Object), so a key present with a
                                // JSON null value becomes the text "null" rather than throwing.
                                title = TextFormatUtils.unescapeUnicode(String.valueOf((Object) jsonObjectMap.get("title")));
                            }
                            if (jsonObjectMap.containsKey("context")) {
                                context = TextFormatUtils.unescapeUnicode(String.valueOf((Object) jsonObjectMap.get("context")));
                            }
                            if (jsonObjectMap.containsKey("deeplink")) {
                                // Unlike title and context, the deeplink is passed on without
                                // unicode unescaping.
                                deeplink = String.valueOf((Object) jsonObjectMap.get("deeplink"));
                            }
                        }
                    } catch (ParseException e) {
                        Log.e("MessagingService", "ParseException ==" + e);
                    } catch (Exception e) {
                        Log.e("MessagingService", "Exception ==" + e);
                    }

                    //  Show notification
                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                    intent.setAction("NOTIFICATION");

                    // Only non-empty values become extras and event parameters, so the receiver
                    // sees missing extras rather than empty strings.
                    if (!TextUtils.isEmpty(messageId)) {
                        intent.putExtra("MESSAGE_ID", messageId);
                        evParamsNoti.addParam("messageid", messageId);
                    }
                    if (!TextUtils.isEmpty(deeplink)) {
                        intent.putExtra("DEEP_LINK_SCHEME", deeplink);
                        evParamsNoti.addParam("deeplink", deeplink);
                    }
                    if (!TextUtils.isEmpty(context)) {
                        intent.putExtra("CONTEXT", context);
                        evParamsNoti.addParam("context", context);
                    }

                    // pending Intent for notification
                    PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(),
                            (int) System.currentTimeMillis(), intent, 0);

                    // Called before the builder so that the channel whose id is the
                    // contentChannelNotify string exists when the notification is posted.
                    ContentChannelHelper.createContentChannel(getApplicationContext());

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), this.getApplicationContext().getString(R.string.contentChannelNotify));
                    builder.setContentTitle(title) //title
                            .setContentText(context) //context
                            .setSmallIcon(R.drawable.push_icon)
                            .setDefaults(Notification.DEFAULT_ALL) //DEFAULT_VIBRATE | DEFAULT_SOUND | DEFAULT_LIGHTS
                            .setContentIntent(pIntent) //when user clicks
                            .setLargeIcon(createLargeIcon())
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context)) //for making notification expand
                            .setAutoCancel(true); //to make notification disappear when user clicks it

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, builder.build());

                    // evParamsNoti holds only the fields that were non-empty, so it may carry no
                    // parameters at all.
                    SysApplication.getInstance().amplitudeClient.logEvent("NotificationRCV", evParamsNoti, true);
                }
            } else {
                final String NOTI_THUMBNAIL = "noti_msg";
                // This path is taken only when "meta" is absent.
                final String sMessage = data.get(NOTI_THUMBNAIL);
                if (sMessage != null) {
                    showNotiMessage(sMessage);
                }
            }
        }
    }

    /**
     * Shrinks the rounded artist bitmap to half the platform's large-icon size, with filtering
     * off. For example, a 128 by 128 px large-icon dimension gives a 64 by 64 px bitmap, and
     * getDimension values are truncated by the int cast.
     */
    private Bitmap createLargeIcon() {
        Bitmap bm = OfficialImages.Loader.getRoundedArtistBitmap(this);
        Resources res = getResources();
        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        return Bitmap.createScaledBitmap(bm, width / 2, height / 2, false);
    }

    /**
     * Parses the message as a JSON object and matches keys case-insensitively. The notification it
     * posts opens MainActivity, with extras that depend on the "function" value.
     */
    private void showNotiMessage(String sMessage) {
        if (TextUtils.isEmpty(sMessage))
            return;

        String title = "";
        String message = "";
        String annFunction = "";
        try {
            Map jsonObjectMap = new HashMap<>();
            Object jsonObject = new JSONParser().parse(sMessage);
            // A payload that is not a JSON object fails this cast; the generic catch logs it and
            // leaves title, message and annFunction empty.
            jsonObjectMap.putAll((Map) jsonObject);

            // A non-string value fails its cast and ends the loop through the catch, keeping only
            // the fields set before it. HashMap order decides which those are, and also which of
            // two keys differing only in case wins.
            Iterator<String> keys = jsonObjectMap.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();

                if ("function".equalsIgnoreCase(key)) {
                    annFunction = (String) jsonObjectMap.get(key);
                } else if ("title".equalsIgnoreCase(key)) {
                    title = (String) jsonObjectMap.get(key);
                    title = TextFormatUtils.unescapeUnicode(title);
                } else if ("subtitle".equalsIgnoreCase(key)) {
                    message = (String) jsonObjectMap.get(key);
                    message = TextFormatUtils.unescapeUnicode(message);
                }
            }

        } catch (ParseException pe) {
            Log.e("MessagingService", "doGCMFromNotiMsg ParseException ==" + pe);
        } catch (Exception e) {
            Log.e("MessagingService", "doGCMFromNotiMsg Exception ==" + e);
        }

        ContentChannelHelper.createContentChannel(getApplicationContext());

        //----- Show System Notification
        NotificationCompat.Builder builderNoti =
                new NotificationCompat.Builder(getApplicationContext(), this.getApplicationContext().getString(R.string.contentChannelNotify))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.push_icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setLargeIcon(createLargeIcon())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true);

        //----- For android_annFunction
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, MainActivity.class);
        // A JSON null under "function" casts to null, and a switch on a null String would throw,
        // hence the guard. For example, "playlist" adds gcmFunction="playlist", while "" or any
        // other value adds mainToMenu=true.
        switch (annFunction == null ? "" : annFunction) {
            case "playlist":
            case "notzz":
                notifyIntent.putExtra("gcmFunction", annFunction);
                break;

            default:
                notifyIntent.putExtra("mainToMenu", true);
        }
        notifyIntent.setAction("mobi.quarador.music.standard.GCMFORNOTIFICATION");
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT means every message matches the same
            // PendingIntent, because intent matching ignores extras. Each new message therefore
            // overwrites the extras of the pending one. The meta path instead uses a time-based
            // request code.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                    0,
                    notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builderNoti.setContentIntent(resultPendingIntent);

            // Gets an instance of the NotificationManager service
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, builderNoti.build());
        } catch (SecurityException se) {
            Log.e("MessagingService", "SecurityException - e: " + se);
        } catch (Exception e) {
            Log.e("MessagingService", "Exception- e: " + e);
        }

        //----- Statistics
        EventParams evParams = null;
        // Logged even when posting failed, because both catch blocks fall through to here.
        SysApplication.getInstance().amplitudeClient.logEvent("NotificationRCV", evParams, true);
    }
}
