/*
 * Turns the SDK's remote JSON configuration into typed settings and answers lookups against them.
 * fromJson starts from a fresh instance whose field initializers act as defaults. It overwrites
 * each group only when that group's section object is present, so an absent section leaves the
 * whole group at its defaults. A malformed entry under device_level_config.levels aborts the parse
 * and yields null, while a bad blocked_formats entry is just skipped. The query methods afterwards
 * only read this state; those touching ad serving delegate to the parsed AdBreakResolver and fall
 * back to fixed numbers when it is null.
 */
package com.elderix.sdk.config;

import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.model.format.AdFormat;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppConfig {

	/**
	 * The exact object handed to fromJson, kept by reference, so later changes to that object show
	 * through here.
	 */
	public JSONObject rawJson = null;

	public long updatedTime = 0;

	public long checkInterval = 60 * 60 * 1000;

	public String previewEndpoint = null;

	private String debugServer = null;

	public double errorReportRatio = 0.5;
	public boolean allowTrafficTracking = false;

	/**
	 * Filled by fromJson from blocked_formats; being a set, repeated names in the array collapse
	 * to one entry.
	 */
	private Set<AdFormat> blockedFormats = new HashSet<AdFormat>();

	/**
	 * One DPI band: getDeviceLevel treats minDpi as inclusive and maxDpi as exclusive, so a band
	 * 160..240 covers 160 through 239.
	 */
	static final class LevelRange {
		public int level;
		public int minDpi;
		public int maxDpi;

		public LevelRange(int level, int minDpi, int maxDpi) {
			this.level = level;
			this.minDpi = minDpi;
			this.maxDpi = maxDpi;
		}
	}

	/**
	 * Kept in the order of the levels array, which matters because getDeviceLevel returns the
	 * first band that matches when bands overlap.
	 */
	private List<LevelRange> deviceLevels = new LinkedList<LevelRange>();

	public int tabletLevel = 3;

	public String assetUrl = null;

	public long assetUpdatedTime = 0;

	public String placementHierarchyUrl = null;

	public long placementHierarchyUpdatedTime = 0;

	public String trackingEndpoint = null;

	public long flushInterval = 60 * 1000;

	public long trackingGuardTime = 15 * 1000;

	public long effectiveViewTime = 3000;

	public int thirdPartyTrackingRetryCount = 1;

	public int thirdPartyTrackingTimeout = 3 * 1000;

	private long videoViewFlushTime = 3 * 60 * 1000;

	public long sessionFlushTime = 1 * 60 * 1000;

	public String geographicEndpoint = null;

	public long geographicCheckInterval = 60 * 60 * 1000;

	/**
	 * 300 * 1024 * 1024 is 314,572,800 and maxStorageUsage below is 52,428,800; both products fit
	 * in int before widening to long.
	 */
	public long preservedSpaceBytes = 300 * 1024 * 1024;

	public long maxStorageUsage = 50 * 1024 * 1024;

	public long minimumTtl = 360 * 60 * 1000;

	public String tagSettingUrl = null;

	public long tagSettingUpdatedTime = 0;

	public AdBreakResolver adServingConfig = null;

	public UnitCache prefetchConfig = null;

	public String dmpEndpoint = null;

	public long dmpCheckInterval = 10 * 60 * 1000;

	public String adSourceBaseUrl = null;

	public long adSourceCheckInterval = 60 * 1000;

	/**
	 * 72 * 60 * 60 * 1000 is 259,200,000, below the int limit of 2,147,483,647, so the int
	 * multiplication does not overflow.
	 */
	public long unitStatDuration = 72 * 60 * 60 * 1000;

	public long creativeCacheTime = 180 * 60 * 1000;

	private boolean repeatVastTracking = false;

	public double minimumFillRate = 0.01;

	public double fillRateOffset = 1.0;

	public double globalFillRateWeight = 0;

	public double targetFillRate = 1;

	public long scriptHoldTime = 30 * 1000;

	private String vpaidPlayerUrl = null;

	public String adMarkerUrl = null;

	public boolean inAppMarker = false;

	public int imageMinPercentage = 50;

	public int videoMinPercentage = 50;

	public long imageMinDuration = 1 * 1000;

	public long videoMinDuration = 2 * 1000;

	public boolean viewabilityEnabled = true;

	public boolean moatEnabled = true;

	public boolean iasEnabled = true;

	public boolean gdprEnabled = true;

	/**
	 * Requires a non-null json, since the first reads dereference it directly. Sections are read
	 * with optJSONObject, which yields null for a missing key or a non-object value, so a wrongly
	 * typed section is treated like an absent one.
	 */
	public static AppConfig fromJson(JSONObject json) {
		AppConfig app = new AppConfig();
		app.rawJson = json;

		app.updatedTime = json.optLong("updated_time", 0);
		app.checkInterval = json.optLong("check_interval", 60 * 60 * 1000);

		JSONObject adServingConfig = json.optJSONObject("ad_serving_config");
		// Called even when the section is absent, so whatever AdBreakResolver.fromJson returns for
		// null lands in adServingConfig; every helper below that reads it checks for null first.
		app.adServingConfig = AdBreakResolver.fromJson(adServingConfig);

		JSONObject prefetchConfig = json.optJSONObject("prefetch_config");
		app.prefetchConfig = UnitCache.fromJson(prefetchConfig);

		JSONObject assetConfig = json.optJSONObject("asset_config");
		if (assetConfig != null) {
			app.assetUrl = assetConfig.optString("url", null);
			app.assetUpdatedTime = assetConfig.optLong("updated_time", 0);
		}

		JSONObject placementConfig = json.optJSONObject("placement_hierarchy");
		if (placementConfig != null) {
			app.placementHierarchyUrl = placementConfig.optString("url", null);
			app.placementHierarchyUpdatedTime = placementConfig.optLong("updated_time", 0);
		}

		JSONObject deviceLevelConfig = json.optJSONObject("device_level_config");
		if (deviceLevelConfig != null) {
			app.tabletLevel = deviceLevelConfig.optInt("tablet_level", 3);
			JSONArray levelsJson = deviceLevelConfig.optJSONArray("levels");
			if (levelsJson != null) {

				// Example: levels [{"level":2,"max_dpi":240},{"level":3,"min_dpi":240}] becomes
				// band 0..240 for level 2 and band 240..10000 for level 3.
				for (int i = 0 ; i < levelsJson.length() ; i++) {
					// getInt throws when "level" is missing or not convertible to int, and a
					// non-object entry makes optJSONObject return null so the next call throws;
					// either way fromJson returns null and everything read so far is discarded.
					try {
						JSONObject levelJson = levelsJson.optJSONObject(i);
						LevelRange range = new LevelRange(
								levelJson.getInt("level"), // must key
								levelJson.optInt("min_dpi", 0),
								levelJson.optInt("max_dpi", 10000));
						app.deviceLevels.add(range);
					} catch (Exception e) {
						return null;
					}
				}
			}
		}

		JSONObject trackingConfig = json.optJSONObject("tracking_config");
		if (trackingConfig != null) {
			app.trackingEndpoint = trackingConfig.optString("endpoint", null);
			app.flushInterval = trackingConfig.optLong("flush_interval", 6 * 1000);
			app.trackingGuardTime = trackingConfig.optLong("tracking_guard_time", 1500);
			app.effectiveViewTime = trackingConfig.optLong("effective_view_time", 3 * 1000);
			app.thirdPartyTrackingRetryCount = trackingConfig.optInt("third_party_tracking_retry_count", 1);
			app.thirdPartyTrackingTimeout = trackingConfig.optInt("third_party_tracking_timeout", 3 * 1000);
			app.videoViewFlushTime = trackingConfig.optLong("video_view_flushtime", 3 * 60 * 1000);
			app.sessionFlushTime = trackingConfig.optLong("session_flush_time", 1 * 60 * 1000);
			app.errorReportRatio = trackingConfig.optDouble("error_report_ratio", 0.5);
			app.allowTrafficTracking = trackingConfig.optBoolean("allow_traffic_tracking", false);

			// Viewability settings are read only inside tracking_config; without that section they
			// keep their field defaults.
			JSONObject vConfig = trackingConfig.optJSONObject("viewability");
			if (vConfig != null) {
				app.viewabilityEnabled = vConfig.optBoolean("enable", true);

				JSONObject criteriaObj = vConfig.optJSONObject("criteria");
				if (criteriaObj != null) {
					JSONObject imageObj = criteriaObj.optJSONObject("image");
					if (imageObj != null) {
						app.imageMinPercentage = imageObj.optInt("min_percentage", 50);
						app.imageMinDuration = imageObj.optLong("min_duration", 1000);
					}

					JSONObject videoObj = criteriaObj.optJSONObject("video");
					if (videoObj != null) {
						app.videoMinPercentage = videoObj.optInt("min_percentage", 50);
						app.videoMinDuration = videoObj.optLong("min_duration", 2000);
					}
				}
			}
		}

		JSONObject geographicConfig = json.optJSONObject("geographic_config");
		if (geographicConfig != null) {
			app.geographicCheckInterval = geographicConfig.optLong("check_interval", 60 * 60 * 1000);
			app.geographicEndpoint = geographicConfig.optString("endpoint", null);
		}

		JSONArray blockedFormatsJson = json.optJSONArray("blocked_formats");
		if (blockedFormatsJson != null) {
			for (int i = 0 ; i < blockedFormatsJson.length() ; i++) {
				try {
					// Upper-casing with Locale.ROOT keeps matching independent of the device
					// locale, such as the Turkish dotted i. Any entry for which the conversion
					// throws, such as an unknown name, is dropped without affecting the rest.
					AdFormat adFormat = AdFormat.valueOf(blockedFormatsJson.optString(i).toUpperCase(Locale.ROOT));
					app.blockedFormats.add(AdFormat.parse(adFormat.toString()));
				} catch (Exception e) {}
			}
		}

		JSONObject debugConfig = json.optJSONObject("debug_config");
		if (debugConfig != null) {
			app.debugServer = debugConfig.optString("server", null);
		}

		JSONObject previewConfig = json.optJSONObject("ad_preview_config");
		if (previewConfig != null) {
			app.previewEndpoint = previewConfig.optString("endpoint", null);
		}

		JSONObject storageConfig = json.optJSONObject("storage_config");
		if (storageConfig != null) {
			app.preservedSpaceBytes = storageConfig.optLong("preserved_space_bytes", 300 * 1024 * 1024);
			app.maxStorageUsage = storageConfig.optLong("max_usage", 50 * 1024 * 1024);
			app.minimumTtl = storageConfig.optLong("minimum_ttl", 360 * 60 * 1000);
		}

		JSONObject tagSetting = json.optJSONObject("tag_setting");
		if (tagSetting != null) {
			// Without a fallback argument, org.json's optString returns an empty string rather
			// than null when "url" is absent; dmpEndpoint and adSourceBaseUrl below are read the
			// same way.
			app.tagSettingUrl = tagSetting.optString("url");
			app.tagSettingUpdatedTime = tagSetting.optLong("updated_time", 0);
		}

		JSONObject dmpConfig = json.optJSONObject("dmp_config");
		if (dmpConfig != null) {
			app.dmpEndpoint = dmpConfig.optString("endpoint");
			app.dmpCheckInterval = dmpConfig.optLong("check_interval", 600000);
		}

		JSONObject adSourceConfig = json.optJSONObject("ad_source_config");
		if (adSourceConfig != null) {
			app.adSourceBaseUrl = adSourceConfig.optString("base_url");
			app.adSourceCheckInterval = adSourceConfig.optLong("check_interval", 60 * 1000);
			app.unitStatDuration = adSourceConfig.optLong("unit_stat_duration", 72 * 60 * 60 * 1000);
			app.creativeCacheTime = adSourceConfig.optLong("creative_cache_time", 180 * 60 * 1000);
			app.repeatVastTracking = adSourceConfig.optBoolean("repeat_vast_tracking", false);
			app.minimumFillRate = adSourceConfig.optDouble("minimum_fill_rate", 0.01);
			app.fillRateOffset = adSourceConfig.optDouble("fill_rate_offset", 1.0);
			app.globalFillRateWeight = adSourceConfig.optDouble("global_fill_rate_weight", 0);
			app.targetFillRate = adSourceConfig.optDouble("target_fill_rate", 1);
			app.scriptHoldTime = adSourceConfig.optLong("script_hold_time", 30 * 1000);

			JSONObject vpaidObj = adSourceConfig.optJSONObject("vpaid");
			if (vpaidObj != null) {
				app.vpaidPlayerUrl = vpaidObj.optString("player_url", null);
			}
		}

		JSONObject adMarkerConfig = json.optJSONObject("ad_marker_config");
		if (adMarkerConfig != null) {
			app.inAppMarker = adMarkerConfig.optBoolean("inapp", false);
			app.adMarkerUrl = adMarkerConfig.optString("url", null);
		}

		JSONObject verificationObj = json.optJSONObject("verification");
		if (verificationObj != null) {
			app.moatEnabled = verificationObj.optBoolean("moat_enabled", true);
			app.iasEnabled = verificationObj.optBoolean("ias_enabled", true);
		}

		JSONObject complianceObj = json.optJSONObject("compliance");
		if (complianceObj != null) {
			JSONObject gdprObj = complianceObj.optJSONObject("gdpr");
			if (gdprObj != null) {
				app.gdprEnabled = gdprObj.optBoolean("enabled", true);
			}
		}

		return app;
	}

	/**
	 * Looks up unitId in unitsById first; only when that misses, or unitId is null, does it try
	 * unitsByPlacement keyed by config.unitId. Returns null when adServingConfig is null or both
	 * lookups miss.
	 */
	public final AdBreakResolver.ActionListener findUnitConfig(PlacementInfo config, String unitId) {
		if (adServingConfig == null) return null;

		AdBreakResolver.ActionListener listener = null;
		if (unitId != null) {
			listener = adServingConfig.unitsById.get(unitId);
		}

		if (listener == null && config != null) {
			if (config.unitId != null) {
				listener = adServingConfig.unitsByPlacement.get(config.unitId);
			}
		}

		return listener;
	}

	public final boolean isBlockedFormat(AdFormat adFormat) {
		return blockedFormats.contains(adFormat);
	}

	/**
	 * Scans the bands in list order and returns the level of the first with minDpi <= dpi <
	 * maxDpi; with no match, or no bands parsed, the result is 1. With the bands from the levels
	 * example, dpi 240 fails the first band (240 is not below 240) and returns 3.
	 */
	public final int getDeviceLevel(int dpi) {
		for (LevelRange range : deviceLevels) {
			if (range.minDpi <= dpi && dpi < range.maxDpi) {
				return range.level;
			}
		}
		return 1;
	}

	public final boolean isAdServingEnabled() {
		return adServingConfig != null ? adServingConfig.enabled : false;
	}

	/**
	 * 600000 is used only when no ad serving config was parsed; otherwise the resolver's
	 * defaultCheckInterval is returned unchanged.
	 */
	public final long getAdServingCheckInterval() {
		return adServingConfig == null ?
				600000L :
					adServingConfig.defaultCheckInterval;
	}

	/**
	 * Falls back to 15000 for every key when no ad serving config exists; otherwise the value
	 * comes from AdBreakResolver.getTimeout for that key.
	 */
	public final long getAdServingTimeout(String key) {
		return adServingConfig == null ?
				15000L :
					adServingConfig.getTimeout(key);
	}

	/**
	 * Returns 0 when there is no ad serving config or no window for this unit; containsKey is
	 * checked first so get(...).getValue() runs only for a key present in the map.
	 */
	public final long getImpressionWindow(String unitId) {
		long window = 0;
		if (adServingConfig != null && adServingConfig.impressionWindows.containsKey(unitId)) {
			window = adServingConfig.impressionWindows.get(unitId).getValue();
		}
		return window;
	}

	/**
	 * Same lookup as getImpressionWindow but against impressionDelays, again with 0 as the
	 * fallback.
	 */
	public final long getImpressionDelay(String unitId) {
		long delay = 0;
		if (adServingConfig != null && adServingConfig.impressionDelays.containsKey(unitId)) {
			delay = adServingConfig.impressionDelays.get(unitId).getValue();
		}
		return delay;
	}
}
