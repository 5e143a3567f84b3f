/*
 * Tests the concert grid on the main screen and the presenter behind it, against the seeded
 * backend. The start helper marks the intro seen, launches through the launcher and waits until
 * the grid has titles; titles, menu, openSearch and type read the adapter and drive the toolbar
 * search. ContentStore is a shared singleton: setUp sets its mobile-connected flag to false, and
 * some tests also empty its concert list and the local pins to reach the nothing-stored path. The
 * category and search tests switch users with Host.login while the screen stays open.
 */
package se.garvera.play.ui.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.youtube.player.YouTubePlayerView;
import com.hko.screen.R;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.garvera.play.CastDialogFactory;
import se.garvera.play.Host;
import se.garvera.play.app.AccountType;
import se.garvera.play.app.AppConstants;
import se.garvera.play.app.AppController;
import se.garvera.play.app.ConcertBroadcasts;
import se.garvera.play.model.ConcertItem;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.ui.calendar.CalendarDetailActivity;
import se.garvera.play.ui.player.YoutubePlayerActivity;
import se.garvera.play.ui.premium.BuyPremiumFragment;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.ContentStore;
import se.garvera.play.util.PreferenceHelper;
import se.garvera.play.util.UserHelper;

@RunWith(RobolectricTestRunner.class)
public class ConcertListTest {
    /**
     * All four seeded titles in the order the grid is expected to show them; tests compare against
     * sublists of it.
     */
    private static final List<String> ALL = Arrays.asList("Premium Symphony", "Free Concert", "Interview with the Conductor", "Live Tonight");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start();
        // As before the calendar has loaded: concert loads go to the network.
        ContentStore.getInstance().setMobileConnected(false);
    }

    /** Launcher to the main screen (intro already seen), kept as a controller for pause and resume. */
    private ActivityController<MainActivity> start() {
        PreferenceHelper.saveBooleanPreference(app, AppConstants.PREF_SHOWING_INTRO, false);
        ActivityController<MainActivity> c = Host.launchMain();
        Host.waitFor(() -> !titles(c.get()).isEmpty());
        return c;
    }

    /**
     * Returns an empty list while the RecyclerView or its adapter is missing, so it can be polled
     * before the fragment has bound anything.
     */
    private static List<String> titles(Activity main) {
        RecyclerView list = main.findViewById(R.id.fragment_concert_list_recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
            titles.add(((ConcertCellAdapter) list.getAdapter()).getItem(i).getTitle());
        return titles;
    }

    private static Menu menu(Activity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private static FloatingSearchView openSearch(Activity main) {
        menu(main).performIdentifierAction(R.id.action_search, 0);
        FloatingSearchView search = main.findViewById(R.id.fragment_search_view_search_view);
        // Four category entries in the search view's menu mark it as ready; the tests below pick
        // them by index.
        Host.waitFor(() -> search.getCurrentMenuItems().size() == 4);
        return search;
    }

    private static void type(FloatingSearchView search, String query, boolean submit) {
        // Focus is requested and awaited before the text is set; submit sends only a key-down
        // Enter, which is what triggers the search here.
        search.setSearchFocused(true);
        Host.waitFor(search::isSearchBarFocused);
        EditText input = search.findViewById(R.id.search_bar_text);
        input.setText(query);
        if (submit) input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static List<String> ids(List<ConcertItem> concerts) {
        List<String> ids = new ArrayList<>();
        for (ConcertItem c : concerts) ids.add(c.getObjectId());
        return ids;
    }

    @Test
    public void presenterLoadsSeededConcertsFailsOfflineWithNothingStoredAndReloadsWithoutDuplicates() throws Exception {
        // Counters kept in an array so the anonymous view can change them: index 0 counts loads,
        // index 1 failures.
        final int[] calls = new int[2];
        ConcertListPresenter presenter = new ConcertListPresenter(app, new ConcertListView() {
            public void showLoading() { }
            public void onConcertsLoaded() { calls[0]++; }
            public void onConcertsFailed() { calls[1]++; }
        });
        // An empty memory list, a cleared synced flag and no local pins leave nothing stored, so
        // the offline load has nothing to fall back on and must fail.
        ContentStore.getInstance().setConcerts(new ArrayList<ConcertItem>());
        AppController.getInstance().setConcertsSynced(false);
        ParseObject.unpinAll();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        presenter.loadConcerts();
        Host.waitFor(() -> calls[1] == 1);

        shadowOf(cm).setActiveNetworkInfo(online);
        presenter.loadConcerts();
        Host.waitFor(() -> calls[0] == 1);
        // available now, with a premium end in the future or none; expired and upcoming left out; by position
        assertEquals(Arrays.asList("cPremium01", "cFree00001", "cInterv001", "cLiveToday"), ids(presenter.allConcerts));
        presenter.loadConcerts();
        Host.waitFor(() -> calls[0] == 2);
        // Still four after a second network load, so reloading replaces the list instead of
        // appending to it.
        assertEquals(4, presenter.allConcerts.size());
        // Once the calendar has loaded too, a reload takes the stored concerts.
        ContentStore.getInstance().setMobileConnected(true);
        presenter.loadConcerts();
        // Checked without waiting: with the flag set, the load is expected to finish during the
        // call, from stored data.
        assertEquals(3, calls[0]);
        assertEquals(4, presenter.concerts.size());
        // Of the four, only the premium concert and only the interview land in their own category
        // lists.
        assertEquals(Arrays.asList("cPremium01"), ids(presenter.premiumConcerts));
        assertEquals(Arrays.asList("cInterv001"), ids(presenter.interviewConcerts));
    }

    @Test
    public void offlineStartWithNothingStoredFailsAndTheSearchBarStillOpens() throws Exception {
        Host.login("normal@hko.test");
        ContentStore.getInstance().setConcerts(new ArrayList<ConcertItem>());
        ParseObject.unpinAll();
        // No active network and nothing stored or pinned, before the screen starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PreferenceHelper.saveBooleanPreference(app, AppConstants.PREF_SHOWING_INTRO, false);
        MainActivity main = Host.launchMain().get();
        // The failed load is reported with the no-concerts toast; the search bar must still open
        // and take focus afterwards with an empty grid.
        Host.waitFor(() -> main.getString(R.string.no_concerts).equals(ShadowToast.getTextOfLatestToast()));
        FloatingSearchView search = openSearch(main);
        search.setSearchFocused(true);
        Host.waitFor(search::isSearchBarFocused);
        assertTrue(titles(main).isEmpty());
    }

    @Test
    public void gridShowsCellsWithLabelsAndParseFileImages() {
        ParseUser.logOut();
        MainActivity main = start().get();
        assertEquals(ALL, titles(main));
        RecyclerView list = main.findViewById(R.id.fragment_concert_list_recycler_view);
        ConcertCellAdapter adapter = (ConcertCellAdapter) list.getAdapter();
        for (int i = 0; i < ALL.size(); i++) {
            // Fresh holders bound to each position, so every cell is checked whether or not the
            // RecyclerView has laid it out.
            ConcertCellAdapter.ConcertViewHolder cell = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(cell, i);
            ConcertItem concert = adapter.getItem(i);
            assertEquals(ALL.get(i), cell.getConcertTitle().getText().toString());
            assertEquals(concert.getComposer(), cell.getConductor().getText().toString());
            assertEquals(concert.getConductor(), cell.getAvailability().getText().toString()); // HKO shows the conductor there
            // Index 3 is the live concert and index 0 the premium one, so each label shows on
            // exactly one cell.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, cell.getLiveBanner().getVisibility());
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, cell.getPremiumLabel().getVisibility());
            ImageView image = cell.getImageViewConcert();
            // the ParseFile's image scaled to the screen width (the layout's drawable is 48 px wide)
            Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == AppUtils.getSystemScreenWidth());
        }
    }

    @Test
    public void searchSuggestsFiltersAndShowsNoResult() {
        Host.login("normal@hko.test");
        MainActivity main = start().get();
        FloatingSearchView search = openSearch(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_concert_list_layout_search).getVisibility());
        // Typing without Enter only fills the suggestions, which must list the matching title.
        type(search, "SYM", false);
        Host.waitFor(() -> Host.shows(search, "Premium Symphony"));
        // Submitting the same text filters the grid; the uppercase query still matches, leaving
        // only the first title.
        type(search, "SYM", true);
        assertEquals(ALL.subList(0, 1), titles(main));
        type(search, "nomatch", true);
        assertEquals(main.getString(R.string.no_search_result), ShadowToast.getTextOfLatestToast());
        assertTrue(titles(main).isEmpty());
        // Tapping the search action again hides the search layout and brings all four titles back.
        menu(main).performIdentifierAction(R.id.action_search, 0);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_concert_list_layout_search).getVisibility());
        assertEquals(ALL, titles(main));
    }

    @Test
    public void categoriesWithEmptyToastAppliedAgainOnResumeAfterRefresh() {
        // This user is expected to have no favorites, so the category at index 1 empties the grid
        // with a toast.
        Host.login("trial@hko.test");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        FloatingSearchView search = openSearch(main);
        search.getCurrentMenuItems().get(1).invoke();
        assertEquals(main.getString(R.string.no_favorites), ShadowToast.getTextOfLatestToast());
        assertTrue(titles(main).isEmpty());
        // After switching to a user with favorites, index 1 gives the first two titles, index 2
        // the interview and index 3 the premium concert.
        Host.login("normal@hko.test");
        search.getCurrentMenuItems().get(1).invoke();
        assertEquals(ALL.subList(0, 2), titles(main));
        search.getCurrentMenuItems().get(2).invoke();
        assertEquals(ALL.subList(2, 3), titles(main));
        search.getCurrentMenuItems().get(3).invoke();
        assertEquals(ALL.subList(0, 1), titles(main));

        // An update broadcast reloads all four concerts, dropping the chosen category until the
        // screen is resumed.
        app.sendBroadcast(new Intent(ConcertBroadcasts.CONCERT_UPDATED_ACTION));
        Host.waitFor(() -> titles(main).size() == 4);
        controller.pause().stop().restart().start().resume();
        Host.settle(100);
        // After the pause and resume cycle the last category, index 3, is applied again to the
        // list loaded before it.
        assertEquals(ALL.subList(0, 1), titles(main));
        app.sendBroadcast(new Intent(ConcertBroadcasts.CONCERT_UPDATED_ACTION));
        Host.waitFor(() -> titles(main).size() == 4);
        // Index 0 restores the full list.
        search.getCurrentMenuItems().get(0).invoke();
        assertEquals(ALL, titles(main));
    }

    @Test
    public void menuShowsLoginOrSearchWithSetUpCastButton() {
        ParseUser.logOut();
        MainActivity main = start().get();
        // Pass 0 runs logged out and pass 1 after logging in; the cast button must carry
        // CastDialogFactory in both.
        for (int pass = 0; pass < 2; pass++) {
            Menu menu = menu(main);
            MediaRouteButton cast = (MediaRouteButton) menu.findItem(R.id.media_route_menu_item).getActionView();
            assertTrue(cast.getDialogFactory() instanceof CastDialogFactory);
            assertEquals(pass == 0, menu.findItem(R.id.action_login) != null);
            assertEquals(pass == 1, menu.findItem(R.id.action_search) != null);
            if (pass == 0) {
                // The login item opens the intro screen; logging in and invalidating the menu
                // builds the second pass's menu.
                menu.performIdentifierAction(R.id.action_login, 0);
                assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
                Host.login("normal@hko.test");
                main.invalidateOptionsMenu();
                // Lets the rebuilt menu settle for 100 ms before the next pass reads it.
                Host.settle(100);
            }
        }
    }

    @Test
    public void openingConcertShowsDetailLivePlayerOrError() {
        ParseUser.logOut();
        MainActivity main = start().get();
        RecyclerView list = main.findViewById(R.id.fragment_concert_list_recycler_view);
        Host.waitFor(() -> list.getChildCount() > 0);
        // The first cell is the premium concert, whose click opens the detail activity.
        list.getChildAt(0).performClick();
        Activity detail = Host.next(main);
        assertTrue(detail instanceof CalendarDetailActivity);
        View screen = detail.getWindow().getDecorView();
        Host.waitFor(() -> Host.shows(screen, "Premium Symphony (seeded test concert)."));
        for (String text : new String[] {"Premium Symphony", "Ludwig van Beethoven", "2 h 15 min", "Available until"})
            assertTrue(text, Host.shows(screen, text));
        ImageView cover = detail.findViewById(R.id.media_coverart);
        // The cover must be the very bitmap cached under the concert's object id plus .png; ==
        // compares identity, not pixels.
        Host.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap() == AppController.getInstance().getCachedImage("cPremium01.png"));

        // Scrolled so the fourth position, the live concert, gets a holder before it is clicked.
        list.scrollToPosition(3);
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(3) != null);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Peeked rather than taken, so Host.next below can still build the player from the same
        // intent.
        Intent live = shadowOf(main).peekNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("aqz-KE-bpKQ", live.getStringExtra("youtubeId"));
        Host.next(main);
        // With no YouTube app installed yet, launching the player is expected to show a dialog.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Installing the YouTube package lets a freshly built player activity create its player
        // for the same video id.
        shadowOf(app.getPackageManager()).installPackage(youtube);
        YouTubePlayerView player = Robolectric.buildActivity(YoutubePlayerActivity.class, live).setup().get()
                .findViewById(R.id.activity_youtube_player_youtube_view);
        Host.waitFor(() -> player.getPlayer() != null);
        assertEquals("aqz-KE-bpKQ", player.getPlayer().getVideoId());

        // A detail screen for a key with no concert is expected to show an error popup.
        Robolectric.buildActivity(CalendarDetailActivity.class, new Intent(app, CalendarDetailActivity.class).putExtra("key", "noSuchKey1")).setup();
        Host.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow error = shadowOf(app).getLatestPopupWindow();
        assertTrue(error.isShowing() && Host.shows(error.getContentView(), main.getString(R.string.error)));
    }

    @Test
    public void expiredPremiumIsDowngradedAndRenewalPopupOpensBuyPremium() throws Exception {
        // Reseeds because this test downgrades a user on the backend.
        Host.reseed();
        Host.login("yearly@hko.test");
        // A user whose premium is still running is neither adjusted nor asked to renew.
        assertFalse(UserHelper.INSTANCE.adjustUserType(app));
        assertFalse(UserHelper.INSTANCE.shouldAskForUpdatingPremium(app));
        ParseUser user = Host.login("expired@hko.test");
        AppController.getInstance().setPremium(false); // the check runs once per app session
        MainActivity main = start().get();
        assertEquals(main.getString(R.string.premium_expired), ShadowToast.getTextOfLatestToast());
        // Polls the server until the expired user's accountType is the normal value; a failing
        // query returns false so the wait continues.
        Host.waitFor(() -> {
            try {
                return ParseUser.getQuery().get(user.getObjectId()).getInt("accountType") == AccountType.NORMAL.getValue();
            } catch (Exception e) {
                return false;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the popup is posted with a delay
        Host.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(Host.shows(popup.getContentView(), main.getString(R.string.premium_run_out_of_time)));
        assertFalse(UserHelper.INSTANCE.shouldAskForUpdatingPremium(app)); // asked once this week
        // OK on the popup leads to the buy-premium fragment in the content frame.
        popup.getContentView().findViewById(R.id.popup_window_alert_textview_ok).performClick();
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BuyPremiumFragment);
    }
}
