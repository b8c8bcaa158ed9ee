/*
 * Handles the server's reply to a reply-translation request. On success it casts the response to
 * FeedGetTranslationResponse, writes the translated message into the reply's context, and then
 * notifies the optional TranslateCallback. On failure only the callback is told. It works like
 * CommentTranslateCallback, but holds a replyId next to the commentId to identify the finished
 * request.
 */
package mobi.quarador.music.standard.util;

import io.swagger.client.feed.model.FeedGetTranslationResponse;
import io.swagger.client.feed.model.FeedMessageContext;
import io.swagger.client.feed.model.FeedReply;

import mobi.quarador.music.api.ApiCallback;

public final class ReplyTranslateCallback implements ApiCallback {

    final FeedTranslator translator;
    final FeedReply reply;
    final FeedTranslator.TranslateCallback callback;
    /**
     * commentId and replyId come from the caller and are read only when describing the finished
     * request.
     */
    final long commentId;
    final long replyId;

    @Override
    public final void onSuccess(Object response) {
        FeedMessageContext msgContext = ((FeedGetTranslationResponse) response).getData();
        // The reply is updated before the listener runs, so the listener can redraw from the reply
        // object itself.
        reply.getContext().setTranslatedMessage(msgContext.getTranslatedMessage());
        if (callback != null) {
            callback.onSuccess();
        }
        "replyTranslate - use Server API finished - postId: ".concat(
                String.valueOf(reply.getPostId())).
                concat(", commentId: ").concat(String.valueOf(commentId))
                .concat(", replyId: ".concat(String.valueOf(replyId)))
                .concat(", msg: ").
                concat(String.valueOf(msgContext.getMessage()))
                .concat(", transMsg: ")
                .concat(String.valueOf(msgContext.getTranslatedMessage()));
    }

    @Override
    public final void onFailure(Object o) {
        if (callback != null) {
            callback.onFailure();
        }
    }

    public ReplyTranslateCallback(FeedTranslator translator, FeedReply reply, FeedTranslator.TranslateCallback callback, long commentId, long replyId) {
        this.translator = translator;
        this.reply = reply;
        this.callback = callback;
        this.commentId = commentId;
        this.replyId = replyId;
    }
}
