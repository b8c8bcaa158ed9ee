/*
 * Sends tracking pings through HttpURLConnection. send sets the shared headers and then any
 * per-call headers, writes an optional JSON body, and follows 3xx responses itself up to
 * MAX_REDIRECTS hops. It returns true only when the final response is 2xx. applyHeaders and
 * getRedirectUrl are static and can be used alone. The timeout field is read on each send, so
 * changing it affects later requests.
 */
package com.elderix.sdk.util;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Request header helpers, and a small sender for tracking pings: GET or POST (JSON) with the
 * given headers, following redirects a few times.
 */
public class HttpHeaders {
    /**
     * The hop count starts at the caller's redirects argument, so passing 0 allows five hops: at
     * 0, 1, 2, 3 and 4.
     */
    private static final int MAX_REDIRECTS = 5;

    private final boolean debug;
    private final Map<String, String> headers;
    /** Connect and read timeout in ms. */
    public int timeout = 3000;

    public HttpHeaders(boolean debug, Map<String, String> headers) {
        this.debug = debug;
        this.headers = headers;
    }

    /** True when the server took the request (2xx). */
    public boolean sendGet(String url, int redirects) {
        return send("GET", url, null, null, redirects);
    }

    public boolean sendPost(String url, JSONObject body, Map<String, String> extraHeaders, int redirects) {
        return send("POST", url, body, extraHeaders, redirects);
    }

    private boolean send(String method, String url, JSONObject body, Map<String, String> extraHeaders, int redirects) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Redirects are followed in send, which reuses the same method and resends the body on
            // each hop while counting hops.
            connection.setInstanceFollowRedirects(false);
            applyHeaders(headers, connection);
            // Per-call headers are set after the shared ones, so a key that appears in both takes
            // the per-call value.
            applyHeaders(extraHeaders, connection);
            if (body != null) {
                connection.setDoOutput(true);
                // This is set after the headers, so it replaces any Content-Type they carried.
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            if (debug) Logger.debug("%s %s -> %d", method, url, code);
            // A 3xx at the limit, such as a sixth redirect, falls through and returns false
            // because it isn't 2xx.
            if (code / 100 == 3 && redirects < MAX_REDIRECTS) {
                String location = getRedirectUrl(connection, url);
                // A redirect with no usable Location fails the whole send.
                return location != null && send(method, location, body, extraHeaders, redirects + 1);
            }
            return code / 100 == 2;
        } catch (Exception e) {
            // Any exception, timeouts included, gives false; it is logged only in debug mode.
            if (debug) Logger.logException(e);
            return false;
        } finally {
            // disconnect runs on every path, including after a recursive hop has returned.
            if (connection != null) connection.disconnect();
        }
    }
    public static void applyHeaders(Map<String, String> headers, HttpURLConnection connection) {
        if (headers == null) return;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Entries with a null key or a null value are skipped.
            if (e.getKey() != null && e.getValue() != null) connection.setRequestProperty(e.getKey(), e.getValue());
        }
    }

    /** The Location of a redirect, resolved against the requested url; null when there is none. */
    public static String getRedirectUrl(HttpURLConnection connection, String url) {
        String location = connection.getHeaderField("Location");
        if (location == null || location.length() == 0) return null;
        try {
            // Resolving against the requested url turns a relative Location such as "/next" into
            // an absolute URL on the same host.
            return new URL(new URL(url), location).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
