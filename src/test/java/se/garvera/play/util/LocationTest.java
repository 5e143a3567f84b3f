/*
 * Tests how the app finds and saves the user's country. SwedenGeocoder shadows Geocoder, so any
 * location reverse-geocodes to "Sweden". setUp starts Host, fetches the LocationManager and stores
 * PREF_SHOWING_INTRO as false before each launch. Two tests check that the "COUNTRY" preference
 * gets the geocoded name, either when permission is granted before launch or after the permission
 * request is answered. The third checks that AppUtils.isSwedishUser accepts a "se" SIM country
 * even when the saved country is another.
 */
package se.garvera.play.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.garvera.play.Host;
import se.garvera.play.app.AppConstants;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.login.DispatchActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.SwedenGeocoder.class)
public class LocationTest {

    /** The device's geocoder: every place is in Sweden. */
    @Implements(Geocoder.class)
    public static class SwedenGeocoder {
        /**
         * Reports a geocoder as available, so code that checks Geocoder.isPresent goes on to
         * geocode under Robolectric.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setCountryName("Sweden");
            return Collections.singletonList(address);
        }
    }

    private Context app;
    private LocationManager locations;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        PreferenceHelper.saveBooleanPreference(app, AppConstants.PREF_SHOWING_INTRO, false);
    }

    private static Location gothenburg() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The geocoder ignores these coordinates, but the app still needs some location to hand to
        // it.
        location.setLatitude(57.7);
        location.setLongitude(11.97);
        return location;
    }

    private static MainActivity start() {
        return (MainActivity) Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
    }

    @Test
    public void grantedLocationSavesCountryForSwedishUserCheck() {
        // Permission is granted before launch, so the app can read the last known location without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, gothenburg());
        // Before launch nothing is saved and no SIM country is set, so the check starts false.
        assertFalse(AppUtils.isSwedishUser(app));
        start();
        assertEquals("Sweden", PreferenceHelper.getStringOrEmpty(app, "COUNTRY"));
        assertTrue(AppUtils.isSwedishUser(app));
    }

    @Test
    public void withoutPermissionItIsRequestedAndTheGrantLocates() {
        ActivityController<MainActivity> controller = Host.launchMain();
        MainActivity main = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Before the grant nothing has been located, so the preference reads as empty.
        assertEquals("", PreferenceHelper.getStringOrEmpty(app, "COUNTRY"));

        // Granted; no last known location, so a fresh fix is awaited.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is fed straight to the activity, because Robolectric shows no permission
        // dialog that could answer.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The permission dialog had paused the screen.
        controller.pause().resume();
        // With no last known location set, the fix comes only from this simulated update to the
        // registered listeners.
        shadowOf(locations).simulateLocation(gothenburg());
        // The test polls for the saved country through Host.waitFor instead of asserting once,
        // since saving follows the location update.
        Host.waitFor(() -> PreferenceHelper.getStringOrEmpty(app, "COUNTRY").equals("Sweden"));
    }

    @Test
    public void swedishUserBySimOrSavedCountry() {
        PreferenceHelper.savePreference(app, "COUNTRY", "Finland");
        assertFalse(AppUtils.isSwedishUser(app));
        // A "se" SIM country makes the user Swedish even though "Finland" is saved.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("se");
        assertTrue(AppUtils.isSwedishUser(app));
    }
}
