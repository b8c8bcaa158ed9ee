/*
 * Queues HTTP requests on the supplied thread pool, wrapping each one in a task that reports back
 * through a JSON or a String callback. Request headers are fetched from the session on first use
 * and reused by every later request. Each task copies them into its own map before adding
 * request-specific headers. postString merges caller-supplied headers over the session ones before
 * queuing.
 */
package com.elderix.sdk.download;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import com.elderix.sdk.layout.CoreSession;

public final class HttpExecutor {

  public interface JsonCallback {

    /**
     * Tasks pass -1 when no response code was read before the failure.
     */
    void onFailure(int statusCode);

    void onSuccess(JSONObject jsonObject);
  }

  public interface StringCallback {

    void onFailure(int statusCode);

    void onSuccess(String s);
  }

  /**
   * All request methods are synchronized, which serializes access to the lazily filled header
   * cache below.
   */
  ExecutorService executor = null;
  CoreSession settings = null;
  Map<String, String> headers;

  public HttpExecutor(ExecutorService threadPool, CoreSession coreSession) {
    this.headers = null;
    this.executor = threadPool;
    this.settings = coreSession;
  }

  public final synchronized void getJson(
      String serverUrl, String uri, JsonCallback jsonCallback) {
    this.executor
        .execute(new HttpGetJsonTask(serverUrl, uri, jsonCallback, this.getHeaders()));
  }

  public final synchronized void postJson(
      String url, JSONObject json, JsonCallback jsonCallback) {
    this.executor
        .execute(new HttpPostJsonTask(url, json, jsonCallback, this.getHeaders()));
  }

  public final synchronized void postString(
      String url, String jsonBody, StringCallback callback, Map<String, String> extraHeaders) {
    ExecutorService executor = this.executor;
    Map<String, String> headers = this.getHeaders();
    Map<String, String> values = new HashMap<String, String>();
    if (headers != null) {
      values.putAll(headers);
    }

    // Applied after the session headers, so an extra header replaces a session header with the
    // same key. extraHeaders must be non-null, because putAll on null throws.
    values.putAll(extraHeaders);
    executor
        .execute(new HttpPostStringTask(url, jsonBody, callback, values));
  }

  public final synchronized void getString(String url, StringCallback callback) {
    this.executor
        .execute(new HttpGetStringTask(url, callback, this.getHeaders()));
  }

  /**
   * If the session returns null, nothing is cached and the session is asked again on the next
   * request.
   */
  private Map<String, String> getHeaders() {
    if (this.headers == null) {
      this.headers = this.settings.getRequestHeaders();
    }

    return this.headers;
  }
}
