/*
 * Runs Retrofit calls for subclasses as an RxJava Single: executeCall does the HTTP request on an
 * I/O thread, shouldRetry picks which failures are retried, and the outcome reaches an ApiCallback
 * on the main thread. A final 401 triggers one token refresh through requestWithCallbacks, and
 * then request is called again for the same ApiCall. The identity set refreshedCalls marks these
 * reruns, so a second 401 is reported instead of looping. Calls to the token endpoint also report
 * their status code and round-trip time, or their failure, to the analytics client.
 */
package mobi.quarador.music.api;

import android.annotation.SuppressLint;
import android.util.Log;

import com.milevio.EventParams;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.swagger.client.ApiException;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import mobi.quarador.music.standard.application.SysApplication;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

abstract class ApiBase {

    /**
     * Each executeCall sets this from its request URL, and handleError reads it later. It
     * therefore describes the latest execution on this instance, not one particular ApiCall.
     */
    private boolean isAuthTokenCall;

    /**
     * Retries after the first failure, so a call runs at most 1 + MAX_RETRIES times.
     */
    private static final long MAX_RETRIES = 3;

    /**
     * Calls that are running again after a token refresh, so a second 401 is reported.
     */
    private final Set<ApiCall> refreshedCalls =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<ApiCall, Boolean>()));

    /**
     * Each subscription, every retry included, runs executeCall again, so doApi is asked for its
     * Call each time. Because retry comes after observeOn, shouldRetry and both subscribe
     * callbacks run on the main thread.
     */
    @SuppressLint("CheckResult")
    protected final void request(final ApiCallback callback, final ApiCall apiCall) {

        SingleOnSubscribe<Object> source = emitter -> ApiBase.this.executeCall(apiCall, emitter);

        Predicate<Throwable> retryPredicate = throwable -> ApiBase.this.shouldRetry(apiCall, throwable);
        // Retries the call while shouldRetry allows it, at most MAX_RETRIES times. Success goes to
        // emitSuccess. Once retrying stops, the final error goes to handleError.
        Single.create(source)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(MAX_RETRIES, retryPredicate)
                .subscribe(
                        results -> {
                            // Clears the rerun mark when a refreshed call succeeds, so a later 401
                            // on the same ApiCall object can refresh again.
                            refreshedCalls.remove(apiCall);
                            ApiBase.this.emitSuccess(callback, results);
                        },
                        error -> ApiBase.this.handleError(callback, apiCall, error));
    }

    private void executeCall(ApiCall apiCall, SingleEmitter<Object> e) throws Exception {
        Call call = apiCall.doApi();

        new StringBuilder("api: ").append(call.request());

        // When showNoInternetIfNeeded returns false, the Single fails with code 990. shouldRetry
        // never retries that code, so it goes straight to handleError.
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            e.onError(new ApiException(990, "No Internet"));
            return;
        }

        isAuthTokenCall = false;
        if (call.request().url().toString().contains("auth/tokens")) {
            isAuthTokenCall = true;
        }

        Response response = call.execute();

        if (isAuthTokenCall) {
            // Uses OkHttp's raw timestamps; a request sent at 1,000 ms and answered at 1,250 ms
            // gives an rtt of 250.
            long rtt = response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis();
            SysApplication.getInstance().amplitudeClient.trackEvent("SystemJWTResult",
                    new EventParams().setSuccess(true).addParam("code", response
                            .code()).addParam("rtt", rtt));
        }

        if (response.isSuccessful()) {
            Object body = response.body();
            // A Single may not emit null, so a successful response with no body is delivered as an
            // empty string.
            e.onSuccess(body == null ? "" : body);
        } else {
            ResponseBody errorBody = response.errorBody();

            // The ApiException carries the HTTP code, message, headers and error body text, or
            // "{}" when there is no body.
            e.onError(new ApiException(response.code(), response.message(),
                    response.headers().toMultimap(), errorBody == null ? "{}" : errorBody.string()));
        }
    }

    /**
     * Pin-code endpoints are never retried. A 401 is not retried, so handleError can refresh the
     * token. Every other error is retried, up to MAX_RETRIES times.
     */
    private boolean shouldRetry(ApiCall apiCall, Throwable throwable) throws Exception {
        // Only the request URL is read here. Errors that are not ApiException, such as I/O
        // failures and timeouts, reach the final return and are retried. A 500 response, for
        // example, is retried three times, and the fourth failure goes to handleError.
        Call call = apiCall.doApi();

        if (call.request().url().toString().contains("auth/phonepincodes")) {
            return false;
        } else if (call.request().url().toString().contains("auth/pincodeverifications")) {
            return false;
        } else if (call.request().url().toString().contains("auth/pincodephonecalls")) {
            return false;
        } else if (throwable instanceof ApiException) {
            return ((ApiException) throwable).getCode() != HttpURLConnection.HTTP_UNAUTHORIZED
                    && ((ApiException) throwable).getCode() != 990;
        }

        return true;
    }

    private void emitSuccess(ApiCallback callback, Object result) throws Exception {
        returnSuccess(callback, result);
    }

    private void handleError(ApiCallback callback, ApiCall apiCall, Throwable error) throws Exception {
        Log.e("ApiBase", "ApiBase.create - throwable: " + error);
        // Reads and clears the mark in one step. True means this failure came from the rerun after
        // a refresh, which blocks a second refresh.
        boolean refreshed = refreshedCalls.remove(apiCall);

        if (isAuthTokenCall) {
            SysApplication.getInstance().amplitudeClient.trackEvent("SystemJWTResult",
                    new EventParams().setSuccess(false));
        }

        // Timeouts arrive here only after retries run out, and the callback gets code 999 instead
        // of the raw exception.
        if (error instanceof SocketTimeoutException) {
            returnError(callback, new ApiException(999, "Server Timeout"));
            return;
        }

        // On 401, the token is refreshed and then the whole request runs again, once. If the refresh
        // fails, the refresh error is reported instead.
        if (!refreshed && error instanceof ApiException && ((ApiException) error).getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            requestWithCallbacks(result -> ApiBase.this.retryRequest(callback, apiCall, result),
                    refreshError -> ApiBase.this.emitError(callback, refreshError));
        } else {
            returnError(callback, error);
        }
    }

    /**
     * The call is marked before it reruns, so a failure of the rerun skips the 401 branch in
     * handleError.
     */
    private void retryRequest(ApiCallback callback, ApiCall apiCall, Object result) {
        refreshedCalls.add(apiCall);
        request(callback, apiCall);
    }

    private void emitError(ApiCallback callback, Object error) {
        returnError(callback, error);
    }

    /**
     * With a null callback the result is dropped and nothing is thrown.
     */
    static void returnSuccess(ApiCallback callback, Object result) {
        new StringBuilder("returnSuccess ").append(result == null ? "null" : result.getClass());
        new StringBuilder("returnSuccess result: ").append(result);
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    static void returnError(ApiCallback callback, Object error) {
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    /**
     * Hook for subclasses, run on a successful user-profile response before the success callback.
     */
    abstract void onResponseReceived();

    /**
     * Puts the callback in ApiManager's user-profile queue. Either ResultCallback may be null, and
     * is then skipped.
     */
    protected void requestWithCallbacks(final ResultCallback successCallback, final ResultCallback errorCallback) {
        ApiManager.getInstance().enqueueUserProfileCallback(new ApiCallback() {

            @Override
            public final void onSuccess(Object result) {
                ApiBase.this.onResponseReceived();
                if (successCallback != null) {
                    successCallback.onCallBack(result);
                }
            }

            @Override
            public final void onFailure(Object error) {
                if (errorCallback != null) {
                    errorCallback.onCallBack(error);
                }
            }
        });
    }
}
