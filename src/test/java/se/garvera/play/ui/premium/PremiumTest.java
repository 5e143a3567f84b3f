/*
 * Checks the premium upgrade flow under Robolectric: the drawer's upgrade entry, the perks list,
 * the buy screen, purchases through PlayBillingStandIn, and premium keys. Each test starts the app
 * from the launcher with the users reseeded on the local server, because an upgrade changes the
 * user record there. current() idles the main looper before it reads the content fragment. buy
 * hands purchase results to MainActivity by hand, and account types are checked both on the cached
 * current user and on the server.
 */
package se.garvera.play.ui.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.firebase.messaging.FirebaseMessaging;
import com.hko.screen.R;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import se.garvera.play.Host;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.concert.ConcertListFragment;
import se.garvera.play.ui.login.DispatchActivity;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * The product id passed to PlayBillingStandIn.setPurchase.
     */
    private static final String PRODUCT = "hkoplay_premium_subscription";
    private MainActivity main;

    @Before
    public void setUp() {
        Host.start();
        // A purchase left set by another test would change what the buy screen finds.
        PlayBillingStandIn.clearPurchase();
    }

    @After
    public void tearDown() {
        // Cleared again so that a purchase set here does not reach later tests.
        PlayBillingStandIn.clearPurchase();
    }

    /** Starts the app from the launcher for the user, with the users as seeded (upgrades change them). */
    private void start(String email) {
        Host.reseed();
        Host.login(email);
        // Unlike PlaylistTest.openPlaylists, this expects the welcome screen on every start and
        // closes it.
        Activity welcome = Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        welcome.findViewById(R.id.activity_welcome_button_close).performClick();
        main = (MainActivity) Host.next(welcome);
    }

    private Fragment current() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private BuyPremiumFragment openBuyPremium() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_upgrade_premium, 0);
        // Taps upgrade on the upgrade screen; the buy screen replaces it only when online.
        current().getView().findViewById(R.id.button_upgrade).performClick();
        // The cast fails if the tap did not lead to the buy screen.
        return (BuyPremiumFragment) current();
    }

    private static void installPlayStore() {
        // Registers a launcher activity in the com.android.vending package, so a check for an
        // installed Play Store finds it. Without this, the buy tap asks the user to install the
        // store.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, launcher);
    }

    private static boolean popupShows(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() && Host.shows(popup.getContentView(), text);
    }

    /** Taps buy and hands the store's purchase result back the way the system does, to MainActivity. */
    private void buy(BuyPremiumFragment fragment) {
        fragment.getView().findViewById(R.id.buttonBuy).performClick();
        // Robolectric records the IntentSender that the buy tap launched. Its request code is
        // passed to MainActivity's onActivityResult together with the result code and data that
        // PlayBillingStandIn last produced, as the system would do.
        shadowOf(main).callOnActivityResult(shadowOf(main).getLastIntentSenderRequest().requestCode,
                PlayBillingStandIn.getLastResultCode(), PlayBillingStandIn.getLastResultData());
        // Idles so the result's follow-up work has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The current user's account type as the server holds it; -1 when it could not be read. */
    private static int serverAccountType() {
        try {
            // Queries the server for the user rather than reading the cached current user, so a
            // change made on the server is seen.
            return ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId()).getInt("accountType");
        } catch (com.parse.ParseException e) {
            // A failed read gives -1, which no awaited type equals, so waitFor keeps trying.
            return -1;
        }
    }

    private static void waitForServerAccountType(int type) {
        Host.waitFor(() -> serverAccountType() == type);
    }

    @Test
    public void upgradeFromTheDrawerListsPerksAndOpensBuyPremiumOrToastsOffline() {
        start("normal@hko.test");
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Drawer item 6 is the upgrade entry, and it is visible to a free account.
        assertTrue(nav.getMenu().getItem(6).isVisible());
        nav.getMenu().performIdentifierAction(R.id.nav_upgrade_premium, 0);
        UpgradePremiumFragment upgrade = (UpgradePremiumFragment) current();
        PremiumAdapter perks = (PremiumAdapter) ((android.support.v7.widget.RecyclerView)
                upgrade.getView().findViewById(R.id.fragment_upgrade_premium_recycler_view)).getAdapter();
        // Two perks, with the second titled by premium_title_hko_2.
        assertEquals(2, perks.getItemCount());
        assertEquals(main.getString(R.string.premium_title_hko_2), perks.getItem(1).getTitle());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the network can be restored after the offline check.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        upgrade.getView().findViewById(R.id.button_upgrade).performClick();
        assertEquals(main.getString(R.string.no_connection_to_server), ShadowToast.getTextOfLatestToast());
        // Offline, the tap only shows a toast and the upgrade screen stays.
        assertTrue(current() instanceof UpgradePremiumFragment);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        upgrade.getView().findViewById(R.id.button_upgrade).performClick();
        Fragment buy = current();
        assertTrue(buy instanceof BuyPremiumFragment);
        // The buy screen is added under the tag BUY_PREMIUM_TAG.
        assertEquals("BUY_PREMIUM_TAG", buy.getTag());
    }

    @Test
    public void upgradeMenuIsHiddenFromPremiumUsers() {
        start("yearly@hko.test");
        // Item 6 is hidden for a premium account.
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(6).isVisible());
    }

    @Test
    public void buyWithoutThePlayStoreAsksToInstallIt() {
        start("normal@hko.test");
        // No Play Store was registered, so buying prompts the user to install it.
        openBuyPremium().getView().findViewById(R.id.buttonBuy).performClick();
        assertTrue(popupShows(main.getString(R.string.install_google_play)));
    }

    @Test
    public void purchaseThroughPlayBillingIsUnpaidAndAnUnverifiablePurchaseIsRefused() {
        installPlayStore();
        start("normal@hko.test");
        BuyPremiumFragment fragment = openBuyPremium();

        buy(fragment); // the stand-in answers unpaid
        // The resource text is trimmed before matching.
        assertTrue(popupShows(main.getString(R.string.subscription_buying_error).trim()));
        // The account keeps type 1, the type it has before any upgrade.
        assertEquals(1, ParseUser.getCurrentUser().getInt("accountType"));

        // Now an owned purchase is reported, but it cannot be verified, so the app refuses it.
        PlayBillingStandIn.setPurchase(PRODUCT, "normal@hko.test" + PRODUCT);
        buy(fragment);
        assertTrue(popupShows("Purchase signature verification failed"));
        assertTrue(current() instanceof BuyPremiumFragment);
        assertEquals(1, ParseUser.getCurrentUser().getInt("accountType"));
        // Neither the cached user nor the server record was upgraded.
        assertEquals(1, serverAccountType());
    }

    @Test
    public void anOwnedSubscriptionThatCannotBeVerifiedDoesNotUpgradeWhenBuyPremiumOpens() {
        installPlayStore();
        // The purchase is set before the app starts, so it is already owned when the buy screen
        // opens.
        PlayBillingStandIn.setPurchase(PRODUCT, "normal@hko.test" + PRODUCT);
        start("normal@hko.test");
        openBuyPremium();
        // Gives any owned-purchase check started by the buy screen time to finish before
        // confirming that nothing changed.
        Host.settle(500);
        assertTrue(current() instanceof BuyPremiumFragment);
        assertEquals(1, ParseUser.getCurrentUser().getInt("accountType"));
        assertEquals(1, serverAccountType());
    }

    @Test
    public void premiumKeyUpgradesToPartnerOnlyInsideTheCampaignWindow() {
        start("normal@hko.test");
        View view = openBuyPremium().getView();
        // Two refused keys come first, then the accepted one; each round reopens the key popup
        // from the same buy view.
        for (String key : new String[] {"NOKEY", "CLOSEDKEY", "OPENKEY"}) {
            view.findViewById(R.id.buttonKey).performClick();
            PopupWindow keyPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ((EditText) keyPopup.getContentView().findViewById(R.id.editText_input)).setText(key);
            keyPopup.getContentView().findViewById(R.id.buttonOK).performClick();
            // The answer arrives asynchronously, so this waits until this key popup is replaced by
            // a newer popup or is dismissed.
            Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != keyPopup
                    || !keyPopup.isShowing());
            if (!key.equals("OPENKEY")) {
                // CLOSEDKEY is refused the same way as an unknown key.
                assertTrue(key, popupShows(main.getString(R.string.wrong_premium_key)));
                assertEquals(1, ParseUser.getCurrentUser().getInt("accountType"));
            }
        }
        assertEquals(main.getString(R.string.correct_premium_key),
                ((TextView) view.findViewById(R.id.textViewIntro)).getText().toString());
        // The accepted key ties the user to partner partnerOpn.
        assertEquals("partnerOpn", ParseUser.getCurrentUser().getString("relatedPartnerID"));
        // Only the accepted key's partner channel.
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        assertTrue(topics.contains("Open_Partner") && !topics.contains("Closed_Partner"));
        // The open campaign's partner gives 30 days from now.
        assertTrue(ParseUser.getCurrentUser().getDate("validTo").after(se.garvera.play.util.AppUtils.addDays(new java.util.Date(), 29)));
        // The server record reaches type 4 once the save completes.
        waitForServerAccountType(4);
    }
}
