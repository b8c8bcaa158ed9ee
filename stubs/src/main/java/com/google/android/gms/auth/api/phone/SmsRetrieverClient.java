// Stand-in for the SMS Retriever client in Google Play services (not available here): starting it
// fails, as Play services are not connected.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {
    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return new Task<>(null, new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }
}
