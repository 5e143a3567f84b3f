package se.garvera.play.ui.player;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import com.hko.screen.R;

import java.util.ArrayList;
import java.util.List;

import se.garvera.play.app.AppConstants;
import se.garvera.play.model.ConcertItem;
import se.garvera.play.model.Playlist;
import se.garvera.play.util.ContentStore;

/**
 * Plays the video tracks of the playlist given by the "key" extra, starting at the "trackId"
 * position of the same video-filtered list PlaylistDetailActivity shows. A YouTube track is handed
 * to YoutubePlayerActivity; a stream plays here in a VideoView and, when it ends, the next video
 * track follows.
 */
public class PlaylistPlayerActivity extends AppCompatActivity implements CloseListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private VideoView videoView;
    private final List<ConcertItem> videoTracks = new ArrayList<>();
    private int currentTrackIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_player);

        // A missing extra or an unknown playlist key closes the player.
        Playlist playlist = ContentStore.getInstance().findChannel(getIntent().getStringExtra("key"));
        if (playlist == null) {
            finish();
            return;
        }
        // This is an index into the filtered video list below, not into playlist.getConcerts(). It
        // defaults to 0.
        currentTrackIndex = getIntent().getIntExtra("trackId", 0);

        // Same filter as PlaylistDetailActivity's video list, so "trackId" points at the same track.
        for (ConcertItem track : playlist.getConcerts()) {
            // A track needs one of the three stream URLs to count. A YouTube track is listed only
            // when it also has one.
            if (!isEmpty(track.getVideoStreamUrl()) || !isEmpty(track.getHdVideoStreamUrl())
                    || !isEmpty(track.getSdVideoStreamUrl())) {
                videoTracks.add(track);
            }
        }

        videoView = findViewById(R.id.activity_playlist_player_videoview);
        CloseMediaController mediaController = new CloseMediaController(this);
        mediaController.setCloseListener(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);

        playTrack();
    }

    /**
     * Plays the track at currentTrackIndex; past the end of the list the player closes.
     */
    private void playTrack() {
        // A negative trackId, the end of the list or an empty list all close the player.
        if (currentTrackIndex < 0 || currentTrackIndex >= videoTracks.size()) {
            finish();
            return;
        }
        ConcertItem track = videoTracks.get(currentTrackIndex);

        // A YouTube id wins over any stream. This player then finishes, so no later track follows
        // the YouTube video.
        if (!isEmpty(track.getYoutubeId())) {
            Intent intent = new Intent(this, YoutubePlayerActivity.class);
            intent.putExtra("youtubeId", track.getYoutubeId());
            startActivity(intent);
            finish();
            return;
        }

        String url = streamUrl(track);
        if (isEmpty(url)) {
            // Nothing this player can open; go on with the next track.
            currentTrackIndex++;
            playTrack();
            return;
        }
        setTitle(track.getTitle());
        // Playback starts in onPrepared, not here.
        videoView.setVideoURI(Uri.parse(url));
    }

    /**
     * The stored streaming quality picks the stream: 2 is HD, anything else SD. The other quality,
     * then the plain stream URL, stand in when the chosen one is missing.
     */
    private String streamUrl(ConcertItem track) {
        // Any stored quality other than QUALITY_HIGH picks SD first.
        boolean hd = ContentStore.getInstance().getStreamingQuality(this) == AppConstants.QUALITY_HIGH;
        String first = hd ? track.getHdVideoStreamUrl() : track.getSdVideoStreamUrl();
        String second = hd ? track.getSdVideoStreamUrl() : track.getHdVideoStreamUrl();
        if (!isEmpty(first)) {
            return first;
        }
        if (!isEmpty(second)) {
            return second;
        }
        return track.getVideoStreamUrl();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Each new URI, including the next track after a completion, starts as soon as it is
        // prepared, with no tap needed.
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        currentTrackIndex++;
        playTrack();
    }

    @Override
    public void onClose() {
        videoView.stopPlayback();
        finish();
    }

    @Override
    protected void onDestroy() {
        // videoView is null when onCreate finished early because the playlist was not found.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
