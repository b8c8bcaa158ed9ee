/*
 * Loads a native custom event ad through an SDK object that InstanceFactory creates from the unit
 * name. The SDK returns a CEBaseNativeAd, which the adapter keeps. Its cover and icon URLs become
 * the load result data, and its media view is what getView returns. All other callbacks are
 * forwarded to the base class and ignored once released is set. destroy tears down the SDK object,
 * then the loaded ad, then the base state.
 */
package com.elderix.sdk.customevent;

import android.view.View;

import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;
import com.torrobex.sdk.CEBaseNativeAd;
import com.torrobex.sdk.CECustomEventNative;
import com.torrobex.sdk.CECustomEventNativeListener;
import com.torrobex.sdk.CEImage;
import com.torrobex.sdk.CustomEventError;

import org.json.JSONObject;

public final class NativeAdapter extends CustomEventAdapter {

    /**
     * Null when InstanceFactory returned no instance. Inside the listener's onAdLoaded the
     * parameter has the same name and shadows this field.
     */
    private CECustomEventNative nativeAd = null;
    /**
     * Public; set on a successful load, read by getView, and destroyed and cleared by destroy.
     */
    public CEBaseNativeAd baseNativeAd = null;

    public NativeAdapter(AdRequest request) {
        super(request);
        nativeAd = (CECustomEventNative) InstanceFactory.createInstance(
                CECustomEventNative.class, sdkPackage, request.unitName
        );
    }

    @Override
    public View getView() {
        if (baseNativeAd != null) {
            // Returns whatever media view the loaded ad provides, and null before a load or after
            // destroy.
            return baseNativeAd.getMediaView();
        }
        return null;
    }

    @Override
    public void load() {
        if (nativeAd == null) {
            reportReflectionError();
            return;
        }

        final CECustomEventNativeListener listener = new CECustomEventNativeListener() {
            @Override
            public void onAdLoaded(CEBaseNativeAd nativeAd) {
                // After release, a late ad is destroyed and nothing is sent. Throwables, including
                // JSON errors, are only logged.
                try {
                    if (released) {
                        // After release nothing will ever hand this ad out, so the late ad is
                        // destroyed right away.
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                        return;
                    }

                    // A null ad counts as a failed load and reports code 101 with the invalid
                    // native ad message.
                    if (nativeAd == null) {
                        failWithReason(invalidNativeAdMessage);
                        return;
                    }

                    JSONObject result = new JSONObject();

                    // Stored before notifyLoaded posts the result, so getView works when the
                    // AdSourceListener runs.
                    baseNativeAd = nativeAd;

                    // only images given as a URL, not as a ready view, are passed on
                    CEImage image = baseNativeAd.getAdCover();
                    // Example: a cover with URL "u" and no view gives "cover": "u", while a cover
                    // that supplies a view is left out. The icon follows the same rule under the
                    // key "icon1".
                    if (image != null && image.getView() == null &&
                            !StringUtils.isEmpty(image.getUrl())) {
                        result.put("cover", image.getUrl());
                    }

                    image = baseNativeAd.getAdIcon();
                    if (image != null && image.getView() == null &&
                            !StringUtils.isEmpty(image.getUrl())) {
                        result.put("icon1", image.getUrl());
                    }

                    // The ad's extra is nested under custom_event_extra inside the result.
                    notifyLoaded(result, baseNativeAd.getExtra());
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdFailed(CustomEventError error) {
                if (released) {
                    return;
                }

                // The AdSourceListener gets out-of-range codes remapped to 101, while the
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
            public void onAdProgress(long current, long total) {
                if (released) {
                    return;
                }
                dispatchProgress(current, total);
            }
        };

        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    // The SDK call runs on the main looper and is skipped if that thread is
                    // interrupted. A throwable becomes a 204 failure if no outcome was reported
                    // yet.
                    if (!Thread.currentThread().isInterrupted()) {
                        nativeAd.requestAd(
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
        if (nativeAd != null) {
            try {
                // Order: the SDK loader, then the loaded ad, then the base state. If any step
                // throws, the catch only logs, and the later steps are skipped.
                nativeAd.onDestroy();
                nativeAd = null;
                if (baseNativeAd != null) {
                    baseNativeAd.destroy();
                }
                baseNativeAd = null;
                super.release();
            } catch (Throwable e) {
                Logger.logException(e);
            }
        } else {
            // The 203 error is delivered only if no outcome had been reported before.
            reportReflectionError();
        }
    }
}
