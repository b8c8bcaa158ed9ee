/*
 * Wraps the EscapeXClient Retrofit service in static helpers that build DesCipher-encrypted form
 * maps and decode the encrypted String replies. Every map they build has both keys and values
 * encrypted and includes the user account and converted package name. One cached client, built
 * lazily from a Retrofit carrying the current access ticket, serves the API calls; initRetrofit
 * rebuilds it after the ticket changes, as translate does on a 401. Some helpers are asynchronous
 * and report through ApiCallback, while others block on execute() and must run off the main
 * thread. A second, separately cached client fetches raw files, which writeResponseToFile saves to
 * disk.
 */
package mobi.quarador.music.escapexAPI;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.milevio.EventParams;

import quarador.android.a637.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.api.ResultCallback;
import mobi.quarador.music.escapexAPI.result.BoostResult;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.crypto.DesCipher;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * http API for escape x's server
 */

public final class EscapeXApi {


  /**
   * Lazily created service for the API endpoints. initRetrofit resets it to null so the next
   * getClient call recreates it from the rebuilt Retrofit.
   */
  private static EscapeXClient apiClient = null;
  /**
   * Service for file downloads, created once from downloadRetrofit and then returned for every
   * later URL.
   */
  private static EscapeXClient downloadClient = null;

  /**
   * Retrofit for the API client, holding the OkHttp client built around the access ticket read in
   * initRetrofit.
   */
  private static Retrofit retrofit = null;
  /**
   * Retrofit for downloads, with a Gson converter and no ticket-bearing client. Its base URL comes
   * from the first download URL seen.
   */
  private static Retrofit downloadRetrofit = null;

  /**
   * Reads the current access ticket and builds a new Retrofit whose base URL is the web URL plus a
   * trailing slash, which Retrofit requires of a base URL. The scalars converter lets endpoints
   * return raw String bodies that the helpers decrypt themselves.
   */
  public static void initRetrofit() {
    final String token = ApiManager.getInstance().getAccessTicket();
    retrofit =
        new Retrofit.Builder()
            .baseUrl(String.format("%s/", EnvManager.getWebUrl()))
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(SysApplication.getInstance().getApiClient(token))
            .build();

    // Dropping the cached service forces getClient to create a new one from this Retrofit, so
    // later calls use the fresh ticket.
    apiClient = null;
  }

  /**
   * Returns the cached API service, building Retrofit first if it has never been initialised.
   */
  public static EscapeXClient getClient() {
    if (apiClient == null) {
      if (retrofit == null) {
        initRetrofit();
      }

      apiClient = retrofit.create(EscapeXClient.class);
    }
    return apiClient;
  }

  private static EscapeXClient getDownloadClient(String url) {
    String retrofitUrl = "";
    try {
      URI uri1 = new URI(url);
      URI uri2 = new URI(uri1.getScheme(), uri1.getAuthority(), null, null, uri1.getFragment());
      retrofitUrl = uri2.toString();
    } catch (URISyntaxException e) {
      Log.e("EscapexAPI", "getClientForDownload - e: " + e);
    }
    // An unparseable URL leaves retrofitUrl empty, and the null returned here lets downloadFile
    // report failure before any request is made.
    if (TextUtils.isEmpty(retrofitUrl)) {
      return null;
    }

    // Once the download service exists, the base URL computed above is not used again.
    // downloadFile passes the full URL to the endpoint method on every call.
    if (downloadClient == null) {
      if (downloadRetrofit == null) {
        downloadRetrofit =
            new Retrofit.Builder()
                .baseUrl(retrofitUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
      }

      downloadClient = downloadRetrofit.create(EscapeXClient.class);
    }
    return downloadClient;
  }

  /**
   * Spends boostStar stars on post notzzId, optionally crediting beBoostUserId. A BoostResult
   * reaches onSuccess only when the server's response flag is true; every other outcome ends in
   * onFailure(null).
   */
  public static void boostStar(
      long notzzId, int boostStar, final long beBoostUserId, final ApiCallback callback) {
    String account = AccountHelper.instance.getUserAccount();
    // Without a signed-in account, nothing is sent.
    if (TextUtils.isEmpty(account)) {
      Log.e("EscapexAPI", "userAccount is empty!");
      if (callback != null) callback.onFailure(null);
      return;
    }

    // Ids of zero or below are rejected before any request.
    if (notzzId <= 0) {
      if (callback != null) callback.onFailure(null);
      return;
    }
    // Non-positive counts are raised to one, so 0 or -3 both send like_count 1.
    if (boostStar <= 0) boostStar = 1;

    // Field names are encrypted as well as values, so the server receives encrypted keys as well
    // as encrypted data.
    Map<String, String> params = new HashMap<>();
    try {
      String enAccount = DesCipher.encrypt("account");
      String enPackageName = DesCipher.encrypt("packagename");
      String enNotzzId = DesCipher.encrypt("notzz_id");
      String enBoostStar = DesCipher.encrypt("like_count");

      params.put(enAccount, DesCipher.encrypt(account));
      params.put(enPackageName, DesCipher.encrypt(ApiManager.getInstance().getConvertPackageName()));
      params.put(enNotzzId, DesCipher.encrypt(String.valueOf(notzzId)));
      params.put(enBoostStar, DesCipher.encrypt(String.valueOf(boostStar)));
      // boost_to_id is included only for a positive target user id; 0 or a negative id leaves it
      // out.
      if (beBoostUserId > 0) {
        String enBeBoostUserId = DesCipher.encrypt("boost_to_id");
        params.put(enBeBoostUserId, DesCipher.encrypt(String.valueOf(beBoostUserId)));
      }
    } catch (Exception ex) {
      Log.e("EscapexAPI", "doSubs - ex: " + ex);
    }

    // The display package name goes as a separate argument, outside the encrypted map.
    EscapeXApi.getClient()
        .superStarAdd(SysApplication.getInstance().getDisplayPackageName(), params)
        .enqueue(
            new Callback<String>() {
              @Override
              public void onResponse(Call<String> call, Response<String> response) {
                String ret = response.body();

                // A blank body, or one reading fail in any case with surrounding whitespace, skips
                // decoding and falls through to notifyFailure.
                if (!TextUtils.isEmpty(ret) && !"fail".equalsIgnoreCase(ret.trim())) {
                  try {
                    ret = DesCipher.decrypt(ret);

                    JSONObject jsonObj = new JSONObject(ret);
                    // optBoolean and optInt give false and 0 for missing fields, so a reply
                    // without response counts as a failed boost.
                    boolean responseSuccess = jsonObj.optBoolean("response");
                    int errorCode = jsonObj.optInt("error_code");

                    BoostResult boostResult = new BoostResult();
                    boostResult.responseSuccess = responseSuccess;
                    boostResult.errorMessage = jsonObj.optString("error_msg");
                    boostResult.remainingStar = jsonObj.optInt("remainingStar");
                    boostResult.lackStar = jsonObj.optInt("lackStar");
                    boostResult.requiredStar = jsonObj.optInt("requiredStar");
                    boostResult.errorCode = errorCode;
                    // The deducted amount is read from the decutStar key and is also the amount
                    // logged below.
                    boostResult.deductStar = jsonObj.optInt("decutStar");

                    if (responseSuccess) {
                      // log the credit consumption event with any pending params
                      EventParams param =
                          SysApplication.getInstance().amplitudeClient.instances.get("CreditConsume");
                      if (param == null) {
                        param = new EventParams();
                      }
                      SysApplication.getInstance()
                          .amplitudeClient
                          .logEvent(
                              "CreditConsume",
                              param
                                  .setTarget(notzzId)
                                  .setAmount(boostResult.deductStar)
                                  .setReceiver(beBoostUserId)
                                  .setPageSource());
                      // Removing the entry after logging stops the next boost from reusing these
                      // parameters.
                      SysApplication.getInstance().amplitudeClient.instances.remove("CreditConsume");

                      if (callback != null) callback.onSuccess(boostResult);

                      // This return keeps a successful boost from also reaching notifyFailure
                      // below.
                      return;
                    } else {
                      // Server refusals show a toast chosen by error code and then fall through to
                      // notifyFailure. Codes 14 and 30 have their own messages, and all others
                      // share a generic one.
                      if (errorCode == 14) {
                        ToastUtil.makeToastFromResource(
                                SysApplication.getInstance(), R.string.post_not_exist, Toast.LENGTH_SHORT)
                            .show();
                      } else if (errorCode == 30) {
                        ToastUtil.makeToastFromResource(
                                SysApplication.getInstance(), R.string.boost_blocked, Toast.LENGTH_SHORT)
                            .show();
                      } else {
                        ToastUtil.makeToastFromResource(
                                SysApplication.getInstance(), R.string.BoostFailToast, Toast.LENGTH_SHORT)
                            .show();
                      }
                    }
                  } catch (Exception ex) {
                    // Decryption or JSON errors are only logged; control then reaches
                    // notifyFailure.
                    Log.e("EscapexAPI", "superStarAdd onResponse - ex: " + ex);
                  }
                }

                // Reached by every path except the successful return above.
                notifyFailure();
              }

              @Override
              public void onFailure(Call<String> call, Throwable t) {
                notifyFailure();
              }

              // Shared by the response and transport failure paths, so the caller sees the same
              // onFailure(null) either way.
              private void notifyFailure() {
                if (callback != null) callback.onFailure(null);
              }
            });
  }

  /**
   * Sends the caller's params, plus account and package name, to the comment delete endpoint
   * asynchronously. The decrypted reply goes to onSuccess as a String.
   */
  public static void deleteComment(Map<String, String> params, final ApiCallback callback) {
    Map<String, String> encodedParams = new HashMap<>();
    try {
      String enAccount = DesCipher.encrypt("account");
      String enPackageName = DesCipher.encrypt("packagename");

      encodedParams.put(enAccount, DesCipher.encrypt(AccountHelper.instance.getUserAccount()));
      encodedParams.put(
          enPackageName, DesCipher.encrypt(ApiManager.getInstance().getConvertPackageName()));

      // Each caller key and value is encrypted the same way as the fixed fields before being
      // added.
      for (String key : params.keySet()) {
        String enKey = DesCipher.encrypt(key);
        String enValue = DesCipher.encrypt(params.get(key));
        encodedParams.put(enKey, enValue);
      }
    } catch (Exception ex) {
      Log.e("EscapexAPI", "deleteCommentMessage - ex: " + ex);
    }

    EscapeXApi.getClient()
        .commentMsgDelete(SysApplication.getInstance().getDisplayPackageName(), encodedParams)
        .enqueue(
            new Callback<String>() {
              @Override
              public void onResponse(Call<String> call, Response<String> response) {
                if (callback != null) {
                  String result = response.body();

                  // Only an empty body counts as failure here, with no check for a fail text as in
                  // boostStar. Any non-empty body is decrypted, and a decryption exception is
                  // reported as Decode Fail.
                  if (!TextUtils.isEmpty(result)) {
                    try {
                      result = DesCipher.decrypt(result);

                      callback.onSuccess(result);
                    } catch (Exception ex) {
                      callback.onFailure("Decode Fail");
                    }
                  } else {
                    callback.onFailure("deleteCommentMessage Failed - result is empty");
                  }
                }
              }

              @Override
              public void onFailure(Call<String> call, Throwable t) {
                Log.e("EscapexAPI", "deleteCommentMessage - onFailure");

                if (callback != null) callback.onFailure("deleteCommentMessage onFailure");
              }
            });
  }

  /**
   * Same flow as deleteComment, sent to the reply delete endpoint and with its own failure
   * messages.
   */
  public static void deleteReply(Map<String, String> params, final ApiCallback callback) {
    Map<String, String> encodedParams = new HashMap<>();
    try {
      String enAccount = DesCipher.encrypt("account");
      String enPackageName = DesCipher.encrypt("packagename");

      encodedParams.put(enAccount, DesCipher.encrypt(AccountHelper.instance.getUserAccount()));
      encodedParams.put(
          enPackageName, DesCipher.encrypt(ApiManager.getInstance().getConvertPackageName()));

      for (String key : params.keySet()) {
        String enKey = DesCipher.encrypt(key);
        String enValue = DesCipher.encrypt(params.get(key));
        encodedParams.put(enKey, enValue);
      }
    } catch (Exception ex) {
      Log.e("EscapexAPI", "deleteReplyMessage - ex: " + ex);
    }

    EscapeXApi.getClient()
        .replyMsgDelete(SysApplication.getInstance().getDisplayPackageName(), encodedParams)
        .enqueue(
            new Callback<String>() {
              @Override
              public void onResponse(Call<String> call, Response<String> response) {
                if (callback != null) {
                  String result = response.body();

                  if (!TextUtils.isEmpty(result)) {
                    try {
                      result = DesCipher.decrypt(result);

                      callback.onSuccess(result);
                    } catch (Exception ex) {
                      callback.onFailure("Decode Fail");
                    }
                  } else {
                    callback.onFailure("deleteReplyMessage Failed - result is empty");
                  }
                }
              }

              @Override
              public void onFailure(Call<String> call, Throwable t) {
                Log.e("EscapexAPI", "deleteReplyMessage - onFailure");

                if (callback != null) callback.onFailure("deleteReplyMessage onFailure");
              }
            });
  }

  /**
   * Posts a feed entry synchronously. execute() blocks the calling thread until the server
   * answers, so on Android this must run off the main thread. The decrypted body goes to
   * onSyncHeartsfinished, or null when the body is null or anything throws.
   */
  public static void feedUpload(Map<String, String> params, final SyncCallback syncCallback) {
    Map<String, String> encodedParams = new HashMap<>();
    try {
      String enAccount = DesCipher.encrypt("account");
      String enPackageName = DesCipher.encrypt("packagename");

      encodedParams.put(enAccount, DesCipher.encrypt(AccountHelper.instance.getUserAccount()));
      encodedParams.put(
          enPackageName, DesCipher.encrypt(ApiManager.getInstance().getConvertPackageName()));

      for (String key : params.keySet()) {
        String enKey = DesCipher.encrypt(key);
        String enValue = DesCipher.encrypt(params.get(key));
        encodedParams.put(enKey, enValue);
      }
    } catch (Exception ex) {
      Log.e("EscapexAPI", "feedUpload - ex: " + ex);
    }

    try {
      Response<String> response =
          EscapeXApi.getClient()
              .feedUpload(SysApplication.getInstance().getDisplayPackageName(), encodedParams)
              .execute();

      if (syncCallback != null) {
        String result = response.body();

        // Retrofit gives a null body for error statuses; that null is passed on without
        // decrypting.
        if (result != null) {
          result = DesCipher.decrypt(result);
        }

        syncCallback.onSyncHeartsfinished(result);
      }
    } catch (Exception ex) {
      Log.e("EscapexAPI", "feedUpload - ex: " + ex);

      // Network, decryption and callback exceptions all end here with a null message.
      if (syncCallback != null) syncCallback.onSyncHeartsfinished(null);
    }
  }

  /**
   * Deletes post notzzId synchronously, with the same reply handling as feedUpload. The id is sent
   * under the key notzzid, whereas boostStar uses notzz_id.
   */
  public static void feedDelete(long notzzId, final SyncCallback syncCallback) {
    Map<String, String> encodedParams = new HashMap<>();
    try {
      String enAccount = DesCipher.encrypt("account");
      String enPackageName = DesCipher.encrypt("packagename");
      String enNotzzId = DesCipher.encrypt("notzzid");

      encodedParams.put(enAccount, DesCipher.encrypt(AccountHelper.instance.getUserAccount()));
      encodedParams.put(
          enPackageName, DesCipher.encrypt(ApiManager.getInstance().getConvertPackageName()));
      encodedParams.put(enNotzzId, DesCipher.encrypt(String.valueOf(notzzId)));
    } catch (Exception ex) {
      Log.e("EscapexAPI", "feedDelete - ex: " + ex);
    }

    try {
      Response<String> response =
          EscapeXApi.getClient()
              .feedDelete(SysApplication.getInstance().getDisplayPackageName(), encodedParams)
              .execute();

      if (syncCallback != null) {
        String result = response.body();

        if (result != null) {
          result = DesCipher.decrypt(result);
        }

        syncCallback.onSyncHeartsfinished(result);
      }
    } catch (Exception ex) {
      Log.e("EscapexAPI", "feedDelete - ex: " + ex);

      if (syncCallback != null) syncCallback.onSyncHeartsfinished(null);
    }
  }

  /**
   * Adds a comment synchronously. Here syncCallback is called without a null check, so the caller
   * must pass one.
   */
  public static void addComment(Map<String, String> params, final SyncCallback syncCallback) {
    Map<String, String> encodedParams = new HashMap<>();
    try {
      String enAccount = DesCipher.encrypt("account");
      String enPackageName = DesCipher.encrypt("packagename");

      encodedParams.put(enAccount, DesCipher.encrypt(AccountHelper.instance.getUserAccount()));
      encodedParams.put(
          enPackageName, DesCipher.encrypt(ApiManager.getInstance().getConvertPackageName()));

      for (String key : params.keySet()) {
        String enKey = DesCipher.encrypt(key);
        String enValue = DesCipher.encrypt(params.get(key));
        encodedParams.put(enKey, enValue);
      }
    } catch (Exception ex) {
      Log.e("EscapexAPI", "addCommentMessage - ex: " + ex);
    }

    try {
      String result =
          EscapeXApi.getClient()
              .commentMsgAdd(SysApplication.getInstance().getDisplayPackageName(), encodedParams)
              .execute()
              .body();

      if (result != null) {
        result = DesCipher.decrypt(result);
      }

      syncCallback.onSyncHeartsfinished(result);
    } catch (Exception ex) {
      Log.e("EscapexAPI", "addCommentMessage - ex: " + ex);
      syncCallback.onSyncHeartsfinished(null);
    }
  }

  /**
   * Adds a reply synchronously, with the same encoding and reply handling as feedUpload.
   */
  public static void addReply(Map<String, String> params, final SyncCallback syncCallback) {
    Map<String, String> encodedParams = new HashMap<>();
    try {
      String enAccount = DesCipher.encrypt("account");
      String enPackageName = DesCipher.encrypt("packagename");

      encodedParams.put(enAccount, DesCipher.encrypt(AccountHelper.instance.getUserAccount()));
      encodedParams.put(
          enPackageName, DesCipher.encrypt(ApiManager.getInstance().getConvertPackageName()));

      for (String key : params.keySet()) {
        String enKey = DesCipher.encrypt(key);
        String enValue = DesCipher.encrypt(params.get(key));
        encodedParams.put(enKey, enValue);
      }
    } catch (Exception ex) {
      Log.e("EscapexAPI", "addCommentReply - ex: " + ex);
    }

    try {
      Response<String> response =
          EscapeXApi.getClient()
              .commentReplyAdd(SysApplication.getInstance().getDisplayPackageName(), encodedParams)
              .execute();

      if (syncCallback != null) {
        String result = response.body();

        if (result != null) {
          result = DesCipher.decrypt(result);
        }

        syncCallback.onSyncHeartsfinished(result);
      }
    } catch (Exception ex) {
      Log.e("EscapexAPI", "addCommentReply - ex: " + ex);
      if (syncCallback != null) syncCallback.onSyncHeartsfinished(null);
    }
  }

  /**
   * Fetches fanboard data synchronously and returns the decrypted body. It returns null when
   * encoding fails, when the body is null, or when the call or decryption throws.
   */
  public static String queryFanboard() {
    Map<String, String> params = new HashMap<>();
    String result = null;

    try {
      String enAccount = DesCipher.encrypt("account");
      String enPackageName = DesCipher.encrypt("packagename");

      params.put(enAccount, DesCipher.encrypt(AccountHelper.instance.getUserAccount()));
      params.put(
          enPackageName, DesCipher.encrypt(ApiManager.getInstance().getConvertPackageName()));
    } catch (Exception ex) {
      Log.e("EscapexAPI", "fanboardQuery - ex: " + ex);
      // An encoding failure stops here, so no request is sent, unlike the other helpers, which
      // still send their map.
      return null;
    }

    try {
      String resultRetrieved =
          EscapeXApi.getClient()
              .fanboardQuery(SysApplication.getInstance().getDisplayPackageName(), params)
              .execute()
              .body();
      if (resultRetrieved != null) result = DesCipher.decrypt(resultRetrieved);
    } catch (Exception ex) {
      Log.e("EscapexAPI", "fanboardQuery - ex: " + ex);
    }

    return result;
  }

  /**
   * Fills the fanboard_download_url resource template by replacing %%env%% and %%appName%%, then
   * fetches it synchronously. The body is returned as is, without decryption. A null env or
   * appName makes replace throw, which, like any call failure, returns null.
   */
  public static String queryFanboardList(String env, String appName) {
    String url = SysApplication.getAppContext().getString(R.string.fanboard_download_url);
    String result = null;
    try {
      url = url.replace("%%env%%", env).replace("%%appName%%", appName);
      result =
          EscapeXApi.getClient()
              .fanboardListQuery(SysApplication.getInstance().getDisplayPackageName(), url)
              .execute()
              .body();
    } catch (Exception ex) {
      return null;
    }

    return result;
  }

  /**
   * Builds the translation URL for post notzzId under the current forum and hands it to translate.
   * For example, id 42 gives the API URL followed by /fanfeed/v1/forums/, the forum id,
   * /posts/42/translation.
   */
  public static void translatePost(final long notzzId, final ApiCallback callback) {
    String translateUrl =
        EnvManager.getApiUrl()
            + "/fanfeed/v1/forums/"
            + SysApplication.forumId
            + "/posts/"
            + notzzId
            + "/translation";
    translate(translateUrl, callback);
  }

  /**
   * Starts with retried false, which allows one ticket refresh and retry.
   */
  public static void translate(final String text, final ApiCallback callback) {
    translate(text, callback, false);
  }

  /**
   * Passes the argument unchanged to the translate endpoint and hands the response's data object
   * to onSuccess. A 401 triggers one ticket refresh and a single retry with retried true. A second
   * 401 has no body and so ends in fallback.
   */
  private static void translate(
      final String text, final ApiCallback callback, final boolean retried) {
    // When showNoInternetIfNeeded returns false, no request is sent and the caller gets
    // onFailure(null).
    if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
      if (callback != null) callback.onFailure(null);
      return;
    }

    EscapeXApi.getClient()
        .translate(text)
        .enqueue(
            new Callback<String>() {
              @Override
              public void onResponse(Call<String> call, Response<String> response) {
                if (response.code() == 401 && !retried) {
                  // refresh the ticket, then retry or give up
                  final ResultCallback retryTask =
                      o -> EscapeXApi.translate(text, callback, true);

                  final ResultCallback fallbackTask = o -> fallback();

                  // The profile refresh reports back through this ApiCallback; success leads to a
                  // rebuild and retry, failure to fallback.
                  ApiManager.getInstance()
                      .enqueueUserProfileCallback(
                          new ApiCallback() {
                            @Override
                            public void onSuccess(Object o) {
                              // initRetrofit must run before the retry, since it clears the cached
                              // service that getClient would otherwise reuse with the old ticket.
                              EscapeXApi.initRetrofit();

                              if (retryTask != null) retryTask.onCallBack(o);
                            }

                            @Override
                            public void onFailure(Object o) {
                              if (fallbackTask != null) fallbackTask.onCallBack(o);
                            }
                          });

                  return;
                }

                String result = response.body();

                // Non-2xx responses have a null body, so they land here too.
                if (TextUtils.isEmpty(result)) {
                  fallback();

                  return;
                }

                try {
                  if (callback != null) {
                    JSONObject jsonObject = new JSONObject(result);
                    // optJSONObject gives null when data is missing or not an object, and that
                    // null is still delivered as a success.
                    callback.onSuccess(jsonObject.optJSONObject("data"));
                  }
                } catch (JSONException e) {
                  fallback();
                }
              }

              @Override
              public void onFailure(Call<String> call, Throwable t) {
                fallback();
              }

              // Every failure path of this request, including a failed refresh, ends here with
              // onFailure(null).
              private void fallback(Object... args) {
                if (callback != null) callback.onFailure(null);
              }
            });
  }

  /**
   * Downloads url into dest asynchronously. onSuccess receives a Boolean telling whether the bytes
   * reached the file; HTTP errors and transport failures go to onFailure(null).
   */
  public static void downloadFile(final String url, final File dest, final ApiCallback callback) {
    final EscapeXClient client = getDownloadClient(url);
    if (client == null) {
      Log.e("EscapexAPI", "downloadFile - client is null");
      callback.onFailure(null);

      return;
    }

    client
        .downloadFile(url)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                  // A successful status is reported as success even if writing fails, with false
                  // as the only sign of it.
                  boolean writtenToDisk = writeResponseToFile(response.body(), dest);

                  if (callback != null) callback.onSuccess(writtenToDisk);
                } else if (callback != null) {
                  callback.onFailure(null);
                }
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callback != null) callback.onFailure(null);
              }
            });
  }

  /**
   * Copies the body stream into dest in 4096-byte chunks until read returns -1, replacing any
   * existing content of dest. It returns true, or false on any IOException. Because the finally
   * block can also return, a failure while closing turns an otherwise complete copy into false.
   */
  static boolean writeResponseToFile(ResponseBody body, File dest) {
    InputStream inputStream = null;
    OutputStream outputStream = null;

    try {
      byte[] fileReader = new byte[4096];

      inputStream = body.byteStream();
      outputStream = new FileOutputStream(dest);

      while (true) {
        int read = inputStream.read(fileReader);

        if (read == -1) {
          break;
        }

        outputStream.write(fileReader, 0, read);
      }

      outputStream.flush();

      return true;
    } catch (IOException e) {
      return false;
    } finally {
      // Both streams are closed whether the copy succeeded or not.
      try {
        if (inputStream != null) {
          inputStream.close();
        }

        if (outputStream != null) {
          outputStream.close();
        }
      } catch (IOException e) {
        return false;
      }
    }
  }



  /**
   * Receives the decrypted reply of a synchronous request, or null when the body was null or the
   * call or decryption threw.
   */
  public interface SyncCallback {
    void onSyncHeartsfinished(String message);
  }
}
