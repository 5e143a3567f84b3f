/*
 * Covers the intro screen an anonymous user gets from the launcher: its slides with the login and
 * sign-up routes, the anonymous trial clock kept in preferences, and the replay opened from the
 * main screen without login buttons. setUp logs any user out, so each launch starts as anonymous.
 */
package se.garvera.play.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.hko.screen.R;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import se.garvera.play.Host;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.ui.login.LoginActivity;
import se.garvera.play.ui.login.PrivacyPolicyAgreementActivity;
import se.garvera.play.ui.settings.MyProfileTest;
import se.garvera.play.util.PreferenceHelper;
import se.garvera.play.util.UserHelper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Preference key holding the trial start as milliseconds since the epoch, compared below with
     * System.currentTimeMillis.
     */
    private static final String TRIAL_START = "APP_TRIAL_START_DATE";

    @Before
    public void setUp() {
        Host.start();
        ParseUser.logOut();
    }

    private static Activity launch() {
        return Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
    }

    @Test
    public void firstStartShowsSlidesThatLeadToLoginAndSignUp() {
        Activity welcome = launch();
        ViewPager pager = welcome.findViewById(R.id.activity_welcome_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Slide images load after setup, so the check waits until the first page exists and its
        // image view has a drawable.
        Host.waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0).findViewById(R.id.fragment_slider_imageView)).getDrawable() != null);
        assertTrue(Host.shows(pager.getChildAt(0), "Welcome"));
        assertTrue(Host.shows(pager.getChildAt(0), "Watch and listen to the Helsinki Philharmonic Orchestra"));

        welcome.findViewById(R.id.activity_welcome_button_login).performClick();
        assertTrue(Host.next(welcome) instanceof LoginActivity);
        welcome.findViewById(R.id.activity_welcome_button_sign_up).performClick();
        assertTrue(Host.next(welcome) instanceof PrivacyPolicyAgreementActivity);
    }

    @Test
    public void anonymousTrialStartsOnceAndItsCheckEnds() {
        Activity welcome = launch();
        long start = PreferenceHelper.getLongPreference(welcome, TRIAL_START);
        // The first launch records the trial start; it must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - start) < 60000);
        assertFalse(UserHelper.INSTANCE.shouldShowAnonymousTrialEndsWarning(welcome));

        // Moves the start back by eight days (8 × 86,400,000 ms), then launches again.
        PreferenceHelper.saveDate(welcome, new Date(start - 8 * 86400000L), TRIAL_START);
        assertTrue(launch() instanceof MainActivity);
        // The later launch keeps the backdated value instead of restarting the trial, and that age
        // is what turns the warning on.
        assertEquals(start - 8 * 86400000L, PreferenceHelper.getLongPreference(welcome, TRIAL_START));
        assertTrue(UserHelper.INSTANCE.shouldShowAnonymousTrialEndsWarning(welcome));
    }

    @Test
    public void settingsReplayTheIntroWithoutLoginButtons() {
        // MyProfileTest.settingsRow(3) returns the main screen from which the intro is then
        // started.
        MainActivity main = MyProfileTest.settingsRow(3);
        Activity intro = Host.next(main);
        assertTrue(intro instanceof WelcomeActivity);
        assertEquals(View.GONE, intro.findViewById(R.id.activity_welcome_buttons).getVisibility());

        while (shadowOf(main).getNextStartedActivity() != null) continue; // the main screen's own starts
        intro.findViewById(R.id.activity_welcome_button_close).performClick();
        // Closing the replay just finishes it: unlike the first start, no further activity
        // follows.
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
