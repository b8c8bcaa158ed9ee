/*
 * Reads and writes single user settings in the app's default SharedPreferences, through static
 * methods that each fetch the store from the given Context. Each getter supplies its own fallback
 * when the key is absent: "UNKNOWN" for gender, age, auth source and member id; an empty string
 * for forum id, alias and generic keys; and false, true or 0 for flags and counters. Setters write
 * with commit(), which waits for the write to finish, while saveNickAndIcon uses apply() and
 * writes in the background.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import quarador.android.a637.R;

public final class UserPrefs {
	/**
	 * commit() writes to disk before returning, so calling this or any other setter here on the
	 * main thread blocks it for the duration of the write.
	 */
	public static void setGender(final Context context, final String gender) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("gender", gender).commit();
	}

	public static String getGender(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset gender comes back as the literal "UNKNOWN", never null, so callers test for
		// that string.
		return prefs.getString("gender", "UNKNOWN");
	}

	public static void setAge(final Context context, final String age) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Age is kept as text under the key "ageStr", not as a number.
		prefs.edit().putString("ageStr", age).commit();
	}

	public static String getAge(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("ageStr", "UNKNOWN");
	}

	public static void setAuthSource(final Context context, final String authSrc) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("authSrc", authSrc).commit();
	}

	public static String getAuthSource(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("authSrc", "UNKNOWN");
	}

	public static void setAdmin(final Context context, final boolean isAdmin) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("admin", isAdmin).commit();
	}

	public static boolean isAdmin(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false, so an install that never called setAdmin is treated as non-admin.
		return prefs.getBoolean("admin", false);
	}

	public static String getMemberId(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("memberId", "UNKNOWN");
	}

	public static boolean isFirstTimeAskPermission(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads true until a false value is stored under "firstTimeAskPermission".
		return prefs.getBoolean("firstTimeAskPermission", true);
	}

	public static void setCameraToastCount(final Context context, final int count) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored value is replaced outright, so a caller keeping a running count reads it with
		// getCameraToastCount, adds to it, and writes it back.
		prefs.edit().putInt("cameraToastCount", count).commit();
	}

	public static int getCameraToastCount(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("cameraToastCount", 0);
	}

	public static void setTapHere(final Context context, final boolean tapHere) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("tapHere", tapHere).commit();
	}

	public static boolean isTapHere(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("tapHere", false);
	}
	
	public static long getDeviceId(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when absent. SharedPreferences throws ClassCastException when a key holds
		// another type, so "deviceId" must be stored as a long.
		return prefs.getLong("deviceId", 0);
	}
	
	public static void setForumId(final Context context, final String forumId) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("forumId", forumId).commit();
	}

	public static String getForumId(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Unlike most getters here, an absent forum id yields "" rather than "UNKNOWN".
		return prefs.getString("forumId", "");
	}

	/**
	 * Writes any key as a string. Using it on a key that the typed accessors read as boolean, int
	 * or long, such as "admin", makes those reads throw ClassCastException.
	 */
	public static void setPreference(final Context context, final String key, final String value) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(key, value).commit();
	}

	public static String getPreference(final Context context, final String key) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, "");
	}

	/** Returns the saved alias **/
	public static String getChangeAlias(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty string means no alias has been saved.
		return prefs.getString("changeAlias", "");
	}

	public static void setChangeAlias(final Context context, final String changeAlias) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("changeAlias", changeAlias).commit();
	}

	/** Whether to ask the user to change the icon **/
	public static void setAskChangeIcon(final Context context, final boolean flag) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("askChangeIcon", flag).commit();
	}

	/**
	 * Writes only the non-empty arguments, so a null or "" value keeps the stored one instead of
	 * clearing it. For example, ("nick", null) updates "myNickName" and leaves "myIcon" untouched.
	 */
	public static void saveNickAndIcon(final Context context, final String nickName, final String icon) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		boolean toCommit = false;
		if (!TextUtils.isEmpty(nickName)) {
			editor.putString("myNickName", nickName);
			toCommit = true;
		}

		if (!TextUtils.isEmpty(icon)) {
			editor.putString("myIcon", icon);
			toCommit = true;
		}

		// When both arguments are empty, nothing is applied. Otherwise apply() returns at once and
		// persists the values asynchronously.
		if (toCommit) {
			editor.apply();
		}
	}

	public static String getSubPlatform(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String str = prefs.getString("subPlatform", "");
		// An empty string stored under "subPlatform" counts the same as no value.
		if (str.length() == 0) {
			// Falls back to the packaged sub_platform string resource, so a stored non-empty value
			// overrides that default.
			return context.getString(R.string.sub_platform);
		}
		return str;
	}
}
