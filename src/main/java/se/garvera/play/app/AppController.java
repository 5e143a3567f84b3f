package se.garvera.play.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.LruCache;

import com.hko.screen.R;

import java.lang.ref.WeakReference;

import se.garvera.play.network.DownloadListener;

/**
 * Controller for some global application variables to be used across activities and fragments.
 */
public class AppController implements DownloadListener
{
    /**
     * Created lazily by getInstance; activities and fragments share this one object, so its caches
     * and download state live as long as the process.
     */
    private static AppController instance = null;

    private LruCache<String, Bitmap> imageCache;
    private LruCache<String, Bitmap> thumbnailCache;

    private Context context;
    private se.garvera.play.network.DownloadTask downloadTask;
    private NotificationCompat.Builder notificationBuilder;

    private WeakReference<ProgressListener> listenerRef = null;
    private boolean downloading = false;
    private String currentFile = "";
    private boolean concertsSynced = false;
    private boolean offlineMode = false;
    private boolean premium = false;
    private boolean connected = false;

    /**
     * Singleton constructor
     */
    public AppController()
    {
        // Create image caches with a quarter of app's available memory each
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024); // Get max available memory in kb
        // Worked example: with a 256 MB heap, maxKb is 262144 and each cache gets 65536 kb; the
        // two caches together may hold half the heap.
        final int cacheSize = maxKb / 4; // Use total available memory in kb divided by 4 as a cache size

        imageCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // The cache size is measured in kb.
                return bitmapSize(key, bitmap);
            }

            // Integer division rounds down, so a bitmap under 1024 bytes counts as 0 kb and takes
            // no room in the budget.
            protected int bitmapSize(String key, Bitmap bitmap)
            {
                // The cache size is measured in kb, so we need to divide by 1024.
                return bitmap.getByteCount() / 1024;
            }
        };

        thumbnailCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // The cache size is measured in kb.
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap)
            {
                // The cache size is measured in kb, so we need to divide by 1024.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Call the default constructor explicitly if a separate instance is desired.
     * @return the singleton instance of AppController
     */
    public static AppController getInstance()
    {
        // This is not thread safe, should be OK on Android though since
        // Activity and Fragment life cycle methods always run in the UI thread.
        if (instance == null)
        {
            instance = new AppController();
        }
        return instance;
    }

    /**
     * Set a listener to be notified progress from background processing
     * @param listener
     */
    public void setListener(ProgressListener listener)
    {
        // Held weakly so a finished Activity or Fragment can be collected; callers must keep their
        // own strong reference while they want updates.
        listenerRef = new WeakReference<ProgressListener>(listener);
    }

    /**
     * Only the part after the last '/' is encoded; everything up to and including that slash is
     * kept as given. A path with no slash is encoded whole.
     */
    public static String encodePath(String origPath)
    {
        String prePath = origPath.substring(0, origPath.lastIndexOf('/') + 1);
        String postPath = origPath.substring(origPath.lastIndexOf('/') + 1, origPath.length());
        try
        {
            // Do not encode original characters @#&=*+-_.,:!?()/~'% characters
            postPath = Uri.encode(postPath, "@#&=*+-_.,:!?()/~'%");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // If encoding throws, the unencoded name is returned, so the result is never null for a
        // non-null input.
        return prePath + postPath;
    }

    public static String getFileName(String path)
    {
        // Returns the whole string when it has no '/', and an empty string when it ends with '/'.
        return path.substring(path.lastIndexOf('/') + 1, path.length());
    }

    public boolean getConcertsSynced()
    {
        return concertsSynced;
    }

    public boolean getOfflineMode() { return offlineMode; }

    public void setConcertsSynced(boolean concertsSynced)
    {
        this.concertsSynced = concertsSynced;
    }

    public void setOfflineMode(boolean offlineMode) { this.offlineMode = offlineMode; }

    public boolean getPremium()
    {
        return premium;
    }

    public void setPremium(boolean premium)
    {
        this.premium = premium;
    }

    public boolean isSupported()
    {
        return true;
    }

    public Context getContext()
    {
        return context;
    }

    public void setContext(Context context)
    {
        this.context = context;
        // Only Wi-Fi is checked here, and connected is only ever set to true, never cleared;
        // setConnected must be used to turn it off.
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected())
        {
            connected = true;
        }
    }

    public boolean getConnected() { return connected; }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public boolean isNetworkAvailable()
    {
        if (context != null)
        {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Unlike setContext, this looks at the active network of any type and is read fresh on
            // every call.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    public void cacheImage(String imageUrl, Bitmap bitmap)
    {
        if (imageUrl != null && bitmap != null)
        {
            // An existing entry is never replaced, so a newer bitmap for the same URL is dropped
            // until the old one is evicted.
            if (getCachedImage(imageUrl) == null)
            {
                imageCache.put(imageUrl, bitmap);
            }
        }
    }

    /**
     * Retrieve a cached image if it exists or null
     * @param imageUrl
     * @return the cached image or null
     */
    public Bitmap getCachedImage(String imageUrl)
    {
        Bitmap result = null;
        if (imageUrl != null)
        {
            result = imageCache.get(imageUrl);
        }
        return result;
    }

    public void cacheThumbnail(String imageUrl, Bitmap bitmap)
    {
        if (imageUrl != null && bitmap != null)
        {
            if (getCachedThumbnail(imageUrl) == null)
            {
                thumbnailCache.put(imageUrl, bitmap);
            }
        }
    }

    /**
     * Retrieve a cached thumbnail if it exists or null
     * @param imageUrl
     * @return the cached thumbnail or null
     */
    public Bitmap getCachedThumbnail(String imageUrl)
    {
        Bitmap result = null;
        if (imageUrl != null)
        {
            result = thumbnailCache.get(imageUrl);
        }
        return result;
    }

    public boolean getDownloading()
    {
        return downloading;
    }

    public String getCurrentFile()
    {
        return currentFile;
    }

    public void savePreference(String key, String value)
    {
        // setContext must have been called first, or this throws on a null context.
        SharedPreferences prefs = context.getSharedPreferences("AppGlobals", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks the calling thread until the value is on disk.
        editor.commit();
    }

    public String getPreference(String key)
    {
        SharedPreferences prefs = context.getSharedPreferences("AppGlobals", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public void startDownload(NotificationCompat.Builder builder, String fileName, String location)
    {
        downloading = true;
        currentFile = fileName;
        // Stored so the file name of a download in progress can be read back after the process
        // restarts.
        savePreference("FileBeingDownloaded", currentFile);

        notificationBuilder = builder;
        // A new task is made on each call; any earlier task is not cancelled, and only the latest
        // one can be cancelled through cancelDownload.
        downloadTask = new se.garvera.play.network.DownloadTask(context, this);
        downloadTask.execute(fileName, location);
    }

    public void cancelDownload()
    {
        // With false the task is not interrupted mid-transfer, so it may keep running briefly
        // after the state below is reset. The player calls this on every back press, also when no
        // download was ever started.
        if (downloadTask != null)
            downloadTask.cancel(false);

        downloading = false;
        currentFile = "";
        savePreference("FileBeingDownloaded", "");
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is shared by every progress and completion notice in this class.
        notificationManager.cancel(0);
    }

    @Override
    public void updateProgress(Integer value)
    {
        // value is a percentage on a 0 to 100 scale; startDownload must have set
        // notificationBuilder first.
        notificationBuilder.setProgress(100, value, false);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onDownloadFinished(final Integer value)
    {
        // Only SUCCESS counts; any other value removes the notification instead of showing a
        // completion notice.
        if (value == se.garvera.play.network.DownloadTask.SUCCESS)
        {
            notificationBuilder.setContentText(context.getString(R.string.notification_download_complete))
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false);
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, notificationBuilder.build());
        }
        else
        {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
        }
        downloading = false;
        currentFile = "";
        savePreference("FileBeingDownloaded", "");
        if (listenerRef != null)
        {
            final ProgressListener listener = listenerRef.get();
            if (listener != null)
            {
                // Called on the thread that runs this callback, unlike notifyListener, which posts
                // to the UI thread.
                listener.onProgress(value);
            }
        }
    }

    public void notifyListener(final Integer value)
    {
        downloading = false;
        currentFile = "";
        savePreference("FileBeingDownloaded", "");

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);

        if (listenerRef != null)
        {
            final ProgressListener listener = listenerRef.get();
            if (listener != null)
            {
                // Posted to the UI thread so notifyListener may be called from a background
                // thread; getActivity must not return null here.
                listener.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onProgress(value);
                    }
                });
            }
        }
    }

    /**
     * Interface for notifying of progress when the listener is an Activity or Fragment.
     */
    public interface ProgressListener
    {
        Activity getActivity();

        void onProgress(Integer value);
    }
}
