package com.elderix.sdk.tracking;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** One tracking event: what, from where, when, and its fields (properties). */
public final class EventRecord {

    public final TrackingEvent event;
    public final EventSource source;
    public final long time = System.currentTimeMillis();
    public final JSONObject properties = new JSONObject();
    /** Write the event out at once instead of with the next batch. */
    public boolean sendImmediately;

    EventRecord(TrackingEvent event, EventSource source) {
        this.event = event;
        this.source = source;
    }

    public EventRecord put(EventField field, Object value) throws JSONException {
        properties.put(EventField.getKey(field), value);
        return this;
    }

    /** Copies every field of json (a null json adds nothing). */
    public EventRecord merge(JSONObject json) {
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                putValue(properties, key, json.opt(key));
            }
        }
        return this;
    }

    public EventRecord putAll(JSONObject json) {
        return merge(json);
    }

    public static void putValue(JSONObject json, EventField field, Object value) {
        putValue(json, EventField.getKey(field), value);
    }

    private static void putValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("event", event.name()).put("source", source.name()).put("time", time)
                .put("properties", properties);
    }
}
