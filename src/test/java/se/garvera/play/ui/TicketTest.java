/*
 * Checks the buy-ticket paths on the main screen of a user whose stored country is Sweden and who
 * has seen the intro. One test reads the drawer item's visibility and still fires its action; the
 * other shows the ticket web page fragment directly and taps its buy button offline and online.
 * Each start is read from Robolectric's record of started activities, which is cleared first so
 * that only the intent from the tapped item or button is read.
 */
package se.garvera.play.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;

import com.hko.screen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import se.garvera.play.Host;
import se.garvera.play.MyApplication;
import se.garvera.play.app.AppConstants;
import se.garvera.play.app.ExternalLink;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.util.AppHelper;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.PreferenceHelper;
import se.garvera.play.util.WebUtil;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    /**
     * Main screen built fresh in setUp for each test from the launcher's first started activity.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        Host.start();
        // A Swedish user (country from the location), intro already seen.
        Context app = RuntimeEnvironment.getApplication();
        // AppUtils.isSwedishUser is asserted true below, so this stored country is what marks the
        // user as Swedish here.
        PreferenceHelper.savePreference(app, "COUNTRY", "Sweden");
        PreferenceHelper.saveBooleanPreference(app, AppConstants.PREF_SHOWING_INTRO, false);
        main = (MainActivity) Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
    }

    @Test
    public void buyTicketItemNeedsSwedishUserAndTicketLink() {
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The item is hidden by its position in the drawer.
        assertEquals(R.id.nav_buy_ticket, drawer.getItem(3).getItemId());
        assertTrue(AppUtils.isSwedishUser(main));
        // This flavor has no ticket site (empty link), so even a Swedish user does not get the item.
        assertFalse(AppHelper.shouldShowBuyingTicket());
        assertFalse(drawer.getItem(3).isVisible());

        shadowOf(main).clearNextStartedActivities();
        // performIdentifierAction runs the item's handler even though the item is not visible, so
        // the web intent it would start is still checked.
        drawer.performIdentifierAction(R.id.nav_buy_ticket, 0);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(WebUtil.buyTicketUrl(), web.getData().toString());
    }

    @Test
    public void ticketPageShowsInfoAndBuyButtonOpensTicketSite() {
        WebpageFragment page = new WebpageFragment();
        Bundle args = new Bundle();
        args.putInt(WebpageFragment.KEY_WEBPAGE_TYPE, ExternalLink.GSO_BUY_TICKETS.getCode());
        page.setArguments(args);
        // commitNow attaches the fragment at once, so getView returns its layout on the next line
        // instead of null.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, page).commitNow();
        View screen = page.getView();
        assertTrue(Host.shows(screen, main.getString(R.string.buy_ticket_info)));
        View buy = screen.findViewById(R.id.fragment_webpage_buttonBuy);
        assertTrue(buy.isShown());
        // On this page type the info text and buy button replace the web view, which stays gone.
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_webpage_webView).getVisibility());

        shadowOf(main).clearNextStartedActivities();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline tap.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        buy.performClick();
        assertEquals(main.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
        // Offline, the tap only shows the disconnected toast and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        buy.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(WebUtil.buyTicketUrl(), web.getData().toString());
        // The tracker records every sent hit in order; the last one must carry the buy event's
        // action.
        List<Map<String, String>> hits = ((MyApplication) main.getApplication()).getTracker().getSentHits();
        assertEquals("BuyTicket", hits.get(hits.size() - 1).get("&ea")); // analytics event
    }
}
