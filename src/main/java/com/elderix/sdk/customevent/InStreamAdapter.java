/*
 * Loads an in-stream custom event ad through an SDK object that InstanceFactory creates from the
 * unit name, and exposes the View it returns. load builds a listener that forwards every SDK
 * callback to the base class, ignoring callbacks once released is set, then posts requestAd to the
 * main thread. The load outcome reaches the AdSourceListener once, through notifyLoaded or
 * notifyFailed, while playback and click events go to the CustomEventListener. destroy calls the
 * SDK's onDestroy, clears the references and then calls release.
 */
package com.elderix.sdk.customevent;

import android.view.View;

import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.CECustomEventInStream;
import com.torrobex.sdk.CECustomEventInStreamListener;
import com.torrobex.sdk.CustomEventError;

import org.json.JSONObject;

public final class InStreamAdapter extends CustomEventAdapter {

    /**
     * Public, so other code can reach the SDK object; it is null when InstanceFactory returned
     * none, and after destroy.
     */
    public CECustomEventInStream inStreamAd = null;
    /**
     * Set by onAdLoaded, possibly to null, and cleared by destroy.
     */
    private View view = null;

    public InStreamAdapter(AdRequest request) {
        super(request);
        inStreamAd = (CECustomEventInStream) InstanceFactory.createInstance(
                CECustomEventInStream.class, sdkPackage, request.unitName
        );
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void load() {
        // Fails at once with code 203 because there is no SDK object to call.
        if (inStreamAd == null) {
            reportReflectionError();
            return;
        }

        final CECustomEventInStreamListener listener = new CECustomEventInStreamListener() {
            @Override
            public void onAdLoaded(View view, JSONObject extra) {
                if (released) {
                    return;
                }

                // A null view is not rejected here: it is stored, the load is still reported as a
                // success, and getView then returns null.
                InStreamAdapter.this.view = view;
                notifyLoaded(new JSONObject(), extra);
            }

            @Override
            public void onAdFailed(CustomEventError error) {
                if (released) {
                    return;
                }

                // The AdSourceListener gets the error with a code outside 101..105 remapped, while
                // the CustomEventListener gets the original error.
                notifyFailed(error, false);
                dispatchFailed(error);
            }

            @Override
            public void onAdClicked() {
                if (released) {
                    return;
                }

                dispatchClicked();
            }

            @Override
            public void onAdImpression() {
                if (released) {
                    return;
                }
                dispatchImpression();
            }

            @Override
            public void onAdMute() {
                if (released) {
                    return;
                }
                dispatchMute();
            }

            @Override
            public void onAdUnmute() {
                if (released) {
                    return;
                }
                dispatchUnmute();
            }

            @Override
            public void onAdStart() {
                if (released) {
                    return;
                }
                dispatchStart();
            }

            @Override
            public void onAdEnd() {
                if (released) {
                    return;
                }
                dispatchEnd();
            }

            @Override
            public void onAdProgress(long p, long t) {
                if (released) {
                    return;
                }
                dispatchProgress(p, t);
            }
        };

        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    // requestAd runs on the main looper and is skipped if that thread is
                    // interrupted. A throwable becomes a 204 failure, sent only if no outcome was
                    // reported yet.
                    if (!Thread.currentThread().isInterrupted()) {
                        inStreamAd.requestAd(
                                context,
                                listener,
                                adSize,
                                serverParams,
                                localParams
                        );
                    }
                } catch (Throwable e) {
                    reportApiError();
                    Logger.logException(e);
                }
            }
        });
    }

    @Override
    public void destroy() {
        if (inStreamAd != null) {
            try {
                // If onDestroy throws, the catch only logs, and the references and base state are
                // left as they were.
                inStreamAd.onDestroy();
                inStreamAd = null;
                view = null;
                super.release();
            } catch (Throwable e) {
                Logger.logException(e);
            }
        } else {
            // The 203 error reaches the AdSourceListener only if no outcome had been reported
            // before.
            reportReflectionError();
        }
    }
}
