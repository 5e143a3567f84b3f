// Stand-in for the YouTube Android Player API's YouTubeBaseActivity: the activity type a
// YouTubePlayerView must live in; not the real library.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Empty here; the real class drives its player views' lifecycle.
 */
public class YouTubeBaseActivity extends Activity {
}
