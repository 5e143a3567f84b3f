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

import com.hko.screen.R;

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
import se.garvera.play.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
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
        AppController.getInstance().savePreference("FileBeingDownloaded", "http://127.0.0.1:1337/media/part.wav");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        PreferenceHelper.saveBooleanPreference(app, AppConstants.PREF_SHOWING_INTRO, false);

        MainActivity main = (MainActivity) Host.next(Robolectric.buildActivity(DispatchActivity.class).setup().get());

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
        Host.waitFor(() -> PreferenceHelper.getBooleanPreference(app, "HAS_SET_USER_ACL", false));
    }
}
