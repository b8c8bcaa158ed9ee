/*
 * Loads a card custom event ad through an SDK object that InstanceFactory creates from the unit
 * name, and exposes the View it returns. load builds a listener that forwards each SDK callback to
 * the base class, ignoring all of them once released is set, then posts requestAd to the main
 * thread. The load outcome goes to the AdSourceListener through notifyLoaded or notifyFailed,
 * while click, playback and failure events go to the CustomEventListener. destroy tears down the
 * SDK object and then calls release.
 */
package com.elderix.sdk.customevent;

import android.view.View;

import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.CECustomEventCard;
import com.torrobex.sdk.CECustomEventCardListener;
import com.torrobex.sdk.CustomEventError;

import org.json.JSONObject;

public final class CardAdapter extends CustomEventAdapter {

    /**
     * Null when InstanceFactory returned no instance; load and destroy then only report a
     * reflection error.
     */
    private CECustomEventCard card = null;
    /**
     * Set only by a successful onAdLoaded, and null before that and after destroy.
     */
    private View view = null;

    public CardAdapter(AdRequest request) {
        super(request);

        card = (CECustomEventCard) InstanceFactory.createInstance(
                CECustomEventCard.class, sdkPackage, request.unitName
        );
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void load() {
        // With no instance there is nothing to post, so the load fails at once with code 203.
        if (card == null) {
            reportReflectionError();
            return;
        }

        final CECustomEventCardListener listener = new CECustomEventCardListener() {
            @Override
            public void onAdLoaded(View view, JSONObject extra) {
                if (released) {
                    return;
                }

                // A null view counts as a failed load: failWithReason reports code 101 with the
                // invalid view message. dispatchFailed is not called in this case.
                if (view == null) {
                    failWithReason(invalidViewMessage);
                    return;
                }
                // The view is stored before notifyLoaded posts the result, so getView already
                // returns it when the AdSourceListener runs.
                CardAdapter.this.view = view;
                notifyLoaded(new JSONObject(), extra);
            }

            @Override
            public void onAdFailed(CustomEventError error) {
                if (released) {
                    return;
                }

                // The AdSourceListener gets the error with an out-of-range code remapped, while
                // the CustomEventListener gets the SDK's original error.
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
            public void onAdProgress(long p, long total) {
                if (released) {
                    return;
                }
                dispatchProgress(p, total);
            }
        };

        // The SDK call runs on the main looper and is skipped if that thread is interrupted.
        // Anything it throws becomes a 204 failure, which is sent only if no result was reported
        // yet.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!Thread.currentThread().isInterrupted()) {
                        card.requestAd(
                                context,
                                listener,
                                adSize,
                                serverParams,
                                localParams
                        );
                    }
                } catch(Throwable e) {
                    reportApiError();
                    Logger.logException(e);
                }
            }
        });
    }

    @Override
    public void destroy() {
        if (card != null) {
            try {
                // onDestroy runs before the references are cleared. If it throws, the catch only
                // logs, so the fields stay set and release is not called.
                card.onDestroy();
                card = null;
                view = null;
                super.release();
            } catch (Throwable e) {
                Logger.logException(e);
            }
        } else {
            // Reports code 203, but that reaches the AdSourceListener only if no result had been
            // reported before.
            reportReflectionError();
        }
    }
}
