/*
 * Wraps the feed service's post, comment, reply and boost endpoints behind callback-style methods,
 * each scoped by SysApplication.forumId. One Retrofit instance is rebuilt from the current access
 * ticket on construction and whenever onResponseReceived runs. It backs four lazily created
 * service proxies, which are cleared at each rebuild so that the next use recreates them on the
 * new client. Most methods wrap a private Call builder in a lambda and hand it, with the caller's
 * ApiCallback, to the inherited request helper. getCommentsAndStarUserComments instead runs two
 * requests in parallel with RxJava, merges them into one map, and repeats the pair once after a
 * 401.
 */
package mobi.quarador.music.api;

import android.annotation.SuppressLint;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.swagger.client.ApiException;
import io.swagger.client.feed.api.FeedBoostApi;
import io.swagger.client.feed.api.FeedCommentApi;
import io.swagger.client.feed.api.FeedPostApi;
import io.swagger.client.feed.api.FeedReplyApi;
import io.swagger.client.feed.model.FeedGetCommentsResponse;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.TextFormatUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class FeedApi extends ApiBase {

    /**
     * Replaced by onResponseReceived; each getter below builds its proxy from whichever instance
     * is current at its first use after a reset.
     */
    private Retrofit retrofit;
    private FeedPostApi postApi;
    private FeedCommentApi commentApi;
    private FeedReplyApi replyApi;
    private FeedBoostApi boostApi;

    FeedApi() {
        // Builds the client at once, so the lazy getters never find retrofit null.
        onResponseReceived();
    }

    @Override
    void onResponseReceived() {
        createRetrofit(ApiManager.getInstance().getAccessTicket());
        // The proxies are cleared after the rebuild because each was created from the previous
        // Retrofit, and with it the client built from the previous ticket.
        postApi = null;
        commentApi = null;
        replyApi = null;
        boostApi = null;
    }

    private void createRetrofit(String accessTicket) {
        retrofit = new Retrofit.Builder()
                .baseUrl(String.format("%s/feed/v1/", EnvManager.getApiUrl()))
                .addConverterFactory(SysApplication.getInstance().getGsonConverterFactory())
                .client(SysApplication.getInstance().getApiClient(accessTicket))
                .build();
    }

    private FeedPostApi getPostApi() {
        // Created once per Retrofit instance; the comment, reply and boost getters follow the same
        // pattern.
        if (postApi == null) {
            postApi = retrofit.create(FeedPostApi.class);
        }
        return postApi;
    }

    private FeedCommentApi getCommentApi() {
        if (commentApi == null) {
            commentApi = retrofit.create(FeedCommentApi.class);
        }
        return commentApi;
    }

    private FeedReplyApi getReplyApi() {
        if (replyApi == null) {
            replyApi = retrofit.create(FeedReplyApi.class);
        }
        return replyApi;
    }

    private FeedBoostApi getBoostApi() {
        if (boostApi == null) {
            boostApi = retrofit.create(FeedBoostApi.class);
        }
        return boostApi;
    }

    /**
     * @param startIndex 0 是從頭開始
     */
    void getPosts(int startIndex, int limit, ApiCallback callback) {
        // message is built but not logged
        new StringBuilder("getPosts - startIndex: ").append(startIndex).append(", limit: ").append(limit);

        // The Call is built inside the lambda rather than here, so the post proxy is only created
        // when request invokes it.
        request(callback, () -> requestPosts(startIndex, limit));
    }

    private Call requestPosts(int startIndex, int limit) throws Exception {
        return getPostApi().getPosts(SysApplication.forumId, startIndex, limit);
    }

    private Call requestPost(long postId) throws Exception {
        return getPostApi().getPost(SysApplication.forumId, postId);
    }

    void getPost(long postId, ApiCallback callback) {

        request(callback, () -> requestPost(postId));
    }

    void getComments(long postId, int startIndex, ApiCallback callback) {
        // The page size is fixed at 24 and star-user comments are left out;
        // getCommentsAndStarUserComments is the path that fetches those as a separate list.
        final int limit = 24;
        final boolean includeStarUserComments = false;

        new StringBuilder("getComments - postId: ").append(postId).append(", startIndex: ").append(startIndex)
                .append(", limit: ").append(limit).append(", includeStarUserComments: ").append(includeStarUserComments);

        request(callback, () -> requestComments(postId, includeStarUserComments, startIndex, limit));
    }

    private Call requestComments(
            long postId, boolean includeStarUserComments, int startIndex, int limit) throws Exception {
        return getCommentApi().getComments(
                SysApplication.forumId, postId, includeStarUserComments, startIndex, limit);
    }

    /**
     * Entry point for the paired fetch; it starts with retried false, so one renewal-and-retry
     * round is allowed.
     */
    void getCommentsAndStarUserComments(long postId, int startIndex, int commentLimit, int starUserLimit, ApiCallback callback) {
        getCommentsAndStarUserComments(postId, startIndex, commentLimit, starUserLimit, callback, false);
    }

    @SuppressLint("CheckResult")
    private void getCommentsAndStarUserComments(long postId, int startIndex, int commentLimit, int starUserLimit, ApiCallback callback, boolean retried) {
        new StringBuilder("getStarUserComments - postId: ").append(postId).append(", startIndex: ").append(startIndex)
                .append(", commentLimit: ").append(commentLimit).append(", starUserLimit: ").append(starUserLimit);

        // Stream A runs the ordinary comment request on an IO thread. onErrorReturn turns a
        // failure into a placeholder response that carries the error code, so one failing side
        // still lets zip produce a combined result.
        Observable<FeedGetCommentsResponse> commentsSingleA =
                Observable.create((ObservableOnSubscribe<FeedGetCommentsResponse>) s -> fetchComments(postId, startIndex, commentLimit, s))
                        .subscribeOn(Schedulers.io())
                        .onErrorReturn(FeedApi::onCommentsError);

        // Stream B does the same for the star-user comments, with its own limit and error handler.
        Observable<FeedGetCommentsResponse> commentsSingleB =
                Observable.create((ObservableOnSubscribe<FeedGetCommentsResponse>) s -> fetchStarUserComments(postId, startIndex, starUserLimit, s))
                        .subscribeOn(Schedulers.io())
                        .onErrorReturn(FeedApi::onStarUserCommentsError);

        // zip waits for one item from each stream and merges them with combineResponses. The map
        // or error is delivered on the main thread, and a 401 thrown while merging reaches
        // onCombinedError.
        Observable.zip(commentsSingleA, commentsSingleB, FeedApi::combineResponses)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> deliverCombined(callback, map), err -> onCombinedError(callback, postId, startIndex, commentLimit, starUserLimit, retried, err));
    }

    private void fetchComments(long postId, int startIndex, int limit, ObservableEmitter<FeedGetCommentsResponse> s) throws Exception {
        // Start time for the elapsed-time note written into the body's message.
        long t = System.currentTimeMillis();
        Response<FeedGetCommentsResponse> response = getCommentApi().getComments(
                SysApplication.forumId, postId, false, startIndex, limit).execute();
        if (response.isSuccessful()) {
            FeedGetCommentsResponse body = response.body();
            if (body != null) {
                // The message is overwritten with the round-trip time in seconds; for example,
                // 1530 ms becomes "1.53 s".
                body.setMessage(((System.currentTimeMillis() - t) / 1000.0) + " s");
            }
            s.onNext(body);
            s.onComplete();
        } else {
            ResponseBody err = response.errorBody();
            // A non-2xx response becomes an ApiException with the status, message, headers and
            // error body text, or "{}" when there is none, and onCommentsError then reads its
            // code.
            s.onError(new ApiException(response.code(), response.message(), response.headers().toMultimap(), (err == null ? "{}" : err.string())));
        }
    }

    /**
     * For an ApiException, the HTTP code is kept and the response body becomes the message. Any
     * other failure is logged and gets code -1 with an empty message.
     */
    private static FeedGetCommentsResponse onCommentsError(Throwable err) throws Exception {
        int code = -1;
        String msg = "";
        if (err instanceof ApiException) {
            code = ((ApiException) err).getCode();
            msg = ((ApiException) err).getResponseBody();
            new StringBuilder("getStarUserComments A3 - error code: ").append(code)
                    .append(", msg: ").append(((ApiException) err).getMessage())
                    .append(", responseBody: ").append(((ApiException) err).getResponseBody());
        } else {
            Log.e("ApiFeed", "getStarUserComments A3: ", err);
        }
        return new FeedGetCommentsResponse().code(code).message(msg);
    }

    /**
     * Same flow as fetchComments, but against the star-user endpoint, which takes no
     * includeStarUserComments flag.
     */
    private void fetchStarUserComments(long postId, int startIndex, int limit, ObservableEmitter<FeedGetCommentsResponse> s) throws Exception {
        long t = System.currentTimeMillis();
        Response<FeedGetCommentsResponse> response = getCommentApi().getStarUserComments(
                SysApplication.forumId, postId, startIndex, limit).execute();
        if (response.isSuccessful()) {
            FeedGetCommentsResponse body = response.body();
            if (body != null) {
                body.setMessage(((System.currentTimeMillis() - t) / 1000.0) + " s");
            }
            s.onNext(body);
            s.onComplete();
        } else {
            ResponseBody err = response.errorBody();
            s.onError(new ApiException(response.code(), response.message(), response.headers().toMultimap(), (err == null ? "{}" : err.string())));
        }
    }

    /**
     * Mirror of onCommentsError for stream B, differing only in its log labels.
     */
    private static FeedGetCommentsResponse onStarUserCommentsError(Throwable err) throws Exception {
        int code = -1;
        String msg = "";
        if (err instanceof ApiException) {
            code = ((ApiException) err).getCode();
            msg = ((ApiException) err).getResponseBody();
            new StringBuilder("getStarUserComments B3 - error code: ").append(code)
                    .append(", msg: ").append(((ApiException) err).getMessage())
                    .append(", responseBody: ").append(((ApiException) err).getResponseBody());
        } else {
            Log.e("ApiFeed", "getStarUserComments B3: ", err);
        }
        return new FeedGetCommentsResponse().code(code).message(msg);
    }

    private static Map combineResponses(FeedGetCommentsResponse responseA, FeedGetCommentsResponse responseB) throws Exception {
        // A 401 on either side is rethrown, so the subscriber's error path can renew access and
        // retry. The message passed on is always A's, which holds A's response body only when A
        // itself failed.
        if (responseA.getCode() == 401 || responseB.getCode() == 401) {
            throw new ApiException(401, null, null, responseA.getMessage());
        }
        // Other codes, including -1 placeholders, pass through untouched; the receiver gets both
        // responses under "comments" and "starUsers" and has to check each code.
        Map map = new HashMap();
        map.put("comments", responseA);
        map.put("starUsers", responseB);
        return map;
    }

    private void deliverCombined(ApiCallback callback, Map map) throws Exception {
        returnSuccess(callback, map);
    }

    /**
     * 999 marks a socket timeout. On a 401 the whole pair is requested again once
     * requestWithCallbacks reports success. If it reports failure, its result is passed on as the
     * error. A 401 on the retry is passed on as the error.
     */
    private void onCombinedError(ApiCallback callback, long postId, int startIndex, int commentLimit, int starUserLimit, boolean retried, Throwable err) throws Exception {
        if (err instanceof SocketTimeoutException) {
            returnError(callback, new ApiException(999, "Server Timeout"));
        } else if (!retried && err instanceof ApiException && ((ApiException) err).getCode() == 401) {
            requestWithCallbacks(
                    result -> retryStarUserComments(postId, startIndex, commentLimit, starUserLimit, callback, result),
                    result -> emitError(callback, result));
        } else {
            returnError(callback, err);
        }
    }

    /**
     * The renewal result is ignored; the original arguments are reused with retried set to true,
     * which blocks a second round.
     */
    private void retryStarUserComments(long postId, int startIndex, int commentLimit, int starUserLimit, ApiCallback callback, Object result) {
        getCommentsAndStarUserComments(postId, startIndex, commentLimit, starUserLimit, callback, true);
    }

    /**
     * Adapts the failure result of requestWithCallbacks to a one-argument lambda.
     */
    private void emitError(ApiCallback callback, Object result) {
        returnError(callback, result);
    }

    /**
     * 支持用户明星的评论 2
     */
    void getStarUserComments(long postId, ApiCallback callback) {
        // Always the first page of up to 20 star-user comments, as a single Call instead of the
        // paired Rx path.
        final int startIndex = 0;
        final int limit = 20;

        new StringBuilder("getStarUserComments - postId: ").append(postId).append(", startIndex: ").append(startIndex)
                .append(", limit: ").append(limit);

        request(callback, () -> requestStarUserComments(postId, startIndex, limit));
    }

    private Call requestStarUserComments(
            long postId, int startIndex, int limit) throws Exception {
        return getCommentApi().getStarUserComments(
                SysApplication.forumId, postId, startIndex, limit);
    }

    public void getComment(long postId, long commentId, ApiCallback callback) {

        new StringBuilder("getComment - postId: ").append(postId).append(", commentId: ").append(commentId);

        request(callback, () -> requestComment(postId, commentId));
    }

    private Call requestComment(long postId, long commentId) throws Exception {
        return getCommentApi().getComment(SysApplication.forumId, postId, commentId);
    }

    private Call requestTranslatePost(long postId) throws Exception {
        return getPostApi().translatePost(SysApplication.forumId, postId);
    }

    public void translatePost(long postId, ApiCallback callback) {
        request(callback, () -> requestTranslatePost(postId));
    }

    public void translateComment(long postId, long commentId, ApiCallback callback) {
        new StringBuilder("translateComment - postId: ").append(postId).append(", commentId: ").append(commentId);
        request(callback, () -> requestTranslateComment(postId, commentId));
    }

    private Call requestTranslateComment(long postId, long commentId) throws Exception {
        return getCommentApi().translateComment(SysApplication.forumId, postId, commentId);
    }

    void getReplies(long postId, long commentId, int startIndex, ApiCallback callback) {
        // Replies under one comment are paged 20 at a time from the caller's startIndex.
        int limit = 20;

        new StringBuilder("getReplies - postId: ").append(postId).append(", commentId: ").append(commentId)
                .append(", startIndex: ").append(startIndex).append(", limit: ").append(limit);

        request(callback, () -> requestReplies(postId, commentId, startIndex, limit));
    }

    private Call requestReplies(long postId, long commentId, int startIndex, int limit) throws Exception {
        return getReplyApi().getReplies(SysApplication.forumId, postId, commentId, startIndex, limit);
    }

    public void translateReply(long postId, long commentId, long replyId, ApiCallback callback) {
        new StringBuilder("translateReply - postId: ").append(postId).append(", commentId: ").append(commentId)
                .append(", replyId: ").append(replyId);
        request(callback, () -> requestTranslateReply(postId, commentId, replyId));
    }

    private Call requestTranslateReply(long postId, long commentId, long replyId) throws Exception {
        return getReplyApi().translateReply(SysApplication.forumId, postId, commentId, replyId);
    }

    void getStarUsers(long postId, int limit, ApiCallback callback) {
        int startIndex = 0;//from the beginning
        new StringBuilder("getStarUsers - postId: ").append(postId).append(", startIndex: ").append(startIndex)
                .append(", limit: ").append(limit);
        request(callback, () -> requestStarUsersByPostId(postId, startIndex, limit));
    }

    private Call requestStarUsersByPostId(long postId, int startIndex, int limit) throws Exception {
        String displayName = null;//unspecified
        return getBoostApi().getStarUsersByPostId(SysApplication.forumId, postId, displayName, startIndex, limit);
    }

    void getStarUsersByName(long postId, String displayName, int limit, ApiCallback callback) {
        int startIndex = 0;//from the beginning
        new StringBuilder("getStarUsers - postId: ").append(postId).append(", displayName: ").append(displayName)
                .append(", startIndex: ").append(startIndex).append(", limit: ").append(limit);
        request(callback, () -> requestStarUsersByName(postId, displayName, startIndex, limit));
    }

    private Call requestStarUsersByName(long postId, String displayName, int startIndex, int limit) throws Exception {
        // Same endpoint as requestStarUsersByPostId, but passes the caller's displayName instead
        // of null.
        return getBoostApi().getStarUsersByPostId(SysApplication.forumId, postId, displayName, startIndex, limit);
    }

    private Call requestMeBoosts(List postIds) throws Exception {
        // The post ids go through toCsvParams to become a single request parameter.
        return getBoostApi().getMeBoosts(SysApplication.forumId, TextFormatUtil.toCsvParams(postIds));
    }

    void getMeBoosts(final List<Long> postIds, ApiCallback callback) {
        request(callback, () -> requestMeBoosts(postIds));
    }

    private Call requestBoostTutorial(long postId) throws Exception {
        return getBoostApi().boostTutorial(SysApplication.forumId, postId);
    }

    public void boostTutorial(final long postId) {
        // Passes a null callback, so nothing in this class reports the outcome.
        request(null, () -> requestBoostTutorial(postId));
    }
}
