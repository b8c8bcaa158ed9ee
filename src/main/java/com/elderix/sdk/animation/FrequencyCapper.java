/*
 * Decides whether an ad unit is still inside its frequency-cap window, and records when ads were
 * shown. isCapped finds the unit's group from the session's placement info and takes the cap
 * length from the SDK's app config. It then compares that length with the last show time for the
 * unit or, if the unit has none, for its group. Show times are cached in a per-instance map that
 * is filled lazily from the session's stored times, and recordShown writes each new time to both.
 */
package com.elderix.sdk.animation;

import android.content.Context;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public final class FrequencyCapper {
	public Context context = null;
	public CoreSession trackerConfig = null;

	private Map<String, Long> lastShown = new HashMap<String, Long>();

	public FrequencyCapper(Context context, CoreSession trackerConfig) {
		this.context = context;
		this.trackerConfig = trackerConfig;
	}

	/**
	 * Reads a show time, filling the cache from the session on first access. An unknown key caches
	 * 0, so later changes to the session's times for that key are not seen here.
	 */
	private synchronized long getLastShown(String key) {
		if (!lastShown.containsKey(key)) {
			long shown = 0;
			if (trackerConfig != null && trackerConfig.lastShownTimes.containsKey(key)) {
				shown = trackerConfig.lastShownTimes.get(key);
			}

			lastShown.put(key, shown);
			return shown;
		} else {
			return lastShown.get(key);
		}
	}

	private boolean hasAdInfo(String adunit) {
		if (StringUtils.isEmpty(adunit)) {
			return false;
		}

		final PlacementInfo adInfo = getAdInfo(adunit);

		return !(adInfo == null || adInfo.groupName == null);
	}

	public final boolean isCapped(String adunit) {
		if (trackerConfig.frequencyCapDisabled) {
			return false;
		}

		if (!hasAdInfo(adunit)) {
			return false;
		}

		PlacementInfo adInfo = getAdInfo(adunit);
		String group = adInfo != null ? adInfo.groupName : null;

		long cappedDuration = getCapDuration(group, adunit);
		if (cappedDuration == 0) {
			return false;
		}

		// Falls back to the group-wide timestamp when the ad unit has none
		long lastShown = getLastShown(makeKey(group, adunit));
		if (lastShown <= 0) {
			lastShown = getLastShown(makeKey(group, null));
			if (lastShown <= 0) return false;
		}

		// Example: a 60000 ms cap and a show 30000 ms ago gives 30000 < 60000, so the unit is
		// capped. Because of abs, a show time in the future also counts as recent.
		return Math.abs(System.currentTimeMillis() - lastShown) < cappedDuration;
	}

	public final synchronized void recordShown(String key, long when) {
		lastShown.put(key, when);
		trackerConfig.setLastShown(key, when);
	}

	public final PlacementInfo getAdInfo(String adunit) {
		return trackerConfig.getPlacementInfo(adunit);
	}

	/**
	 * A per-unit impression delay wins, and only a zero delay falls back to the group's impression
	 * window. A result of 0 means no cap.
	 */
	private long getCapDuration(String group, String adunit) {
		if (trackerConfig == null) {
			return 0;
		}

		long duration = 0;

		AdSdk sdk = AdSdk.getInstance(context);
		AppConfig config = sdk.getConfig();

		if (config != null) {
			duration = config.getImpressionDelay(adunit);
			if (duration == 0) {
				duration = config.getImpressionWindow(group);
			}
		}

		return duration;
	}

	/**
	 * Builds cache keys: ("g", "u") gives "g-u", and ("g", null) gives just "g", the group-wide
	 * key.
	 */
	public static String makeKey(String adGroup, String adUnitId) {
		return adUnitId == null ? adGroup : (adGroup + "-" + adUnitId);
	}
}
