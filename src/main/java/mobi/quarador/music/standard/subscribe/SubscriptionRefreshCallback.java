/*
 * Handles the profile refresh requested after a verified purchase: both outcomes close the
 * progress dialog. Success finishes the activity. Failure shows an API error dialog for an
 * ApiException or the message for a String, and shows nothing for any other object.
 */
package mobi.quarador.music.standard.subscribe;

import io.swagger.client.ApiException;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.standard.util.DialogUtil;

final class SubscriptionRefreshCallback implements ApiCallback {

    final SubscribeActivity activity;

    SubscriptionRefreshCallback(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(Object obj) {
        activity.dismissProgress();
        if (obj instanceof ApiException) {
            DialogUtil.showApiExceptionDialog(activity, (ApiException) obj);
            return;
        }
        if (obj instanceof String) {
            activity.showErrorDialog((String) obj);
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        activity.dismissProgress();
        activity.finish();
    }
}
