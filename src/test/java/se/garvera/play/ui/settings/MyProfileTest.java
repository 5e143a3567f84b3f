/*
 * Checks the profile screen reached from the drawer's settings: the membership text for each
 * account type, the newsletter switch, the subscription row, the login row for anonymous users,
 * and logout. settingsRow launches the app twice, opens settings and taps a row. setUp starts Host
 * and logs out, so a test without a login runs as an anonymous user. Server state is read back
 * through Parse queries, and the local datastore is polled to see logout clear it.
 */
package se.garvera.play.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hko.screen.R;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.garvera.play.Host;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.ui.login.LoginActivity;
import se.garvera.play.ui.premium.UpgradePremiumFragment;
import se.garvera.play.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    private MainActivity main;

    /** A later start, the drawer's settings, a tap on a row. */
    public static MainActivity settingsRow(int row) {
        // The first launch is thrown away; the second is expected to land on MainActivity
        // directly.
        Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        MainActivity m = (MainActivity) Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        // Calls the drawer handler directly with the settings item.
        m.onNavigationItemSelected(((NavigationView) m.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
        // Waits for the settings list to have a child at the wanted row before clicking it.
        Host.waitFor(() -> m.findViewById(R.id.frag_settings_recyclerview) != null
                && ((RecyclerView) m.findViewById(R.id.frag_settings_recyclerview)).getChildCount() > row);
        ((RecyclerView) m.findViewById(R.id.frag_settings_recyclerview)).getChildAt(row).performClick();
        return m;
    }

    @Before
    public void setUp() {
        Host.start();
        ParseUser.logOut();
    }

    private View profile(String email) {
        if (email != null) Host.login(email);
        // Row 0 of settings opens the profile.
        main = settingsRow(0);
        Host.waitFor(() -> content() instanceof MyProfileFragment && content().getView() != null);
        return content().getView();
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int cachedConcerts() {
        try {
            // Counts the Concert objects pinned in Parse's local datastore, without a server call.
            return ParseQuery.getQuery("Concert").fromLocalDatastore().count();
        } catch (ParseException e) {
            // A query error fails the test instead of being read as a count.
            throw new AssertionError(e);
        }
    }

    @Test
    public void campaignUserSavesNewsletterOpensSubscriptionAndLogsOut() throws ParseException {
        Host.reseed();
        View view = profile("campaign@hko.test");
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("Logged in as campaign@hko.test", text(view, R.id.textView_login_as));
        // A campaign account shows as a premium trial that ends on its validTo date.
        assertEquals("Premium trial until " + AppUtils.formatDate(user.getDate("validTo")), text(view, R.id.textView_membership));

        view.findViewById(R.id.switch_newsletters).performClick();
        // Waits until the switch's change has been saved, then reads the server copy.
        Host.waitFor(() -> !user.isDirty());
        assertTrue(ParseQuery.getQuery(ParseUser.class).get(user.getObjectId()).getBoolean("getNewsLetter"));

        view.findViewById(R.id.row_subscription).performClick();
        Host.waitFor(() -> content() instanceof UpgradePremiumFragment);
        // Pops back from the upgrade screen to the profile, whose logout row is used next.
        main.getSupportFragmentManager().popBackStackImmediate();
        View logout = content().getView().findViewById(R.id.row_logout);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        logout.performClick();
        // Offline, logout only shows a toast.
        assertEquals(main.getString(R.string.no_connection_to_server), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);

        Host.waitFor(() -> cachedConcerts() > 0); // pinned by the concert list
        logout.performClick();
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(Host.shows(confirm.getContentView(), main.getString(R.string.confirm_logout)));
        confirm.getContentView().findViewById(R.id.popup_window_alert_textview_ok).performClick();
        // Confirming logs the user out, finishes the main screen and opens the login screen.
        assertNull(ParseUser.getCurrentUser());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout also unpins the cached concerts; this waits because the clearing can finish after
        // the tap returns.
        Host.waitFor(() -> cachedConcerts() == 0);
    }

    @Test
    public void membershipTextFollowsAccountType() {
        View view = profile("normal@hko.test");
        assertEquals("Free membership", text(view, R.id.textView_membership));
        view.findViewById(R.id.row_subscription).performClick(); // leads on for premium users only
        // Gives any navigation time to happen, so its absence means the row did nothing.
        Host.settle(100);
        assertTrue(content() instanceof MyProfileFragment);

        // Opens the profile again as the yearly account, on freshly built activities.
        view = profile("yearly@hko.test");
        assertEquals("Premium until " + AppUtils.formatDate(ParseUser.getCurrentUser().getDate("validTo")),
                text(view, R.id.textView_membership));
    }

    @Test
    public void anonymousUserOnlySeesTheLoginRowLeadingToTheIntro() {
        View view = profile(null);
        // Anonymous users see none of the logged-in rows.
        assertEquals(View.GONE, view.findViewById(R.id.rows_logged_in).getVisibility());
        view.findViewById(R.id.row_login).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        // The default of true means that a missing extra also fails this check.
        assertFalse(intent.getBooleanExtra(WelcomeActivity.EXTRA_SHOWING_INTRO, true));
    }
}
