/*
 * Static logging front over android.util.Log, shared by every caller through the mutable TAG. Each
 * method first asks on() whether its level passes the configured threshold, then formats the
 * message and writes it under TAG or a given tag. The many aliases (d, debugFormat, logWarning,
 * logException, logThrowable, logError, e, log(Throwable)) only forward to debug, warn or error,
 * so the level rules live in a few methods.
 */
package com.elderix.sdk.util;

import android.util.Log;

import com.elderix.sdk.config.SdkConfig;

public class Logger {
    public static String TAG = "I2WAPI";

    /**
     * The declaration order sets the ordinals V < D < I < W < E that on() compares against the
     * ordinal of SdkConfig.logLevel; a threshold at W lets warn and error through and drops debug
     * and info.
     */
    public enum Level2 {V, D, I, W, E}

    /**
     * Changes the tag for every later call that passes none; the field is a plain static with no
     * synchronization.
     */
    public static void setTag(String tag) {
        TAG = tag;
    }

    private static boolean on(Level2 level) {
        return level.ordinal() >= SdkConfig.logLevel.ordinal();
    }

    private static String format(String msg, Object... args) {
        // With no arguments the message is returned as is, so a '%' in it is never parsed; a bad
        // format string logs the raw message instead of throwing.
        if (args == null || args.length == 0) return msg;
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    public static void debug(String msg, Object... args) {
        if (on(Level2.D)) Log.d(TAG, format(msg, args));
    }

    public static void debug(String tag, String msg, Object[] args) {
        if (on(Level2.D)) Log.d(tag, format(msg, args));
    }

    public static void debugFormat(String msg, Object... args) {
        debug(msg, args);
    }

    public static void d(String msg, Object... args) {
        debug(msg, args);
    }

    public static void info(String msg, Object... args) {
        if (on(Level2.I)) Log.i(TAG, format(msg, args));
    }

    public static void info(String tag, String msg, Object[] args) {
        if (on(Level2.I)) Log.i(tag, format(msg, args));
    }

    public static void warn(String msg, Object... args) {
        if (on(Level2.W)) Log.w(TAG, format(msg, args));
    }

    public static void logWarning(String msg, Object... args) {
        warn(msg, args);
    }

    public static void log(String msg, Object... args) {
        if (on(Level2.V)) Log.v(TAG, format(msg, args));
    }

    /**
     * Writes msg exactly as given, with no formatting step.
     */
    public static void log(String tag, String msg) {
        if (on(Level2.V)) Log.v(tag, msg);
    }

    public static void logWithTag(String tag, String msg, Object[] args) {
        if (on(Level2.V)) Log.v(tag, format(msg, args));
    }

    public static void log(Throwable t) {
        error(t);
    }

    public static void error(String msg, Object... args) {
        if (on(Level2.E)) Log.e(TAG, format(msg, args));
    }

    public static void error(String tag, String msg) {
        if (on(Level2.E)) Log.e(tag, msg);
    }

    public static void error(Throwable t) {
        // Logs the throwable's toString as the message and passes the throwable so Log prints its
        // stack trace.
        if (on(Level2.E)) Log.e(TAG, String.valueOf(t), t);
    }

    public static void e(Throwable t) {
        error(t);
    }


    public static void logException(Throwable t) {
        error(t);
    }

    public static void logThrowable(Throwable t) {
        error(t);
    }

    public static void logError(Throwable t) {
        error(t);
    }

    public static void logError(String msg, Object... args) {
        error(msg, args);
    }
}
