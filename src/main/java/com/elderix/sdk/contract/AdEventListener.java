/*
 * Declares callbacks for slot retries, timeouts, responses and response errors, a boolean query
 * per ad unit and slot, and a notice when a unit is filled.
 */
package com.elderix.sdk.contract;

import com.elderix.sdk.download.DownloadEntry;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdSlot;

public interface AdEventListener {

    void onSlotRetry(DownloadEntry slot, int min, long sec);

    void onSlotTimeout(DownloadEntry slot, long tick);

    void onResponseReceived(AdSlot slot);

    void onResponseError(AdSlot slot, String slotID);

    boolean shouldShowUnit(AdModel adUnit, DownloadEntry slot);

    void onUnitFilled(AdModel adUnit, boolean shouldShow, String adSlotID);
}
