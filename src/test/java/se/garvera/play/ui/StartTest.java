/*
 * Follows the launcher's route on a first and a later start, each test building real activities
 * and moving on with Host.next, which creates whatever the previous activity last started.
 */
package se.garvera.play.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;

import com.hko.screen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.garvera.play.Host;
import se.garvera.play.ui.concert.ConcertListFragment;
import se.garvera.play.ui.login.DispatchActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void launcherShowsIntroThenMainScreenWithDrawerAndConcerts() {
        Activity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        Activity welcome = Host.next(dispatch);
        assertTrue(welcome instanceof WelcomeActivity);
        welcome.findViewById(R.id.activity_welcome_button_close).performClick();
        MainActivity main = (MainActivity) Host.next(welcome);

        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer menu is expected to hold seven items; Menu.size counts hidden items too.
        assertEquals(7, nav.getMenu().size());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConcertListFragment);
        // Concert titles arrive from the backend after setup, so the check polls until the list
        // shows the seeded title.
        Host.waitFor(() -> Host.shows(main.getWindow().getDecorView(), "Premium Symphony"));
    }

    @Test
    public void laterStartsOpenTheMainScreenDirectly() {
        Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        // Both launches share the application's preferences, so this passes only if the first
        // start, which showed the intro, left a state that skips it.
        Activity second = Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        assertTrue(second instanceof MainActivity);
    }
}
