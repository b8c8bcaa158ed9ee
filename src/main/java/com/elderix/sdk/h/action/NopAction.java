/*
 * Action that performs no I/O and reports at once to the result callback.
 */
package com.elderix.sdk.h.action;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.util.Logger;

public final class NopAction extends ProviderAction {
  public NopAction(ActionParams actionParams) {
    super(actionParams);
  }

  @Override
  public void execute() {
    if (SdkConfig.developEnabled) {
        Logger.debug("Action NOP (Init: " + initialized + ")");
    }

    // The callback receives all nulls: no callback name, no data and no Result.
    if(this.params != null) {
      this.params.onResult(null, null, null);
    }
  }
}
