/*
 * Runs a GET request that returns the body as text, following 301, 302 and 303 redirects itself.
 * Each pass of the loop closes the previous connection, requests the current url and either reads
 * a 2xx body, replaces the url with the redirect target, or stops. A 2xx body goes to onSuccess. A
 * redirect limit, any other status, or an exception sends onFailure with the last status read, or
 * -1 if none was read.
 */
package com.elderix.sdk.download;

import com.elderix.sdk.controller.MultiMemberGzipInputStream;
import com.elderix.sdk.download.HttpExecutor.StringCallback;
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

final class HttpGetStringTask implements Runnable {

  final String url;
  final StringCallback callback;
  final Map<String, String> headers;

  public HttpGetStringTask(String url, StringCallback stringCallback,
      Map<String, String> headerMap) {
    this.url = url;
    this.callback = stringCallback;
    this.headers = new HashMap<>();
    if (headerMap != null) {
      this.headers.putAll(headerMap);
    }

  }

  @Override
  public final void run() {
    String url = this.url;
    // Counts the redirects followed across loop passes.
    int redirects = 0;
    int statusCode = -1;
    HttpURLConnection connection = null;

    while (true) {
      String result = null;
      MultiMemberGzipInputStream multiMemberGzipInputStream = null;

      try {
        URL requestUrl = new URL(url);
        if (SdkConfig.developEnabled) {
          Logger.log("HTTP_GET[%s]", new Object[]{url});
        }

        // Closes the connection left open by the previous redirect pass before opening the next
        // one.
        if (connection != null) {
          connection.disconnect();
          connection = null;
        }

        connection = (HttpURLConnection) requestUrl.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(false);
        // The same header map is reused on every pass; re-putting these values each time leaves it
        // unchanged.
        this.headers.put("Accept", "*/*");
        this.headers.put("Accept-Encoding", "gzip");
        HttpHeaders.applyHeaders(this.headers, connection);
        connection.connect();
        statusCode = connection.getResponseCode();
        if (statusCode >= 200 && statusCode < 300) {
          String contentEncoding = connection.getContentEncoding();
          StringBuilder responseBuilder = new StringBuilder();
          BufferedReader bufferedReader;
          if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
            InputStream inputStream = connection.getInputStream();
            multiMemberGzipInputStream = new MultiMemberGzipInputStream(inputStream);
            bufferedReader = new BufferedReader(
                new InputStreamReader(multiMemberGzipInputStream, "UTF-8"));
          } else {
            bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          }

          // Reads in 4096-char chunks, so newlines in the body are kept, unlike the line-joining
          // JSON reader.
          char[] buffer = new char[4096];
          int count;
          while ((count = bufferedReader.read(buffer)) != -1) {
            responseBuilder.append(buffer, 0, count);
          }

          result = responseBuilder.toString();
        } else if (statusCode == 302 || statusCode == 301 || statusCode == 303) {
          // The next pass requests the redirect target; a null target falls through to the failure
          // path below.
          url = HttpHeaders.getRedirectUrl(connection, url);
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

        // Leaving the loop ends at the final onFailure. For example, an unparsable redirect target
        // throws at new URL on the next pass and reports the 3xx status stored from the previous
        // pass.
        break;
      }

      if (statusCode >= 200 && statusCode < 300) {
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

        if (result != null) {
          this.callback.onSuccess(result);
          return;
        }

        break;
      }

      // Redirects are followed manually; gives up on the fifth one
      if ((statusCode == 302 || statusCode == 301 || statusCode == 303) && url != null) {
        // Trace: the original request plus four followed redirects makes five requests. A 3xx
        // reply to the fifth raises the count to 5 and reports onFailure with that status.
        if (++redirects >= 5) {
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

        continue;
      }

      // Statuses outside 2xx and 301/302/303, such as 304, 307 or 404, end the task at once with
      // that code.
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

    this.callback.onFailure(statusCode);
  }
}
