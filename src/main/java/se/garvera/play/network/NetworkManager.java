/*
 * Implements NetworkRepository by forwarding each call unchanged to a RemoteDataSource, which the
 * constructor fixes to a ParseDataSource. Results come back only through the listener the caller
 * passes in. This class adds no caching, threading or checks of its own, so changing the data
 * source here changes the backend for every caller of the repository.
 */
package se.garvera.play.network;

import android.content.Context;

import com.parse.ParseFile;

import java.util.List;

import se.garvera.play.model.ConcertItem;
import se.garvera.play.model.PartnerInfo;
import se.garvera.play.model.Playlist;
import se.garvera.play.network.datasource.ParseDataSource;
import se.garvera.play.network.datasource.RemoteDataSource;
import se.garvera.play.network.listener.TypedInfoListener;

public class NetworkManager implements NetworkRepository {

    /**
     * Assigned once in the constructor and never reassigned, so every method below relies on it
     * being a ParseDataSource.
     */
    private RemoteDataSource dataSource;

    public NetworkManager () {
        dataSource = new ParseDataSource();
    }

    @Override
    public void signUp(String email, String password, PartnerInfo partnerInfo, Context context, final TypedInfoListener<Boolean> listener) {
        dataSource.signUp(email, password, partnerInfo, context, listener);
    }

    @Override
    public void getConcerts(final TypedInfoListener<List<ConcertItem>> listener) {
        dataSource.getConcerts(listener);
    }

    @Override
    public void getPartnerConcerts(final TypedInfoListener<List<ConcertItem>> listener) {
        dataSource.getPartnerConcerts(listener);
    }

    @Override
    public void getCalendar(final TypedInfoListener<List<ConcertItem>> listener) {
        dataSource.getCalendar(listener);
    }

    /**
     * Query to retrieve a particular concert
     * @param id          Concert Id
     * @param fromLocal   Fetch from local store (true)
     * @param listener    Return ConcertItem type
     */
    @Override
    public void getConcert(String id, boolean fromLocal, final TypedInfoListener<ConcertItem> listener) {
        // With fromLocal true, only concerts already pinned on the device can be found; with
        // false, the lookup goes to the server and the result is not pinned.
        dataSource.getConcert(id, fromLocal, listener);
    }

    @Override
    public void getPartner(String id, final TypedInfoListener<PartnerInfo> listener) {
        dataSource.getPartner(id, listener);
    }

    @Override
    public void getPartnerByKey(String key, final TypedInfoListener<PartnerInfo> listener) {
        dataSource.getPartnerByKey(key, listener);
    }

    @Override
    public void downloadFile(ParseFile file, final TypedInfoListener<byte[]> listener) {
        // A null file does not reach the network; the data source answers it at once through
        // onInfo.
        dataSource.downloadFile(file, listener);
    }

    @Override
    public void updateUserAcl(final TypedInfoListener<Boolean> listener) {
        dataSource.updateUserAcl(listener);
    }

    @Override
    public void refreshUser() {
        // Gives the caller no result or completion signal; the data source only logs the fetch.
        dataSource.refreshUser();
    }

    @Override
    public void getPlaylists(TypedInfoListener<List<Playlist>> listener) {
        dataSource.getPlaylists(listener);
    }

    @Override
    public void clearConcertCache() {
        // Returns before the local objects are removed, because the data source unpins them in a
        // background callback.
        dataSource.clearConcertCache();
    }

    @Override
    public void clearPlaylistCache() {
        dataSource.clearPlaylistCache();
    }
}
