package se.garvera.play.network;

import android.content.Context;

/**
 * Background work started after login: makes sure the partner information and images of the
 * user's partner are on the device. Runs on its own thread, as PartnerSyncHelper blocks.
 */
public class BackgroundSyncTask implements Runnable {

    private final Context context;

    public BackgroundSyncTask(Context context) {
        // The context is held for as long as the task lives.
        this.context = context;
    }

    @Override
    public void run() {
        // This call blocks, so start the task on a worker thread, never the main thread.
        PartnerSyncHelper.ensurePartnerImage(context);
    }
}
