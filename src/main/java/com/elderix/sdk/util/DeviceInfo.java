/*
 * Reads device state on demand for ad requests: the Android id, last known location, battery
 * status and level, and media volume. Nothing is cached, so each call reads fresh values. Location
 * needs the coarse or fine location permission and otherwise gives null; missing battery or audio
 * data gives null, -1 or 0 instead of throwing.
 */
package com.elderix.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Settings;

public class DeviceInfo {
    public enum BatteryStatus {UNKNOWN, CHARGING, DISCHARGING, NOT_CHARGING, FULL}

    /** Battery status and level in percent. */
    public static class BatteryInfo {
        public BatteryStatus status;
        public int level;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The last known {latitude, longitude}, when the app may read the location; else null. */
    public static double[] getLocation(Context context) {
        // Either permission is enough; checkCallingOrSelfPermission checks the app's own grant.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // getProviders(true) lists only enabled providers. The loop keeps the fix with the
            // newest getTime, so an older GPS fix loses to a fresher network one.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best == null ? null : new double[]{best.getLatitude(), best.getLongitude()};
        } catch (SecurityException e) {
            // A permission revoked between the check and the read lands here and gives null.
            return null;
        }
    }

    /** Null when the battery state is not known. */
    public static BatteryInfo getBatteryInfo(Context context) {
        // Registering a null receiver just returns the sticky battery broadcast, so nothing has to
        // be unregistered afterwards.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) return null;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        BatteryInfo info = new BatteryInfo();
        switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            case BatteryManager.BATTERY_STATUS_CHARGING: info.status = BatteryStatus.CHARGING; break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING: info.status = BatteryStatus.DISCHARGING; break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: info.status = BatteryStatus.NOT_CHARGING; break;
            case BatteryManager.BATTERY_STATUS_FULL: info.status = BatteryStatus.FULL; break;
            // Any status outside the four known ones, including the -1 default for a missing
            // extra, maps to UNKNOWN.
            default: info.status = BatteryStatus.UNKNOWN;
        }
        // The level is scaled to percent, e.g. level 45 on scale 50 gives 90. A missing level or a
        // non-positive scale gives -1.
        info.level = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
        return info;
    }

    /** The media volume as a share of its maximum (0..1). */
    public static double getVolume(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return 0.0;
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, volume 5 with a maximum of 15 gives about 0.33. A zero maximum gives 0
        // instead of dividing by zero.
        return max > 0 ? (double) am.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0.0;
    }
}
