/*
 * Keeps one lazily created shared instance whose public token and session key fields callers set
 * and read directly.
 */
package com.milevio;

public final class SessionInfo {
    private static SessionInfo instance = null;

    public String token;
    public String sessionKey;

    private SessionInfo() {
    }

    public static SessionInfo getInstance() {
        if (instance == null)
            instance = new SessionInfo();
        return instance;
    }
}
