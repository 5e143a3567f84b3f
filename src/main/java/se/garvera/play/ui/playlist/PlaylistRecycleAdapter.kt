/*
 * Nested lists: the outer adapter makes one vertical row for each pair in data, and each row holds
 * a horizontal RecyclerView with its own PlaylistCardAdapter built from that pair's playlists.
 * Card taps go straight to the shared listener with the playlist, and card images go through
 * loadImage, which uses the app-wide thumbnail cache and the single NetworkManager of this
 * adapter. The owner must notify this adapter after changing data, since it reads the list
 * directly.
 */
package se.garvera.play.ui.playlist

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.hko.screen.R
import se.garvera.play.app.AppController
import se.garvera.play.model.Playlist
import se.garvera.play.network.NetworkManager
import se.garvera.play.network.listener.RequestInfo
import se.garvera.play.network.listener.TypedInfoListener
import se.garvera.play.util.AppUtils
import se.garvera.play.util.ThemeHelper

/**
 * One row per playlist type section (freemium, premium, partner): the section's title above a
 * horizontal list of its playlists. The fragment owns the data list and refills it in place.
 */
class PlaylistRecycleAdapter(
        private val context: Context,
        private val data: List<Pair<PlaylistViewModel.PlaylistType, List<Playlist>>>,
        private val listener: IPlaylistItemClickListener,
        private val imageWidth: Int
) : RecyclerView.Adapter<PlaylistRecycleAdapter.SectionViewHolder>() {

    /**
     * One client serves the image downloads of every card in every section.
     */
    private val networkManager = NetworkManager()

    inner class SectionViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val title: TextView = rootView.findViewById(R.id.playlist_section_title)
        val recyclerView: RecyclerView = rootView.findViewById(R.id.playlist_section_recyclerview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.playlist_section, parent, false)
        val holder = SectionViewHolder(view)
        // The horizontal layout manager is set once per created section holder; only the inner
        // adapter changes on each bind.
        holder.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        return holder
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        val (type, playlists) = data[position]
        holder.title.text = context.getString(sectionTitle(type))
        // A new card adapter on every bind means a recycled section row drops the previous
        // section's cards and starts over with this section's playlists.
        holder.recyclerView.adapter = PlaylistCardAdapter(playlists)
    }

    override fun getItemCount(): Int = data.size

    /**
     * The when covers every PlaylistType value, so adding a type fails to compile until it gets a
     * title here.
     */
    private fun sectionTitle(type: PlaylistViewModel.PlaylistType): Int = when (type) {
        PlaylistViewModel.PlaylistType.FREEMIUM -> R.string.playlist_section_freemium
        PlaylistViewModel.PlaylistType.PREMIUM -> R.string.playlist_section_premium
        PlaylistViewModel.PlaylistType.PARTNER -> R.string.playlist_section_partner
    }

    inner class CardViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val image: ImageView = rootView.findViewById(R.id.playlist_card_image)
        val title: TextView = rootView.findViewById(R.id.playlist_card_title)
    }

    /**
     * The playlists of one section; a tap hands the playlist to the fragment's listener.
     */
    inner class PlaylistCardAdapter(private val playlists: List<Playlist>) : RecyclerView.Adapter<CardViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.playlist_card, parent, false)
            // Cards are imageWidth wide with a 16:9 image.
            view.layoutParams.width = imageWidth
            val holder = CardViewHolder(view)
            // Example: an imageWidth of 320 gives 320 * 9 / 16 = 180; integer division drops the
            // rest, so 300 gives 168.
            holder.image.layoutParams.height = imageWidth * 9 / 16
            return holder
        }

        override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
            val playlist = playlists[position]
            holder.title.text = ThemeHelper.getTitle(playlist.title)
            // The lambda captures this position's playlist and is replaced on every bind, so a
            // recycled card never reports its former playlist.
            holder.itemView.setOnClickListener { listener.onItemClick(playlist) }
            loadImage(playlist, holder)
        }

        override fun getItemCount(): Int = playlists.size
    }

    /**
     * Shows the cached thumbnail ("<key>_thumb.png") or the theme placeholder while the playlist's
     * image is downloaded and cached the same way PlaylistDetailActivity does it.
     */
    private fun loadImage(playlist: Playlist, holder: CardViewHolder) {
        val imageThumbnailName = playlist.key + "_thumb.png"
        // The tag marks which playlist the card shows right now; the download callback checks it
        // before setting the bitmap.
        holder.image.tag = playlist.key
        val cachedBitmap = AppController.getInstance().getCachedThumbnail(imageThumbnailName)
        // A cache hit ends here with no placeholder and no download.
        if (cachedBitmap != null) {
            holder.image.setImageBitmap(cachedBitmap)
            return
        }

        // The placeholder is set before the download so a recycled card does not keep showing the
        // previous playlist's image.
        holder.image.setImageDrawable(ThemeHelper().getDrawableAttr(context, R.attr.drawable_playlist_placeholder))
        // Each cache miss starts its own download, so a card bound again before the first download
        // finishes starts another one.
        networkManager.downloadFile(playlist.imageFile, object : TypedInfoListener<ByteArray>() {
            override fun handleValue(response: ByteArray?) {
                val downloadedBitmap = if (response != null) AppUtils.decodeBitmap(response) else null
                if (downloadedBitmap != null) {
                    // The full image is cached under "<key>.png" and a widescreen-scaled copy
                    // under the thumbnail name; the next bind finds the thumbnail and skips the
                    // download.
                    AppController.getInstance().cacheImage(playlist.key + ".png", downloadedBitmap)
                    val thumbnailBitmap = AppUtils.scaleToWidescreen(downloadedBitmap)
                    AppController.getInstance().cacheThumbnail(imageThumbnailName, thumbnailBitmap)
                    // A recycled card may show another playlist by now.
                    if (holder.image.tag == playlist.key) {
                        holder.image.setImageBitmap(thumbnailBitmap)
                    }
                }
            }

            // On failure nothing is cached and the placeholder stays, so the next bind of this
            // playlist tries the download again.
            override fun onInfo(error: RequestInfo) {
            }
        })
    }
}
