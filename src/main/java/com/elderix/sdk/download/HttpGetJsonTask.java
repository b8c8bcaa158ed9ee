/*
 * Runs one GET request that expects a JSON reply and reports the outcome to a JsonCallback. It
 * connects without following redirects, asks for JSON with gzip allowed, decompresses the reply if
 * the server gzipped it, joins the lines and parses them into a JSONObject. Only status 200 with a
 * parsable body reaches onSuccess. Any other status, or an exception at any step, reaches
 * onFailure with the last status read (-1 if none).
 */
package com.elderix.sdk.download;

import com.elderix.sdk.controller.MultiMemberGzipInputStream;
import com.elderix.sdk.download.HttpExecutor.JsonCallback;
import com.elderix.sdk.util.HttpHeaders;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.config.SdkConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class HttpGetJsonTask implements Runnable {

  final String url;
  final JsonCallback callback;
  final Map<String, String> headers;

  public HttpGetJsonTask(String serverUrl, String uri, JsonCallback jsonCallback,
      Map<String, String> headerMap) {
    // A null uri leaves the server url on its own.
    this.url = serverUrl + (uri == null ? "" : uri);
    this.callback = jsonCallback;
    // Copies the headers so that the puts in run do not alter the map shared through HttpExecutor.
    this.headers = new HashMap<>();
    if (headerMap != null) {
      this.headers.putAll(headerMap);
    }
  }

  @Override
  public final void run() {
    int statusCode = -1;
    HttpURLConnection connection = null;
    MultiMemberGzipInputStream multiMemberGzipInputStream = null;
    JSONObject responseJson = null;
    BufferedReader bufferedReader;
    InputStream inputStream;
    try {
      URL requestUrl = new URL(this.url);
      if (SdkConfig.developEnabled) {
        Logger.log("HTTP_GET[%s]", new Object[]{this.url});
      }

      connection = (HttpURLConnection) requestUrl.openConnection();
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(60000);
      connection.setRequestMethod("GET");
      connection.setInstanceFollowRedirects(false);
      // These puts overwrite any session header with the same name.
      this.headers.put("Accept", "application/json");
      this.headers.put("Accept-Encoding", "gzip");
      HttpHeaders.applyHeaders(this.headers, connection);
      connection.connect();
      statusCode = connection.getResponseCode();
      if (statusCode == 200) {
        String contentEncoding = connection.getContentEncoding();
        StringBuilder responseBuilder = new StringBuilder();
        // Gzipped bodies are decoded as UTF-8. Other bodies use the platform default charset,
        // because no charset is given to the reader.
        if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
          inputStream = connection.getInputStream();
          multiMemberGzipInputStream = new MultiMemberGzipInputStream(inputStream);
          bufferedReader = new BufferedReader(
              new InputStreamReader(multiMemberGzipInputStream, "UTF-8"));
        } else {
          bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        }

        String line;
        while ((line = bufferedReader.readLine()) != null) {
          // readLine strips line terminators, so the lines are joined without newlines before
          // parsing.
          responseBuilder.append(line);
        }

        responseJson = new JSONObject(responseBuilder.toString());
      }
    } catch (Throwable e) {
      if (multiMemberGzipInputStream != null) {
        try {
          multiMemberGzipInputStream.close();
        } catch (Throwable ignored) {
          ;
        }
      }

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

    if (multiMemberGzipInputStream != null) {
      try {
        multiMemberGzipInputStream.close();
      } catch (Throwable ignored) {
        ;
      }
    }

    if (connection != null) {
      try {
        connection.disconnect();
      } catch (Throwable ignored) {
        ;
      }
    }

    // Any non-200 response, including 204 or a redirect, is reported as a failure.
    if (statusCode == 200) {
      this.callback.onSuccess(responseJson);
      return;
    }

    this.callback.onFailure(statusCode);
  }
}
