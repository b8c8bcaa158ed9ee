/*
 * Handles the fill of an ad unit. The first time a campaign is filled, it builds an event JSON
 * with the campaign's file size, marks the matching repository model and its stored status READY,
 * and then announces it through the preview event, the profile listener and an AD_FETCH event. A
 * campaign is handled only once until EventDispatcher2.clearProfileState removes it from
 * profileReady. A profile that fails a check is marked invalid and produces no events.
 */
package com.elderix.sdk.controller;

import android.os.Bundle;

import com.elderix.sdk.contract.UnitFillListener;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.repository.AdRepository;
import com.elderix.sdk.repository.db.AdDatabase;
import com.elderix.sdk.tracking.EventBundleFactory;
import com.elderix.sdk.tracking.EventField;
import com.elderix.sdk.util.AdUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class ProfileReadyCallback implements UnitFillListener {
    final EventDispatcher2 eventDispatcher;

    ProfileReadyCallback(EventDispatcher2 dispatcher) {
        this.eventDispatcher = dispatcher;
    }

    @Override
    public final void onUnitFilled(AdModel profile, boolean reused, String source) {
        EventDispatcher2 dispatcher = this.eventDispatcher;
        // Each campaign is reported as ready only once
        if (!dispatcher.profileReady.containsKey(profile.campaignId)) {
            // The flag is set before any check, so a profile invalidated below is also not
            // processed again until it is cleared.
            dispatcher.profileReady.put(profile.campaignId, Boolean.valueOf(true));
            JSONObject props = null;
            boolean found = false;
            long assetSize = 0L;
            long size;
            // On this path only assets whose download state is STATE_DOWNLOADED add to the size.
            // For example, downloaded assets of size 300 and 200 plus one not yet downloaded give
            // 500. No REUSE field is added here.
            if (profile.getUnitId() == -1) {
                if (profile.valid) {
                    for (Map.Entry<String, AdAsset> entry : profile.getAssets().entrySet()) {
                        if (AdUtils.getDownloadState(dispatcher.context, entry.getValue()) == AdUtils.STATE_DOWNLOADED) {
                            assetSize += AdUtils.getAssetSize(entry.getValue());
                        }
                    }
                }
                props = EventBundleFactory.buildAdJson(profile);
                EventBundleFactory.put(props, EventField.TOTAL_FILE_SIZE, assetSize);
                EventBundleFactory.put(props, EventField.CAMPAIGN_ID, profile.campaignId);
                if (profile.adListRef != null) {
                    EventBundleFactory.put(props, EventField.AD_LIST_REF, profile.adListRef);
                }
                size = assetSize;
            } else {
                size = profile.getTotalFileSize(dispatcher.context);
                // With no positive file size the profile survives only if it has a customEventKey;
                // otherwise it is invalidated and props stays null.
                if (size > 0L) {
                    props = EventBundleFactory.buildAdJson(profile);
                    EventBundleFactory.put(props, EventField.REUSE, reused ? 1L : 0L);
                    EventBundleFactory.put(props, EventField.TOTAL_FILE_SIZE, size);
                    EventBundleFactory.put(props, EventField.CAMPAIGN_ID, profile.campaignId);
                } else if (profile.customEventKey == null) {
                    profile.valid = false;
                } else {
                    props = EventBundleFactory.buildAdJson(profile);
                    EventBundleFactory.put(props, EventField.REUSE, reused ? 1L : 0L);
                    EventBundleFactory.put(props, EventField.TOTAL_FILE_SIZE, size);
                    EventBundleFactory.put(props, EventField.CAMPAIGN_ID, profile.campaignId);
                }
            }
            // Every path that leaves valid true has built props, so props is non-null when
            // AD_FETCH is dispatched below.
            if (profile.valid) {
                AdRepository repository = dispatcher.adProfileCache;
                AdModel adp = null;
                // Takes the first repository model with the same campaign id. If none exists, the
                // fill is dropped as invalid.
                if (repository.adList != null && repository.adList.size() > 0) {
                    Iterator<AdModel> iterator = repository.adList.iterator();
                    while (iterator.hasNext()) {
                        AdModel candidate = iterator.next();
                        if (candidate.campaignId.equals(profile.campaignId)) {
                            adp = candidate;
                            break;
                        }
                    }
                }
                if (adp == null) {
                    profile.valid = false;
                } else {
                    adp.setState(AdModel.AdState.READY);
                    profile.setState(AdModel.AdState.READY);
                    profile.snapshot = adp.copySnapshot();
                    String campaignId = profile.campaignId;
                    int state = AdModel.AdState.READY.ordinal();
                    // The stored status record is updated only if one exists for the campaign, and
                    // reuseCount becomes 1 or 0 from the reused flag.
                    AdDatabase.CachedAd record = repository.campaignStatus.get(campaignId);
                    if (record != null) {
                        record.state = state;
                        record.reuseCount = reused ? 1 : 0;
                        record.totalFileSize = size;
                        repository.saveStatus(campaignId, record);
                    }
                    found = true;
                }

                if (found) {
                    CoreSession session = dispatcher.adConfig;
                    EventDispatcher eventBus = dispatcher.eventBus;
                    // The preview event is sent only when preview is enabled on the session.
                    if (session != null && eventBus != null && profile != null && session.previewEnabled) {
                        Bundle previewBundle = new Bundle();
                        previewBundle.putInt("type", EventDispatcher.EventType.TASK_DOWNLOAD_PREVIEW_OK.ordinal());
                        previewBundle.putString("ADPROFILE", profile.toString());
                        eventBus.dispatch(previewBundle);
                    }
                    if (dispatcher.profileListener != null) {
                        dispatcher.profileListener.onProfileEvent(profile, EventDispatcher2.EventType.PROFILE_READY, source);
                    }
                    // AD_FETCH carries the unit id and the JSON built above as a string.
                    Bundle evtBundle = new Bundle();
                    evtBundle.putInt("type", EventDispatcher.EventType.AD_FETCH.ordinal());
                    evtBundle.putInt("unit_id", profile.getUnitId());
                    evtBundle.putString("props", props.toString());
                    dispatcher.eventBus.dispatch(evtBundle);
                }
            }
        }
    }
}
