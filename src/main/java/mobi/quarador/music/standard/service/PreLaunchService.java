/*
 * Runs as a started, unbound service that asks to be restarted and stops itself when another
 * package announces the same service. On creation it registers stopReceiver for the
 * STOPSTICKERSERVICE action, then broadcasts that action carrying its own package name. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package mobi.quarador.music.standard.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import mobi.quarador.music.standard.application.SysApplication;

public class PreLaunchService extends Service {
    /**
     * Stops the service only for this action and only when the sender's package differs from this
     * app's; a missing or empty package name is ignored.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("mobi.quarador.music.standard.STOPSTICKERSERVICE".equals(action)) {
                String sPkgName = intent.getStringExtra("packageName");

                // Stop when another package announces its own service
                if (!TextUtils.isEmpty(sPkgName)
                        && !sPkgName.equals(SysApplication.getInstance().getPackageName()))
                    stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means binding is not supported; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction("mobi.quarador.music.standard.STOPSTICKERSERVICE");
        registerReceiver(stopReceiver, filter);

        // Sent after registration, so this service also receives its own broadcast. The package
        // check in stopReceiver is what keeps it running.
        Intent intentStop = new Intent("mobi.quarador.music.standard.STOPSTICKERSERVICE");
        intentStop.putExtra("packageName", SysApplication.getInstance().getPackageName());
        sendBroadcast(intentStop);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-sends the broadcast.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }
}
