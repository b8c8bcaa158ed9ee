/*
 * Handles the server reply to one event upload. It deletes the stored rows the batch covered and
 * updates the heart count shown by the app.
 */
package mobi.quarador.music.standard.event2;

import android.text.TextUtils;
import android.util.Log;

import mobi.quarador.music.api.SuccessCallback;
import mobi.quarador.music.standard.application.SysApplication;

import org.json.JSONObject;

final class UploadCallback extends SuccessCallback {
    final EventQueue eventQueue;
    final long maxEventId;

    UploadCallback(EventQueue eventQueue, long maxEventId) {
        this.eventQueue = eventQueue;
        this.maxEventId = maxEventId;
    }

    @Override
    public final void onSuccess(Object o) {
        String response = (String) o;
        // An empty reply, or one that is not valid JSON, deletes nothing, so those events are sent
        // again in a later batch.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject e = new JSONObject(response);
                // Deletes every row up to the batch's last id, so rows stored after the batch was
                // built are kept.
                eventQueue.store.deleteEventsUpTo(maxEventId);
                StringBuilder sb1 = new StringBuilder();
                sb1.append("Event count in DB: ").append(eventQueue.store.getEventCount());
                int heart = e.optInt("current_heart");
                String errorMsg = e.optString("error_msg");
                int errorCode = e.optInt("error_code");
                StringBuilder sb = new StringBuilder();
                sb.append("heart: ").append(heart).append(", errorMsg: ").append(errorMsg).append("errorCode: ").append(errorCode);
                // optInt gives 0 when the key is absent, so has() stops a missing field from
                // resetting the hearts to zero.
                if (e.has("current_heart")) {
                    SysApplication.getInstance().creditViewModel.setHearts(heart);
                }
            } catch (Exception e) {
                Log.e("EventQueue", "makeEventUploadPostRequest -1- Exception: " + e);
            }
        }

    }
}
