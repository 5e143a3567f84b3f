/*
 * Shows a list of concert items as cards in a RecyclerView, filling each card's texts and badges
 * and then loading its image in the background. When image bytes are downloaded, they are decoded
 * and cached twice: once full size and once as a widescreen thumbnail, which is what the card
 * shows. If the bytes do not decode, the image is loaded with Glide from a URL stored in
 * preferences. If there are no bytes or the request fails, a themed placeholder is shown. Each
 * row's view tag holds the id of its current item, so late downloads for recycled rows are
 * dropped.
 */
package se.garvera.play.ui.concert

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.hko.screen.R

import se.garvera.play.app.AppController
import se.garvera.play.app.Brand
import se.garvera.play.model.ConcertItem
import se.garvera.play.network.NetworkManager
import se.garvera.play.network.listener.RequestInfo
import se.garvera.play.network.listener.TypedInfoListener
import se.garvera.play.util.AppUtils
import se.garvera.play.util.ImageSizer
import se.garvera.play.util.PreferenceHelper
import se.garvera.play.util.ThemeHelper

/**
 * concertList is kept by reference, so refreshData changes the caller's list as well.
 */
class ConcertCellAdapter(
        private val context: Context,
        private val concertList: MutableList<ConcertItem>
) : RecyclerView.Adapter<ConcertCellAdapter.ConcertViewHolder>() {

    /**
     * When this is null, row clicks are ignored, because onClick uses a safe call.
     */
    var clickListener: ItemClickListener? = null
    private var imageHeight: Int = 0

    // Dedicated class for the row view.
    inner class ConcertViewHolder(val rootView: View) :
            RecyclerView.ViewHolder(rootView), View.OnClickListener {

        var imageViewConcert: ImageView = rootView.findViewById(R.id.concert_card_imageViewConcert)
        var liveBanner: ImageView = rootView.findViewById(R.id.concert_card_imageViewBanner)
        var conductor: TextView = rootView.findViewById(R.id.concert_card_textViewDiregent)
        var concertTitle: TextView = rootView.findViewById(R.id.concert_card_textViewTitle)
        var availability: TextView = rootView.findViewById(R.id.concert_card_textViewTime)
        var premiumLabel: TextView = rootView.findViewById(R.id.concert_card_textview_premium)

        override fun onClick(view: View) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) if the row is not bound when
            // clicked, and it is passed on unchanged.
            clickListener?.onItemClick(view, adapterPosition)
        }

        init {
            // Attach a click listener to the entire row view
            rootView.setOnClickListener(this)
        }
    }

    // Create new views. Invoked by the layout manager.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConcertViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.concert_card, parent, false)
        return ConcertViewHolder(view)
    }

    // called by RecyclerView to display the data at the specified position.
    // This method should update the contents of the ViewHolder's itemView to reflect the item at the given position.
    override fun onBindViewHolder(holder: ConcertViewHolder, position: Int) {
        // position indexes concertList directly, so it must be below getItemCount.
        val concertItem = concertList[position]
        val isPremiumWindow = concertItem.isPremium
        val conductor = concertItem.conductor
        // The availability text is computed for every brand, even when the HKO branch shows the
        // conductor instead.
        val availableTime = concertItem.getAvailabilityText(context)

        // Set the text based on the brand
        if (Brand.appBrand == Brand.HKO.flavor) {
            holder.availability.text = conductor // Display conductor for HKO
        } else {
            holder.availability.text = availableTime // Display available time for other brands
        }

        holder.concertTitle.text = ThemeHelper.getTitle(concertItem.title)
        holder.conductor.text = concertItem.composer // Composer for the concert

        // Adjust visibility for live banners
        if (concertItem.isLive) {
            holder.liveBanner.visibility = View.VISIBLE
        } else {
            holder.liveBanner.visibility = View.GONE
        }

        // Adjust visibility for premium label
        if (isPremiumWindow) {
            holder.premiumLabel.visibility = View.VISIBLE
        } else {
            holder.premiumLabel.visibility = View.GONE
        }

        // The image view is not cleared here, so a recycled row keeps its old image until the
        // download callback replaces it.
        fetchImageFromParse(concertItem, holder)
    }

    private fun fetchImageFromParse(concertItem: ConcertItem, concertViewHolder: ConcertViewHolder) {
        // Any later bind of this holder overwrites the tag, so only the newest request for a row
        // may change its image.
        concertViewHolder.rootView.tag = concertItem.objectId
        // A new NetworkManager is made on every bind; the result arrives in handleValue when data
        // comes back and in onInfo when it does not.
        NetworkManager().downloadFile(concertItem.imageParseFile, object : TypedInfoListener<ByteArray>() {
            override fun handleValue(imageByteData: ByteArray?) {
                // The row may have been bound to another item while this download ran.
                if (concertViewHolder.rootView.tag != concertItem.objectId) return
                if (imageByteData != null) {
                    val bitmap = AppUtils.decodeBitmap(imageByteData)
                    if (bitmap != null) {
                        // For objectId "abc" the keys are "abc.png" for the full bitmap and
                        // "abc_thumb.png" for the scaled copy.
                        val imageKey: String = concertItem.objectId + ".png"
                        AppController.getInstance().cacheImage(imageKey, bitmap)
                        val thumbnailKey: String = concertItem.objectId + "_thumb.png"

                        // The widescreen copy is both the cached thumbnail and the bitmap put on
                        // the card; the full bitmap is only cached.
                        val scaledBitmap = AppUtils.scaleToWidescreen(bitmap)

                        AppController.getInstance().cacheThumbnail(thumbnailKey, scaledBitmap)

                        // Set the image to the image view
                        concertViewHolder.imageViewConcert.setImageBitmap(scaledBitmap)

                        // Resize the ImageView to fit the scaled bitmap
                        ImageSizer.resizeImageView(context, scaledBitmap, concertViewHolder.imageViewConcert, R.drawable.concert)
                    } else {
                        // Bytes arrived but did not decode, so the URL path is tried before
                        // falling back to the placeholder.
                        loadImageFromUrl(concertViewHolder, concertItem.objectId)
                    }
                } else {
                    // With no bytes, the URL path is skipped.
                    setDefaultImage(concertViewHolder)
                }
            }

            override fun onInfo(requestInfo: RequestInfo) {
                // This is the same check as on the success path, so a failed stale request cannot
                // overwrite a newer image.
                if (concertViewHolder.rootView.tag != concertItem.objectId) return
                setDefaultImage(concertViewHolder)
            }
        })
    }

    private fun loadImageFromUrl(viewHolder: ConcertViewHolder, objectId: String) {
        // The URL is looked up in preferences by objectId; if it is not valid, the placeholder is
        // shown instead.
        val imageUrl = PreferenceHelper.getUrl(context, objectId)

        if (PreferenceHelper.isValidUrl(imageUrl)) {
            Glide.with(context)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .crossFade()
                    .thumbnail(0.38f)
                    .centerCrop()
                    .placeholder(ThemeHelper().getPlaceholderId())
                    .into(viewHolder.imageViewConcert)

            // This runs as soon as the Glide request starts, not when the image arrives.
            adjustCellSize(viewHolder)
        } else {
            setDefaultImage(viewHolder)
        }
    }

    private fun setDefaultImage(viewHolder: ConcertViewHolder) {
        // The drawable is resolved from a theme attribute, so the active theme decides which
        // placeholder appears.
        val drawable = ThemeHelper().getDrawableAttr(context, R.attr.drawable_playlist_placeholder)
        viewHolder.imageViewConcert.setImageDrawable(drawable)
    }

    private fun adjustCellSize(viewHolder: ConcertViewHolder) {
        // The image view's height value is written into the root view's existing params object; it
        // may be a WRAP_CONTENT or MATCH_PARENT constant rather than pixels.
        if (AppUtils.isLargeScreenLayout(context)) {
            val params: ViewGroup.LayoutParams = viewHolder.imageViewConcert.getLayoutParams()
            val height = params.height
            val rootViewParams: ViewGroup.LayoutParams = viewHolder.rootView.getLayoutParams()
            rootViewParams.height = height
        }
    }

    // Refresh the data set and notify the adapter
    fun refreshData(newConcertList: List<ConcertItem>?) {
        // A null list leaves the current contents as they are and sends no notification.
        if (newConcertList != null) {
            concertList.clear()
            concertList.addAll(newConcertList)
            // This is a full refresh, so there are no per-item change animations.
            notifyDataSetChanged()
        }
    }

    // Return the total number of items in the dataset
    override fun getItemCount(): Int {
        return concertList.size
    }

    /**
     * An invalid position throws IndexOutOfBoundsException.
     */
    fun getItem(position: Int): ConcertItem = concertList[position]

    // Receives click events on a concert card.
    interface ItemClickListener {
        /**
         * position is the holder's adapterPosition at click time and can be NO_POSITION.
         */
        fun onItemClick(view: View, position: Int)
    }
}
