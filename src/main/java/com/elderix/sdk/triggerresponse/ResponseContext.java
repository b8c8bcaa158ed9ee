/*
 * Gives response handlers one object for reaching the SDK's shared lock, executor, pending-send
 * map, settings and Android context, each forwarded to the SdkContext passed at construction, plus
 * the ResponseConfig of the current response.
 */
package com.elderix.sdk.triggerresponse;

import android.content.Context;

import com.elderix.sdk.contract.SdkContext;
import com.elderix.sdk.repository.MacroMap;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public final class ResponseContext {

    SdkContext source = null;
    public ResponseConfig config = null;

    public ResponseContext(SdkContext source) {
        this.source = source;
    }

    public final Object getLock() {
        return source.getLock();
    }

    public final Context getContext() {
        return source.getContext();
    }

    public final File getTrackingDir() {
        // getDir creates the private "tracking" directory when needed; tracking files are written
        // to and read from it.
        return source.getContext().getDir("tracking", 0);
    }

    public final ConcurrentHashMap<String, Boolean> getPendingMap() {
        return source.getPendingFlags();
    }

    public final ExecutorService getExecutor() {
        return source.getExecutor();
    }

    public final boolean isActive() {
        return source.isConnected();
    }

    public final MacroMap getSettings() {
        return source.getStorage();
    }

    /**
     * After release, source is null, so any getter that forwards to it would throw. Clearing the
     * config's fields also empties them for every other holder of that same config object.
     */
    public final void release() {
        source = null;
        if (config != null) {
            config.rawJson = null;
            config.root = null;
            config.macroMapping = null;
            config = null;
        }
    }

    public final Map<String, String> getMacroValues() {
        return source.getExtras();
    }
}
