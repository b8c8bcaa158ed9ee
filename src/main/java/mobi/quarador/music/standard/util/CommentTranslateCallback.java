/*
 * Handles the server's reply to a comment-translation request started by
 * FeedTranslator.getCommentTranslation. On success it casts the response to
 * FeedGetTranslationResponse, writes the translated text into the comment's context, and then
 * notifies the optional TranslateCallback. On failure it only notifies that callback. The comment
 * object is changed in place, so whoever shows it should refresh after onSuccess.
 */
package mobi.quarador.music.standard.util;

import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedGetTranslationResponse;
import io.swagger.client.feed.model.FeedMessageContext;

import mobi.quarador.music.api.ApiCallback;

public final class CommentTranslateCallback implements ApiCallback {
    final FeedTranslator translator;
    final FeedComment comment;
    final FeedTranslator.TranslateCallback callback;
    /**
     * Set by getCommentTranslation from comment.getCommentId() and read only when describing the
     * finished request.
     */
    final long commentId;

    @Override
    public final void onSuccess(Object response) {
        FeedMessageContext msgContext = ((FeedGetTranslationResponse) response).getData();
        // The translation is stored before the callback runs, so onSuccess listeners can read it
        // straight from the comment.
        comment.getContext().setTranslatedMessage(msgContext.getTranslatedMessage());
        if (callback != null) {
            callback.onSuccess();
        }
        "commentTranslate - use Server API finished - postId: ".concat(
                String.valueOf(comment.getPostId())).
                concat(", commentId: ").concat(String.valueOf(commentId))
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

    public CommentTranslateCallback(FeedTranslator translator, FeedComment comment, FeedTranslator.TranslateCallback callback, long commentId) {
        this.translator = translator;
        this.comment = comment;
        this.callback = callback;
        this.commentId = commentId;
    }
}
