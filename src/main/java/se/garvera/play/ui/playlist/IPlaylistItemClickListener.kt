/*
 * Callback that receives the playlist the user tapped in a list.
 */
package se.garvera.play.ui.playlist

import se.garvera.play.model.Playlist

interface IPlaylistItemClickListener {
    fun onItemClick(playlist: Playlist)
}
