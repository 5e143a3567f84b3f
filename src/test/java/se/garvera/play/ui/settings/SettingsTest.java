/*
 * Drives the settings screen under Robolectric. setUp goes from DispatchActivity through the
 * welcome screen into MainActivity, then opens settings from the navigation drawer. The tests
 * click rows by adapter position through clickRow. They check either the fragment that replaces
 * content_frame or the intent the activity starts, and return with back(). install registers a
 * fake activity with an intent filter so an implicit intent has somewhere to resolve. Every step
 * that posts work is followed by idling the main looper, so clicks and fragment transactions
 * finish before anything is asserted.
 */
package se.garvera.play.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.hko.screen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.garvera.play.Host;
import se.garvera.play.component.ChoiceButton;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.ui.information.TextListItem;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.ui.login.PrivacyPolicyActivity;
import se.garvera.play.util.ContentStore;
import se.garvera.play.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The MainActivity reached in setUp, which every helper and test works through.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        Host.start();
        // Host.next is given the DispatchActivity, and its result is used as the welcome screen
        // whose close button leads on.
        Activity welcome = Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());
        welcome.findViewById(R.id.activity_welcome_button_close).performClick();
        main = (MainActivity) Host.next(welcome);
        // Taking this intent off the started-activity queue means later getNextStartedActivity
        // calls see only intents started by settings rows.
        shadowOf(main).getNextStartedActivity(); // the location permission request
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Idling lets the drawer's fragment transaction commit, so content_frame holds the
        // SettingsFragment when a test looks it up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment clickRow(int position) {
        RecyclerView rows = main.findViewById(R.id.frag_settings_recyclerview);
        // The row is scrolled to and laid out first, because findViewHolderForAdapterPosition
        // gives null for a position with no bound holder, and the click would then throw.
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // For rows that start an activity instead of a fragment, this is still the settings
        // fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** An app on the device that handles the action for the scheme. */
    private void install(ComponentName app, String action, String scheme) {
        // CATEGORY_DEFAULT is added because an implicit intent passed to startActivity only
        // resolves to filters that carry that category.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity must be known to the package manager before a filter can be attached to it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private void back() {
        // Pops the fragment a row opened, then idles so settings is shown again before the next
        // clickRow.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsRowsFromTheDrawerDoTheirActions() {
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        List<String> rows = new ArrayList<>();
        for (TextListItem item : settings.adapter.getItems()) rows.add(item.getTitle());
        assertEquals(Arrays.asList("My profile", "Video quality", "Rate the app", "Show intro", "Privacy policy",
                "Contact us"), rows);
        assertEquals("Version 1.0.40169", ((TextView) main.findViewById(R.id.fragment_settings_textview_version)).getText().toString());

        assertTrue(clickRow(0) instanceof MyProfileFragment);
        back();
        assertTrue(clickRow(1) instanceof MediaQualityFragment);
        back();
        // A handler for market: URIs is installed before row 2 is clicked, so the rating intent
        // resolves and is recorded as started.
        install(new ComponentName("com.example.store", "com.example.store.Details"), Intent.ACTION_VIEW, "market");
        clickRow(2);
        assertEquals("market://details?id=com.hko.screen", shadowOf(main).getNextStartedActivity().getDataString());
        clickRow(3);
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getBooleanExtra("SHOWING_INTRO", false));
        clickRow(4);
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Row 5 is clicked once with no mail handler and again after one is installed, to cover
        // both branches.
        clickRow(5);
        assertNull(shadowOf(main).getNextStartedActivity()); // no mail app: nothing starts
        install(new ComponentName("com.example.mail", "com.example.mail.Compose"), Intent.ACTION_SENDTO, "mailto");
        clickRow(5);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The "@" of the address appears as %40 in the data string.
        assertEquals("mailto:info%40concerts.example", mail.getDataString());
        assertEquals(main.getString(R.string.email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void mediaQualityStartsAtTheStoredChoiceAndStoresItOnClose() {
        clickRow(1);
        ChoiceButton quality = main.findViewById(R.id.choice_download);
        assertEquals(1, quality.getSelectedIndex()); // nothing stored yet: HD, as ContentStore's default

        // Clicking choice1 gives a stored value of 1, and on reopening the selected index is 0, so
        // the index is one less than the stored value.
        quality.findViewById(R.id.choice1).performClick();
        assertEquals(1, ContentStore.getInstance().getStreamingQuality(main));
        back();
        // The preference is read only after back(), matching the test's claim that the choice is
        // stored when the screen closes.
        assertEquals(1, PreferenceHelper.getIntPreference(main, "STREAMING_QUALITY", -1));

        clickRow(1);
        quality = main.findViewById(R.id.choice_download);
        assertEquals(0, quality.getSelectedIndex());
        quality.findViewById(R.id.choice2).performClick();
        assertEquals(2, ContentStore.getInstance().getStreamingQuality(main));
        back();
        assertEquals(2, PreferenceHelper.getIntPreference(main, "STREAMING_QUALITY", -1));
    }
}
