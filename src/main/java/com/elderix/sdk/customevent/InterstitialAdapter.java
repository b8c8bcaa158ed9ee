/*
 * Loads and shows an interstitial custom event ad in two steps. load posts requestAd to the main
 * thread, and later showInterstitial displays the ad. The SDK listener forwards callbacks to the
 * base class, ignoring them once released is set. The load outcome reaches the AdSourceListener
 * once, while the shown, dismissed, click and playback events go to the CustomEventListener. This
 * adapter has no view, and requestAd takes no ad size.
 */
package com.elderix.sdk.customevent;

import android.view.View;

import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.CECustomEventInterstitial;
import com.torrobex.sdk.CECustomEventInterstitialListener;
import com.torrobex.sdk.CustomEventError;

import org.json.JSONObject;

public final class InterstitialAdapter extends CustomEventAdapter {

    public CECustomEventInterstitial interstitialAd = null;

    public InterstitialAdapter(AdRequest request) {
        super(request);
        interstitialAd = (CECustomEventInterstitial) InstanceFactory.createInstance(
                CECustomEventInterstitial.class, sdkPackage, request.unitName
        );
    }

    @Override
    public View getView() {
        // The interstitial draws itself, so there is never a view to return.
        return null;
    }

    @Override
    public void load() {
        if (interstitialAd == null) {
            reportReflectionError();
            return;
        }

        final CECustomEventInterstitialListener listener = new CECustomEventInterstitialListener() {
            @Override
            public void onAdLoaded(JSONObject extra) {
                if (released) {
                    return;
                }

                notifyLoaded(new JSONObject(), extra);
            }

            @Override
            public void onAdShown() {
                if (released) {
                    return;
                }
                // Shown and dismissed reach only the CustomEventListener; the AdSourceListener
                // already received the load outcome.
                dispatchShown();
            }

            @Override
            public void onAdDismissed() {
                if (released) {
                    return;
                }

                dispatchDismissed();
            }

            @Override
            public void onAdFailed(CustomEventError error) {
                if (released) {
                    return;
                }
                // The AdSourceListener sees out-of-range codes remapped to 101, while the
                // CustomEventListener gets the original error.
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
                    // No adSize is passed to this SDK call. The call is skipped if the main thread
                    // is interrupted, and a throwable becomes a 204 failure if no outcome was
                    // reported yet.
                    if (!Thread.currentThread().isInterrupted()) {
                        interstitialAd.requestAd(
                                context,
                                listener,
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

    /** Shows the loaded ad; without an instance it reports a reflection error, as destroy does. */
    public void showInterstitial() {
        // Called after destroy, this only reports 203, which is dropped because release has
        // already cleared the listener.
        if (interstitialAd == null) {
            reportReflectionError();
            return;
        }
        // Runs on the caller's thread, without posting, without a released check and without a
        // try, so anything show throws reaches the caller.
        interstitialAd.show();
    }

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            try {
                // If onDestroy throws, the catch only logs, so the field stays set and release is
                // not called.
                interstitialAd.onDestroy();
                interstitialAd = null;
                super.release();
            } catch (Throwable e) {
                Logger.logException(e);
            }
        } else {
            reportReflectionError();
        }
    }
}
