/*
 * Posts the parsed data object to the action's URL and routes the reply through the shared JSON
 * listener, which wraps it and notifies the result callback.
 */
package com.elderix.sdk.h.action;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.util.Logger;

import java.util.Locale;

public final class HttpPostAction extends ProviderAction {

  public HttpPostAction(ActionParams actionParams) {
    super(actionParams);
    this.httpClient = actionParams.httpClient;
    this.jsonCallback = this.createJsonListener();
  }

  @Override
  public void execute() {
    if (SdkConfig.developEnabled) {
        Logger.debug(String.format(Locale.ENGLISH,
                "Provider [%d] start http (POST) : %s ==> %s (Init: %s)",
                providerId, url, data != null ? data.toString() : "null", initialized));
    }

    if(this.initialized) {
      // Nothing is sent while initialized is false, so no callback fires.
      this.httpClient.postJson(url, data, jsonCallback);
    }
  }
}
