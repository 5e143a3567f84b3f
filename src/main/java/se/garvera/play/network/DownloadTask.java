/*
 * Runs one media download on AsyncTask's background thread and reports to a DownloadListener on
 * the main thread. doInBackground streams the HTTP body into a file and publishes percent
 * progress, which onProgressUpdate passes on only when the percent changes. Only a complete
 * download has its path stored with FileHelper under the media key. Failures delete the partial
 * file and map to the result codes, and low free space turns I/O errors into NO_SPACE.
 */
package se.garvera.play.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.garvera.play.app.AppController;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.FileHelper;

/**
 * Downloads a remote media file into filesDir/Media and saves its local path under the media key.
 * Execute with (remote URL, media key). Progress goes to the listener as 0..100 and the result as
 * one of the codes below.
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Result codes passed to onDownloadFinished; any code other than SUCCESS means no path was
     * saved.
     */
    public static final int SUCCESS = 1;
    public static final int NO_SPACE = 2;
    public static final int CANCELLED = 3;
    public static final int INTERRUPTED = 4;

    private static final String TAG = "DownloadTask";

    private final Context context;
    private final DownloadListener listener;
    /**
     * Starts at -1 so the first update, even 0, is passed on.
     */
    private int lastProgress = -1;

    public DownloadTask(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        String remotePath = params[0];
        String mediaKey = params[1];

        // The same folder and file name MainActivity looks in for an unfinished download.
        File dir = new File(context.getFilesDir(), "Media");
        dir.mkdirs();
        File file = new File(dir, AppController.getFileName(remotePath));

        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            connection = (HttpURLConnection) new URL(AppController.encodePath(remotePath)).openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Server returned HTTP " + connection.getResponseCode());
                return INTERRUPTED;
            }

            // -1 when the server sends no length; then the space check and progress reports are
            // skipped.
            long total = connection.getContentLength();
            if (total > 0 && !AppUtils.hasFreeSpace(total)) {
                return NO_SPACE;
            }

            input = connection.getInputStream();
            output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked after each read of up to 8192 bytes; on cancel the partial file is
                // deleted so nothing half-written remains.
                if (isCancelled()) {
                    output.close();
                    file.delete();
                    return CANCELLED;
                }
                output.write(buffer, 0, count);
                downloaded += count;
                if (total > 0) {
                    // Computed in long so downloaded * 100 cannot overflow. For example, 81920 of
                    // 1000000 bytes gives 8192000 / 1000000 = 8 percent.
                    publishProgress((int) (downloaded * 100 / total));
                }
            }
            output.close();
            output = null;
        } catch (IOException e) {
            Log.d(TAG, "Download failed: " + e.getMessage());
            file.delete();
            // An I/O error with little free space is reported as NO_SPACE, since a full disk also
            // shows up as an IOException.
            return AppUtils.hasEnoughFreeSpace() ? INTERRUPTED : NO_SPACE;
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
            if (connection != null) connection.disconnect();
        }

        // Reached only after the whole body was written; every early return skips saving the path.
        FileHelper.savePath(context, mediaKey, file.getAbsolutePath());
        return SUCCESS;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only whole-percent changes are passed on, so the notification is not rebuilt per buffer.
        if (values[0] != lastProgress) {
            lastProgress = values[0];
            listener.updateProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        listener.onDownloadFinished(result);
    }
}
