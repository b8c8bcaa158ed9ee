// Stand-in for the SMS Retriever client in Google Play services (not available here): no phone
// network is reachable, so once started it waits, for up to five minutes as the service does, for
// the first SMS sent after its start that the local server (system property stub.server) keeps in its outbox (GET /outbox/sms),
// and hands its text to the app as the SMS_RETRIEVED broadcast, a few seconds after it was sent;
// without the setting, or when none comes, the broadcast says TIMEOUT.
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;

public class SmsRetrieverClient {
    private static final long WAIT_MILLIS = 5 * 60_000L;
    private static final long DELIVERY_MILLIS = 3_000L;

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context;
    }

    public Task<Void> startSmsRetriever() {
        String server = System.getProperty("stub.server");
        // it listens from its start: the texts already sent are counted now, before the app asks for its PIN
        FutureTask<JSONArray> before = new FutureTask<>(() -> outbox(server));
        before.run();
        Thread waiter = new Thread(() -> {
            String message = null;
            try {
                int sent = before.get().length();
                for (long end = System.currentTimeMillis() + WAIT_MILLIS; message == null && System.currentTimeMillis() < end; ) {
                    Thread.sleep(500);
                    JSONArray outbox = outbox(server);
                    if (outbox.length() > sent) message = outbox.getJSONObject(sent).getString("message");
                }
            } catch (Exception e) {
                // no server to ask: nothing is received
            }
            deliver(message);
        }, "sms-retriever");
        waiter.setDaemon(true);
        waiter.start();
        return new Task<>(null, null);
    }

    private static JSONArray outbox(String server) throws Exception {
        try (InputStream in = new URL(server + "/outbox/sms").openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void deliver(String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(context.getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(message == null ? CommonStatusCodes.TIMEOUT : CommonStatusCodes.SUCCESS));
        if (message != null) intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        new Handler(Looper.getMainLooper()).postDelayed(() -> context.sendBroadcast(intent), message == null ? 0 : DELIVERY_MILLIS);
    }
}
