/*
 * Fetches a VAST document from the parsed URL through VastParser, passing the inspector object and
 * the shared VAST listener, which wraps the parsed JSON and raw VAST text and notifies the result
 * callback.
 */
package com.elderix.sdk.h.action;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.vast.VastAd;
import com.elderix.sdk.vast.VastParser;

import java.util.Locale;

public final class VastGetAction extends ProviderAction {

  public VastGetAction(ActionParams actionParams) {
    super(actionParams);
    this.httpClient = actionParams.httpClient;
    this.vastCallback = this.createVastListener();
  }

  @Override
  public void execute() {
    if (SdkConfig.developEnabled) {
        Logger.debug(String.format(Locale.ENGLISH,
                "Provider [%d] start http (VAST-GET) : %s (Init: %s)",
                providerId, url, initialized));
    }

    if(this.initialized) {
      // Null is passed where VastPostAction passes its dataString body.
      VastParser.load(new VastAd(),
          this.httpClient,
          this.url,
          this.inspector,
          this.vastCallback,
          null);
    }
  }
}
