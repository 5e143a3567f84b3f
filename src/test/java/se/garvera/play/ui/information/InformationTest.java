/*
 * Robolectric tests of the drawer's information screen, reached from the welcome flow through
 * MainActivity. Each test starts from Host.start with no Parse user logged in, walks the intro to
 * the main screen and opens information through openInformation. The first test checks the link
 * rows and how a row click depends on the network. The second logs in as the seeded partner, waits
 * for the partner sync, then checks the banner, how its play button depends on the YouTube app,
 * and the player intent. The network is cut by clearing the shadow's active NetworkInfo and
 * restored with the saved one.
 */
package se.garvera.play.ui.information;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import se.garvera.play.Host;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.WebpageFragment;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.ui.player.YoutubePlayerActivity;
import se.garvera.play.util.AppHelper;
import se.garvera.play.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    @Before
    public void setUp() {
        Host.start();
        ParseUser.logOut();
    }

    /**
     * Whatever fragment currently fills the content frame, or null before any is attached.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Looks up the Partner object with id partnerOpn in the Parse local datastore only. Any
     * ParseException, such as the object not being pinned, counts as false, so the method can be
     * polled inside a wait.
     */
    private static boolean pinned() {
        try {
            return ParseQuery.getQuery("Partner").fromLocalDatastore().get("partnerOpn") != null;
        } catch (ParseException e) {
            return false;
        }
    }

    /** The drawer's information item; returns the screen's view. */
    private static View openInformation(MainActivity main) {
        // The fragment is captured before the click so the wait can demand a different instance.
        // When information is already shown, as on the second open in the partner test, this makes
        // the helper return the rebuilt screen's view and not the old one.
        Fragment before = shown(main);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_info, 0);
        // All three conditions are needed: a new fragment, of the information type, whose view has
        // already been created, because getView is null until then.
        Host.waitFor(() -> shown(main) != before && shown(main) instanceof InformationFragment && shown(main).getView() != null);
        return shown(main).getView();
    }

    @Test
    public void informationRowsOpenTheirPagesAndNeedTheNetwork() {
        Activity welcome = Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        welcome.findViewById(R.id.activity_welcome_button_close).performClick();
        MainActivity main = (MainActivity) Host.next(welcome);
        View screen = openInformation(main);
        assertEquals("Information", main.getSupportActionBar().getTitle());
        // The orchestra text from AppHelper must appear somewhere in the screen's views.
        assertTrue(Host.shows(screen, AppHelper.orchestraInfo(main)));
        RecyclerView rows = screen.findViewById(R.id.frag_info_recyclerview);
        String[] titles = AppHelper.infoMenu(main), links = AppHelper.infoLinkMenu();
        // This flavor's links: orchestra, Facebook, YouTube, Instagram (no Twitter, questions, tickets).
        assertEquals(4, rows.getChildCount());
        // Each row's title view must match the infoMenu entry at the same position, so rows and
        // titles stay index-aligned with infoLinkMenu.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.text_list_item_textview_title)).getText().toString());
        }
        assertEquals("YouTube", titles[2]);
        assertTrue(links[2].contains("youtube.com"));

        // The current NetworkInfo is saved so it can be put back after the offline check.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the click must only show a toast and leave the information
        // fragment in place.
        shadowOf(cm).setActiveNetworkInfo(null);
        rows.getChildAt(2).performClick();
        assertEquals(main.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof InformationFragment);

        // Restoring the saved info puts the device back online, so the same row now opens a
        // WebpageFragment whose URL argument is the matching link.
        shadowOf(cm).setActiveNetworkInfo(online);
        rows.getChildAt(2).performClick();
        Host.waitFor(() -> shown(main) instanceof WebpageFragment);
        assertEquals(links[2], shown(main).getArguments().getString(WebpageFragment.KEY_WEB_URL));
        // The buy button on the web page stays hidden for information links.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_webpage_buttonBuy).getVisibility());
    }

    @Test
    public void partnerLoginSyncsPartnerBannerAndTitle() {
        Host.reseed();
        Activity welcome = Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        welcome.findViewById(R.id.activity_welcome_button_login).performClick();
        Activity login = Host.next(welcome);
        ((EditText) login.findViewById(R.id.activity_login_username)).setText("partner@hko.test");
        ((EditText) login.findViewById(R.id.activity_login_password)).setText("password1");
        // The login runs against the backend, so the waits below poll until the next activity has
        // started, the title preference holds the partner name and the partner is pinned.
        login.findViewById(R.id.activity_login_button_login).performClick();
        // The sync saves the title last; the banner reads the partner it pinned.
        Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                && PreferenceHelper.getStringOrEmpty(login, "navbarTitle").equals("Open Partner") && pinned());
        // The preference named after the image file holds the directory it was saved into, so this
        // checks that the banner image was downloaded.
        assertTrue(new File(PreferenceHelper.getStringOrEmpty(login, "partnerOpnpartner.png"), "partnerOpnpartner.png").exists());
        // Two hops from the login screen lead to MainActivity.
        MainActivity main = (MainActivity) Host.next(Host.next(login));

        View screen = openInformation(main);
        assertEquals("Open Partner", main.getSupportActionBar().getTitle());
        // The banner text arrives after the sync, so the test waits for it instead of asserting
        // right away.
        Host.waitFor(() -> Host.shows(screen, "Welcome, Open Partner member!"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.info_banner_imageview).getVisibility());
        // The partner's video is on YouTube: the play button needs the YouTube app.
        assertEquals(View.GONE, screen.findViewById(R.id.info_banner_button_play).getVisibility());

        // Registering a launcher activity under the YouTube package makes the package manager
        // report the app as installed. Reopening information rebuilds the banner, and the play
        // button then becomes visible.
        ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.HomeActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(youtube);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(youtube, launcher);
        View again = openInformation(main);
        Host.waitFor(() -> again.findViewById(R.id.info_banner_button_play).getVisibility() == View.VISIBLE);

        // The same offline and online check as for the rows, now on the banner's play button.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the start's permission request
        again.findViewById(R.id.info_banner_button_play).performClick();
        assertEquals(main.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
        // Because the pending started intents were drained above, an empty queue here proves the
        // offline click started nothing.
        assertNull(shadowOf(main).peekNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(online);
        again.findViewById(R.id.info_banner_button_play).performClick();
        // Back online, the click starts YoutubePlayerActivity with the partner video's id in the
        // youtubeId extra.
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("aqz-KE-bpKQ", player.getStringExtra("youtubeId"));
    }
}
