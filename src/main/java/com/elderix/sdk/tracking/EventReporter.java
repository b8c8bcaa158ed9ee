/*
 * Events wait in pending until flushPending appends each one as a line to events.jsonl; while
 * isOffline is true or no folder has been set, nothing is written and pending keeps growing. After
 * each write, upload() renames events.jsonl to a unique events.<nanoTime> file under the
 * reporter's lock. It then posts that file on a new thread and appends the body back to
 * events.jsonl when the post fails. Request stats gather per placement in requestStats;
 * flushRequestStats turns them into AD_REQUEST records and flushes them with the rest.
 */
package com.elderix.sdk.tracking;

import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.download.DownloadManager;
import com.elderix.sdk.util.FileUtil;
import com.torrobex.sdk.InternalRequestInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the SDK's tracking events and request stats in the event folder (I2WEVENTS):
 * report() batches an event, send() writes it (with the batch) at once unless the device is
 * offline, and flushPending() writes what waits. Events are appended to events.jsonl as one JSON
 * object a line; the request stats go to request_stats.json. Once the serving config names the
 * tracking endpoint, what waits and each later write is posted there (the lines as written) and
 * leaves the folder.
 */
public final class EventReporter {

    /**
     * report() writes once this many records wait: with 19 pending, one more report makes 20 and
     * triggers flushPending.
     */
    private static final int BATCH_SIZE = 20;

    /** The settings events are recorded under. */
    public static final class Store {
        /**
         * Only configure sets this, from its limitAdTracking argument.
         */
        boolean retargetingDisabled;

        public boolean isRetargetingDisabled() {
            return retargetingDisabled;
        }
    }

    /** Ad requests of one placement since the last flush. */
    public final class RequestStats {
        public final SparseArray<JSONArray> tokensByPlace = new SparseArray<JSONArray>();
        public final SparseIntArray resultCounts = new SparseIntArray();
        public long elapsedTime;
        public int serialNo;
        public String appSession;
        public long appReqToken;
        public int seqNo;
        public int adBreakType;
        public long adBreakValue;
        public long cuePointTime;
        public InternalRequestInfo requestInfo;

        JSONObject toJson() throws JSONException {
            JSONObject places = new JSONObject();
            // JSON object keys are strings, so the integer keys become "3", "7" and so on; the
            // same applies to resultCounts below.
            for (int i = 0; i < tokensByPlace.size(); i++) places.put(String.valueOf(tokensByPlace.keyAt(i)), tokensByPlace.valueAt(i));
            JSONObject results = new JSONObject();
            for (int i = 0; i < resultCounts.size(); i++) results.put(String.valueOf(resultCounts.keyAt(i)), resultCounts.valueAt(i));
            return new JSONObject().put("tokens", places).put("results", results)
                    .put("elapsed_time", elapsedTime).put("serial_no", serialNo).put("app_session", appSession)
                    .put("app_req_token", appReqToken).put("seq_no", seqNo).put("ad_break_type", adBreakType)
                    .put("ad_break_value", adBreakValue).put("cue_point_time", cuePointTime)
                    .put("request_info", requestInfo != null ? requestInfo.toJson() : null);
        }
    }

    public final Store store = new Store();
    /**
     * Keyed by placement. saveRequestStats and flushRequestStats read it while holding the
     * reporter's lock.
     */
    public final Map<String, RequestStats> requestStats = new HashMap<String, RequestStats>();
    /**
     * While true, flushPending returns at once, so reported records stay in pending past
     * BATCH_SIZE until a flush runs online.
     */
    public volatile boolean isOffline;
    public long minVideoViewDuration;
    private final List<EventRecord> pending = new ArrayList<EventRecord>();
    private File folder;
    private String endpoint;

    /**
     * Sets the folder and config values but starts no upload, unlike configure.
     */
    public synchronized void init(Handler handler, AppConfig config, File folder, DownloadManager downloads, boolean testMode) {
        this.folder = folder;
        // A null config keeps the earlier minimum duration and endpoint.
        if (config != null) minVideoViewDuration = config.videoMinDuration;
        if (config != null) endpoint = config.trackingEndpoint;
    }

    public synchronized void configure(Handler handler, AppConfig config, File folder, SdkContext context, boolean limitAdTracking) {
        this.folder = folder;
        this.store.retargetingDisabled = limitAdTracking;
        if (config != null) minVideoViewDuration = config.videoMinDuration;
        if (config != null) endpoint = config.trackingEndpoint;
        // Posts whatever events.jsonl already holds, for example events written back after a
        // failed upload.
        if (!isOffline) upload();
    }

    public EventRecord createEvent(TrackingEvent event, EventSource source) {
        return new EventRecord(event, source);
    }

    /** Batches the event; a full batch is written. */
    public synchronized void report(EventRecord record) {
        pending.add(record);
        // sendImmediately skips the batch size and writes the whole pending list, this record
        // included.
        if (pending.size() >= BATCH_SIZE || record.sendImmediately) flushPending();
    }

    /** Writes the event and the waiting batch now, unless offline. */
    public synchronized void send(EventRecord record) {
        pending.add(record);
        // This flushes whatever the count, but an offline flush still leaves the record in
        // pending.
        flushPending();
    }

    /** An ad's summary event (its JSON from EventBundleFactory). */
    public void submitEvent(JSONObject event) {
        // Every key of event is copied into the properties of an IMPRESSION record from AD. A null
        // event gives a record with empty properties.
        report(createEvent(TrackingEvent.IMPRESSION, EventSource.AD).merge(event));
    }

    public void submitImpression(int adId, int impressions, long totalFileSize, String campaignName, String trackingKey) {
        EventRecord record = createEvent(TrackingEvent.IMPRESSION, EventSource.AD);
        try {
            record.put(EventField.PROVIDER_ID, adId).put(EventField.IMPRESSIONS, impressions)
                    .put(EventField.TOTAL_FILE_SIZE, totalFileSize).put(EventField.CAMPAIGN_ID, campaignName);
            // tracking_key has no EventField, so it is put under the raw key.
            record.properties.put("tracking_key", trackingKey);
        } catch (JSONException ignored) {
        }
        report(record);
    }

    public synchronized void flushPending() {
        // Returning early keeps pending intact, so the records go out on the first flush after the
        // device is online and a folder is set.
        if (isOffline || folder == null || pending.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        try {
            for (EventRecord r : pending) sb.append(r.toJson().toString()).append('\n');
            // The batch is appended. pending is cleared only after the write succeeds, so a failed
            // write keeps every record for the next flush.
            write("events.jsonl", sb.toString(), true);
            pending.clear();
            upload();
        } catch (JSONException | IOException ignored) {
        }
    }

    /** Posts the written events on a new thread; events that do not go out are written back. */
    private void upload() {
        // nanoTime gives each upload its own file name, so the renamed file of a post still in
        // flight is not overwritten.
        final File sending = new File(folder, "events." + System.nanoTime());
        // With no endpoint, or no events.jsonl to rename, events stay where they are. Renaming
        // moves all written events in one step, and later appends start a fresh events.jsonl.
        if (endpoint == null || !new File(folder, "events.jsonl").renameTo(sending)) return;
        final String url = endpoint;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs off the lock, so reports and flushes go on during the post.
                String body = FileUtil.readString(sending.getPath());
                boolean sent = false;
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-ndjson");
                    OutputStream os = c.getOutputStream();
                    try {
                        os.write(body.getBytes("UTF-8"));
                    } finally {
                        os.close();
                    }
                    // Only a 2xx status counts as sent: a 503 gives 5 and the body is written
                    // back.
                    sent = c.getResponseCode() / 100 == 2;
                } catch (IOException ignored) {
                } finally {
                    if (c != null) c.disconnect();
                }
                // Writing back under the reporter's lock keeps it from interleaving with a
                // flushPending append.
                synchronized (EventReporter.this) {
                    try {
                        // The body is appended after any lines written during the post, so the
                        // order of events in the file can change.
                        if (!sent) write("events.jsonl", body, true);
                    } catch (IOException ignored) {
                    }
                }
                // The renamed file is removed whether or not the write-back succeeded.
                sending.delete();
            }
        }).start();
    }

    /** Writes the request stats of every placement to request_stats.json. */
    public synchronized void saveRequestStats() {
        // The file is overwritten, not appended, so it holds only the current snapshot.
        if (folder == null) return;
        try {
            JSONObject all = new JSONObject();
            for (Map.Entry<String, RequestStats> e : requestStats.entrySet()) {
                all.put(e.getKey(), e.getValue().toJson());
            }
            write("request_stats.json", all.toString(), false);
        } catch (JSONException | IOException ignored) {
        }
    }

    /** Turns the saved stats into AD_REQUEST events (each placement's stats with it) and starts new stats. */
    public synchronized void flushRequestStats() {
        // Each placement's record goes straight into pending, with no batch-size check; the flush
        // at the end writes them.
        for (Map.Entry<String, RequestStats> e : requestStats.entrySet()) {
            EventRecord record = createEvent(TrackingEvent.AD_REQUEST, EventSource.ADREQ);
            try {
                // The stats' keys (tokens, results, serial_no and the rest) become the record's
                // properties, and the placement is added from the map key.
                record.merge(e.getValue().toJson()).put(EventField.PLACEMENT, e.getKey());
            } catch (JSONException ignored) {
            }
            pending.add(record);
        }
        requestStats.clear();
        // After the clear this writes an empty object, so the file no longer holds the stats that
        // were just queued.
        saveRequestStats();
        flushPending();
    }

    public static void addRequestInfo(EventRecord record, InternalRequestInfo info) throws JSONException {
        // A null info adds nothing.
        if (info != null) record.properties.put("request_info", info.toJson());
    }

    private void write(String name, String text, boolean append) throws IOException {
        // folder has to be set; flushPending and saveRequestStats check this before writing.
        FileWriter w = new FileWriter(new File(folder, name), append);
        try {
            w.write(text);
        } finally {
            w.close();
        }
    }
}
