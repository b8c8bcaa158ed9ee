/*
 * Base for the custom event adapters. The constructor copies the AdRequest's context, size, muted
 * flag and handler, and converts both JSON param objects into HashMaps. A single load outcome,
 * success or failure, goes to adSourceListener on the request's handler, and claimReport lets
 * through at most one. Click and playback events go to listener on the main looper through the
 * dispatch methods. Subclasses call the SDK through runOnMain; release clears the shared state and
 * sets released, which subclass callbacks check first. adSourceListener must be set before the
 * outcome arrives, or nothing is reported.
 */
package com.elderix.sdk.customevent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.CEAdSize;
import com.torrobex.sdk.CustomEventError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CustomEventAdapter {
    /**
     * Key under which notifyLoaded nests the SDK's extra object inside the loaded data.
     */
    private static String EXTRA_KEY = "custom_event_extra";

    static String reflectionErrorMessage = "custom event reflection exception";
    static String apiErrorMessage = "custom event api exception";
    static String invalidViewMessage = "custom event return invalid view";
    static String invalidNativeAdMessage = "custom event return invalid native ad";

    /**
     * Codes 203 and 204 are sent with isApiError true, so they skip the 101..105 remapping.
     * undefinedErrorCode is the second argument of the three-argument error that failWithReason
     * builds.
     */
    static int reflectionErrorCode = 203;
    static int apiErrorCode = 204;
    static int undefinedErrorCode = 1;
    //----------------------------------------//
    //-----------AdSourceListener-------------//
    //----------------------------------------//
    public interface AdSourceListener {
        /**
         * result is the adapter's data, plus the SDK extra under custom_event_extra when one was
         * given.
         */
        void onLoaded(JSONObject result);
        void onFailed(CustomEventError error);
    }

    Context context;
    CEAdSize adSize;
    public Boolean muted;
    /**
     * While this is null, claimReport fails and no load outcome is delivered.
     */
    private Handler handler = null;
    public AdSourceListener adSourceListener = null;
    public CustomEventListener listener;
    /**
     * Flipped by the first claimReport call even when that call then fails for lack of a listener
     * or handler. For example, a failure reported before adSourceListener is set uses up the
     * single report, and a later load success is dropped.
     */
    private AtomicBoolean reported = new AtomicBoolean(false);

    Map<String, Object> localParams;
    Map<String, Object> serverParams;
    /**
     * Created at construction for the main looper and set to null by release.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    String sdkPackage = "com.torrobex.sdk";

    /**
     * Written by release and read by the subclasses' SDK callbacks to drop late events.
     */
    boolean released = false;

    public CustomEventAdapter(AdRequest request) {
        muted = false;

        context = request.context;
        adSize = request.adSize;
        muted = request.muted;
        handler = request.handler;

        localParams = new HashMap<>();
        serverParams = new HashMap<>();

        JSONObject localP = request.localParams;
        JSONObject serverP = request.serverParams;
        // A null or failing JSON object stops the copy, and the exception is only logged. For
        // example, a null localParams leaves both maps empty, because the server params are copied
        // after the local ones.
        try {
            Iterator it = localP.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                localParams.put(key, localP.get(key));
            }

            it = serverP.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                serverParams.put(key, serverP.get(key));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public abstract View getView();

    public abstract void load();

    public abstract void destroy();

    final void failWithReason(String reason) {
        // The error is sent with isApiError true, so the report claimed here is not claimed a
        // second time and code 101 is not remapped.
        if (claimReport()) {
            notifyFailed(new CustomEventError(101, undefinedErrorCode, reason), true);
        }
    }

    final void reportApiError() {
        if (claimReport()) {
            notifyFailed(new CustomEventError(apiErrorCode, apiErrorMessage), true);
        }
    }

    /**
     * Public, so code outside the adapter can also report code 203. Like the other report methods,
     * it does nothing once an outcome was claimed.
     */
    final public void reportReflectionError() {
        if (claimReport()) {
            notifyFailed(new CustomEventError(reflectionErrorCode, reflectionErrorMessage), true);
        }
    }

    /**
     * Claims the single report, then runs on the request handler. A null data becomes an empty
     * object, and extra is put into it under EXTRA_KEY, which also changes the object the caller
     * passed in. After onLoaded the listener is cleared, so later reports have no target.
     */
    final void notifyLoaded(final JSONObject data, final JSONObject extra) {
        if (claimReport()) {
            runOnHandler(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject newData = data != null ? data : new JSONObject();
                        if (extra != null) {
                            try {
                                newData.put(EXTRA_KEY, extra);
                            } catch (JSONException e) {
                                Logger.logException(e);
                            }
                        }

                        adSourceListener.onLoaded(newData);
                        adSourceListener = null;
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
        }
    }

    final void notifyFailed(final CustomEventError error, boolean isApiError) {
        // With isApiError true the caller has already claimed the report; with false the claim
        // happens here.
        if (isApiError || claimReport()) {
            CustomEventError newError = null;
            CustomEventError eobj = error;
            int eCode = eobj.getErrorCode();
            // error codes reported by a custom event must lie in 101..105
            if (!isApiError && (eCode < 101 || eCode > 105)) {
                newError = new CustomEventError(101, eCode, "Undefined error code");
                eobj = newError;
            }

            final CustomEventError dispatched = eobj;
            runOnHandler(new Runnable() {
                @Override
                public void run() {
                    try {
                        adSourceListener.onFailed(dispatched);
                        adSourceListener = null;
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
        }
    }

    final void runOnMain(Runnable runnable) {
        try {
            // If posting throws, the load fails with code 204, provided no outcome was claimed
            // yet.
            mainHandler.post(runnable);
        } catch (Throwable e) {
            reportApiError();
            Logger.logException(e);
        }
    }

    // only the first result is reported, and only while someone is listening
    private boolean claimReport() {
        // The compareAndSet is evaluated first, so the flag is consumed before the listener and
        // handler are checked.
        return reported.compareAndSet(false, true) && adSourceListener != null && handler != null;
    }

    private void runOnHandler(Runnable runnable) {
        try {
            handler.post(runnable);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Subclasses call this after tearing down their SDK object. The maps are the same objects
     * handed to requestAd, so clearing them also empties what the SDK received. After this call
     * claimReport fails, because adSourceListener and handler are null.
     */
    public final void release() {
        released = true;

        context = null;
        adSize = null;
        handler = null;
        adSourceListener = null;
        localParams.clear();
        localParams = null;
        serverParams.clear();
        serverParams = null;
        mainHandler = null;
    }

    /**
     * Each dispatch method posts to the main looper and reads listener only when the runnable
     * runs, so setting or clearing listener before then decides delivery. Throwables from the
     * listener are printed, not propagated.
     */
    protected final void dispatchFailed(final CustomEventError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (listener != null) {
                        listener.onAdFailed(error);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

    }

    protected final void dispatchClicked() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected final void dispatchImpression() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (listener != null) {
                        listener.onAdImpression();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected final void dispatchMute() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (listener != null) {
                        listener.onAdMute();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected final void dispatchUnmute() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (listener != null) {
                        listener.onAdUnmute();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected final void dispatchStart() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (listener != null) {
                        listener.onAdStart();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected final void dispatchEnd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (listener != null) {
                        listener.onAdEnd();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected final void dispatchProgress(final long current, final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (listener != null) {
                        listener.onAdProgress(current, total);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called only from the interstitial listener, as is dispatchDismissed.
     */
    protected final void dispatchShown() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (listener != null) {
                        listener.onAdShown();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected final void dispatchDismissed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (listener != null) {
                        listener.onAdDismissed();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
