/*
 * Keeps one token and its expiry in public fields and mirrors them to the default shared
 * preferences. loadToken fills the fields from storage, while saveToken and clearToken update both
 * the fields and storage.
 */
package mobi.quarador.music.standard.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.quarador.music.standard.application.SysApplication;

/**
 * One stored token (the server access ticket or the refresh token) with its expiry in seconds,
 * kept in the default preferences.
 */
public final class TokenStore {
    private static final String DEFAULT_TOKEN = "";

    private final String tokenKey;
    private final String expiresAtKey;

    public String token = DEFAULT_TOKEN;
    /** Seconds since the epoch; 0 means no expiry. */
    public long expiresAt;

    public TokenStore(boolean serverToken) {
        // The server and refresh stores use separate keys, such as Pref_Refresh_Token and
        // Pref_Refresh_Token_Expires_At, so both can share one preferences file.
        String prefix = serverToken ? "Pref_Server_Token" : "Pref_Refresh_Token";
        tokenKey = prefix;
        expiresAtKey = prefix + "_Expires_At";
    }

    public static String getDefaultToken() {
        return DEFAULT_TOKEN;
    }

    public boolean isDefaultToken() {
        return DEFAULT_TOKEN.equals(token);
    }

    public void saveToken(String token, long expiresAt) {
        // A null token is stored as the default, which isDefaultToken then reports as true.
        this.token = token == null ? DEFAULT_TOKEN : token;
        this.expiresAt = expiresAt;
        // apply writes to disk in the background, but the fields above already hold the new
        // values.
        prefs().edit().putString(tokenKey, this.token).putLong(expiresAtKey, expiresAt).apply();
    }

    public void loadToken() {
        SharedPreferences prefs = prefs();
        token = prefs.getString(tokenKey, DEFAULT_TOKEN);
        expiresAt = prefs.getLong(expiresAtKey, 0L);
    }

    public void clearToken() {
        token = DEFAULT_TOKEN;
        expiresAt = 0L;
        // Once the keys are removed, a later loadToken falls back to the default token and an
        // expiry of 0.
        prefs().edit().remove(tokenKey).remove(expiresAtKey).apply();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(SysApplication.getAppContext());
    }

    @Override
    public String toString() {
        return "TokenStore{token=" + token + ", expiresAt=" + expiresAt + "}";
    }
}
