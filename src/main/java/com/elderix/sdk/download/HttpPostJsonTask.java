/*
 * Sends a JSON object as a UTF-8 POST body and parses the reply as JSON for a JsonCallback.
 * Redirects are not followed and no gzip handling is requested or applied. Status 200 with a
 * parsable body reaches onSuccess. Any other status, or any exception, reaches onFailure with the
 * status read so far (-1 if none).
 */
package com.elderix.sdk.download;

import com.elderix.sdk.download.HttpExecutor.JsonCallback;
import com.elderix.sdk.util.HttpHeaders;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.config.SdkConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class HttpPostJsonTask implements Runnable {

  public final String url;
  public final JSONObject body;
  public final JsonCallback callback;
  public final Map<String, String> headers;

  public HttpPostJsonTask(
      String url, JSONObject body, JsonCallback callback, Map<String, String> headerMap) {
    this.url = url;
    this.body = body;
    this.callback = callback;
    // Copies the headers so that the puts in run do not alter the caller's map.
    this.headers = new HashMap<>();
    if (headerMap != null) {
      this.headers.putAll(headerMap);
    }
  }

  @Override
  public final void run() {
    int statusCode = -1;
    HttpURLConnection connection = null;
    JSONObject responseJson = null;

    BufferedReader reader;
    try {
      URL requestUrl = new URL(this.url);
      if (SdkConfig.developEnabled) {
        Logger.log("HTTP_POST[%s]", new Object[]{this.url});
      }

      connection = (HttpURLConnection) requestUrl.openConnection();
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(60000);
      connection.setRequestMethod("POST");
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      connection.setDoInput(true);
      // These values overwrite any caller header with the same name.
      this.headers.put("Content-Type", "application/json");
      this.headers.put("Accept", "*/*");
      HttpHeaders.applyHeaders(this.headers, connection);
      // The body must be non-null; it is serialized through toString and encoded as UTF-8.
      byte[] bodyBytes = this.body.toString().getBytes("UTF-8");
      // Getting the output stream opens the connection, so the later connect call has no further
      // effect. The request completes when the response code is read.
      connection.getOutputStream().write(bodyBytes);
      connection.connect();
      statusCode = connection.getResponseCode();
      if (statusCode == 200) {
        StringBuilder builder = new StringBuilder();
        // No charset is given, so the reply is decoded with the platform default charset.
        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        String line;
        while ((line = reader.readLine()) != null) {
          builder.append(line);
        }

        responseJson = new JSONObject(builder.toString());
      }
    } catch (Throwable e) {
      if (connection != null) {
        try {
          connection.disconnect();
        } catch (Throwable ignored) {
          ;
        }
      }

      this.callback.onFailure(statusCode);
      return;
    }

    if (connection != null) {
      try {
        connection.disconnect();
      } catch (Throwable ignored) {
        ;
      }
    }

    if (statusCode == 200) {
      this.callback.onSuccess(responseJson);
    } else {
      this.callback.onFailure(statusCode);
    }
  }
}
