/*
 * Wraps a rewarded-video custom event and connects it to the base adapter's loading and event
 * handling. The constructor creates the custom event by reflection from the SDK package and the
 * request's unit name. load builds a listener that forwards each callback to the matching notify
 * or dispatch method, then asks the custom event for an ad on the main thread. Every callback is
 * dropped once the adapter is released. showRewarded and destroy act on the same instance; destroy
 * clears it, so later load, show or destroy calls report a reflection error.
 */
package com.elderix.sdk.customevent;

import android.view.View;

import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.CECustomEventRewardedVideo;
import com.torrobex.sdk.CECustomEventRewardedVideoListener;
import com.torrobex.sdk.CustomEventError;

import org.json.JSONObject;

public final class RewardedVideoAdapter extends CustomEventAdapter {
    public CECustomEventRewardedVideo rewardedVideo = null;

    public RewardedVideoAdapter(final AdRequest request) {
        super(request);

        // createInstance returns null when sdkPackage or the unit name is null, the class is
        // missing or is not a CECustomEventRewardedVideo, or it has no public no-argument
        // constructor; load, showRewarded and destroy each check for that null before using the
        // field.
        this.rewardedVideo = (CECustomEventRewardedVideo)InstanceFactory.createInstance(CECustomEventRewardedVideo.class, sdkPackage, request.unitName);
    }

    @Override
    public final View getView() {
        // The adapter supplies no view to place; the ad is presented through showRewarded instead.
        return null;
    }

    @Override
    public final void load() {
        if (rewardedVideo == null) {
            reportReflectionError();
            return;
        }

        CECustomEventRewardedVideoListener customRewardedVideoListener = new CECustomEventRewardedVideoListener() {
            @Override
            public final void onAdLoaded(JSONObject ad) {
                // Each callback returns early once the adapter is released, so events that arrive
                // after destroy never reach the base adapter's notify or dispatch methods.
                if (released) return;

                // The first argument is an empty JSONObject; the ad payload from the custom event
                // is passed second.
                RewardedVideoAdapter.this.notifyLoaded(new JSONObject(), ad);
            }

            @Override
            public final void onAdShown() {
                if (released) return;

                dispatchShown();
            }

            @Override
            public final void onAdDismissed() {
                if (released) return;

                dispatchDismissed();
            }

            @Override
            public final void onAdRewarded(String name, String id, int count) {
                if (released) return;

                // A reward is forwarded only by posting a DismissTask for this adapter to the main
                // handler; the reward name, id and count are not passed on.
                mainHandler.post(new DismissTask(RewardedVideoAdapter.this));
            }

            @Override
            public final void onAdFailed(CustomEventError error) {
                if (released) return;

                // The failure is recorded through notifyFailed, with false as its flag, before
                // listeners receive dispatchFailed.
                notifyFailed(error, false);
                dispatchFailed(error);
            }

            @Override
            public final void onAdClicked() {
                if (released) return;

                dispatchClicked();
            }

            @Override
            public final void onAdImpression() {
                if (released) return;

                dispatchImpression();
            }

            @Override
            public final void onAdMute() {
                if (released) return;

                dispatchMute();
            }

            @Override
            public final void onAdUnmute() {
                if (released) return;

                dispatchUnmute();
            }

            @Override
            public final void onAdStart() {
                if (released) return;

                dispatchStart();
            }

            @Override
            public final void onAdEnd() {
                if (released) return;

                dispatchEnd();
            }

            @Override
            public final void onAdProgress(long current, long duration) {
                if (released) return;

                dispatchProgress(current, duration);
            }
        };

        final CECustomEventRewardedVideoListener listener = customRewardedVideoListener;
        // requestAd runs through runOnMain. If the current thread is interrupted, the request is
        // skipped. Any Throwable from the request reports an API error and is logged rather than
        // propagated.
        runOnMain(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (!Thread.currentThread().isInterrupted()) {
                        rewardedVideo.requestAd(context, listener, serverParams, localParams);
                    }
                } catch (final Throwable ex) {
                    reportApiError();
                    Logger.log(ex);
                }
            }
        });
    }

    /** Shows the loaded ad; without an instance it reports a reflection error, as destroy does. */
    public final void showRewarded() {
        if (rewardedVideo == null) {
            reportReflectionError();
            return;
        }
        rewardedVideo.show();
    }

    @Override
    public final void destroy() {
        if (rewardedVideo == null) {
            reportReflectionError();
            return;
        }

        try {
            // The custom event is destroyed before the field is cleared and the adapter released.
            // If onDestroy throws, the exception is only logged, the field keeps its instance, and
            // release is not reached.
            rewardedVideo.onDestroy();

            rewardedVideo = null;

            super.release();
        } catch (final Throwable ex) {
            Logger.log(ex);
        }
    }
}
