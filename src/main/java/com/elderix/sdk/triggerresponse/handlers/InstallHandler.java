package com.elderix.sdk.triggerresponse.handlers;

import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.ResponseContext;

/** Opens the app-store page of the response's url outside the app. */
public class InstallHandler extends TriggerResponse {

    @Override
    public void execute(ResponseContext context) {
        super.execute(context);
        openUrl(true, context.getContext(), 0, url, context);
    }
}
