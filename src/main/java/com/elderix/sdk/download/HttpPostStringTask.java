/*
 * Sends a string as a UTF-8 POST body and hands the raw reply text to a StringCallback. Unlike the
 * JSON post, it leaves Content-Type entirely to the caller's headers and only supplies Accept when
 * missing. Redirects are not followed. Only status 200 with a body read reaches onSuccess. Every
 * other outcome reaches onFailure with the status read so far (-1 if none).
 */
package com.elderix.sdk.download;

import com.elderix.sdk.download.HttpExecutor.StringCallback;
import com.elderix.sdk.util.HttpHeaders;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.config.SdkConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class HttpPostStringTask implements Runnable {

  public final String url;
  public final String body;
  public final StringCallback callback;
  public final Map<String, String> headers;

  public HttpPostStringTask(
      String url, String body, StringCallback callback, Map<String, String> headerMap) {
    this.url = url;
    this.body = body;
    this.callback = callback;
    this.headers = new HashMap<>();
    // headerMap must be non-null here, unlike the other tasks. HttpExecutor.postString always
    // passes a freshly built map.
    this.headers.putAll(headerMap);
  }

  @Override
  public final void run() {
    String response = null;
    int statusCode = -1;
    HttpURLConnection connection = null;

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
      // A caller-provided Accept header is kept; the default is only added when none is present.
      if (this.headers.get("Accept") == null) {
        this.headers.put("Accept", "*/*");
      }

      HttpHeaders.applyHeaders(this.headers, connection);
      // A null body throws here before any response code is read, which reports onFailure(-1).
      byte[] bodyBytes = this.body.toString().getBytes("UTF-8");
      connection.getOutputStream().write(bodyBytes);
      connection.connect();
      statusCode = connection.getResponseCode();
      if (statusCode == 200) {
        StringBuilder builder = new StringBuilder();
        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        char[] buffer = new char[4096];
        int count;
        // The reply is read in 4096-char chunks with newlines kept, using the platform default
        // charset.
        while ((count = reader.read(buffer)) != -1) {
          builder.append(buffer, 0, count);
        }

        response = builder.toString();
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

    // Only 200 counts as success here, so a 201 reply is reported as onFailure(201). The GET
    // string task, by contrast, accepts any 2xx.
    if (statusCode == 200 && response != null) {
      this.callback.onSuccess(response);
    } else {
      this.callback.onFailure(statusCode);
    }
  }
}
