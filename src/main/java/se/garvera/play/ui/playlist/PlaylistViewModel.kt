/*
 * Downloads playlist metadata through NetworkManager, sorts each playlist into a per-type list in
 * playlistsByType, and fills its concerts from ContentStore before keeping it. The fetch callback
 * drives the flow: each playlist goes through addPlaylist, which calls fillConcertsInPlaylist and
 * keeps the result only if it holds at least one concert. Once all playlists are sorted, the
 * delegate is told to refresh; on a request error it is told to show an empty list instead.
 */
package se.garvera.play.ui.playlist

import android.content.Context
import android.util.Log
import se.garvera.play.util.ContentStore
import se.garvera.play.util.UserHelper
import se.garvera.play.model.Playlist
import se.garvera.play.network.NetworkManager
import se.garvera.play.network.listener.RequestInfo
import se.garvera.play.network.listener.TypedInfoListener

class PlaylistViewModel(private val context: Context, private val delegate: IPlaylistFragmentDelegate) {


    enum class PlaylistType(val type: Int) {
        FREEMIUM(0),
        PREMIUM(1),
        PARTNER(2);

        /**
         * fromInt looks up by the type number, so 1 gives PREMIUM and an unknown number such as 5
         * gives null.
         */
        companion object : EnumCompanion<Int, PlaylistType>(values().associateBy(PlaylistType::type))
    }

    /**
     * Holds a map from value to constant, built once per enum, so a lookup on a missing key
     * returns null rather than throwing.
     */
    open class EnumCompanion<T, V>(private val valueMap: Map<T, V>) {
        fun fromInt(type: T): V? = valueMap[type]
    }


    val networkManager: NetworkManager = NetworkManager()

    var playlistsByType: HashMap<PlaylistType, MutableList<Playlist>> = HashMap()

    /**
     * Every type gets its own list up front, so addPlaylist can cast the entry without a null check.
     */
    init {
        playlistsByType[PlaylistType.FREEMIUM] = ArrayList()
        playlistsByType[PlaylistType.PREMIUM] = ArrayList()
        playlistsByType[PlaylistType.PARTNER] = ArrayList()
    }


    /*
     * Retrieves metadata for playlists from network
     */
    fun fetchPlaylists() {
        networkManager.getPlaylists(object : TypedInfoListener<List<Playlist>>() {
            override fun handleValue(playlists: List<Playlist>?) {
                // A null result ends the callback with no refresh and no empty-list call to the
                // delegate.
                if (playlists != null) {
                    for (playlist in playlists) {
                        // type will be FREEMIUM (id 0) if the playlist type is not supported
                        val type: PlaylistType = PlaylistType.fromInt(playlist.type) ?: PlaylistType.FREEMIUM
                        addPlaylist(type, playlist)
                    }


                    // The store gets the whole fetched list, including playlists that addPlaylist
                    // dropped, after fillConcertsInPlaylist has added concerts to them in place.
                    ContentStore.getInstance().setChannels(playlists)
                    delegate.refreshRecyclerView()

                    Log.d("nils", "finish categorizing")
                }
            }

            override fun onInfo(error: RequestInfo) {
                delegate.showEmptyList()
            }
        })
    }


    private fun addPlaylist(type: PlaylistType, playlist: Playlist) {
        val playlistsOfType = playlistsByType[type] as ArrayList<Playlist>


        val toBeAdded = fillConcertsInPlaylist(type, playlist)
        // Drops null results and playlists whose concert list is null or empty, for example one
        // whose ids match nothing in the store.
        if (toBeAdded?.concerts != null && toBeAdded.concerts.size > 0) {
            playlistsOfType.add(toBeAdded)
            playlistsByType[type] = playlistsOfType
        }
    }


    private fun fillConcertsInPlaylist(type: PlaylistType, playlist: Playlist) : Playlist? {
        // A PARTNER playlist whose partnerId differs from the user's, compared ignoring case,
        // yields null, so addPlaylist drops it. The raw type is checked here, not the fallback type.
        if (playlist.type == PlaylistType.PARTNER.ordinal) {
            if (!playlist.partnerId.equals(UserHelper.partnerID, true)) {
                return null
            }
        }

        val store = ContentStore.getInstance()

        playlist.concertIds?.let { concertIds ->
            if (type == PlaylistType.PARTNER) {
                for (id in concertIds) {
                    store.findVideo(id)?.let { video ->
                        if (playlist.concerts?.contains(video) == false) {
                            playlist.concerts?.add(video)
                        }
                    }
                }
            } else {
                for (id in concertIds) {
                    store.findConcert(id)?.let { concert ->
                        if (playlist.concerts?.contains(concert) == false) {
                            playlist.concerts?.add(concert)
                        }
                    }
                }
            }
        }
        return playlist
    }

}
