package se.garvera.play.ui.concert;

import android.content.Context;
import android.graphics.Bitmap;

import com.hko.screen.R;

import se.garvera.play.app.AppController;
import se.garvera.play.model.ConcertItem;
import se.garvera.play.network.NetworkManager;
import se.garvera.play.network.listener.RequestInfo;
import se.garvera.play.network.listener.TypedInfoListener;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.ContentStore;

/**
 * Loads one concert by its key for a detail screen: the concert from the content store or Parse
 * first, then, once the screen reports the text is shown, its image from the cache or its ParseFile.
 */
public class ConcertPresenter {

    private Context context;
    private ConcertDetailView view;
    private ConcertItem concert;
    private NetworkManager apiClient = new NetworkManager();

    public ConcertPresenter(Context context, ConcertDetailView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Looks the key up among the stored concerts and partner videos; otherwise asks Parse, from the
     * local store when offline.
     */
    public void loadConcert(String key) {
        // Without an attached screen nothing is loaded, so a call after detach does nothing.
        if (view == null) {
            return;
        }
        view.showProgress();
        ContentStore store = ContentStore.getInstance();
        ConcertItem stored = null;
        // A null key skips both stores and goes to the request as it is.
        if (key != null) {
            stored = store.findConcert(key);
            if (stored == null) {
                // Partner videos use the same ConcertItem type, so a key may name either kind.
                stored = store.findVideo(key);
            }
        }
        if (stored != null) {
            showConcert(stored);
            return;
        }
        // When offline, the request reads the local store instead of the network.
        boolean fromLocal = !AppController.getInstance().isNetworkAvailable();
        apiClient.getConcert(key, fromLocal, new TypedInfoListener<ConcertItem>() {
            @Override
            public void handleValue(ConcertItem value) {
                showConcert(value);
            }

            @Override
            public void onInfo(RequestInfo info) {
                // An error arriving after detach is dropped. Otherwise the payload is shown, or
                // the generic no-concerts text when there is none.
                if (view != null) {
                    String message = info != null ? info.getPayload() : null;
                    view.showError(message != null ? message : context.getString(R.string.no_concerts));
                }
            }
        });
    }

    private void showConcert(ConcertItem item) {
        concert = item;
        if (view != null) {
            view.showConcert(item);
            // The screen answers with notifyLoadComplete, which starts the image load.
            view.onLoadComplete();
        }
    }

    /**
     * Called by the screen when the concert text is shown: the image is loaded next, from the
     * image cache when the list already downloaded it.
     */
    public void notifyLoadComplete() {
        if (concert == null || view == null) {
            return;
        }
        // Captured, so the callback caches under this concert's id even if another concert is
        // loaded meanwhile.
        final ConcertItem item = concert;
        // Cache names are the objectId plus ".png", e.g. "abc123.png", the same name written after
        // a download.
        Bitmap cached = AppController.getInstance().getCachedImage(item.getObjectId() + ".png");
        if (cached != null) {
            view.showImage(cached);
            return;
        }
        // Without an image file the screen's placeholder stays.
        if (item.getImageParseFile() == null) {
            return;
        }
        apiClient.downloadFile(item.getImageParseFile(), new TypedInfoListener<byte[]>() {
            @Override
            public void handleValue(byte[] value) {
                // Bytes that do not decode are neither cached nor shown.
                Bitmap bitmap = value != null ? AppUtils.decodeBitmap(value) : null;
                if (bitmap != null) {
                    AppController.getInstance().cacheImage(item.getObjectId() + ".png", bitmap);
                    if (view != null) {
                        view.showImage(bitmap);
                    }
                }
            }

            // The placeholder set by the screen stays when the image cannot be downloaded.
            @Override
            public void onInfo(RequestInfo info) {
            }
        });
    }

    /**
     * Drops the screen, so callbacks arriving after it is gone do nothing.
     */
    public void detach() {
        view = null;
        // The error callback checks the screen before it reads the context, so the context is
        // never used after detach.
        context = null;
    }
}
