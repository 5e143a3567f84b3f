package se.garvera.play.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Turns a location into its country name in English (e.g. "Sweden"), the form
 * AppUtils.isSwedishUser compares the stored "COUNTRY" preference with.
 */
public class CountryResolver {

    private static final String TAG = "CountryResolver";

    /**
     * Returns "" when there is no geocoder or no address for the location.
     */
    public static String resolveCountry(Context context, Location location) {
        if (location == null || !Geocoder.isPresent()) {
            return "";
        }
        try {
            // Locale.ENGLISH keeps the name English whatever the device language, e.g. "Sweden"
            // and not "Sverige".
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            // This call blocks while the lookup runs. Asking for 1 result returns only the best
            // match.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryName() != null) {
                return addresses.get(0).getCountryName();
            }
        } catch (Exception e) {
            // Any failure, such as no network for the lookup, ends in "".
            Log.d(TAG, "Geocoder failed: " + e.getMessage());
        }
        return "";
    }
}
