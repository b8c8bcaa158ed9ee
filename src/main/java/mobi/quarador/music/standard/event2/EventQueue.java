/*
 * Stores user events as small JSON rows in an EventStore and uploads them in batches. logEvent
 * inserts a row and calls uploadEvents once flushSize rows are stored. uploadEvents takes the
 * uploading flag, collects up to mergeSize rows through mergeEvents, gzips and Base64-encodes
 * them, and sends them with DES-encrypted parameters. UploadCallback deletes the sent rows when
 * the reply is accepted. init must run before logging or uploading, because store and context are
 * set only there.
 */
package mobi.quarador.music.standard.event2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.escapexAPI.CreditEventCallback;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.crypto.Base64Codec;
import mobi.quarador.music.standard.crypto.DesCipher;
import mobi.quarador.music.standard.util.AccountHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventQueue {
    /**
     * FlushTimer reads this shared instance, but this class never assigns it, so it has to be set
     * before the timer starts.
     */
    public static EventQueue instance;

    protected EventStore store;
    /**
     * These defaults of 10 apply until loadLimits runs: maxQueueSize caps the stored rows,
     * flushSize makes logEvent upload, and mergeSize caps one batch.
     */
    private int maxQueueSize = 10;
    private int flushSize = 10;
    private int mergeSize = 10;
    /**
     * Keeps logEvent and the flush timer from building two batches at once.
     */
    AtomicBoolean uploading = new AtomicBoolean(false);
    private Context context;
    private boolean initialized = false;

    public final void init(Context context) {
        this.store = EventStore.getInstance(context);
        this.context = context;
    }

    public enum EventType {
        TYPE_TO_FEED,
        TYPE_TO_ACTIVITY,
        TYPE_TO_VIDEO,
        TYPE_TO_PLAYER,
        TYPE_FEED_UP_DOWN,
        TYPE_VIDEO_UP_DOWN;
    }

    /**
     * All three limits come from one remote value, so config.heart must already be loaded; with
     * eventQueueSize 20, uploads start at 20 stored rows, a batch holds at most 20, and new events
     * are refused from 30 on.
     */
    public final void loadLimits() {
        int limit = RemoteConfigHolder.config.heart.eventQueueSize;
        maxQueueSize = limit + 10;
        flushSize = limit;
        mergeSize = limit;
    }

    /**
     * Returns the new row id, or -1 when offline, when no account is set, or when the store is
     * full; a full store triggers an upload, and the event is dropped rather than queued.
     */
    public final long logEvent(EventType eventType) {
        if (!SysApplication.getInstance().isNetworkConnected()) {
            return -1L;
        }
        if (TextUtils.isEmpty(AccountHelper.instance.getUserAccount())) {
            return -1L;
        }

        if (store.getEventCount() >= maxQueueSize) {
            StringBuilder sb = new StringBuilder();
            sb.append("logEvent - queue is full - size: ").append(maxQueueSize);
            uploadEvents();
            return -1L;
        }

        String startTime = timestamp();
        String endTime = timestamp();

        JSONObject jsonObject = new JSONObject();

        try {
            // Only the ordinal is stored, so reordering EventType changes what stored and uploaded
            // codes mean.
            jsonObject.put("e", eventType.ordinal());
            jsonObject.put("st", startTime);
            jsonObject.put("et", endTime);
            jsonObject.put("n", NetworkUtil.getNetworkType(this.context));
        } catch (JSONException e) {
            Log.e("EventQueue", e.toString());
        }

        StringBuilder sb1 = new StringBuilder();
        sb1.append("logEvent - event: ").append(jsonObject.toString());
        long id = this.store.insertEvent(jsonObject.toString());
        // Saved as the newest id; mergeEvents passes it to store.getEvents.
        this.store.putLong("last_event_id", id);
        if (this.store.getEventCount() >= this.flushSize) {
            this.uploadEvents();
        }

        return id;
    }

    /**
     * Builds a new formatter on each call instead of sharing one SimpleDateFormat, and Locale.US
     * keeps the digits ASCII.
     */
    private static String timestamp() {
        SimpleDateFormat e = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        return e.format(new Date());
    }

    /**
     * Returns without sending when offline, when another upload holds the flag, or when no rows
     * are stored.
     */
    public final void uploadEvents() {
        SysApplication.getInstance();
        if (!SysApplication.getInstance().isNetworkConnected()) {
            return;
        }

        // getAndSet claims the flag atomically; the return and catch paths below release it.
        if (!uploading.getAndSet(true)) {
            long actual = this.store.getEventCount();
            long expected = Math.min(mergeSize, actual);
            if (expected <= 0L) {
                uploading.set(false);
                return;
            }

            try {
                Pair<Long, JSONArray> eventToUpload = mergeEvents(expected);
                if (eventToUpload.second.length() == 0) {
                    uploading.set(false);
                    return;
                }

                long maxEventId = eventToUpload.first;
                int len = eventToUpload.second.length();

                for (int i = 0; i < len; ++i) {
                    // Putting null removes the event_id key, so ids are not uploaded while
                    // maxEventId still marks how far the batch reached.
                    eventToUpload.second.getJSONObject(i).put("event_id", null);
                }

                String events = eventToUpload.second.toString();

                String base64ed = makeEventUploadPostRequest(maxEventId, events);

                try {
                    // The flag is released once the request has been handed off; deleting the sent
                    // rows is left to UploadCallback.
                    addCreditByEvent(base64ed, new UploadCallback(this, maxEventId));
                } catch (Exception e) {
                    Log.e("EventQueue", "makeEventUploadPostRequest -2- Exception: " + e);
                } finally {
                    uploading.set(false);
                }
            } catch (JSONException e) {
                uploading.set(false);
                Log.e("EventQueue", e.toString());
            }

        }

        SysApplication.getInstance();
    }

    /**
     * Takes events in the order the store returns them, up to number, and reports the event_id of
     * the last one taken; with no rows the result is -1 and an empty array.
     */
    private Pair<Long, JSONArray> mergeEvents(long number) throws JSONException {
        long maxEventIntId = -1;
        JSONArray dataArr = new JSONArray();

        Long lastEventId = this.store.getLong("last_event_id");
        List<JSONObject> rawEventList = this.store.getEvents(lastEventId == null ? -1L : lastEventId, number);
        while (dataArr.length() < number) {
            if (rawEventList.isEmpty()) {
                String.format("mergeEvents: number of events less than expected by %d", number - dataArr.length());
                break;
            }
            JSONObject dataObj = rawEventList.remove(0);
            maxEventIntId = dataObj.getLong("event_id");
            dataArr.put(dataObj);
        }

        return new Pair<>(maxEventIntId, dataArr);
    }

    /**
     * Gzips the text, using the platform default charset (UTF-8 on Android), then Base64-encodes
     * it; after an IOException the empty string is returned and still sent.
     */
    private String makeEventUploadPostRequest(long maxEventId, String v) {
        StringBuilder sb1 = new StringBuilder();
        sb1.append("makeEventUploadPostRequest - events: ").append(v).append(", maxEventId: ").append(maxEventId);
        byte[] compressedData = null;
        String base64ed = "";

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(v.length());
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(v.getBytes());
            gos.close();
            compressedData = bos.toByteArray();
            bos.close();
            base64ed = Base64Codec.encode(compressedData);

            StringBuilder sb = new StringBuilder();
            sb.append("base64ed - len: ").append(base64ed.length()).append(", val: ").append(base64ed);
        } catch (IOException e) {
            Log.e("EventQueue", "makeEventUploadPostRequest - IOException: " + e);
        }

        return base64ed;
    }

    // Sends the encrypted event payload; the request is skipped if the parameters cannot be built.
    private void addCreditByEvent(String event, UploadCallback callback) {
        // Keys and values are both encrypted; if sending is skipped, no callback runs, so the rows
        // stay stored and a later upload sends them again.
        Map<String, String> params = new HashMap<>();
        try {
            params.put(DesCipher.encrypt("account"), DesCipher.encrypt(AccountHelper.instance.getUserAccount()));
            params.put(DesCipher.encrypt("packagename"), DesCipher.encrypt(ApiManager.getInstance().getConvertPackageName()));
            params.put(DesCipher.encrypt("device_id"), DesCipher.encrypt(SysApplication.getInstance().getDeviceUuid()));
            params.put(DesCipher.encrypt("event"), DesCipher.encrypt(event));
        } catch (Exception e) {
            Log.e("EscapexAPI", "addCreditByEvent: ", e);
            return;
        }
        EscapeXApi.getClient().addCreditByEvent(SysApplication.getInstance().getDisplayPackageName(), SysApplication.getInstance().getAppVersionName(), params).enqueue(new CreditEventCallback(callback));
    }

}
