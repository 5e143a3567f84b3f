package se.garvera.play;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import se.garvera.play.host.AndroidKeyStoreStandIn;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.login.DispatchActivity;

/**
 * What the device gives the app under Robolectric: the Android keystore, the Play billing
 * service; and waiting for replies from the local backend.
 */
public final class Host {

    public static void start() {
        AndroidKeyStoreStandIn.install();
        // A device grants this at install; Parse's saveEventually needs it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(PlayBillingStandIn.COMPONENT, new PlayBillingStandIn());
    }

    /** Logs a seeded user in (every seeded user has the password "password1"). */
    public static ParseUser login(String email) {
        try {
            return ParseUser.logIn(email, "password1");
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the backend's data back to the seed, for tests that change it. */
    public static void reseed() {
        try {
            // Runs from the module directory, so ../backend must hold seed.js and node must be on
            // the PATH; inheritIO puts the seed's output in the test log.
            Process seed = new ProcessBuilder("node", "seed.js").directory(new File("../backend")).inheritIO().start();
            // A non-zero exit fails the test instead of running on half-seeded data.
            if (seed.waitFor() != 0) throw new AssertionError("seeding failed");
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; backend replies come from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, because backend replies arrive on real
        // threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that already holds
            // returns at once.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to post their replies before the
                // looper is idled again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a visible text in the view tree contains the given text. */
    public static boolean shows(View view, String text) {
        // An invisible view hides everything under it, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) return false;
        // The match is a case-sensitive substring of the text.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Lets pending work settle for the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Reuses waitFor, so a settle longer than its 30-second limit throws a timeout.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The launcher, then the main screen it starts, kept as a controller for pause and resume. */
    public static ActivityController<MainActivity> launchMain() {
        // The launcher is set up only to learn which intent it starts; that intent then builds the
        // main screen.
        Activity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(dispatch).getNextStartedActivity()).setup();
    }

    /** Creates and shows the activity that the given one started last, or null when it started none. */
    public static Activity next(Activity from) {
        // Taking the intent removes it from the queue, so the next call moves on to the next
        // started intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An intent without an explicit component, such as a web link, counts as no activity.
        if (intent == null || intent.getComponent() == null) return null;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
