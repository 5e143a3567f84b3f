package se.garvera.play.ui.playlist

/**
 * What PlaylistViewModel tells its fragment: loading started, playlists loaded (refresh the list),
 * or loading failed (show the empty text).
 */
interface IPlaylistFragmentDelegate {
    fun startProgressbar()

    /**
     * The adapter keeps the fragment's data list, so a refresh redraws it rather than replacing
     * it.
     */
    fun refreshRecyclerView()

    fun showEmptyList()
}
