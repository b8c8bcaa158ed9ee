/*
 * Lists and labels inbox messages for the current forum. The Retrofit client is rebuilt from the
 * access ticket on construction and in onResponseReceived, and the message proxy is created lazily
 * and cleared at each rebuild. The activity and boost lists use the same getMessages endpoint,
 * differ only in the single label they filter by, and page 20 messages at a time. markRead adds
 * the READ label to one message and passes no callback.
 */
package mobi.quarador.music.api;

import io.swagger.client.inbox.api.InboxMessageApi;
import io.swagger.client.inbox.model.InboxMessage;
import io.swagger.client.inbox.model.InboxUpdatedLabel;

import java.util.Collections;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.TextFormatUtil;

import retrofit2.Call;
import retrofit2.Retrofit;

final class InboxApi extends ApiBase {

    private Retrofit retrofit;
    private InboxMessageApi messageApi;

    InboxApi() {
        onResponseReceived();
    }

    @Override
    void onResponseReceived() {
        String accessTicket = ApiManager.getInstance().getAccessTicket();

        retrofit = new Retrofit.Builder()
                .baseUrl(String.format("%s/inbox/v1/", EnvManager.getApiUrl()))
                .addConverterFactory(SysApplication.getInstance().getGsonConverterFactory())
                .client(SysApplication.getInstance().getApiClient(accessTicket))
                .build();

        // Cleared so that the next getMessageApi call binds to the new client and ticket.
        messageApi = null;
    }

    private InboxMessageApi getMessageApi() {
        if (messageApi == null) {
            messageApi = retrofit.create(InboxMessageApi.class);
        }
        return messageApi;
    }

    void getActivityMessages(int startIndex, ApiCallback callback) {
        int limit = 20;

        // message is built but not logged
        new StringBuilder("getMessages - startIndex: ").append(startIndex).append(", limit: ").append(limit);

        request(callback, () -> requestActivityMessages(startIndex, limit));
    }

    private Call requestActivityMessages(int startIndex, int limit) throws Exception {
        // The label filter has one entry, so toCsvParams is given a one-element list.
        return getMessageApi().getMessages(
                SysApplication.forumId,
                TextFormatUtil.toCsvParams(
                        Collections.singletonList(InboxMessage.LabelsEnum.ACTIVITY.getValue())),
                startIndex, limit);
    }

    void getBoostMessages(int startIndex, ApiCallback callback) {
        int limit = 20;

        new StringBuilder("getMessages - startIndex: ").append(startIndex).append(", limit: ").append(limit);

        request(callback, () -> requestBoostMessages(startIndex, limit));
    }

    private Call requestBoostMessages(int startIndex, int limit) throws Exception {
        return getMessageApi().getMessages(
                SysApplication.forumId,
                TextFormatUtil.toCsvParams(
                        Collections.singletonList(InboxMessage.LabelsEnum.BOOST.getValue())),
                startIndex, limit);
    }

    private Call requestMarkRead(long messageId) throws Exception {
        return getMessageApi().updateMessageLabels(
                SysApplication.forumId, messageId,
                new InboxUpdatedLabel().addLabelsItem(InboxUpdatedLabel.LabelsEnum.READ));
    }

    void markRead(long messageId) {
        // A null callback is passed, so the result is not reported to the caller.
        request(null, () -> requestMarkRead(messageId));
    }
}
