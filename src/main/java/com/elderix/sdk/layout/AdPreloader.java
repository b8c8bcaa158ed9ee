/*
 * Keeps ads preloaded for one placement and serves them from that pool. startPreload runs
 * setupPreload, which checks the SDK config, hierarchy and placement and builds an AdEngine from a
 * CEAdBreak, then calls preload. preload reads the cached and pending counts from the ad server,
 * lets the engine compute a depth, and sends a preload request capped by maxPreload. While
 * autoRefresh holds, preload reposts itself on the main looper until preloadIntervalMs has passed
 * since the first repost. requestAd and requestAdAsync drop any pending repost and serve an ad,
 * running setup again when not ready, and cancel ends the instance for good.
 */
package com.elderix.sdk.layout;

import android.content.Context;
import android.os.Handler;

import com.elderix.sdk.adbreak.AdEngine;
import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.contract.AdLoadListener;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.controller.AdServer;
import com.elderix.sdk.controller.CacheKey2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.HierarchyConfig;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.CEAdBreak;
import com.torrobex.sdk.InternalRequestInfo;

public final class AdPreloader {
    private Context context = null;
    private Handler mainHandler = null;
    private AdSdk adManager = null;
    private AppConfig servingConfig = null;
    private HierarchyConfig hierarchy = null;
    private String placementName = null;
    private String placementGroupName = null;
    boolean debugEnabled = false;
    /**
     * True only after setupPreload has created an engine; any setup failure and cancel clear it.
     */
    public boolean ready = false;
    /**
     * Set only by cancel and never cleared, so after cancel preload does nothing and requestAd
     * reports code 7.
     */
    boolean canceled = false;
    /**
     * Tracks whether preloadTask is posted, so cancelPending removes callbacks only when one is
     * queued.
     */
    boolean preloadScheduled = false;
    /**
     * Cleared by resume and cancel; once false, preload stops reposting itself.
     */
    boolean autoRefresh = true;
    /**
     * Selects a 30-second rather than a 5-second repost delay.
     */
    private boolean preferLongDelay = false;
    /**
     * When true, setupPreload keeps the caller's CEAdBreak; otherwise it drops it and builds a
     * default break.
     */
    public boolean allowSkip = false;
    private long lastPreloadTime = 0;
    /**
     * Elapsed time of the first scheduled repost, or zero until then; it anchors the
     * preloadIntervalMs window.
     */
    private long firstPreloadTime = 0;
    /**
     * Repost window measured from firstPreloadTime, 60 seconds by default; any non-negative
     * interval passed to setup replaces it.
     */
    private long preloadIntervalMs = 60000;
    /**
     * Upper bound on preload depth, taken from the placement group's prefetch config.
     */
    private int maxPreload = 1;
    public CEAdBreak adBreak = null;
    public AdEngine engine = null;
    private InternalRequestInfo requestInfo = null;

    /**
     * Runs on the main looper under the instance lock and clears the scheduled flag before
     * preload, so preload can set it again when it reposts.
     */
    private Runnable preloadTask = new Runnable() {
        @Override
        public final void run() {
            try {
                synchronized (AdPreloader.this) {
                    if (debugEnabled)
                        Logger.info("preloader [" + preloadScheduled + "][" + autoRefresh + "]");
                    preloadScheduled = false;
                    preload();
                }
            } catch (Exception e) {
                // Exceptions are logged so they never reach the main looper.
                Logger.error(e);
            }
        }
    };

    public AdPreloader(Context ctx, boolean flag) {
        context = ctx;
        debugEnabled = flag;
        adManager = AdSdk.getInstance(context);
        // Bound to the context's main looper, so scheduled preloads run on the main thread.
        mainHandler = new Handler(context.getMainLooper());
    }

    public final synchronized boolean isReady() {
        // Short-circuiting leaves engine unread unless ready is true, and setupPreload sets ready
        // only when engine is non-null.
        boolean flag = ready && !canceled && !engine.finished;
        boolean flag1 = !flag;
        if (debugEnabled && flag1)
            Logger.debug(String.valueOf(engine), new Object[0]);
        return flag;
    }

    public final synchronized void startPreload(String placement, CEAdBreak ceAdBreak, long intervalMs, InternalRequestInfo requestInfo) {
        // Stored before setup so that setupPreload can write the placement group into it; preload
        // runs only when setup returns 0.
        this.requestInfo = requestInfo;
        if (setupPreload(placement, ceAdBreak, intervalMs) == 0) {
            preload();
        }
    }

    /**
     * Returns 0 on success or an error code: 6 for a null or unknown placement, 7 when canceled,
     * 12 for a missing config or prefetch config, 11 when serving is off, 5 with no hierarchy, and
     * 15 if engine creation fails. Checks run in that order, so a canceled preloader with a null
     * placement reports 6, not 7.
     */
    private int setupPreload(String placement, CEAdBreak ceAdBreak, long intervalMs) {
        if (debugEnabled)
            Logger.debug("setup", new Object[0]);
        int errorCode = 0;
        if (placement == null) {
            ready = false;
            if (debugEnabled)
                Logger.info("placement is null");
            return 6;
        }
        placementName = placement;

        // adBreak is replaced before the canceled check, so even a failed setup changes it.
        if (allowSkip) {
            adBreak = ceAdBreak;
        } else {
            adBreak = null;
        }

        if (canceled) {
            if (debugEnabled)
                Logger.info("is canceled");
            return 7;
        }

        servingConfig = adManager.getConfig();
        // hierarchy keeps its earlier value when sdkConfig is null.
        if (adManager.sdkConfig != null) {
            hierarchy = adManager.sdkConfig.hierarchy;
        }

        if (servingConfig == null || servingConfig.prefetchConfig == null) {
            ready = false;
            if (debugEnabled)
                Logger.info("config not ready");

            return 12;
        }

        if (!servingConfig.isAdServingEnabled()) {
            ready = false;
            if (debugEnabled)
                Logger.info("ad not serving");
            return 11;
        }

        if (hierarchy == null) {
            ready = false;
            if (debugEnabled)
                Logger.info("hierarchy not ready");
            return 5;
        }

        PlacementInfo placementInfo = adManager.getPlacementInfo(placementName);
        if (placementInfo == null) {
            if (debugEnabled)
                Logger.info("invalid placement");
            ready = false;
            return 6;
        }

        placementGroupName = placementInfo.groupName;
        if (requestInfo != null) {
            requestInfo.setPlacementGroupName(placementGroupName);
        }

        maxPreload = servingConfig.prefetchConfig.forGroup(placementInfo.groupName).maxPreload;
        if (debugEnabled)
            Logger.debug("max preload [" + maxPreload + "]", new Object[0]);

        if (adBreak == null) {
            adBreak = new CEAdBreak();
            adBreak.setType(1);
            adBreak.setDefaultNonSkippableTime(-1);
        }

        // A negative interval keeps the current value, which lets the request methods pass
        // preloadIntervalMs back in unchanged.
        if (intervalMs >= 0) {
            preloadIntervalMs = intervalMs;
        }

        // Each successful setup creates a new engine, which replaces the previous engine and its
        // state.
        engine = AdEngine.create(adBreak);
        ready = engine != null;
        if (ready) {
            if (debugEnabled) {
                Logger.debug("create [" + engine.toString() + "]", new Object[0]);
            }
        } else {
            errorCode = 15;
        }
        return errorCode;
    }

    /**
     * Does nothing unless ready, not canceled, requestInfo set and the engine unfinished. Calls
     * under 1000 ms apart by the SDK's elapsed time are dropped: with the last preload at 5000 and
     * now at 5800, it returns. It is not synchronized itself, and every caller shown holds the
     * instance lock.
     */
    final void preload() {
        if (ready && !canceled && requestInfo != null) {
            if (engine.finished) {
                return;
            }
            long time = adManager.getElapsedTime();
            if (time - lastPreloadTime < 1000) {
                return;
            }

            lastPreloadTime = time;
            CacheKey2 key2 = adManager.adManager.checkRequest(requestInfo);
            // The engine derives preloadDepth from the cached and pending counts, and a depth of
            // zero means nothing more is requested.
            engine.update(key2.cachedCount, key2.pendingCount);
            if (debugEnabled)
                Logger.debug(engine.toString(), new Object[0]);

            if (engine.preloadDepth == 0) {
                return;
            }

            // For example, an engine depth of 3 with maxPreload 1 requests one ad.
            int depth = Math.min(engine.preloadDepth, maxPreload);
            if (debugEnabled) {
                Logger.debug("finalDep[" + depth + "]", new Object[0]);
            }

            requestInfo.setPreloadCount(depth);
            InternalRequestInfo reqArr[] = new InternalRequestInfo[]{requestInfo};
            adManager.sendPreload(reqArr, 1);

            // Reposting continues while within preloadIntervalMs of the first repost. With the
            // first at 10000 and the default 60000, a run at 70000 still reposts but one at 70001
            // does not.
            if (firstPreloadTime == 0 || time - firstPreloadTime <= preloadIntervalMs) {
                if (autoRefresh) {
                    preloadScheduled = true;
                    long delay = preferLongDelay ? 30000 : 5000;
                    mainHandler.postDelayed(preloadTask, delay);
                    // The window starts only when a repost is actually scheduled, so preloads made
                    // with autoRefresh off never start it.
                    if (firstPreloadTime == 0) {
                        firstPreloadTime = time;
                    }
                }
            }
        }
    }

    /**
     * Turns auto-refresh off, drops any pending repost and preloads once right away, subject to
     * the 1-second throttle.
     */
    public final synchronized void resume() {
        autoRefresh = false;
        cancelPending();
        preload();
    }

    final void cancelPending() {
        if (preloadScheduled) {
            mainHandler.removeCallbacks(preloadTask);
            preloadScheduled = false;
        }
    }

    /**
     * Synchronous serve that cancels any pending repost first. When canceled it reports 7.
     * Otherwise, if not ready, it reruns setup with the stored placementName and break and reports
     * setup's error code. The placement argument goes only to the server, and provider.code is
     * written here only on failure.
     */
    public final synchronized AdModel requestAd(
            String placement,
            int types,
            AdServer.RequestStatus provider,
            InternalRequestInfo pendingRequest) {

        AdModel adUnit = null;
        cancelPending();
        if (canceled) {
            provider.code = 7;
        } else if (!ready) {
            int errCode = setupPreload(placementName, adBreak, preloadIntervalMs);
            if (errCode != 0) {
                provider.code = errCode;
            }
        }

        // ready may have just become true through the setup above.
        if (ready) {
            adUnit = adManager.adManager.requestAdSync(placement, placementName, types, provider, pendingRequest);
            if (adUnit != null) {
                engine.onAdServed(adUnit);
            }
        }

        if (debugEnabled)
            Logger.info(new StringBuilder()
                    .append("request isValid[")
                    .append(ready)
                    .append("]")
                    .append("isCancel[")
                    .append(canceled)
                    .append("]success[")
                    .append(adUnit != null)
                    .append("]")
                    .toString());
        return adUnit;
    }

    /**
     * Unlike requestAd it does not check canceled up front. After cancel, setup fails because
     * placementName is null, so the listener receives 6. The pending repost is dropped on setup
     * failure or when the server replies.
     */
    public final synchronized void requestAdAsync(
            String placement,
            long timeout,
            int types,
            final AdLoadListener listener,
            InternalRequestInfo pendingRequest) {

        if (!ready) {
            int errCode = setupPreload(placementName, adBreak, preloadIntervalMs);
            if (errCode != 0) {
                cancelPending();
                listener.onAdFailed(errCode);
                return;
            }
        }
        adManager.adManager.requestAdWithCallback(
                placement,
                placementName,
                types,
                new AdServer.ServeListener() {
                    @Override
                    public final void onReady(AdModel adUnit) {
                        cancelPending();
                        // Rechecked at reply time, so a cancel between request and reply
                        // suppresses the listener.
                        if (!canceled) {
                            engine.onAdServed(adUnit);
                            listener.onAdLoaded(adUnit);
                        }
                    }

                    @Override
                    public final void onError(int errorCode) {
                        cancelPending();
                        if (!canceled) {
                            listener.onAdFailed(errorCode);
                        }
                    }
                },
                timeout,
                pendingRequest);
    }

    /**
     * Terminal, since nothing resets canceled. It clears context, placement and break but leaves
     * engine and requestInfo as they are.
     */
    public final synchronized void cancel() {
        canceled = true;
        autoRefresh = false;
        cancelPending();
        ready = false;
        context = null;
        placementName = null;
        adBreak = null;
    }
}
