/*
 * Receives the answer to the push removal sent by SyncGcmCallback and only records it as an
 * analytics event, with the action name and whether pnstatus reported an error; no follow-up call
 * is made.
 */
package mobi.quarador.music.articon;

import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.milevio.EventParams;

import mobi.quarador.music.standard.application.SysApplication;

final class UnsubGcmCallback extends PNCallback {
    @Override
    public final void onResponse(Object obj, PNStatus pnstatus) {
        PNPushRemoveChannelResult removepushresult = (PNPushRemoveChannelResult) obj;
        SysApplication.getInstance().amplitudeClient.trackEvent("SystemPbnbResponse",
                (new EventParams()).addParam("action", "removePushNotificationsFromChannels").addParam("error", Boolean.valueOf(pnstatus.isError())), true);
        new StringBuilder("unsubPubNubGCMChannel - status.isError(): ").append(pnstatus.isError());
        new StringBuilder("unsubPubNubGCMChannel - result: ").append(removepushresult);
    }
}
