/*
 * Exercises the calendar list reached from the main screen's drawer and its detail screen, for an
 * anonymous user and for one whose server session has ended. openCalendar marks the intro seen,
 * launches through the launcher and picks the drawer item, returning the controller so a test can
 * drive pause and resume; openRow taps a row and waits for the detail activity to show a text.
 * Waits go through Host.waitFor because concert data arrives from the backend on other threads.
 */
package se.garvera.play.ui.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract.Events;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;

import com.hko.screen.R;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import se.garvera.play.Host;
import se.garvera.play.app.AppConstants;
import se.garvera.play.app.ConcertBroadcasts;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.util.AppHelper;
import se.garvera.play.util.ContentStore;
import se.garvera.play.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Before
    public void setUp() {
        Host.start();
        ParseUser.logOut();
        ContentStore.getInstance().setAudios(new ArrayList<>()); // the calendar's cache outlives a test
    }

    /** Launcher (intro already seen) → main screen → the drawer's calendar item. */
    private static ActivityController<MainActivity> openCalendar() {
        // Built without setup: the activity only serves as a Context to write the intro preference
        // before Host.launchMain runs the real launch.
        Activity dispatch = Robolectric.buildActivity(DispatchActivity.class).get();
        PreferenceHelper.saveBooleanPreference(dispatch, AppConstants.PREF_SHOWING_INTRO, false);
        ActivityController<MainActivity> controller = Host.launchMain();
        MainActivity main = controller.get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_calendar, 0);
        // Polls until the calendar list fragment holds the content frame, so callers never see the
        // previous fragment.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CalendarListFragment);
        return controller;
    }

    private static Activity openRow(MainActivity main, ListView list, int row, String shown) {
        // The shadow ListView's performItemClick calls the list's item listener for that position,
        // which is expected to start the detail activity.
        shadowOf(list).performItemClick(row);
        Activity detail = Host.next(main);
        assertTrue(detail instanceof CalendarDetailActivity);
        Host.waitFor(() -> Host.shows(detail.getWindow().getDecorView(), shown));
        return detail;
    }

    @Test
    @Config(qualifiers = "ldpi") // a 120 dpi screen
    public void upcomingConcertsListedAndLiveOneAddedToDeviceCalendar() {
        MainActivity main = openCalendar().get();
        ListView list = main.findViewById(android.R.id.list);
        // Exactly two upcoming concerts are expected; the wait also lets the adapter's rows be
        // laid out.
        Host.waitFor(() -> list.getChildCount() == 2);
        // Ordered by availableFrom: the live concert in 3 days, then the recording in 7 days.
        View live = list.getChildAt(0), recording = list.getChildAt(1);
        assertTrue(Host.shows(live, "Upcoming Live Concert") && Host.shows(live, "Johannes Brahms") && Host.shows(live, "Available on"));
        assertTrue(Host.shows(recording, "Upcoming Recording"));
        // Only the live concert shows its banner.
        assertEquals(View.VISIBLE, live.findViewById(R.id.calendar_cell_imageViewBanner).getVisibility());
        assertEquals(View.GONE, recording.findViewById(R.id.calendar_cell_imageViewBanner).getVisibility());

        Activity detail = openRow(main, list, 0, "Johannes Brahms");
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new ActivityInfo();
        calendarApp.activityInfo.packageName = "com.android.calendar";
        calendarApp.activityInfo.exported = true;
        // Registers a calendar app for ACTION_INSERT on the events URI so the detail screen finds
        // a handler; the test then expects the add-to-calendar button to be visible.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI), calendarApp);
        View button = detail.findViewById(R.id.activity_calendar_detail_button_calendar);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent insert = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        long begin = insert.getLongExtra("beginTime", 0);
        assertTrue(begin > System.currentTimeMillis());
        // The event is expected to run 90 minutes: for a begin of 1,000,000 ms the end extra must
        // be 1,000,000 + 90 × 60 × 1000 = 6,400,000.
        assertEquals(begin + 90 * 60 * 1000, insert.getLongExtra("endTime", 0));
        assertEquals("HKO Screen: Upcoming Live Concert", insert.getStringExtra(Events.TITLE));
        assertEquals("Upcoming Live Concert (seeded test concert).", insert.getStringExtra(Events.DESCRIPTION));
        assertEquals(AppHelper.orchestraAddress(), insert.getStringExtra(Events.EVENT_LOCATION));

        // An upcoming concert that is not live has nothing to add.
        Activity notLive = openRow(main, list, 1, "Upcoming Recording");
        assertFalse(notLive.findViewById(R.id.activity_calendar_detail_button_calendar).isShown());
    }

    @Test
    public void failedLoadShowsNoCalendarTextAndBroadcastReloads() throws Exception {
        // The server refuses the query: the user's session has ended there.
        String token = Host.login("normal@hko.test").getSessionToken();
        // Logging out through the Parse REST endpoint with this token ends the session on the
        // server while the app still holds it locally.
        HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "hko-screen");
        logout.setRequestProperty("X-Parse-Client-Key", "hko-client-key");
        logout.setRequestProperty("X-Parse-Session-Token", token);
        // HTTP 200 confirms the session was ended before the calendar loads.
        assertEquals(200, logout.getResponseCode());

        ActivityController<MainActivity> controller = openCalendar();
        MainActivity main = controller.get();
        View screen = main.findViewById(R.id.content_frame);
        // With the session refused, the calendar is expected to show the no-calendar text instead
        // of rows.
        Host.waitFor(() -> Host.shows(screen, main.getString(R.string.no_calendar)));

        // The user leaves the app and comes back, then the update arrives.
        controller.pause().stop().restart().start().resume();
        // Logging in again gives a valid session, so the reload started by the broadcast can
        // succeed and replace the no-calendar text with the seeded live concert.
        Host.login("normal@hko.test");
        main.sendBroadcast(new Intent(ConcertBroadcasts.CONCERT_UPDATED_ACTION));
        Host.waitFor(() -> Host.shows(screen, "Upcoming Live Concert"));
    }
}
