/*
 * requestLocation first scans the last known fixes of all enabled providers and reports the newest
 * at once. With none, it asks for one update from the network provider, or from GPS when network
 * is off, delivered on the main thread to onLocationChanged, which forwards it to the same
 * callback. When neither provider is enabled, or a call throws, the callback is never called.
 */
package se.garvera.play.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Gets the device location through the platform LocationManager and hands it to the callback: the
 * last known location when there is one, otherwise one fresh update. Needs the location
 * permission; without it nothing is reported.
 */
public class LocationProvider implements LocationListener {

    public interface LocationCallback {
        void handleNewLocation(Location location);
    }

    private static final String TAG = "LocationProvider";

    private final LocationCallback callback;
    private final LocationManager locationManager;

    public LocationProvider(Context context, LocationCallback callback) {
        this.callback = callback;
        // The application context keeps the manager from holding on to the activity that created
        // this provider.
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocation() {
        if (locationManager == null) {
            return;
        }
        try {
            Location best = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix by its time wins, whatever its accuracy; e.g. a ten-minute-old
                // GPS fix beats a two-hour-old network fix.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                callback.handleNewLocation(best);
                return;
            }
            // Network is preferred; GPS is picked when network is off and is then checked as well,
            // so with both disabled no request is made.
            String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            if (locationManager.isProviderEnabled(provider)) {
                // The main looper makes onLocationChanged run on the main thread even when
                // requestLocation is called from another thread.
                locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.d(TAG, "No location permission: " + e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, "Location request failed: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Being a single update, this runs at most once for each request; a new fix needs another
        // call to requestLocation.
        callback.handleNewLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
