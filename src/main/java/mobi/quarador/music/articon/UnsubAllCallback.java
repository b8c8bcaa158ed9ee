/*
 * Handles the answer to a GCM push audit for one device token by removing push from every channel
 * the audit lists, then signalling the FinishCallback. When the audit lists nothing or gives no
 * result, the callback is signalled at once. Otherwise UnsubAllResultCallback signals it after the
 * removal answers.
 */
package mobi.quarador.music.articon;

import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.endpoints.push.RemoveChannelsFromPush;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushListProvisionsResult;
import com.milevio.EventParams;

import java.util.List;

import mobi.quarador.music.standard.application.SysApplication;

public final class UnsubAllCallback extends PNCallback {
    final RealTimeMessageUtil.FinishCallback callback;
    /**
     * The client passed in is used directly instead of getPubNub, so it must be non-null when
     * channels are listed.
     */
    final PubNub pubNub;
    final String token;

    public UnsubAllCallback(PubNub pubnub, String s, RealTimeMessageUtil.FinishCallback finishcallback) {
        pubNub = pubnub;
        token = s;
        callback = finishcallback;
    }

    @Override
    public final void onResponse(Object obj, PNStatus pnstatus) {
        PNPushListProvisionsResult channelgroupinfo = (PNPushListProvisionsResult) obj;
        SysApplication.getInstance().amplitudeClient.trackEvent("SystemPbnbResponse",
                (new EventParams()).addParam("action", "auditPushChannelProvisions").addParam("error", Boolean.valueOf(pnstatus.isError())), true);
        List<String> list;
        if (channelgroupinfo == null)
            list = null;
        else
            list = channelgroupinfo.getChannels();
        new StringBuilder("unsubPubNubAllChannels - pnChannels: ").append(list);
        // All listed channels are removed with no filtering against a wanted list, unlike
        // SyncGcmCallback.
        if (list != null && list.size() > 0) {
            RemoveChannelsFromPush removechannels = pubNub.removePushNotificationsFromChannels();
            removechannels.deviceId(token);
            removechannels.channels(list);
            removechannels.pushType(PNPushType.GCM);
            removechannels.async(new UnsubAllResultCallback(this));
        } else {
            RealTimeMessageUtil.invokeFinish(callback);
        }
    }
}
