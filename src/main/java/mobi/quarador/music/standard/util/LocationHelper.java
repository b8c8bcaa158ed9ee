/*
 * Finds a country code either from the device's location or from the mobile network.
 * getCountryCodeFromLocation takes the newest last-known fix among enabled providers and
 * reverse-geocodes it with Geocoder. getCountryFromSim reads the network country from
 * TelephonyManager. Both return null instead of throwing when a service, permission or lookup is
 * unavailable. The enabled flag gates only the location path.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LocationHelper {
  private boolean enabled = true;

  public static LocationHelper instance;

  /**
   * Returns null if it can't be resolved or disabled
   */
  public final String getCountryCodeFromLocation(Context context) {
    if (!enabled) return null;
    Location location = getBestLastKnownLocation(context);
    if (location != null) {
      try {
        if (Geocoder.isPresent()) {
          // English locale with a single requested result; a network or backend failure surfaces
          // as IOException and ends in null.
          final Geocoder geoCoder = new Geocoder(context, Locale.ENGLISH);
          final List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(),
              location.getLongitude(), 1);
          if (addresses != null) {
            // The first non-null address decides the result, even when its country code is itself
            // null.
            for (final Address address : addresses) {
              if (address != null) {
                return address.getCountryCode();
              }
            }
          }
        }
      } catch (IOException | NullPointerException | NoSuchMethodError | IllegalArgumentException
          | IllegalStateException e) {
        // ignore
      }
    }
    return null;
  }

  public static String getCountryFromSim(Context context) {
    try {
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

      // CDMA phones are skipped. The ISO code is upper-cased with Locale.US, so "us" becomes "US"
      // whatever the device locale is.
      if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {

        String countryCode = telephonyManager.getNetworkCountryIso();
        if (countryCode != null) {
          return countryCode.toUpperCase(Locale.US);
        }
      }
    } catch (Exception ignored) {
      // ignore
    }
    return null;
  }

  private Location getBestLastKnownLocation(Context context) {
    if (!enabled) return null;
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null) return null;

    List<String> providers = null;
    try {
      // Only enabled providers are listed. A SecurityException leaves providers null, and the
      // method returns null.
      providers = locationManager.getProviders(true);
    } catch (SecurityException e) {
      // ignore
    }
    if (providers == null) return null;

    List<Location> locations = new ArrayList<>();
    for (String provider : providers) {
      Location location = null;
      try {
        location = locationManager.getLastKnownLocation(provider);
      } catch (IllegalArgumentException | SecurityException e) {
        // ignore
      }
      if (location != null) locations.add(location);
    }

    // The fix with the largest getTime wins; starting at -1 lets any fix qualify. If no provider
    // has a fix, it returns null.
    long maxTime = -1;
    Location bestLocation = null;
    for (Location location : locations) {
      if (location.getTime() > maxTime) {
        maxTime = location.getTime();
        bestLocation = location;
      }
    }

    return bestLocation;
  }
}
