/*
 * Ends the remove-all flow started by UnsubAllCallback: it tracks the removal result and then
 * calls the parent's FinishCallback.
 */
package mobi.quarador.music.articon;

import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.milevio.EventParams;

import mobi.quarador.music.standard.application.SysApplication;

final class UnsubAllResultCallback extends PNCallback {
    final UnsubAllCallback parent;

    UnsubAllResultCallback(UnsubAllCallback o) {
        parent = o;
    }

    @Override
    public final void onResponse(Object obj, PNStatus pnstatus) {
        PNPushRemoveChannelResult removepushresult = (PNPushRemoveChannelResult) obj;
        SysApplication.getInstance().amplitudeClient.trackEvent("SystemPbnbResponse",
                (new EventParams()).addParam("action", "removePushNotificationsFromChannels").addParam("error", Boolean.valueOf(pnstatus.isError())), true);
        new StringBuilder("unsubPubNubAllChannels - status.isError(): ").append(pnstatus.isError());
        new StringBuilder("unsubPubNubAllChannels - result: ").append(removepushresult);
        // The finish callback runs whether or not pnstatus reports an error, so a failed removal
        // still ends the flow.
        RealTimeMessageUtil.invokeFinish(parent.callback);
    }
}
