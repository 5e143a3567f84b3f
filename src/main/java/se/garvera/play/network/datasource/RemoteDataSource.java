/*
 * Declares the operations a backend must provide for sign-up, concerts, calendar, partners, file
 * download, the user ACL and playlists. Every result comes through a TypedInfoListener.
 * refreshUser and the two clear methods take no listener, so callers get no completion signal from
 * them. The ParseFile parameter ties this contract to the Parse SDK.
 */
package se.garvera.play.network.datasource;

import android.content.Context;

import com.parse.ParseFile;

import java.util.List;

import se.garvera.play.model.ConcertItem;
import se.garvera.play.model.PartnerInfo;
import se.garvera.play.model.Playlist;
import se.garvera.play.network.listener.TypedInfoListener;

public interface RemoteDataSource {
    void signUp(String email, String password, PartnerInfo partnerInfo, Context context, final TypedInfoListener<Boolean> listener);
    void getConcerts(TypedInfoListener<List<ConcertItem>> listener);
    void getPartnerConcerts(TypedInfoListener<List<ConcertItem>> listener);
    void getCalendar(TypedInfoListener<List<ConcertItem>> listener);
    /**
     * fromLocal limits the lookup to data already stored on the device.
     */
    void getConcert(String concertId, boolean fromLocal, TypedInfoListener<ConcertItem> listener);
    void getPartner(String id, TypedInfoListener<PartnerInfo> listener);
    void getPartnerByKey(String key, TypedInfoListener<PartnerInfo> listener);
    void downloadFile(ParseFile file, TypedInfoListener<byte[]> listener);
    void updateUserAcl(TypedInfoListener<Boolean> listener);
    void refreshUser();
    void getPlaylists(TypedInfoListener<List<Playlist>> listener);
    void clearConcertCache();
    void clearPlaylistCache();
}
