/*
 * Walks the app's playlist screens under Robolectric, from the launcher through the drawer to a
 * playlist's detail screen, and checks which sections and tracks each account type sees. The
 * static helpers are also used by the player tests, to reach a player the way a user would.
 * Robolectric only records activity starts, so each next screen is built from the intent the
 * previous one recorded. The main looper is idled so that posted work runs. setUp restarts Host
 * and empties the ContentStore singleton's lists.
 */
package se.garvera.play.ui.playlist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hko.screen.R;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import se.garvera.play.Host;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.ui.player.PlaylistMusicPlayerActivity;
import se.garvera.play.ui.player.PlaylistPlayerActivity;
import se.garvera.play.ui.playlist.playlistDetail.PlaylistDetailActivity;
import se.garvera.play.util.ContentStore;
import se.garvera.play.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Before
    public void setUp() {
        Host.start();
        // ContentStore is a singleton that outlives a test.
        ContentStore store = ContentStore.getInstance();
        // Clears all three cached collections so that nothing from an earlier test is shown.
        store.setConcerts(new ArrayList<>());
        store.setVideos(new ArrayList<>());
        store.setChannels(null);
    }

    /** From the launcher to the main screen, then the playlists from the drawer. */
    public static MainActivity openPlaylists() {
        // Host.next follows the launcher to whatever screen it opened. A launch may show the
        // welcome screen first, and its close button leads on to the main screen.
        Activity first = Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        if (first instanceof WelcomeActivity) {
            first.findViewById(R.id.activity_welcome_button_close).performClick();
            first = Host.next(first);
        }
        drawer((MainActivity) first);
        return (MainActivity) first;
    }

    static void drawer(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_playlist, 0);
        // Idling runs the work that the menu action posted, so the playlists screen is in place on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last activity start of the given type (others, such as permission requests, skipped), or null. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent found = null;
        // Drains every recorded start of the activity, so a second call only sees starts made
        // after the first one. Implicit starts with no component are skipped.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found = i;
        // When several matching starts were recorded, the last one wins; null when none matched.
        return found;
    }

    /** Taps the nearest clickable parent of the text, then builds the playlist screen it opens. */
    public static PlaylistDetailActivity open(Activity main, String playlist) {
        // The list fills in after a fetch, so this waits for the title to show before tapping.
        Host.waitFor(() -> Host.shows(root(main), playlist));
        tap(root(main), playlist);
        // Builds the detail screen from the intent that the tap recorded.
        return Robolectric.buildActivity(PlaylistDetailActivity.class, started(main, PlaylistDetailActivity.class)).setup().get();
    }

    static void tap(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View v, String text) {
        // Searches depth-first from v. Only an exact full-text match on a TextView counts, and the
        // first match found is returned.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View root(Activity a) {
        // The decor view, so that searches cover the whole window rather than only the content
        // area.
        return a.getWindow().getDecorView();
    }

    @Test
    public void partnerSeesEverySectionAndOpensThePartnerPlaylist() {
        Host.reseed();
        Host.login("partner@hko.test");
        MainActivity main = openPlaylists();
        PlaylistDetailActivity detail = open(main, "Partner Playlist");
        // The section headers and playlists that a partner account sees on the list.
        for (String s : new String[]{"Playlists", "Free Favourites", "Premium playlists", "Premium Selection", "Partner playlists"})
            assertTrue(s, Host.shows(root(main), s));

        assertEquals("Partner Playlist", detail.getSupportActionBar().getTitle());
        assertTrue(Host.shows(root(detail), "For Open Partner members."));
        // Video is the default filter: the partner video, not the audio-only partner concert.
        assertTrue(Host.shows(root(detail), "Partner Video"));
        assertFalse(Host.shows(root(detail), "Partner Audio"));
        // The choice button is GONE for this playlist, while the choice2 filter below can still be
        // used.
        assertEquals(View.GONE, detail.findViewById(R.id.activity_playlist_detail_choice_button).getVisibility());
        ImageView image = detail.findViewById(R.id.activity_playlist_detail_image);
        // The cover image loads asynchronously.
        Host.waitFor(() -> image.getDrawable() != null);

        // The music filter lists only the tracks with audio; a tap plays one in the music player.
        detail.findViewById(R.id.choice2).performClick();
        // Idling lets the list refresh for the new filter.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.shows(root(detail), "Partner Audio"));
        assertFalse(Host.shows(root(detail), "Partner Video"));
        tap(root(detail), "Partner Audio");
        Intent played = started(detail, PlaylistMusicPlayerActivity.class);
        assertEquals("plPartnr01", played.getStringExtra("key"));
        // trackId 0: the tapped track is the first one in the music list.
        assertEquals(0, played.getIntExtra("trackId", -1));
    }

    @Test
    public void sectionsFollowTheAccountType() {
        Host.reseed();
        Host.login("normal@hko.test");
        MainActivity main = openPlaylists();
        Host.waitFor(() -> Host.shows(root(main), "Free Favourites"));
        // A normal account sees the free list but neither the premium nor the partner sections.
        assertFalse(Host.shows(root(main), "Premium playlists"));
        assertFalse(Host.shows(root(main), "Partner Playlist"));

        // Logs out before the new login, then reopens the drawer on the same main screen so that
        // the list reflects the new account.
        ParseUser.logOut();
        Host.login("yearly@hko.test");
        drawer(main);
        Host.waitFor(() -> Host.shows(root(main), "Premium Selection"));
        // The partner playlist is for its partner's members only.
        assertFalse(Host.shows(root(main), "Partner playlists"));
    }

    @Test
    public void aFailedFetchShowsTheUnavailableText() throws Exception {
        // The server forgets the session (as after a logout elsewhere), so the playlist query fails.
        ParseUser user = Host.login("normal@hko.test");
        // Ends the session on the Parse server through its REST logout call with the user's own
        // token, while the app still holds that token locally.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "hko-screen");
        c.setRequestProperty("X-Parse-Client-Key", "hko-client-key");
        c.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        // A 200 response means the server accepted the logout.
        assertEquals(200, c.getResponseCode());
        MainActivity main = openPlaylists();
        Host.waitFor(() -> Host.shows(root(main), "No playlists are available right now"));
    }

    @Test
    public void anonymousPlayAllNeedsLoginOnlyAfterTheTrial() {
        // With no user logged in, play all depends on the trial start date saved in preferences.
        ParseUser.logOut();
        PlaylistDetailActivity detail = open(openPlaylists(), "Free Favourites");
        View playAll = detail.findViewById(R.id.activity_playlist_detail_button_playall);

        // 86400000 ms is one day, so a trial that started 6 days ago still plays.
        PreferenceHelper.saveDate(detail, new Date(System.currentTimeMillis() - 6 * 86400000L), "APP_TRIAL_START_DATE");
        playAll.performClick();
        assertNotNull(started(detail, PlaylistPlayerActivity.class));

        // 8 days ago is past the trial, so play all asks for a login instead. started sees only
        // this second tap, because the first call drained the earlier start.
        PreferenceHelper.saveDate(detail, new Date(System.currentTimeMillis() - 8 * 86400000L), "APP_TRIAL_START_DATE");
        playAll.performClick();
        assertNull(started(detail, PlaylistPlayerActivity.class));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Please log in to play", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
