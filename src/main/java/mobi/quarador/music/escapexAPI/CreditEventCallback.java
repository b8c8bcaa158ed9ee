/*
 * Adapts a Retrofit String callback to ApiCallback for the add-credit-by-event reply. A usable
 * body goes through DesCipher.decrypt and then to onSuccess, and transport errors are logged and
 * sent to onFailure.
 */
package mobi.quarador.music.escapexAPI;

import android.text.TextUtils;
import android.util.Log;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.standard.crypto.DesCipher;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CreditEventCallback implements Callback<String> {
  final ApiCallback callback;

  public CreditEventCallback(ApiCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onResponse(Call<String> call, Response<String> response) {
    // With no callback, a response is ignored entirely.
    if (callback == null) return;

    String result = response.body();

    // Only an empty body or the exact text "fail\n" counts as a refusal. A body reading "fail"
    // without the newline is still decrypted, and if that throws it is reported as Decode Fail.
    if (!TextUtils.isEmpty(result) && !"fail\n".equals(result)) {
      try {
        result = DesCipher.decrypt(result);

        callback.onSuccess(result);
      } catch (Exception ex) {
        callback.onFailure("Decode Fail");
      }
    } else {
      // A refusal comes through onSuccess, not onFailure, so callers must compare the string to
      // tell it apart from a decrypted result.
      callback.onSuccess("addCreditByEvent Failed");
    }
  }

  @Override
  public void onFailure(Call<String> call, Throwable t) {
    Log.e("EscapexAPI", "addCreditByEvent - onFailure");

    if (callback != null) callback.onFailure("addCreditByEvent onFailure");
  }
}
