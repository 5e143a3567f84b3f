// Stand-in for the YouTube Android Player API's YouTubeInitializationResult; not the real library.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Only two values here; the real enum has many more error results.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    /** The YouTube app is not installed; the user can fix this by installing it. */
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    /**
     * A dialog offering to install the YouTube app from the store; the store activity is started
     * for result with requestCode. Null when there is nothing to recover from.
     */
    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        if (!isUserRecoverableError()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("YouTube")
                .setMessage("This video needs the YouTube app, which is not installed.")
                .setPositiveButton("Get YouTube", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + YouTubePlayerView.YOUTUBE_PACKAGE));
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
