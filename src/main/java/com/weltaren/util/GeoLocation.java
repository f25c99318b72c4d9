/*
 * Keeps one last-known latitude and longitude pair in static state and reports country codes from
 * the SIM or the device locale. The pair starts null, is set to zeros by resetLocation and is then
 * filled from an enabled provider's last known fix. The getters create it on first use and return
 * null while locationEnabled is false.
 */
package com.weltaren.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.weltaren.Logger;

import java.util.List;
import java.util.Locale;

public class GeoLocation {

    /**
     * Both getters read this switch; while it is false they return null without touching any
     * location service.
     */
    public static boolean locationEnabled = false;
    private static double[] lastLocation; //{latitude, longitude}

    public static void resetLocation(Context context) {
        // The zeros stay when no enabled provider has a fix, so the getters can then report 0.0
        // instead of null.
        lastLocation = new double[] { 0.0, 0.0 };
        requestLastKnownLocation(context);
    }

    public static Double getLongitude(Context context) {
        if (!locationEnabled) {
            return null;
        }

        if (lastLocation == null) {
            resetLocation(context);
        }

        return lastLocation[1]; //current longitude
    }

    public static Double getLatitude(Context context) {
        if (!locationEnabled) {
            return null;
        }

        if (lastLocation == null) {
            resetLocation(context);
        }

        return lastLocation[0]; //current latitude
    }

    /**
     * The values are written into the existing array, so resetLocation or one of the getters must
     * run first.
     */
    public static void storeLocation(Location location) {
        lastLocation[0] = location.getLatitude();
        lastLocation[1] = location.getLongitude();

        Logger.logMessage("getGeoLocationFromLocationManager: [" + lastLocation[0] + ", " + lastLocation[1] + "]", 0);
    }

    private static void requestLastKnownLocation(Context context) {
        Location location = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> matchingProviders = locationManager.getProviders(true);

        if (matchingProviders == null) {
            return;
        }

        // Providers are tried from the end of the list backwards and the first one with a cached
        // fix wins; no new fix is requested.
        for (int i = matchingProviders.size() - 1; i >= 0; i--) {
            location = locationManager.getLastKnownLocation(matchingProviders.get(i));

            if (location != null) {
                storeLocation(location);
                return;
            }
        }
    }

    /**
     * whichIso 0 gives the SIM's two-letter country code and 1 gives the three-letter code. Any
     * other value gives "".
     */
    public static String getCountryCode(Context context, int whichIso /*0 or 1*/) {
        if (whichIso > 1 || whichIso < 0)
            return "";

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String iso2 = telephonyManager.getSimCountryIso();
        // For an empty iso2 the locale has no country, so getISO3Country gives "", and the branch
        // below returns a locale code instead.
        String iso3 = new Locale("", iso2).getISO3Country();

        // Without a SIM country, the locale's code of the length whichIso asks for is returned.
        // For example, "us" maps to "USA" when whichIso is 1.
        if (TextUtils.isEmpty(iso2)) {
            Locale locale = context.getResources().getConfiguration().locale;
            return whichIso == 0 ? locale.getCountry() : locale.getISO3Country();
        }
        else if (whichIso == 0)
            return iso2;
        else
            return iso3;
    }
}
