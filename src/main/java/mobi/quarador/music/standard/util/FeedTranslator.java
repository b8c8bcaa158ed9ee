/*
 * Decides whether feed posts and comments should be auto-translated, and asks the server for
 * translations. shouldTranslate compares the content's language with the device language.
 * getMobileLang takes that language from the app's Language string resource once and caches it.
 * translateFeedPost and getCommentTranslation call the feed API. On success the translated text is
 * written into the post's or comment's context before the optional TranslateCallback is told; on
 * failure only the callback is told.
 */
package mobi.quarador.music.standard.util;

import android.text.TextUtils;

import quarador.android.a637.R;

import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedGetTranslationResponse;
import io.swagger.client.feed.model.FeedMessageContext;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.application.SysApplication;

public final class FeedTranslator {

    /**
     * Selects which remote-config switch shouldTranslate consults when the session is not an
     * artist's.
     */
    public static enum TranslateType {
        FEED_POST,
        FEED_COMMENT,
        FANFEED_POST,
        FANFEED_COMMENT
    }

    /**
     * Cached result of queryMobileLang; null until getMobileLang first runs.
     */
    private String mobileLang;

    /**
     * Carries no data: listeners read the translated text from the object they passed in.
     */
    public interface TranslateCallback {

        void onSuccess();

        void onFailure();

    }

    private static String queryMobileLang() {
        SysApplication mainApp = SysApplication.getInstance();
        return mainApp.getString(R.string.Language);
    }

    public final void translateFeedPost(final FeedPostBean post, final TranslateCallback callback) {
        final long postId = post.getPostId();
            ApiManager.getInstance().getFeedApi().translatePost(postId, new ApiCallback() {
                @Override
                public final void onSuccess(Object response) {
                    FeedMessageContext msgContext = ((FeedGetTranslationResponse) response).getData();
                    // The post is changed in place before the listener fires, so the listener can
                    // refresh from the post directly.
                    post.getContext().setTranslatedMessage(msgContext.getTranslatedMessage());
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    "feedTranslate - use Server API finished - postId: ".concat(
                            String.valueOf(postId)).
                            concat(", msg: ").concat(String.valueOf(msgContext.getMessage())).concat(", transMsg: ").concat(String.valueOf(msgContext.getTranslatedMessage()));
                }

            @Override
            public final void onFailure(Object o) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Asks the server for the comment's translation; CommentTranslateCallback stores it on the
     * comment, then tells the callback (may be null).
     */
    public final void getCommentTranslation(FeedComment comment, TranslateCallback callback) {
        long commentId = comment.getCommentId();
        ApiManager.getInstance().getFeedApi().translateComment(comment.getPostId(), commentId,
                new CommentTranslateCallback(this, comment, callback, commentId));
    }

    public final String getMobileLang() {
        // The resource is read on the first call only, and the same string is returned afterwards.
        if (this.mobileLang == null) {
            this.mobileLang = queryMobileLang();
            "getMobileLang: ".concat(String.valueOf(this.mobileLang));
        }
        return this.mobileLang;
    }

    public final boolean shouldTranslate(long postUserId, boolean hideFanFeedAutoTranslation, String displayLang, TranslateType type) {
        boolean result = false;
        // Translation is ruled out when the display language is empty, equals the device language,
        // or the content belongs to the current user. Example: device language en with displayLang
        // en returns false at once, while displayLang ko goes on to the checks below.
        if (!(TextUtils.isEmpty(displayLang) || displayLang.equals(getMobileLang()) || SysApplication.userId == postUserId)) {
            // A logged-in artist skips the remote flags and is governed only by
            // hideFanFeedAutoTranslation, whatever the type.
            if (SysApplication.getInstance().isArtistLoggedIn()) {
                return !hideFanFeedAutoTranslation;
            }
            // All other users follow the remote-config switch that matches the content type.
            switch (type) {
                case FEED_POST:
                    return RemoteConfigHolder.config.translation.feedPostEnable;
                case FEED_COMMENT:
                    return RemoteConfigHolder.config.translation.feedCommentEnable;
                case FANFEED_POST:
                    return RemoteConfigHolder.config.translation.fanFeedPostEnable;
                case FANFEED_COMMENT:
                    return RemoteConfigHolder.config.translation.fanFeedCommentEnable;
            }
        }
        // Reached only when one of the early checks ruled translation out, because every enum
        // value returns inside the switch.
        return result;
    }
}
