/*
 * Keeps the device's PubNub state in line with the server through static fields: one lazily built
 * PubNub client, one RealTimeListener, and a Retrofit SubscribeApi tied to the current access
 * ticket. syncChannels fetches the guest or user channel list on a background thread and registers
 * the push-enabled channels for GCM under the FCM token. It then audits the token's provisioned
 * channels so SyncGcmCallback can remove the extras. In the same call, syncSubChannels compares
 * the inbox channels with the client's live subscriptions, unsubscribing the surplus and
 * subscribing the missing ones.
 */
package mobi.quarador.music.articon;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.endpoints.push.AddChannelsToPush;
import com.pubnub.api.endpoints.push.ListPushProvisions;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.pubnub.api.models.consumer.push.PNPushListProvisionsResult;
import com.milevio.EventParams;

import io.swagger.client.inbox.model.InboxChannel;
import io.swagger.client.inbox.model.InboxGetChannelsResponse;
import io.swagger.client.rms.api.SubscribeApi;
import io.swagger.client.rms.model.ChannelInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.api.SuccessCallback;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;

import retrofit2.Response;
import retrofit2.Retrofit;

@SuppressWarnings("WeakerAccess")
public final class RealTimeMessageUtil {
    /**
     * Cached REST client for the channel endpoints; getSubscribeApi rebuilds it whenever
     * subscribeTicket no longer matches the access ticket.
     */
    private static SubscribeApi subscribeApi;
    private static Retrofit retrofit;
    /**
     * Set by the first successful getPubNub call and returned from then on; a failed build leaves
     * it null, so the next call tries again.
     */
    private static PubNub pubNub;
    private static String subscribeTicket;
    /**
     * Added to the client at most once, by the first addSubChannels call that gets a client.
     */
    private static RealTimeListener listener;

    /**
     * Built once and then reused until the access ticket changes (a sign-in or a switch of
     * account), which builds it again with the new ticket.
     */
    private static SubscribeApi getSubscribeApi() {
        final String token = ApiManager.getInstance().getAccessTicket();
        if (!TextUtils.equals(token, subscribeTicket)) {
            subscribeTicket = token;
            // Retrofit is dropped along with the API because its HTTP client was built with the
            // old ticket; TextUtils.equals treats two nulls as equal, so no ticket at all counts
            // as unchanged.
            subscribeApi = null;
            retrofit = null;
        }
        if (subscribeApi == null) {
            if (retrofit == null) {
                // The base URL is the environment's web URL followed by /rms/v1/.
                retrofit = new Retrofit.Builder()
                        .baseUrl(String.format("%s/rms/v1/", EnvManager.getWebUrl()))
                        .addConverterFactory(SysApplication.getInstance().getGsonConverterFactory())
                        .client(SysApplication.getInstance().getApiClient(token))
                        .build();
            }
            subscribeApi = retrofit.create(SubscribeApi.class);
        }
        return subscribeApi;
    }

    public static PubNub getPubNub() {
        try {
            if (pubNub != null) {
                return pubNub;
            }
            // The remote switch is only read before the client exists; once built, the cached
            // client is returned even if the switch is later turned off.
            if (RemoteConfigHolder.config.notification.isPubnub == 0) {
                return null;
            }

            String subKey = SysApplication.getInstance().getPubnubSubscribeKey();
            String pubKey = SysApplication.getInstance().getPubnubPublishKey();
            new StringBuilder("initPubNub - subKey: ").append(subKey).append(", pubKey: ").append(pubKey);
            // A missing subscribe or publish key yields null, and every caller in this class then
            // skips its PubNub step.
            if (TextUtils.isEmpty(subKey) || TextUtils.isEmpty(pubKey)) {
                return null;
            }
            final PNConfiguration pnConfig = new PNConfiguration();
            pnConfig.setSubscribeKey(subKey);
            pnConfig.setPublishKey(pubKey);
            return pubNub = new PubNub(pnConfig);
        } catch (Exception e) {
            Log.e("RealTimeMessageUtil", "getPubNub Exception: " + String.valueOf(e));
        }
        return null;
    }

    /**
     * Whether an artist is signed in right now decides whether artist-only channels are included.
     */
    public static void syncChannels(final long userId) {
        syncChannels(userId, SysApplication.getInstance().isArtistLoggedIn());
    }

    public static void syncChannels(final long userId, final boolean isArtistLoggedIn) {
        // Without a network, or with PubNub switched off remotely, nothing is synced, including
        // the inbox subscriptions below.
        if (!SysApplication.getInstance().isNetworkConnected()) {
            return;
        }
        if (RemoteConfigHolder.config.notification.isPubnub == 0) {
            return;
        }
        // The FCM token is read on the calling thread and passed in as params[0]; the channel
        // fetch is a blocking Retrofit call, so it runs in doInBackground.
        new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                List<ChannelInfo> channelInfos;
                // A userId of 0 fetches the guest channels for the display package; any other id
                // fetches that user's channels.
                if (userId == 0) {
                    channelInfos = getGuestChannels();
                } else {
                    channelInfos = getUserChannels(userId);
                }
                // A failed or empty fetch skips both the GCM subscribe and the audit, so the
                // token's current push provisioning stays as it is.
                if (channelInfos != null && channelInfos.size() > 0) {
                    final List<String> fcmChannels = new ArrayList<>();
                    for (ChannelInfo channelInfo : channelInfos) {
                        new StringBuilder("sync: channelInfo: ").append(channelInfo.toString());
                        // A null flag counts as true. A channel with forPushNotification null and
                        // forArtist false is added for everyone; one with forArtist true or null
                        // is added only when an artist is signed in.
                        boolean forPushNotification = channelInfo.getForPushNotification() == null || channelInfo.getForPushNotification();
                        boolean forArtist = channelInfo.getForArtist() == null || channelInfo.getForArtist();
                        if (forPushNotification) {
                            String channelName = channelInfo.getName();
                            if (!forArtist || isArtistLoggedIn) {
                                fcmChannels.add(channelName);
                            }
                        }
                    }
                    final String fcmToken = params[0];
                    if (fcmChannels.size() > 0) {
                        subscribeGcmChannels(fcmChannels, fcmToken);
                    }
                    // The audit is not chained to the add's response, and it runs even when
                    // fcmChannels is empty; in that case SyncGcmCallback removes every channel
                    // provisioned for the token.
                    auditGcmChannels(new SyncGcmCallback(fcmChannels, fcmToken), fcmToken);
                }
                return null;
            }
        }.execute(MainActivity.getFcmToken());

        //refresh Sub Channels
        syncSubChannels();
    }

    private static void syncSubChannels() {
        // Runs on the calling thread right after the AsyncTask is started, without waiting for it.
        ApiManager.getInstance().queryInboxChannels(new SuccessCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data instanceof InboxGetChannelsResponse) {
                    List<InboxChannel> channelList = ((InboxGetChannelsResponse) data).getData();
                    List<String> channels = new ArrayList<>();
                    for (InboxChannel channel : channelList) {
                        channels.add(channel.getChannelName());
                    }
                    List<String> pnChannels = getPnChannels();
                    new StringBuilder("syncSubChannels - escapexChannels: ").append(channels);
                    new StringBuilder("syncSubChannels - pnChannels: ").append(pnChannels);
                    // With live subscriptions the lists are diffed both ways: live ["a","b"]
                    // against inbox ["b","c"] unsubscribes "a" and subscribes "c". With no live
                    // subscriptions, every inbox channel is subscribed.
                    if (pnChannels != null && pnChannels.size() > 0) {
                        List<String> removeUselessChannels = channelsNotIn(pnChannels, channels);
                        unsubscribePubNubChannels(removeUselessChannels);
                        List<String> addChannels = channelsNotIn(channels, pnChannels);
                        addSubChannels(addChannels);
                    } else {
                        addSubChannels(channels);
                    }
                }
            }
        });
    }

    /**
     * Returns the distinct entries of channels that are absent from anotherChannels, in no set
     * order; e.g. ["a","b","b","c"] minus ["b"] gives "a" and "c".
     */
    static ArrayList<String> channelsNotIn(List<String> channels, List<String> anotherChannels) {
        Set<String> channelsNotInSet = new HashSet<>(channels);
        channelsNotInSet.removeAll(anotherChannels);
        return new ArrayList<>(channelsNotInSet);
    }

    static void addSubChannels(List<String> add) {
        if (add == null || add.size() == 0) {
            return;
        }
        new StringBuilder("syncSubChannels - add: ").append(add);
        PubNub pubNub = getPubNub();
        if (pubNub != null) {
            new StringBuilder("PubNub: subPubNubChannel channels: ").append(add);
            // A plain subscribe without presence, unlike subscribePubNubChannel.
            SubscribeBuilder subscribeBuilder = pubNub.subscribe().channels(add);
            subscribeBuilder.execute();
            // register the listener with the subscription manager's listener list, once: it
            // handles the messages of every channel subscribed
            if (listener == null) {
                listener = new RealTimeListener();
                pubNub.addListener(listener);
            }
        }
    }

    /**
     * Blocking network call that must run off the main thread, as it does inside doInBackground.
     * body() is null for a non-success HTTP response, and any exception is logged and turned into
     * null.
     */
    static List<ChannelInfo> getUserChannels(long userId) {
        try {
            Response<List<ChannelInfo>> response = getSubscribeApi()
                    .usersUserIdChannelsGet(userId, SysApplication.getInstance().getDisplayPackageName())
                    .execute();
            return response.body();
        } catch (Exception apiException) {
            Log.e("RealTimeMessageUtil", "getEscapexChannels error: " + String.valueOf(apiException));
        }
        return null;
    }

    /**
     * Same contract as getUserChannels, keyed only by the display package name.
     */
    static List<ChannelInfo> getGuestChannels() {
        try {
            Response<List<ChannelInfo>> response = getSubscribeApi()
                    .guestStorePackageNameChannelsGet(SysApplication.getInstance().getDisplayPackageName())
                    .execute();
            return response.body();
        } catch (Exception apiException) {
            Log.e("RealTimeMessageUtil", "getGuestChannels error: " + String.valueOf(apiException));
        }
        return null;
    }

    public static void invokeFinish(FinishCallback callback) {
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Null means no client is available; otherwise returns the channels the client is currently
     * subscribed to.
     */
    public static List<String> getPnChannels() {
        PubNub pubNub = getPubNub();
        if (pubNub == null) {
            return null;
        }

        return pubNub.getSubscribedChannels();
    }

    /**
     * Asks PubNub which channels are registered for GCM push to the given device token. With no
     * client or an empty token the request is not sent, and the callback is never called.
     */
    public static void auditGcmChannels(PNCallback<PNPushListProvisionsResult> callback, String subToken) {
        PubNub pubNub = getPubNub();
        if (pubNub == null) {
            return;
        }
        if (TextUtils.isEmpty(subToken)) {
            return;
        }
        ListPushProvisions auditPushChannels = pubNub.auditPushChannelProvisions();
        auditPushChannels.deviceId(subToken);
        auditPushChannels.pushType(PNPushType.GCM);
        auditPushChannels.async(callback);
    }

    /**
     * Registers the channels for GCM push on the device token; an empty list, no client or an
     * empty token sends nothing.
     */
    public static void subscribeGcmChannels(List<String> channels, String subToken) {
        if (channels == null || channels.size() <= 0) {
            return;
        }
        PubNub pubNub = getPubNub();
        if (pubNub == null) {
            return;
        }
        if (TextUtils.isEmpty(subToken)) {
            return;
        }
        new StringBuilder("subPubNubGCMChannel - add: ").append(channels);
        AddChannelsToPush addPushChannels = pubNub.addPushNotificationsOnChannels();
        addPushChannels.pushType(PNPushType.GCM);
        addPushChannels.channels(channels);
        addPushChannels.deviceId(subToken);
        addPushChannels.async(new PNCallback() {
            @Override
            public void onResponse(Object o, PNStatus pnStatus) {
                PNPushAddChannelResult result = (PNPushAddChannelResult) o;
                // Tracked on every response, whether it succeeded or failed, with pnStatus.isError() sent
                // as the error param.
                SysApplication.getInstance().amplitudeClient.trackEvent("SystemPbnbResponse",
                        new EventParams().addParam("action", "addPushNotificationsOnChannels")
                                .addParam("error", pnStatus.isError()), true);
                new StringBuilder("status.isError(): ").append(pnStatus.isError());
                new StringBuilder("result: ").append(result);
            }
        });
    }

    /**
     * Drops live subscriptions, not push registrations, for the given channels; an empty list or
     * no client does nothing.
     */
    static void unsubscribePubNubChannels(List<String> channels) {
        if (channels == null || channels.size() == 0) {
            return;
        }
        PubNub pubNub = getPubNub();
        if (pubNub == null) {
            return;
        }
        new StringBuilder("unsubPubNubChannels: ").append(channels);
        pubNub.unsubscribe().channels(channels).execute();
    }

    /**
     * Subscribes with presence, so join and leave events reach RealTimeListener.presence once
     * addSubChannels has added the listener.
     */
    public static void subscribePubNubChannel(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        PubNub pubNub = getPubNub();
        if (pubNub == null) {
            return;
        }
        SubscribeBuilder subscribeBuilder = pubNub.subscribe().channels(Collections.singletonList(channel));
        subscribeBuilder.withPresence();
        subscribeBuilder.execute();
    }

    public static void unsubscribePubNubChannel(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        unsubscribePubNubChannels(Collections.singletonList(channel));
    }

    /**
     * Called by UnsubAllCallback or UnsubAllResultCallback once the token's push channels have
     * been removed or found empty; invokeFinish skips a null callback.
     */
    public interface FinishCallback {
        void onFinish();
    }

}
