package com.elderix.sdk.adbreak;

import com.elderix.sdk.model.AdModel;
import com.torrobex.sdk.CEAdBreak;

/**
 * Counts the ads served in one ad break and how many more to preload for it. The break is
 * finished once it has served getMaxAd() ads or getDuration() ms of ads; zero or less means no
 * such limit, and then one ad is kept ready.
 */
public final class AdEngine {
    private final int maxAd;
    private final long duration;
    public int count = 0;
    public long elapsedTime = 0L;
    public boolean finished = false;
    public int preloadDepth = 0;

    private AdEngine(CEAdBreak adBreak) {
        this.maxAd = adBreak.getMaxAd();
        this.duration = adBreak.getDuration();
    }

    /** Null without an ad break. */
    public static AdEngine create(CEAdBreak adBreak) {
        return adBreak != null ? new AdEngine(adBreak) : null;
    }

    /** The depth is what the break still takes, less the ads already cached or on the way. */
    public void update(int cachedCount, int pendingCount) {
        int wanted = finished ? 0 : (maxAd > 0 ? maxAd - count : 1);
        preloadDepth = Math.max(0, wanted - cachedCount - pendingCount);
    }

    public void onAdServed(AdModel ad) {
        count++;
        elapsedTime += ad.getDuration();
        finished = (maxAd > 0 && count >= maxAd) || (duration > 0 && elapsedTime >= duration);
    }

    @Override
    public String toString() {
        return "AdEngine count[" + count + "/" + maxAd + "] elapsed[" + elapsedTime + "/" + duration
                + "] depth[" + preloadDepth + "] finished[" + finished + "]";
    }
}
