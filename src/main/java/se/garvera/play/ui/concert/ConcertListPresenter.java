/*
 * Loads concerts from the ContentStore cache or the network and keeps the lists that
 * ConcertListFragment reads. setConcerts refills concerts, allConcerts, premiumConcerts and
 * interviewConcerts in place and caches a thumbnail URL per concert in PreferenceHelper; the view
 * then hears of it through ConcertListView. favoriteConcerts is not filled here, as the fragment
 * fills it. loadPartnerConcerts only stores partner videos and never calls the view.
 */
package se.garvera.play.ui.concert;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.garvera.play.app.AccountType;
import se.garvera.play.app.AppController;
import se.garvera.play.model.ConcertItem;
import se.garvera.play.network.NetworkManager;
import se.garvera.play.network.OembedClient;
import se.garvera.play.network.listener.RequestInfo;
import se.garvera.play.network.listener.TypedInfoListener;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.ContentStore;
import se.garvera.play.util.PreferenceHelper;
import se.garvera.play.util.UserHelper;

public class ConcertListPresenter {

    /**
     * The application context handed in by the fragment, used for PreferenceHelper and
     * OembedClient.
     */
    private Context context;
    /**
     * Refilled in place by setConcerts and never reassigned, so holders of this list object see
     * each new load.
     */
    List<ConcertItem> concerts = new ArrayList<>();
    /**
     * Every loaded concert; refilled, with the premium and interview lists, on each setConcerts.
     */
    List<ConcertItem> allConcerts = new ArrayList<>();
    List<ConcertItem> premiumConcerts = new ArrayList<>();
    List<ConcertItem> interviewConcerts = new ArrayList<>();
    /**
     * Only the fragment's filterFavorites fills it; setConcerts leaves it alone.
     */
    List<ConcertItem> favoriteConcerts = new ArrayList<>();
    NetworkManager apiClient = new NetworkManager();
    private ConcertListView view;
    private final String simpleName = getClass().getSimpleName();

    public ConcertListPresenter(Context context, ConcertListView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Example: with 12 cached concerts and an unrestricted store, setConcerts and onConcertsLoaded
     * run at once on the caller's thread with no progress shown; with an empty cache or a
     * restricted store, progress is shown and the network listener reports later.
     */
    public void loadConcerts() {
        final ContentStore store = ContentStore.getInstance();
        List<ConcertItem> cachedConcerts = store.getConcerts();
        boolean shouldLoad = store.isRestricted();
        if (cachedConcerts != null && cachedConcerts.size() > 0 && !shouldLoad) {
            setConcerts(cachedConcerts);
            view.onConcertsLoaded();
        } else {
            view.showLoading();
            apiClient.getConcerts(new TypedInfoListener<List<ConcertItem>>() {
                @Override
                public void handleValue(List<ConcertItem> value) {

                    // A successful fetch also marks wifi as connected in the store.
                    store.setWifiConnected(true);
                    setConcerts(value);
                    view.onConcertsLoaded();
                }

                @Override
                public void onInfo(RequestInfo requestInfo) {
                    // Any info the request reports is treated as a failed load.
                    view.onConcertsFailed();
                }
            });
        }
    }


    public void loadPartnerConcerts() {
        if (!UserHelper.INSTANCE.isUserType(AccountType.PARTNER)) {
            return;
        }
        final ContentStore store = ContentStore.getInstance();
        List<ConcertItem> videos = store.getVideos();
        // Example: no videos gives true; 3 videos with a restricted store gives true; 3 videos
        // unrestricted gives false and no request is made.
        boolean shouldLoad = !(videos != null && videos.size() > 0 && !store.isRestricted());
        if (!shouldLoad) {
            return;
        }
        apiClient.getPartnerConcerts(new TypedInfoListener<List<ConcertItem>>() {
            @Override
            public void handleValue(List<ConcertItem> value) {
                // Failures below are ignored, so the store keeps whatever videos it had.
                store.setVideos(value);
            }

            @Override
            public void onInfo(RequestInfo requestInfo) {
            }
        });
    }

    /**
     * The list must be non-null, as addAll would throw otherwise. Null elements stay in concerts
     * and allConcerts but are skipped for thumbnails and the premium and interview lists.
     */
    public void setConcerts(List<ConcertItem> concerts) {

        // Any delivered concert list, cached or fetched, marks the concerts as synced.
        AppController.getInstance().setConcertsSynced(true);
        this.concerts.clear();
        this.concerts.addAll(concerts);
        // The store copies the list into its own, so the cached list handed in above is never
        // this presenter's list.
        ContentStore.getInstance().setConcerts(this.concerts);
        // All three derived lists are cleared first so a reload never adds duplicates.
        allConcerts.clear();
        premiumConcerts.clear();
        interviewConcerts.clear();
        allConcerts.addAll(this.concerts);

        for (int i = 0; i < this.concerts.size(); i++) {
            ConcertItem concert = this.concerts.get(i);
            if (concert != null)
                cacheThumbnail(concert);
            if (concert != null && concert.isPremium()) {
                premiumConcerts.add(concert);
            }
            if (concert != null && concert.isInterview()) {
                interviewConcerts.add(concert);
            }
        }
    }


    /**
     * Does nothing when PreferenceHelper already holds a valid URL for the concert's id. Live
     * concerts get a YouTube thumbnail URL derived from the stream URL, saved only if non-empty;
     * other concerts go to downloadThumbnail.
     */
    private void cacheThumbnail(ConcertItem concert) {

        String key = concert.getObjectId();
        String savedValue = PreferenceHelper.getUrl(context, key);
        boolean needUpdate = !PreferenceHelper.isValidUrl(savedValue);
        if (!needUpdate) {
            return;
        }
        boolean isLive = concert.isLive();
        String url = concert.getVideoStreamUrl();
        if (isLive) {
            String value = AppUtils.youtubeThumbnailUrl(url);
            if (!value.isEmpty())
                PreferenceHelper.saveUrl(context, key, value);
        } else {
            downloadThumbnail(concert, key);
        }
    }

    /**
     * Only Vimeo URLs get a thumbnail; any other URL stores nothing, so the concert is tried again
     * on the next setConcerts. Each Vimeo concert starts its own thread, which saves the oEmbed
     * result from that thread.
     */
    private void downloadThumbnail(ConcertItem concert, final String key) {
        String videoUrl = concert.getVideoStreamUrl();
        if (isVimeoUrl(videoUrl)) {
            final String oembedUrl = AppUtils.vimeoOembedUrl(videoUrl);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    String url = oembedUrl;
                    final OembedClient util = new OembedClient(context);
                    String value = util.fetchThumbnailUrl(url);
                    PreferenceHelper.saveUrl(context, key, value);
                }
            };
            new Thread(runnable).start();
        }
    }

    private boolean isVimeoUrl(String url) {
        return url != null && !url.isEmpty() && url.startsWith("https://vimeo.com");
    }

    private String resolveImageUrl(ConcertItem concert) {
        String downloadUrl = concert.getSdVideoDownloadUrl();
        String imageUrl = concert.getSdVideoStreamUrl();
        if (downloadUrl != null && !downloadUrl.isEmpty()) {
            imageUrl = downloadUrl;
        } else if (imageUrl == null || imageUrl.isEmpty()) {
            imageUrl = "";
        }
        return imageUrl;
    }

}
