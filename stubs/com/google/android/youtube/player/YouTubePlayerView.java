// Stand-in for the YouTube Android Player API's YouTubePlayerView: initializes only when the YouTube
// app is installed and hands out a player that records the video asked for; not the real library.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private StandInPlayer player;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!(context instanceof YouTubeBaseActivity)) {
            throw new IllegalStateException("A YouTubePlayerView can only be created with an Activity "
                    + "which extends YouTubeBaseActivity as its context.");
        }
    }

    /** Reports back on the main thread, after the caller returns, like the real service call. */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // developerKey is ignored here; the real view passes it to the YouTube service.
        boolean installed;
        try {
            getContext().getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        final boolean ready = installed;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    player = new StandInPlayer();
                    listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
                } else {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.SERVICE_MISSING);
                }
            }
        });
    }

    /** The player handed out by the last successful initialize, or null (for tests). */
    public StandInPlayer getPlayer() {
        return player;
    }

    /** The player object: records the video it was asked to cue. */
    public static final class StandInPlayer implements YouTubePlayer {
        private String videoId;

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
        }

        public String getVideoId() {
            return videoId;
        }
    }
}
