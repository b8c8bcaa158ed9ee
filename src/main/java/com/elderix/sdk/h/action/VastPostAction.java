/*
 * Sends the dataString text parsed from the action JSON to the VAST URL through VastParser; the
 * shared VAST listener wraps the parsed JSON and raw VAST text for the result callback.
 */
package com.elderix.sdk.h.action;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.vast.VastAd;
import com.elderix.sdk.vast.VastParser;

import java.util.Locale;

public final class VastPostAction extends ProviderAction {

  public VastPostAction(ActionParams actionParams) {
    super(actionParams);
    this.httpClient = actionParams.httpClient;
    this.vastCallback = this.createVastListener();
  }

  @Override
  public void execute() {
    if (SdkConfig.developEnabled) {
        Logger.debug(String.format(Locale.ENGLISH,
                "Provider [%d] start http (VAST-POST) : %s ==> %s (Init: %s)",
                providerId, url, dataString, initialized));
    }

    if(this.initialized) {
      // dataString is null when the action JSON lacks that key, and nothing is loaded while
      // initialized is false.
      VastParser.load(new VastAd(),
          this.httpClient,
          this.url,
          this.inspector,
          this.vastCallback,
          dataString);
    }
  }
}
