/*
 * Shows one YouTube video whose id comes from the launching intent's "youtubeId" extra. onCreate
 * inflates the layout and starts initialization on the player view. The base class handles
 * failures, and retries through getPlayerProvider, which returns that same view.
 */
package se.garvera.play.ui.player;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.hko.screen.R;

public class YoutubePlayerActivity extends YoutubePlayerBaseActivity {

    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);

        ((YouTubePlayerView) findViewById(R.id.activity_youtube_player_youtube_view))
                .initialize("YOUR_YOUTUBE_API_KEY", this);

        videoId = getIntent().getStringExtra("youtubeId");
    }

    @Override
    protected YouTubePlayer.Provider getPlayerProvider() {
        return findViewById(R.id.activity_youtube_player_youtube_view);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // Cues only on a fresh player, since a restored player keeps its own state; a missing or
        // empty id leaves the player empty.
        if (!wasRestored && videoId != null && !videoId.isEmpty())
            youTubePlayer.cueVideo(videoId);
    }
}
