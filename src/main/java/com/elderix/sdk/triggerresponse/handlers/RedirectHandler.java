package com.elderix.sdk.triggerresponse.handlers;

import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.ResponseContext;

/** Opens the response's url, in the browser when open_external is set. */
public class RedirectHandler extends TriggerResponse {

    @Override
    public void execute(ResponseContext context) {
        super.execute(context);
        openUrl(openExternal, context.getContext(), 0, url, context);
    }
}
