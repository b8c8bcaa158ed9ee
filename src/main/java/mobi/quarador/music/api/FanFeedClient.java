/*
 * Wraps the fan feed REST endpoints in callback-style methods that all share one Retrofit
 * instance, whose base path ends in fanfeed/v1 and whose HTTP client is built for the current
 * access ticket. Every request sends an Authorization value computed when its Call is built, and
 * every request except the trial quota also sends the application's forum id. Most operations
 * build a Retrofit Call inside a lambda and hand it to the inherited request method. Listing posts
 * and boosting superstars instead run the call synchronously on an RxJava io thread, deliver the
 * outcome on the Android main thread, and retry once after an HTTP 401 through
 * requestWithCallbacks. Each call to onResponseReceived rebuilds the Retrofit instance and drops
 * the cached endpoint proxies, so later calls recreate them against the new instance.
 */
package mobi.quarador.music.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.milevio.EventParams;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.swagger.client.ApiException;
import io.swagger.client.fanfeed.api.BlockApi;
import io.swagger.client.fanfeed.api.CommentApi;
import io.swagger.client.fanfeed.api.PostApi;
import io.swagger.client.fanfeed.api.QuotaApi;
import io.swagger.client.fanfeed.api.ReplyApi;
import io.swagger.client.fanfeed.api.ResourceApi;
import io.swagger.client.fanfeed.api.SuperstarApi;
import io.swagger.client.fanfeed.model.FanFeedBlockReason;
import io.swagger.client.fanfeed.model.FanFeedBoostRequest;
import io.swagger.client.fanfeed.model.FanFeedBoostResult;
import io.swagger.client.fanfeed.model.FanFeedContentRequest;

import java.net.SocketTimeoutException;
import java.util.List;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.TextFormatUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Retrofit Client for FanFeed.
 */
public final class FanFeedClient extends ApiBase {

    /**
     * Endpoint proxies are cached per Retrofit instance. Each starts null and is filled on first
     * use by its getter, or for quotaApi by getTrialQuotaCall. createRetrofit resets each one to
     * null, so no proxy outlives the instance it was created from.
     */
    private CommentApi commentApi;
    private PostApi postApi;
    private QuotaApi quotaApi;
    private ReplyApi replyApi;
    private ResourceApi resourceApi;
    private SuperstarApi superstarApi;
    private BlockApi blockApi;

    /**
     * createRetrofit replaces it as a whole, and the getters read it. It must be non-null before
     * any API method runs, which the constructor guarantees.
     */
    private Retrofit retrofit;

    /**
     * Builds the first Retrofit instance at once, so a new client is usable right away.
     * onResponseReceived is final, so calling it here cannot reach a subclass override.
     */
    FanFeedClient() {
        onResponseReceived();
    }

    // refresh the retrofit client with new access ticket
    @Override
    final void onResponseReceived() {
        // The ticket read here is handed to getApiClient, so a changed ticket reaches the HTTP
        // client only on the next call of this method.
        createRetrofit(ApiManager.getInstance().getAccessTicket());
    }

    private void createRetrofit(String accessTicket) {
        // Retrofit rejects a base URL without a trailing slash, and the format string supplies
        // that slash after the fanfeed/v1 segment of whatever host EnvManager.getApiUrl returns.
        retrofit = new Retrofit.Builder()
                .baseUrl(String.format("%1$s/fanfeed/v1/", EnvManager.getApiUrl()))
                .addConverterFactory(SysApplication.getInstance().getGsonConverterFactory())
                .client(SysApplication.getInstance().getApiClient(accessTicket))
                .build();

        // Clean up old cache so that they are properly created next time with "Lazy initialization"
        commentApi = null;
        postApi = null;
        quotaApi = null;
        replyApi = null;
        resourceApi = null;
        superstarApi = null;
        blockApi = null;
    }

    /**
     * Lazy getter: it creates the proxy on the first call after each createRetrofit and returns
     * that same instance until the next rebuild; the other getters below follow the same pattern.
     */
    private CommentApi getCommentApi() {
        if (commentApi == null) {
            commentApi = retrofit.create(CommentApi.class);
        }
        return commentApi;
    }

    private PostApi getPostApi() {
        if (postApi == null) {
            postApi = retrofit.create(PostApi.class);
        }
        return postApi;
    }

    private ReplyApi getReplyApi() {
        if (replyApi == null) {
            replyApi = retrofit.create(ReplyApi.class);
        }
        return replyApi;
    }

    private SuperstarApi getSuperstarApi() {
        if (superstarApi == null) {
            superstarApi = retrofit.create(SuperstarApi.class);
        }
        return superstarApi;
    }

    private BlockApi getBlockApi() {
        if (blockApi == null) {
            blockApi = retrofit.create(BlockApi.class);
        }
        return blockApi;
    }

    /**
     * Example: with ticket "abc" the result is "Bearer abc", and with a null or empty ticket it is
     * the literal "0" instead of a Bearer value. It is evaluated on every call, so each request
     * uses the ticket current at the moment its Call is built.
     */
    private static String getAuthorization() {
        return String.valueOf(TextUtils.isEmpty(ApiManager.getInstance().getAccessTicket()) ? "0" : String.format("Bearer %s", ApiManager.getInstance().getAccessTicket()));
    }

    /**
     * Entry point for the post list. It always starts with retried false, so each fresh request
     * gets its own one-time 401 retry, including the next-page request from onPostsLoaded.
     */
    final void requestPosts(final int start, final int limit, final ListLoadListener listener) {
        requestPosts(start, limit, listener, false);
    }

    /**
     * The subscription's Disposable is discarded, which the lint suppression permits. fetchPosts
     * runs on an io thread and both outcome handlers run on the main thread, so the listener is
     * always called on the main thread.
     */
    @SuppressLint("CheckResult")
    private void requestPosts(final int start, final int limit, final ListLoadListener listener, final boolean retried) {
        new StringBuilder("getPost - start: ").append(start).append(", limit: ").append(limit);
        // Observable.create forwards any exception thrown by fetchPosts, such as a
        // SocketTimeoutException from execute, to the error handler. Network failures and non-2xx
        // responses therefore both end in onPostsError.
        Observable.create(emitter -> fetchPosts(start, limit, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bean -> onPostsLoaded(start, listener, limit, (List) bean),
                        e -> onPostsError(listener, start, limit, retried, e));
    }

    /**
     * Runs the request synchronously with execute, so it must stay on a background thread. The
     * last listPosts argument is passed as null.
     */
    private void fetchPosts(int start, int limit, ObservableEmitter emitter) throws Exception {
        Response result = getPostApi().listPosts(getAuthorization(), SysApplication.forumId, start, limit, null).execute();
        if (!result.isSuccessful()) {
            final ResponseBody errorBody = result.errorBody();
            // A non-2xx response becomes an ApiException holding the status code, reason message,
            // headers and error body text, with "{}" when there is no error body. onPostsError
            // then uses getCode to detect a 401.
            emitter.onError(new ApiException(result.code(), result.message(), result.headers().toMultimap(),
                    errorBody == null ? "{}" : errorBody.string()));
        } else {
            emitter.onNext(result.body());
            emitter.onComplete();
        }
    }

    /**
     * FeedUtil.parseFanFeedPosts receives the page offset together with the raw list, and its
     * result decides whether to report to the listener or to fetch the next page.
     */
    private void onPostsLoaded(int start, ListLoadListener listener, int limit, List response) throws Exception {
        // apply to feed bean
        List<FanFeedBean> result = FeedUtil.parseFanFeedPosts(start, response);
        // Example: with start 0 and limit 20, the server returns 20 items but none survive
        // parsing, so the next call asks for start 20. This repeats until a page parses to at
        // least one post or the server returns nothing. A null or empty raw response ends the
        // chain, and the listener then gets the parsed result, which may be null or empty.
        if ((result == null || result.size() <= 0) && response != null && response.size() > 0) {
            // make sure it does not return an empty set, when server does not actually return an empty set, we continue to try with another page.
            requestPosts(start + limit, limit, listener);
        } else {
            // if there is no more data, the result will be empty.
            listener.onLoaded(result);
        }
    }

    /**
     * Each outcome ends in at most one listener call: a timeout or any failure other than the
     * first 401 calls onEmpty, and the first 401 defers to requestWithCallbacks.
     */
    private void onPostsError(ListLoadListener listener, int start, int limit, boolean retried, Throwable throwable) throws Exception {
        // A timeout is not retried even when retried is false, and the listener learns only that
        // the list is empty, not why.
        if (throwable instanceof SocketTimeoutException) {
            if (listener != null) {
                new ApiException(999, "Server Timeout");
                listener.onEmpty();
            }
        } else if (!retried && throwable instanceof ApiException && ((ApiException) throwable).getCode() == 401) {
            // On 401 the retry and the fallback are handed to requestWithCallbacks. The retry
            // restarts the same page once; a 401 on it is treated as any other failure.
            requestWithCallbacks(o -> retryPosts(start, limit, listener, o), o -> notifyListEmpty(listener, o));
        } else {
            // A 401 on the retried request also lands here, so a second 401 ends the chain instead
            // of looping.
            if (listener != null) {
                listener.onEmpty();
            }
        }
    }

    /**
     * Passing retried true is what limits the 401 handling to a single retry. The argument o
     * supplied by requestWithCallbacks is ignored.
     */
    private void retryPosts(int start, int limit, ListLoadListener listener, Object o) {
        requestPosts(start, limit, listener, true);
    }

    /**
     * Fallback for the 401 path. Like the other failure branches, it reports emptiness and ignores
     * the object it receives.
     */
    private void notifyListEmpty(ListLoadListener listener, Object o) {
        if (listener != null) {
            listener.onEmpty();
        }
    }

    /**
     * Only builds the Retrofit Call; executing it and reporting to the callback are left to the
     * inherited request method. request receives a lambda, so the Call and its Authorization value
     * are created when request invokes that lambda.
     */
    private Call deletePostCall(long postId) throws Exception {
        return getPostApi().deletePost(getAuthorization(), SysApplication.forumId, postId);
    }

    /**
     * This path has no 401 retry of its own in this class, so whatever request does with failures
     * applies unchanged; the same holds for every other request-based method below.
     */
    final void deletePost(long postId, ApiCallback callback) {
        request(callback, () -> deletePostCall(postId));
    }

    private Call getPostCall(long postId) throws Exception {
        return getPostApi().getPost(getAuthorization(), SysApplication.forumId, postId);
    }

    final void getPost(long postId, ApiCallback callback) {
        request(callback, () -> getPostCall(postId));
    }

    /**
     * Sends only the authorization and the forum id, with no post id.
     */
    private Call unhideAllCall() throws Exception {
        return getPostApi().unhideAllPost(getAuthorization(), SysApplication.forumId);
    }

    final void unhideAll(ApiCallback callback) {
        request(callback, this::unhideAllCall);
    }

    /**
     * Targets a single post by its id within the current forum.
     */
    private Call hideCall(long postId) throws Exception {
        return getPostApi().hidePost(getAuthorization(), SysApplication.forumId, postId);
    }

    final void hidePost(long postId, ApiCallback callback) {
        request(callback, () -> hideCall(postId));
    }


    /**
     * Like unhideAllCall, this carries only the forum id and no post id.
     */
    private Call hideAllCall() throws Exception {
        return getPostApi().getHideAllPosts(getAuthorization(), SysApplication.forumId);
    }

    final void getHideAllPosts(ApiCallback callback) {
        request(callback, this::hideAllCall);
    }

    /**
     * Public entry that starts with retried false, so each boost gets one 401 retry.
     */
    final void boostSuperstar(long postId, long targetUserId, int superStarCount, ApiCallback callback) {
        boostSuperstar(postId, targetUserId, superStarCount, callback, false);
    }

    /**
     * Uses the same threading as the post list: fetchBoost runs on an io thread, onBoostResult or
     * onBoostError runs on the main thread, and the Disposable is discarded.
     */
    @SuppressLint("CheckResult")
    private void boostSuperstar(long postId, long targetUserId, int superStarCount, ApiCallback callback, boolean retried) {
        new StringBuilder("boostSuperstar - postId: ").append(postId).append(", targetUserId: ").append(targetUserId)
                .append(", superStarCount: ").append(superStarCount);
        Observable.create(emitter -> fetchBoost(postId, targetUserId, superStarCount, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bean -> onBoostResult(postId, targetUserId, callback, (FanFeedBoostResult) bean),
                        e -> onBoostError(callback, postId, targetUserId, superStarCount, retried, e));
    }

    private void fetchBoost(long postId, long targetUserId, int superStarCount, ObservableEmitter emitter) throws Exception {
        // The forum id and post id locate the post, while the request body carries the receiving
        // user and the number of stars to spend.
        Response<FanFeedBoostResult> result = getSuperstarApi().boost(getAuthorization(), SysApplication.forumId, postId, new FanFeedBoostRequest().targetUserId(targetUserId).superStarCount(superStarCount)).execute();
        if (!result.isSuccessful()) {
            final ResponseBody errorBody = result.errorBody();
            // Uses the same error mapping as fetchPosts, so onBoostError can detect a 401 through
            // getCode.
            emitter.onError(new ApiException(result.code(), result.message(), result.headers().toMultimap(),
                    errorBody == null ? "{}" : errorBody.string()));
        } else {
            emitter.onNext(result.body());
            emitter.onComplete();
        }
    }

    /**
     * A 2xx response still counts as a failure unless its resp field equals 1. A null body or any
     * other resp value goes to returnError with the result object itself.
     */
    private void onBoostResult(long postId, long targetUserId, ApiCallback callback, FanFeedBoostResult result) throws Exception {
        if (result == null || result.getResp() != 1) {
            returnError(callback, result);
        } else {
            // The cached "CreditConsume" params, or fresh ones if none are cached, get the post as
            // target, the deducted stars as amount and the target user as receiver. The entry is
            // reported through trackEvent and only then removed from the cache, so the next boost
            // starts from a clean entry.
            EventParams eventParams = SysApplication.getInstance().amplitudeClient.instances.get("CreditConsume");
            if (eventParams == null)
                eventParams = new EventParams();
            SysApplication.getInstance().amplitudeClient.trackEvent("CreditConsume",
                    eventParams.setTarget(postId)
                            .setAmount(result.getDecutStar())
                            .setReceiver(targetUserId)
                            .setPageSource()
            );

            SysApplication.getInstance().amplitudeClient.instances.remove("CreditConsume");
            returnSuccess(callback, result);
        }
    }

    /**
     * Unlike onPostsError, every failure branch here reports an error object. A timeout becomes an
     * ApiException with code 999 and message "Server Timeout", and any other failure passes on the
     * original throwable.
     */
    private void onBoostError(ApiCallback callback, long postId, long targetUserId, int superStarCount, boolean retried, Throwable throwable) throws Exception {
        if (throwable instanceof SocketTimeoutException) {
            if (callback != null) {
                callback.onFailure(new ApiException(999, "Server Timeout"));
            }
        } else if (!retried && throwable instanceof ApiException && ((ApiException) throwable).getCode() == 401) {
            // On the first 401 the retry resends the boost with the same post, receiver and star
            // count. The fallback passes its argument straight to returnError.
            requestWithCallbacks(o -> retryBoost(postId, targetUserId, superStarCount, callback, o), o -> returnBoostFailure(callback, o));
        } else {
            // A 401 on the retried boost also lands here, so a boost is sent at most twice.
            if (callback != null) {
                callback.onFailure(throwable);
            }
        }
    }

    /**
     * Ignores o and sets retried true, so this resend cannot trigger another retry.
     */
    private void retryBoost(long postId, long targetUserId, int superStarCount, ApiCallback callback, Object o) {
        boostSuperstar(postId, targetUserId, superStarCount, callback, true);
    }

    private void returnBoostFailure(ApiCallback callback, Object o) {
        returnError(callback, o);
    }


    /**
     * TextFormatUtil.toCsvParams reduces the list of post ids to a single argument before the
     * call, while rankCount and searchName are passed through unchanged.
     */
    final void getSuperstars(List<Long> postIds, int rankCount, String searchName, ApiCallback callback) {
        new StringBuilder("getSuperstar - postIds: ").append(postIds).append(", rankCount: ").append(rankCount)
                .append(", searchName: ").append(searchName);
        request(callback, () -> getSuperstarCall(postIds, rankCount, searchName));
    }

    private Call getSuperstarCall(List postIds, int rankCount, String searchName) throws Exception {
        return getSuperstarApi().getSuperstarList(getAuthorization(), SysApplication.forumId, TextFormatUtil.toCsvParams(postIds), rankCount, searchName);
    }

    /**
     * Applies the same toCsvParams conversion to string entries and sends no rank count or search
     * name.
     */
    public final void getSuperstarsPerUser(List<String> data, ApiCallback callback) {
        new StringBuilder("getSuperstar - data: ").append(data);
        request(callback, () -> getSuperstarPerUserCall(data));
    }

    private Call getSuperstarPerUserCall(List data) throws Exception {
        return getSuperstarApi().getSuperstarListPerUser(getAuthorization(), SysApplication.forumId, TextFormatUtil.toCsvParams(data));
    }

    /**
     * Each block request wraps the reason text in a FanFeedBlockReason body. The post, comment and
     * reply variants differ only in how many ids they send to locate the content.
     */
    final void blockPost(long postId, String blockReason, ApiCallback callback) {
        new StringBuilder("blockPost - postId: ").append(postId).append(", blockReason: ").append(blockReason);
        request(callback, () -> blockPostCall(postId, blockReason));
    }

    private Call blockPostCall(long postId, String blockReason) throws Exception {
        return getBlockApi().blockUserInPost(getAuthorization(), SysApplication.forumId, postId, new FanFeedBlockReason().reason(blockReason));
    }

    public final void blockComment(long postId, long commentId, String blockReason, ApiCallback callback) {
        new StringBuilder("blockComment - postId: ").append(postId)
                .append(", commentId: ").append(commentId)
                .append(", blockReason: ").append(blockReason);
        request(callback, () -> blockCommentCall(postId, commentId, blockReason));

    }

    private Call blockCommentCall(long postId, long commentId, String blockReason) throws Exception {
        return getBlockApi().blockUserInComment(getAuthorization(), SysApplication.forumId, postId, commentId, new FanFeedBlockReason().reason(blockReason));
    }

    public final void blockReply(long postId, long commentId, long replyId, String blockReason, ApiCallback callback) {
        new StringBuilder("blockReply - postId: ").append(postId)
                .append(", commentId: ").append(commentId)
                .append(", replyId: ").append(replyId)
                .append(", blockReason: ").append(blockReason);

        request(callback, () -> blockReplyCall(postId, commentId, replyId, blockReason));
    }

    private Call blockReplyCall(long postId, long commentId, long replyId, String blockReason) throws Exception {
        return getBlockApi().blockUserInReply(getAuthorization(), SysApplication.forumId, postId, commentId, replyId, new FanFeedBlockReason().reason(blockReason));
    }

    /**
     * The page size is fixed at 24 here, so callers choose only start.
     */
    final void getComments(long postId, int start, ApiCallback callback) {
        new StringBuilder("getComment - postId: ").append(postId)
                .append(", start: ").append(start)
                .append(", limit: 24");
        request(callback, () -> listCommentsCall(postId, start, 24));
    }

    private Call listCommentsCall(long postId, int start, int limit) throws Exception {
        return getCommentApi().listComments(getAuthorization(), SysApplication.forumId, postId, start, limit);
    }

    /**
     * contentRequest is sent unchanged as the request body, under the given post.
     */
    public final void createComment(long postId, FanFeedContentRequest contentRequest, ApiCallback callback) {
        new StringBuilder("createComment - postId: ").append(postId).append(", contentRequest: ").append(contentRequest);
        request(callback, () -> createCommentCall(postId, contentRequest));
    }

    private Call createCommentCall(long postId, FanFeedContentRequest contentRequest) throws Exception {
        return getCommentApi().createComment(getAuthorization(), SysApplication.forumId, postId, contentRequest);
    }

    public final void deleteComment(long postId, long commentId, ApiCallback callback) {
        new StringBuilder("deleteComment -  postId: ").append(postId).append(",commentId: ").append(commentId);

        request(callback, () -> deleteCommentCall(postId, commentId));
    }

    private Call deleteCommentCall(long postId, long commentId) throws Exception {
        return getCommentApi().deleteFanFeedComment(getAuthorization(), SysApplication.forumId, postId, commentId);
    }

    public final void getComment(long postId, long commentId, ApiCallback callback) {
        new StringBuilder("getComment - postId: ").append(postId).append(", commentId: ").append(commentId);
        request(callback, () -> getCommentCall(postId, commentId));
    }

    private Call getCommentCall(long postId, long commentId) throws Exception {
        return getCommentApi().getComment(getAuthorization(), SysApplication.forumId, postId, commentId);
    }

    /**
     * Replies use a fixed page size of 20, unlike the 24 used for comments.
     */
    final void getReplies(long postId, long commentId, int start, ApiCallback callback) {
        new StringBuilder("getReply - postId: ").append(postId)
                .append(", commentId: ").append(commentId)
                .append(", start: ").append(start)
                .append(", limit: 20");
        request(callback, () -> listRepliesCall(postId, commentId, start, 20));
    }

    private Call listRepliesCall(long postId, long commentId, int start, int limit) throws Exception {
        return getReplyApi().listAllReplies(getAuthorization(), SysApplication.forumId, postId, commentId, start, limit);
    }


    /**
     * The reply is created under both the post id and the comment id, with contentRequest as its
     * body.
     */
    public final void createReply(long postId, long commentId, FanFeedContentRequest contentRequest, ApiCallback callback) {
        new StringBuilder("createReply - postId: ").append(postId)
                .append(", commentId: ").append(commentId)
                .append(", contentRequest: ").append(contentRequest);

        request(callback, () -> createReplyCall(postId, commentId, contentRequest));
    }

    private Call createReplyCall(long postId, long commentId, FanFeedContentRequest contentRequest) throws Exception {
        return getReplyApi().createCommentReply(getAuthorization(), SysApplication.forumId, postId, commentId, contentRequest);
    }

    /**
     * The reply to delete is located by post id, comment id and reply id together.
     */
    public final void deleteReply(long postId, long commentId, long replyId, ApiCallback callback) {
        new StringBuilder("deleteReply - postId: ").append(postId)
                .append(", commentId: ").append(commentId)
                .append(", replyId: ").append(replyId);

        request(callback, () -> deleteReplyCall(postId, commentId, replyId));
    }

    private Call deleteReplyCall(long postId, long commentId, long replyId) throws Exception {
        return getReplyApi().deleteCommentReply(getAuthorization(), SysApplication.forumId, postId, commentId, replyId);
    }

    /**
     * The only endpoint called without the forum id; it sends just the Authorization value. Its
     * proxy is created inline rather than through a getter, but createRetrofit still resets it.
     */
    private Call getTrialQuotaCall() throws Exception {
        if (quotaApi == null) {
            quotaApi = retrofit.create(QuotaApi.class);
        }
        return quotaApi.getTrialQuota(getAuthorization());
    }

    public final void getTrialQuota(ApiCallback callback) {
        request(callback, this::getTrialQuotaCall);
    }

    /**
     * Follows the same pattern as createComment, except that only the forum id locates where the
     * new post goes.
     */
    public final void createPost(FanFeedContentRequest contentRequest, ApiCallback callback) {
        new StringBuilder("createPost - FanFeedContentRequest: ").append(contentRequest);

        request(callback, () -> createPostCall(contentRequest));
    }

    private Call createPostCall(FanFeedContentRequest contentRequest) throws Exception {
        return getPostApi().createPost(getAuthorization(), SysApplication.forumId, contentRequest);
    }
}
