/*
 * Handles the answer to the GCM push audit started by syncChannels. It compares the channels
 * PubNub has provisioned for the FCM token with the wanted list it was given, and asks PubNub to
 * remove push from each provisioned channel that is not wanted. Every audit response is tracked as
 * an analytics event.
 */
package mobi.quarador.music.articon;

import android.text.TextUtils;

import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.endpoints.push.RemoveChannelsFromPush;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushListProvisionsResult;
import com.milevio.EventParams;

import java.util.List;

import mobi.quarador.music.standard.application.SysApplication;

final class SyncGcmCallback extends PNCallback {
    /**
     * Wanted push channel names from syncChannels, stored as a raw List.
     */
    final List channels;
    final String token;

    SyncGcmCallback(List channels1, String s) {
        channels = channels1;
        token = s;
    }

    @Override
    public final void onResponse(Object obj, PNStatus pnstatus) {
        PNPushListProvisionsResult channelgroupinfo = (PNPushListProvisionsResult) obj;
        SysApplication.getInstance().amplitudeClient.trackEvent("SystemPbnbResponse",
                (new EventParams()).addParam("action", "auditPushChannelProvisions").addParam("error", Boolean.valueOf(pnstatus.isError())), true);
        List list;
        List difference;
        String token1;
        // A null result gives a null list, and then nothing is removed.
        if (channelgroupinfo == null)
            list = null;
        else
            list = channelgroupinfo.getChannels();
        new StringBuilder("syncGCMChannels - escapexChannels: ").append(channels);
        new StringBuilder("syncGCMChannels - pnChannels: ").append(list);
        if (list == null || list.size() <= 0) {
            return;
        } else {
            // Provisioned minus wanted: provisioned ["a","b","c"] with wanted ["b"] removes "a"
            // and "c", and an empty wanted list removes every provisioned channel.
            difference = RealTimeMessageUtil.channelsNotIn(list, channels);
            if (difference.size() <= 0) {
                return;
            }
            token1 = token;
            if (difference.size() <= 0) {
                return;
            }
            PubNub pubnub = RealTimeMessageUtil.getPubNub();
            if (pubnub == null || TextUtils.isEmpty(token1)) {
                return;
            }
            new StringBuilder("unsubPubNubGCMChannel - remove: ").append(difference);
            RemoveChannelsFromPush removePushChannels = pubnub.removePushNotificationsFromChannels();
            removePushChannels.deviceId(token1);
            removePushChannels.channels(difference);
            removePushChannels.pushType(PNPushType.GCM);
            // UnsubGcmCallback only tracks the outcome; nothing is retried.
            removePushChannels.async(new UnsubGcmCallback());
            return;
        }
    }
}
