/*
 * Drives the playlist players end to end under Robolectric. A playlist is opened through the real
 * drawer and detail screens, and play all starts a player activity. Music playback is checked by
 * relaying the intents the app sends to AudioService into one live service instance and reading
 * that service's MediaPlayer. setUp resets the app-wide singletons (AppController, ContentStore),
 * and the service built by pump lives across calls until a stop request or tearDown destroys it.
 * Music checks need pump after each user action, and a file's length must be registered with
 * ShadowMediaPlayer before the pump that starts that file.
 */
package se.garvera.play.ui.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.hko.screen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;

import se.garvera.play.Host;
import se.garvera.play.app.AppController;
import se.garvera.play.service.AudioService;
import se.garvera.play.ui.playlist.PlaylistTest;
import se.garvera.play.util.ContentStore;
import se.garvera.play.util.FileHelper;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Records the services the app starts and stops; pump drains these records, so each intent is
     * handled once.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * The one AudioService instance that pump feeds; null until the first start and again after a
     * stop request.
     */
    private ServiceController<AudioService> service;
    /**
     * The intent pump delivered last, used to check which track the service was told to play.
     */
    private Intent lastStart;
    /**
     * The playlist screen playAll opened, kept so a test can tap play all again without reopening
     * it.
     */
    private Activity detail;

    @Before
    public void setUp() {
        // Runs the playlist suite's setup first, which starts Host and empties ContentStore's
        // cached lists, then applies the player-specific resets below.
        new PlaylistTest().setUp();
        // The app's singletons outlive a test: no download running, no Wi-Fi seen, quality read again.
        AppController.getInstance().cancelDownload();
        AppController.getInstance().setConnected(false);
        ContentStore.getInstance().setStreamingQuality(-1);
    }

    @After
    public void tearDown() {
        // A test that never pumped has no service to destroy.
        if (service != null) service.destroy();
    }

    /** Opens the playlist from the drawer, picks the filter (0 video, 1 music) and taps play all. */
    private Activity playAll(String user, String playlist, int filter) {
        // Logs in before the launch so the screens show that account's playlists.
        Host.login(user);
        detail = PlaylistTest.open(PlaylistTest.openPlaylists(), playlist);
        // choice2 switches the detail list to the music filter; video is already the default.
        if (filter == 1) detail.findViewById(R.id.choice2).performClick();
        detail.findViewById(R.id.activity_playlist_detail_button_playall).performClick();
        // The filter decides which player class to look for among the recorded activity starts.
        return next(detail, filter == 1 ? PlaylistMusicPlayerActivity.class : PlaylistPlayerActivity.class);
    }

    private static Activity next(Activity from, Class<? extends Activity> type) {
        // Builds the activity from the last intent of that type the source recorded, and runs its
        // lifecycle up to visible with setup.
        return Robolectric.buildActivity(type, PlaylistTest.started(from, type)).setup().get();
    }

    /** Robolectric only records what is sent to AudioService: hand it on to one service. */
    private void pump() {
        // All stop requests are handled before any start, whatever order the app sent them in.
        // Each stop destroys the current service, so a following start builds a fresh one.
        while (app.getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            // The first start after a stop, or the first ever, creates the service; later starts
            // reuse it, as Android does for a running service.
            if (service == null) service = Robolectric.buildService(AudioService.class, i).create();
            // Each intent is delivered with flags 0 and start id 1, and is remembered in
            // lastStart.
            service.withIntent(lastStart = i).startCommand(0, 1);
        }
    }

    private MediaPlayer mediaPlayer() {
        // Reads AudioService's private field named player by reflection. The service must already
        // exist from a pump, and the field name here must follow any rename.
        return ReflectionHelpers.getField(service.get(), "player");
    }

    private static void drag(SeekBar seekBar, int progress) {
        // Replays a user drag on the listener the app registered: tracking starts, the progress
        // moves, then tracking stops, so the app's stop handler sees the new progress.
        SeekBar.OnSeekBarChangeListener l = shadowOf(seekBar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        l.onStopTrackingTouch(seekBar);
    }

    private static String popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null when no popup was made or the latest one is dismissed; otherwise the text of its
        // alert content view.
        return w == null || !w.isShowing() ? null
                : ((TextView) w.getContentView().findViewById(R.id.popup_window_alert_textview_content)).getText().toString();
    }

    @Test
    public void musicDownloadsThenPlaysThroughTheServiceAndGoesOn() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Reports Wi-Fi as connected, so the first track downloads without the mobile-network
        // prompt seen in musicDownloadAlerts.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Host.reseed();
        Activity player = playAll("yearly@hko.test", "Premium Selection", 1);
        // On Wi-Fi the first track downloads at once, then goes to the service.
        Host.waitFor(() -> app.peekNextStartedService() != null);
        String path = FileHelper.getTmpAudioPath(player, "cPremium01");
        // The download lands at the app's temp path for the track, and that file exists.
        assertTrue(path.endsWith("/Media/tone.wav") && FileHelper.fileExists(path));
        NotificationManager nm = player.getSystemService(NotificationManager.class);
        // Notification id 0 carries the download status text.
        assertEquals("Download complete", shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Host.shows(player.getWindow().getDecorView(), "Premium Symphony"));
        // The first track has no previous one, so only next is enabled.
        assertFalse(player.findViewById(R.id.player_control_button_previous).isClickable());
        assertTrue(player.findViewById(R.id.player_control_button_next).isClickable());

        // Registers a 5000 ms length and no prepare delay for the downloaded file, so
        // ShadowMediaPlayer can prepare it when pump starts the service. The seek numbers below
        // rest on this 5 s length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        pump();
        assertTrue(mediaPlayer().isPlaying());
        Notification playing = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification's tap intent leads back to the music player.
        assertEquals(PlaylistMusicPlayerActivity.class.getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
        // Progress broadcasts move the seek bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        SeekBar seekBar = player.findViewById(R.id.player_control_seekbar);
        // After 2000 ms of a 5000 ms track the bar reads at least 40, since 2000 / 5000 = 40%.
        Host.waitFor(() -> seekBar.getProgress() >= 40);

        View playPause = player.findViewById(R.id.player_control_button_start_pause);
        // A control tap only sends an intent; nothing changes in the player until pump delivers
        // it.
        playPause.performClick();
        pump();
        assertFalse(mediaPlayer().isPlaying());
        // Dragging the seek bar while paused starts the track there (60% of 5 s); while playing it seeks.
        drag(seekBar, 60);
        pump();
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(3000, mediaPlayer().getCurrentPosition(), 100);
        // Pause, then play, both delivered by one pump: playback resumes at 3000 ms instead of
        // restarting the track.
        playPause.performClick();
        playPause.performClick();
        pump();
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(3000, mediaPlayer().getCurrentPosition(), 100);
        // While playing, a drag to 20 seeks to 1000 ms (20% of 5000).
        drag(seekBar, 20);
        pump();
        assertEquals(1000, mediaPlayer().getCurrentPosition(), 100);
        // Progress that arrives while the thumb is held leaves it where the user put it.
        SeekBar.OnSeekBarChangeListener held = shadowOf(seekBar).getOnSeekBarChangeListener();
        held.onStartTrackingTouch(seekBar);
        seekBar.setProgress(60);
        TextView elapsed = player.findViewById(R.id.player_control_textView_progress);
        String before = elapsed.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The elapsed text still changes, which shows that progress kept arriving while the thumb
        // was held.
        Host.waitFor(() -> !elapsed.getText().toString().equals(before));
        held.onStopTrackingTouch(seekBar);
        pump();
        // Releasing seeks to the held 60, which is 3000 ms, and not to wherever playback had moved
        // on to.
        assertEquals(3000, mediaPlayer().getCurrentPosition(), 100);

        // The end of the track goes on to the next one, which is downloaded and played in turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        // 4500 ms on from 3000 ms passes the 5000 ms end of the track.
        Host.waitFor(() -> Host.shows(player.getWindow().getDecorView(), "Free Concert"));
        Host.waitFor(() -> app.peekNextStartedService() != null);
        pump();
        // The service was sent the second track's id.
        assertEquals("cFree00001", lastStart.getStringExtra("id"));
        assertTrue(mediaPlayer().isPlaying());
        assertTrue(player.findViewById(R.id.player_control_button_previous).isClickable());
        // The second track is the last one, so previous is enabled and next is disabled.
        assertFalse(player.findViewById(R.id.player_control_button_next).isClickable());
    }

    @Test
    public void musicDownloadAlerts() throws Exception {
        Host.reseed();
        // Without the Wi-Fi info that the first test sets, the download asks before starting.
        Activity player = playAll("partner@hko.test", "Partner Playlist", 1);
        // Not on Wi-Fi: the download waits for the user's OK.
        assertEquals("You are not on Wi-Fi. Download over the mobile network?", popup());
        assertFalse(AppController.getInstance().getDownloading());
        // Tapping OK starts the download, and the wait lets it finish before the next case.
        app.getLatestPopupWindow().getContentView().findViewById(R.id.popup_window_alert_textview_ok).performClick();
        assertTrue(AppController.getInstance().getDownloading());
        Host.waitFor(() -> !AppController.getInstance().getDownloading());

        // Another download still running (a server that never answers) when the track needs one.
        Intent again = player.getIntent();
        // Rebuilding with the player's own intent reopens the same track. Emptying the path saved
        // under this key makes that track need a download again.
        FileHelper.savePath(player, "pcAudio001tmp_audio", "");
        // Port 0 binds any free port. Nothing ever answers on it, so the download started next
        // stays running until cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppController.getInstance().startDownload(new NotificationCompat.Builder(player, "Audio"),
                    "http://127.0.0.1:" + silent.getLocalPort() + "/a.wav", "atmp_audio");
            Robolectric.buildActivity(PlaylistMusicPlayerActivity.class, again).setup();
            assertEquals("Download in progress", popup());
            // Cancelled before the socket closes, so no download is left running for the next
            // case.
            AppController.getInstance().cancelDownload();
        }

        // A download the server cannot serve.
        Activity second = Robolectric.buildActivity(PlaylistMusicPlayerActivity.class, again).setup().get();
        // A download is started by hand after the player opens, for a file the local server does
        // not have; the failure shows as a popup on this player.
        AppController.getInstance().startDownload(new NotificationCompat.Builder(second, "Audio"),
                "http://127.0.0.1:1337/media/missing.wav", "missingtmp_audio");
        Host.waitFor(() -> "The download was interrupted".equals(popup()));

        // No network at all.
        shadowOf(second.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network at all, the rebuilt player shows the offline popup instead of the
        // Wi-Fi prompt.
        Robolectric.buildActivity(PlaylistMusicPlayerActivity.class, again).setup();
        assertEquals("No internet connection. Please try again later.", popup());
    }

    @Test
    public void videoPlaysTheStoredQualityThenTheNextTrack() {
        // Filter 0 opens the video player for the free playlist.
        PlaylistPlayerActivity player = (PlaylistPlayerActivity) playAll("normal@hko.test", "Free Favourites", 0);
        VideoView video = player.findViewById(R.id.activity_playlist_player_videoview);
        // With the stored quality reset in setUp, the HD file is chosen.
        assertEquals("http://127.0.0.1:1337/media/video-hd.mp4", shadowOf(video).getVideoURIString());
        // The VideoView's private media controller field holds the app's CloseMediaController,
        // whose close button ends the player.
        CloseMediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        controller.closeButton.performClick();
        assertTrue(player.isFinishing());

        ContentStore store = ContentStore.getInstance();
        // Quality 1 selects the SD file on the next play.
        store.setStreamingQuality(1);
        // A YouTube track after the stream, so the end of the stream leads to the YouTube player.
        store.findChannel("plFree0001").getConcerts().add(store.findConcert("cLiveToday"));
        // Tapping play all again on the kept detail screen starts a fresh player that uses the new
        // quality.
        detail.findViewById(R.id.activity_playlist_detail_button_playall).performClick();
        player = (PlaylistPlayerActivity) next(detail, PlaylistPlayerActivity.class);
        video = player.findViewById(R.id.activity_playlist_player_videoview);
        assertEquals("http://127.0.0.1:1337/media/video-sd.mp4", shadowOf(video).getVideoURIString());

        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Registers the YouTube app's package, so the player takes the YouTube path for that
        // track.
        shadowOf(player.getPackageManager()).installPackage(youtube);
        // Ending the stream by hand finishes this player and starts the YouTube player for the
        // appended concert.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        Activity yt = next(player, YoutubePlayerActivity.class);
        // Idles so that the YouTube view's player is set up before its video id is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("aqz-KE-bpKQ",
                ((YouTubePlayerView) yt.findViewById(R.id.activity_youtube_player_youtube_view)).getPlayer().getVideoId());
    }
}
