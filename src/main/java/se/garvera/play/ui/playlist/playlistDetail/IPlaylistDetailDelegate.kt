/*
 * Callback contract for item taps that passes the tapped row position.
 */
package se.garvera.play.ui.playlist.playlistDetail

interface IPlaylistDetailDelegate {

    fun onItemClick(position: Int)
}
