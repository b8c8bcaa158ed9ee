/*
 * Adapts the multimedia presigned-URL response for a caller's callback. On success it unwraps the
 * response data and passes on only the URL string. On failure it turns a socket timeout or an
 * ApiException into an ApiError.
 */
package mobi.quarador.music.api;

import quarador.android.a637.R;

import io.swagger.client.ApiException;
import io.swagger.client.multimedia.model.MultimediaCreatePresignedUrlResponse;
import io.swagger.client.multimedia.model.PresignedUrlDescriptor;

import java.net.SocketTimeoutException;

import mobi.quarador.music.standard.application.SysApplication;

final class PresignedUrlCallback implements ApiCallback {
    final UserProfileApi api;
    final ApiCallback callback;

    PresignedUrlCallback(UserProfileApi api, ApiCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        PresignedUrlDescriptor data = ((MultimediaCreatePresignedUrlResponse) result).getData();
        // A response with no data reaches neither onSuccess nor onFailure of the caller.
        if (data != null) {
            String url = data.getUrl();
            if (callback != null) {
                callback.onSuccess(url);
            }
        }
    }

    @Override
    public final void onFailure(Object error) {
        ApiError apiError;
        if (error instanceof SocketTimeoutException) {
            // Timeouts get the fixed code 999 with a fixed message.
            apiError = new ApiError(999, "Server Timeout");
        } else if (error instanceof ApiException) {
            ApiException exception = (ApiException) error;
            try {
                // Keeps the server's own code and message from the exception.
                apiError = new ApiError(exception.getCode(), exception.getMessage());
            } catch (Exception e) {
                // fall back to a generic server error message
                apiError = new ApiError(999, SysApplication.getInstance().getString(R.string.err_login_server_fail));
            }
        } else {
            // Any other error, null included, produces no ApiError, so the caller is not notified.
            apiError = null;
        }
        if (callback != null && apiError != null) {
            callback.onFailure(apiError);
        }
    }
}
