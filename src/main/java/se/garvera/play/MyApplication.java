/*
 * Runs once per process before any activity starts. It sets up Parse, creates the analytics
 * tracker and hands the application context to AppController, so later screens find all three
 * ready.
 */
package se.garvera.play;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.hko.screen.R;
import com.parse.Parse;

import se.garvera.play.app.AppController;

/**
 * Sets up Parse from the app's settings, the analytics tracker and the app controller.
 */
public class MyApplication extends Application {

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Parse is set up here, before anything queries it, and the local datastore is enabled as
        // part of the same configuration.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        // Created once and kept for the life of the process; getTracker hands out this same
        // instance.
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.analytics_tracking_id));
        AppController.getInstance().setContext(this);
    }

    public Tracker getTracker() {
        return tracker;
    }
}
