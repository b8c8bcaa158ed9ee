/*
 * Handles PubNub subscription events. After an unexpected disconnect or a timeout it reconnects if
 * the device has a network. Each incoming message becomes an app action chosen by the string at
 * message.type: activity notices make the first ActionFragment reload, and user-profile notices
 * refetch the credit and post an AccountUploadHelper event. Single-feed-post notices refetch a
 * post the feed view model already holds, and forum-config notices refresh the official app
 * config. Messages of any other shape or type are ignored.
 */
package mobi.quarador.music.articon;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.escapexAPI.callback.BoostListener;
import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.ActionFragment;
import mobi.quarador.music.standard.officialApp.OfficialDownloadConfigService;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.account.AccountUploadHelper;
import mobi.quarador.music.standard.util.deeplink.DeepLinkBean;
import mobi.quarador.music.standard.util.deeplink.DeepLinkParser;

final class RealTimeListener extends SubscribeCallback {

    @Override
    public final void status(PubNub pubNub, PNStatus pnstatus) {
        // Any exception from the status handling is caught and logged, so it does not propagate
        // out of the SDK callback.
        try {
            if (pnstatus.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                // Reconnecting is only tried while a network is available; otherwise this status
                // is ignored.
                if (SysApplication.getInstance().isNetworkConnected()) {
                    pubNub.reconnect();
                }
            } else if (pnstatus.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                if (SysApplication.getInstance().isNetworkConnected()) {
                    pubNub.reconnect();
                }
            } else {
                new StringBuilder("PubNub: status:").append(pnstatus);
            }
        } catch (Exception exception) {
            Log.e("RealTimeMessageUtil", "PubNub: getActionCallback() status() Exception: ", exception);
        }
    }

    @Override
    public final void presence(PubNub pubNub, PNPresenceEventResult pnpresenceresult) {
        new StringBuilder("PubNubAction: presence:").append(pnpresenceresult.getEvent());
    }

    @Override
    public final void message(PubNub pubNub, PNMessageResult pnmessageresult) {
        if (pnmessageresult == null) {
            return;
        }
        new StringBuilder("PubNubAction: message: ").append(pnmessageresult.getMessage());
        JsonElement jsonelement = pnmessageresult.getMessage();
        // The payload must be an object wrapping a "message" object, e.g. {"message": {"type":
        // "system:activity-notify", "meta": {"action": "UPDATE"}}}; anything else is dropped.
        if (jsonelement == null || !(jsonelement instanceof JsonObject)) {
            return;
        }
        jsonelement = jsonelement.getAsJsonObject().get("message");
        if (jsonelement == null || !(jsonelement instanceof JsonObject)) {
            return;
        }
        JsonObject jsonobject = jsonelement.getAsJsonObject();
        jsonelement = jsonobject.get("type");
        if (jsonelement == null || !(jsonelement.getAsJsonPrimitive().isString())) {
            return;
        }
        String type = jsonelement.getAsString();
        // Stays -1 unless a known type matches, so unknown types reach the default branch and do
        // nothing.
        byte byte0 = -1;
        // The cases run on into each other without break, but a string that matched fails every
        // later equals test and the last case breaks, so byte0 keeps its own match; a hash hit
        // with a different string leaves it at -1.
        switch (type.hashCode()) {
            case -1066420547:
                if (type.equals("system:forum-config-notify")) {
                    byte0 = 3;
                }
            case -453156764:
                if (type.equals("system:user-profile-notify"))
                    byte0 = 1;
            case 1825753212:
                if (type.equals("system:activity-notify"))
                    byte0 = 0;
            case 1940356609:
                if (!type.equals("system:single-feed-post-notify"))
                    break;
                byte0 = 2;
        }
        switch (byte0) {
            default:
                break;
            case 0:
                handleUpdateMeta(jsonobject);
                break;
            case 1:
                // Credit is refetched only for a signed-in user; for guests this notice does
                // nothing.
                if (SysApplication.isLogin) {
                    AccountHelper.fetchCredit(new BoostListener() {
                        @Override
                        public void onSuccess() {
                            // Posted only after the credit fetch succeeds; a failed fetch posts
                            // nothing.
                            EventBus.getDefault().post(new AccountUploadHelper());
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
                break;
            case 2:
                // The post id comes from meta.deeplink as parsed by DeepLinkParser; only links
                // whose ui is "feed" and that carry a non-empty element id go further.
                jsonelement = jsonobject.get("meta");
                if (jsonelement != null && (jsonelement instanceof JsonObject)) {
                    jsonelement = jsonelement.getAsJsonObject().get("deeplink");
                    if (jsonelement != null && (jsonelement.getAsJsonPrimitive().isString())) {
                        DeepLinkBean deepLinkBean = DeepLinkParser.parse(jsonelement.getAsString());
                        if (deepLinkBean != null && "feed".equals(deepLinkBean.ui)) {
                            String postId = deepLinkBean.elementId;
                            if (!TextUtils.isEmpty(postId)) {
                                long l = Long.valueOf(postId).longValue();
                                // A post is refetched only when the feed view model already holds
                                // it, so posts the user has not loaded are skipped;
                                // FeedPostCallback then selects the fresh copy.
                                if (SysApplication.getInstance().feedPostsViewModel.findPost(l) != null) {
                                    ApiManager.getInstance().getPost(l, new FeedPostCallback(this));
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                // Runs only when an official app config is already held, and passes that config's
                // updatedAt together with the forum id.
                if (ForumConfigManager.INSTANCE.getOfficialAppConfig() != null) {
                    OfficialDownloadConfigService.OfficialConfigUtils.refreshForumConfig(SysApplication.forumId,
                            ForumConfigManager.INSTANCE.getOfficialAppConfig().getUpdatedAt());
                }
                break;
        }
    }

    /**
     * Acts only when meta.action is the string "UPDATE". The first ActionFragment in
     * MainActivity.fragments is asked to load new data and the loop stops, so later
     * ActionFragments are left alone. A null or empty fragment list does nothing.
     */
    private static void handleUpdateMeta(JsonObject jsonobject) {
        JsonElement jsonelement;
        jsonelement = jsonobject.get("meta");
        if (jsonelement != null && (jsonelement instanceof JsonObject)) {
            jsonelement = jsonelement.getAsJsonObject().get("action");
            if (jsonelement != null && (jsonelement.getAsJsonPrimitive().isString()) && "UPDATE".equals(jsonelement.getAsString())) {
                List<Fragment> fragments = MainActivity.fragments;
                if (fragments == null || fragments.size() <= 0) {
                    return;
                }
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ActionFragment) {
                        ((ActionFragment) fragment).requestLoadNewData();
                        return;
                    }
                }

                return;
            }
        }
    }
}
