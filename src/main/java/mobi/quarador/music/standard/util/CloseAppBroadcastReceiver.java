package mobi.quarador.music.standard.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.service.MusicService;

/**
 * "mobi.quarador.music.standard.CLOSEAPP" (notification close button, direct sticker share): when
 * the extra "packageName" is this app, stops the music, removes its notification, ends the music
 * service and finishes the open activities.
 */
public class CloseAppBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!context.getPackageName().equals(intent.getStringExtra("packageName"))) {
            return;
        }
        context.startService(new Intent(context, MusicService.class).setAction("mobi.quarador.music.standard.STOPPLAYANDCANCELNOTIFY"));
        context.startService(new Intent(context, MusicService.class).setAction("mobi.quarador.music.standard.DESTROYAPP"));
        for (Activity activity : SysApplication.getInstance().activities) {
            activity.finish();
        }
    }
}
