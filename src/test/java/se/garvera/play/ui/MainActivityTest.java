/*
 * Drives one start of the main screen from the launcher for a logged-in user and checks the
 * start-up housekeeping the app is expected to do. The test first leaves behind media files in the
 * old cache folder, a preference naming a half-finished download, and a stored expired concert
 * with two downloaded video files. It then launches through the dispatch activity with Host.next.
 * It asserts the moved and dropped files, the notification channels, the first analytics hit and
 * the concert list fragment, and polls for the work that finishes on other threads.
 */
package se.garvera.play.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.hko.screen.R;
import com.parse.ParseQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Map;

import se.garvera.play.Host;
import se.garvera.play.MyApplication;
import se.garvera.play.app.AppConstants;
import se.garvera.play.app.AppController;
import se.garvera.play.ui.concert.ConcertListFragment;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.util.FileHelper;
import se.garvera.play.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Host.start must run before any activity is built: it installs the keystore, grants the
        // network-state permission and binds the billing service the app expects.
        Host.start();
    }

    @Test
    public void startRunsHousekeepingAndShowsConcertList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.login("yearly@hko.test");
        File oldMedia = new File(app.getCacheDir(), "Media");
        oldMedia.mkdirs();
        new File(oldMedia, "kept.wav").createNewFile();
        new File(oldMedia, "part.wav").createNewFile();
        // The URL's last segment is part.wav, matching one of the two cached files, so the test
        // expects that file to be treated as unfinished and not carried over.
        AppController.getInstance().savePreference("FileBeingDownloaded", "http://127.0.0.1:1337/media/part.wav");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // With the intro marked as seen, the launcher starts the main screen, which the cast below
        // relies on.
        PreferenceHelper.saveBooleanPreference(app, AppConstants.PREF_SHOWING_INTRO, false);
        // A stored concert past its premium end, with both video qualities downloaded.
        ParseQuery.getQuery("Concert").get("cExpired01").pin();
        File hd = new File(app.getFilesDir(), "expired-hd.mp4"), sd = new File(app.getFilesDir(), "expired-sd.mp4");
        assertTrue(hd.createNewFile() && sd.createNewFile());
        FileHelper.savePath(app, "cExpired01VIDEO_HD", hd.getPath());
        FileHelper.savePath(app, "cExpired01VIDEO_SD", sd.getPath());

        MainActivity main = (MainActivity) Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());

        // Expected outcome: the cache-dir Media folder is gone, kept.wav now lives under
        // files/Media, part.wav was left behind, and the download marker is reset to an empty
        // string.
        File media = new File(app.getFilesDir(), "Media");
        assertFalse(oldMedia.exists());
        assertTrue(new File(media, "kept.wav").exists());
        assertFalse(new File(media, "part.wav").exists());
        assertEquals("", AppController.getInstance().getPreference("FileBeingDownloaded"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("Audio"));
        assertNotNull(notifications.getNotificationChannel("news"));
        Map<String, String> hit = ((MyApplication) app).getTracker().getSentHits().get(0);
        assertEquals("screenview", hit.get("&t"));
        assertEquals("MainActivity", hit.get("&cd"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConcertListFragment);
        // These two steps finish off the main thread, so each is polled through Host.waitFor,
        // which idles the main looper and gives up after 30 seconds.
        Host.waitFor(() -> PreferenceHelper.getBooleanPreference(app, "HAS_SET_USER_ACL", false));
        Host.waitFor(() -> !hd.exists() && !sd.exists());

        // Back with the drawer open only closes the drawer: the concert list stays.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }
}
