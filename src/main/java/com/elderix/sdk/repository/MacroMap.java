/*
 * Holds the placeholder names and string values used to fill templates, backed by a synchronized
 * `HashMap`. The constructor stores device, app, locale, screen and session values once.
 * `resolveMacro` looks in three places in order: names computed at call time, the session's
 * `UserDataStore`, then the stored entries, and returns "" on a miss. `hasMacro` checks the same
 * three sources. All writes pass through `putValue`, which turns null into "", and the overridden
 * `put` and `remove` route through the synchronized helpers. `setUserAgent` adds the UA entries
 * later.
 */
package com.elderix.sdk.repository;

import android.content.Context;
import android.os.SystemClock;

import com.elderix.sdk.config.Environment2;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.layout.UserDataStore;
import com.elderix.sdk.util.AppInfo;
import com.elderix.sdk.util.FileCache;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.SdkEnvironment;
import com.elderix.sdk.util.StringUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

public final class MacroMap extends HashMap {
	// Macros whose values are computed at lookup time
	private static final Set<String> DYNAMIC_MACROS = new HashSet<String>(
			Arrays.asList("CACHEBUSTER", "CACHEBUSTING", "NOW", "TIMESTAMP", "ELAPSED_TIME", "UNIX_TIME"));

	private UserDataStore fallbackProvider = null;
	private FileCache clock;
	
	public MacroMap(CoreSession session) {
		this.clock = session.clock;
		Context context = session.appContext;
		this.fallbackProvider = session.userDataStore;
		
		// These values are captured once. Later changes to the session or the device are not seen
		// unless `putValue` is called again.
		putValue("CRYSTAL_ID", AppInfo.getCrystalId(context));
		putValue("DEVICE_ID", session.deviceId);
		putValue("SDK_VERSION", String.valueOf(Environment2.versionCode));
		putValue("TEST_MODE", session.isTestMode() ? "Y" : "N");
		putValue("APP_VERSION", AppInfo.getAppVersion(context));
		putValue("OS_TYPE", "0");
		putValue("OS_VERSION", AppInfo.getOsVersion());
		putValue("DEVICE_MODEL", AppInfo.getDeviceModel().trim().toLowerCase());
		putValue("MANUFACTURER", AppInfo.getManufacturer().trim().toLowerCase());
		try {
			// If encoding throws, the error is logged and the key is left unset, so `resolveMacro`
			// returns "" for it.
			putValue("DEVICE_MODEL_ENC", URLEncoder.encode(AppInfo.getDeviceModel().trim().toLowerCase(), "UTF-8"));
		} catch(Exception ex) {
			Logger.logError(ex);
		}
		try {
			putValue("MANUFACTURER_ENC", URLEncoder.encode(AppInfo.getManufacturer().trim().toLowerCase(), "UTF-8"));
		} catch(Exception ex) {
			Logger.logError(ex);
		}
		putValue("SCREEN_WIDTH", String.valueOf(SdkEnvironment.getScreenWidth()));
		putValue("SCREEN_HEIGHT", String.valueOf(SdkEnvironment.getScreenHeight()));
		String doNotTrack = session.isDoNotTrack() ? "1" : "0";
		putValue("DNT", doNotTrack);
		putValue("DNT_ON", doNotTrack);
		putValue("DEVICE_TYPE", String.valueOf(SdkEnvironment.isTablet() ? 2 : 1));
		putValue("MOBILE_CODE", AppInfo.getMobileCode(context));
		putValue("LANGUAGE2", Locale.getDefault().getLanguage().trim().toLowerCase());
		try {
			// `getISO3Language` throws `MissingResourceException` when the locale has no
			// three-letter code. The same holds for `getISO3Country` below; both then store "".
			putValue("LANGUAGE3", Locale.getDefault().getISO3Language().trim().toLowerCase());
		} catch(MissingResourceException ex) {
			putValue("LANGUAGE3", "");
		}
		putValue("COUNTRY2", Locale.getDefault().getCountry().trim().toLowerCase());
		try {
			putValue("COUNTRY3", Locale.getDefault().getISO3Country().trim().toLowerCase());
		} catch(MissingResourceException ex) {
			putValue("COUNTRY3", "");
		}
		putValue("CONNECTION_TYPE", "0");
		// Both GEO keys are stored only when a group id exists. Otherwise `hasMacro` is false for
		// them unless the `UserDataStore` supplies them.
		if(session.getGeoGroupId() != null) {
			putValue("GEO_GROUP_ID", session.getGeoGroupId());
			putValue("GEO_ID", String.valueOf(session.getGeoId()));
		}
		putValue("SUPPORT_NATIVE_VAST", "Y");
		putValue("UNIT_SUPPORT_LEVEL", "1");
		putValue("SUPPORT_SPLASH_VAST", "Y");
		putValue("SUPPORT_SPLASH2_VAST", "Y");
		putValue("SUPPORT_DECISION_TIME", "Y");
		putValue("VIDEO_COMPATIBILITY", SdkEnvironment.getVideoCompatibility());
		putValue("UG", session.userGroup);
		putValue("VPAID_SCRIPT_VERSION", AppInfo.getVpaidScriptVersion());
	}
	
	/**
	 * "UA" is stored before encoding. If encoding throws, "UA" stays set while "UA_ENC" is left
	 * unchanged.
	 */
	public void setUserAgent(String userAgent) {
		try {
			putValue("UA", userAgent);
			putValue("UA_ENC", URLEncoder.encode(userAgent, "utf-8"));
		} catch(Exception ex) {
			Logger.logError(ex);
		}
	}
	
	@Override
	public Object put(Object key, Object value) {
		return this.putValue((String) key, (String) value);
	}
	
	@Override
	public Object remove(Object key) {
		return this.removeValue(key);
	}
	
	public boolean hasMacro(String key) {
		synchronized(this) {
			// True when any source can answer, matching the order `resolveMacro` uses.
			return DYNAMIC_MACROS.contains(key) || this.fallbackProvider.hasParam(key) || this.containsKey(key);
		}
	}
	
	/**
	 * For example, "NOW" and "CACHEBUSTER" both give `clock.now()` as a decimal string, and
	 * "CACHEBUSTING" gives an 8-character string from `StringUtils.randomString`. "ELAPSED_TIME"
	 * gives milliseconds since boot, and "UNIX_TIME" gives wall-clock milliseconds.
	 */
	public synchronized String resolveMacro(String key) {
		if(DYNAMIC_MACROS.contains(key)) {
			if(key.equals("CACHEBUSTER")) {
				return String.valueOf(this.clock.now());
			} else if(key.equals("NOW")) {
				return String.valueOf(this.clock.now());
			} else if(key.equals("TIMESTAMP")) {
				// The date format uses the default time zone and locale, with milliseconds and a
				// numeric zone offset.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

				return dateFormat.format(new Date(this.clock.now()));
			} else if(key.equals("ELAPSED_TIME")) {
				return String.valueOf(SystemClock.elapsedRealtime());
			} else if(key.equals("UNIX_TIME")) {
				return String.valueOf(System.currentTimeMillis());
			} else if(key.equals("CACHEBUSTING")) {
				return StringUtils.randomString(8);
			}
			return "";
		} else if(this.fallbackProvider.hasParam(key)) {
			// The `UserDataStore` wins over constructor values, so a parameter it holds under,
			// say, "DEVICE_ID" replaces the session's device id.
			return this.fallbackProvider.getParam(key);
		} else if(this.containsKey(key)) {
			return (String) super.get(key);
		}
		return "";
	}
	
	public synchronized String putValue(String key, String value) {
		// Mapping null to "" means a stored entry never holds null.
		if(value == null) {
			value = "";
		}
		return (String) super.put(key, value);
	}
	
	private synchronized String removeValue(Object key) {
		return (String) super.remove(key);
	}
}
