/*
 * Issues a GET to the URL parsed from the action JSON and routes the reply through the shared JSON
 * listener, which wraps it and hands it to the result callback.
 */
package com.elderix.sdk.h.action;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.util.Logger;

import java.util.Locale;

public final class HttpGetAction extends  ProviderAction {
  public HttpGetAction(ActionParams actionParams) {
    super(actionParams);
    this.httpClient = actionParams.httpClient;
    this.jsonCallback = this.createJsonListener();
  }

  @Override
  public void execute() {
    if (SdkConfig.developEnabled) {
        Logger.debug(String.format(Locale.ENGLISH,
                "Provider [%d] start http (GET) : %s (Init: %s)",
                providerId, url, initialized));
    }

    // When base parsing failed, no request is made and the callback never fires.
    if(this.initialized) {
      this.httpClient.getJson(url, "", jsonCallback);
    }
  }
}
