/*
 * Handles YouTube player initialization failures for subclasses. A recoverable error shows the
 * library's error dialog under RECOVERY_REQUEST_CODE. When a result arrives with that code, the
 * provider from getPlayerProvider is initialized again with this activity as listener. An
 * unrecoverable error only shows a long toast containing the error text.
 */
package se.garvera.play.ui.player;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.hko.screen.R;

public abstract class YoutubePlayerBaseActivity extends YouTubeBaseActivity
            implements YouTubePlayer.OnInitializedListener {

    private static final int RECOVERY_REQUEST_CODE = 1;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        if (youTubeInitializationResult.isUserRecoverableError())
            youTubeInitializationResult.getErrorDialog(this, RECOVERY_REQUEST_CODE).show();
        else
            Toast.makeText(this, String.format(getString(R.string.error_youtube_player), youTubeInitializationResult.toString()),
                    Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result with this request code triggers a retry, whatever resultCode is.
        if (requestCode == RECOVERY_REQUEST_CODE)
            getPlayerProvider().initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    protected abstract YouTubePlayer.Provider getPlayerProvider();
}
