/*
 * Shows one playlist: onCreate resolves it from ContentStore, fills the header, and loads the
 * track list through filterList, which keeps video-capable or audio tracks according to the
 * ChoiceButton index. Picking a choice refills the shared adapterList in place and notifies the
 * adapter. Play-all and row taps both start a player activity with the playlist key and a track
 * index, choosing the video or music player from the current choice. The header image comes from
 * AppController's cache or, on a miss, from a NetworkManager download that fills both caches. The
 * options menu adds a Cast route button.
 */
package se.garvera.play.ui.playlist.playlistDetail

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.MediaRouteButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.gms.cast.framework.CastButtonFactory
import com.hko.screen.R

import se.garvera.play.app.Brand
import se.garvera.play.component.ChoiceButton
import se.garvera.play.model.ConcertItem
import se.garvera.play.model.Playlist
import se.garvera.play.network.NetworkManager
import se.garvera.play.network.listener.RequestInfo
import se.garvera.play.network.listener.TypedInfoListener
import se.garvera.play.ui.concert.ConcertCellAdapter
import se.garvera.play.ui.player.PlaylistMusicPlayerActivity
import se.garvera.play.ui.player.PlaylistPlayerActivity
import se.garvera.play.util.AppUtils
import se.garvera.play.util.ContentStore
import se.garvera.play.util.UserHelper
import se.garvera.play.app.AppController
import se.garvera.play.CastDialogFactory

/**
 * Detail screen for one playlist, looked up in ContentStore by the "key" extra. Its tracks are listed
 * and filtered by the video/music choice.
 */
class PlaylistDetailActivity : AppCompatActivity(), View.OnClickListener, ConcertCellAdapter.ItemClickListener {

    private lateinit var scrollView: ScrollView
    private lateinit var playlist: Playlist
    private lateinit var playAllButton: TextView
    private lateinit var textViewDescription: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var choiceButton: ChoiceButton
    private lateinit var playlistImageView: ImageView
    /**
     * VIDEO and MUSIC are the ChoiceButton indices, 0 and 1, that select both the filter and the
     * player; any other index gives an empty list.
     */
    private val VIDEO = 0
    /**
     * Read from the "key" extra and forwarded unchanged to both player activities.
     */
    private lateinit var playlistObjectID: String
    private lateinit var adapter: ConcertCellAdapter
    private val tag = javaClass.simpleName
    private val MUSIC = 1
    /**
     * One NetworkManager per activity instance, used here only for the header image download.
     */
    private val networkManager = NetworkManager()
    /**
     * Handed to the adapter once, then cleared and refilled in place on each choice change rather
     * than replaced.
     */
    private var adapterList = ArrayList<ConcertItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_detail)

        setSupportActionBar(findViewById<Toolbar>(R.id.playlist_detail_toolbar))

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val intent = getIntent()
        // The launching intent must carry the "key" extra; the same value finds the playlist here
        // and opens the players later.
        playlistObjectID = intent.getStringExtra("key")
        playlist = ContentStore.getInstance().findChannel(playlistObjectID)
        scrollView = findViewById(R.id.activity_playlist_detail_scrollview)
        scrollView.smoothScrollTo(0, 0)

        playAllButton = findViewById(R.id.activity_playlist_detail_button_playall)
        playAllButton.setOnClickListener(this)
        playlistImageView = findViewById(R.id.activity_playlist_detail_image)
        textViewDescription = findViewById(R.id.activity_playlist_detail_description)

        if (playlist != null) {
            supportActionBar?.title = playlist.title
            textViewDescription.text = playlist.description
            loadImage(playlist, playlistImageView)
        }

        recyclerView = findViewById(R.id.activity_playlist_detail_reyclerview)
        recyclerView.setHasFixedSize(false)
        val layoutManager = LinearLayoutManager(this)

        choiceButton = findViewById(R.id.activity_playlist_detail_choice_button)
        recyclerView.layoutManager = layoutManager

        // Must run after choiceButton is bound and playlist is loaded, because the first filter
        // uses the button's current index and playlist.concerts.
        adapterList.addAll(filterList(choiceButton.getSelectedIndex()))

        adapter = ConcertCellAdapter(this, adapterList)
        // Row taps come back to onItemClick below.
        adapter.clickListener = this
        recyclerView.adapter = adapter

        // The video/music choice is only offered in the "gso" build
        if (Brand.appBrand != Brand.GSO.flavor) {
            // With the choice hidden, the play-all button is resized: tablets get the fixed
            // button_width dimension, phones stretch it to the parent width.
            choiceButton.visibility = View.GONE

            if (AppUtils.isTablet(this)) {
                val layoutParams: RelativeLayout.LayoutParams = playAllButton.layoutParams as RelativeLayout.LayoutParams
                playAllButton.getLayoutParams().width = resources.getDimension(R.dimen.button_width).toInt()
            } else {
                playAllButton.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT
            }
        }

        choiceButton.setOnSelectIndexListener(object : ChoiceButton.OnSelectIndexListener {
            override fun onSelect(index: Int, view: ChoiceButton) {
                // Clearing, refilling and then notifying, in that order, lets the adapter redraw
                // from the new contents; an index other than VIDEO or MUSIC leaves the list empty.
                adapterList.clear()
                if (index == VIDEO) {
                    adapterList.addAll(filterList(VIDEO))
                } else if (index == MUSIC) {
                    adapterList.addAll(filterList(MUSIC))
                }
                adapter.notifyDataSetChanged()
            }
        })
    }

    private fun filterList(type: Int) : List<ConcertItem> {
        // Clears the adapter's backing list as a side effect, so callers then addAll the returned
        // list to replace its contents.
        adapterList.clear()

        val filterTracks: List<ConcertItem>?

        if (type == VIDEO) {
            // Keep tracks that have at least one video stream
            filterTracks = playlist.concerts?.filter {
                // A track counts as video if any one of the three stream URLs is non-empty; for
                // example, a track with only sdVideoStreamUrl set is kept.
                !it.videoStreamUrl.isNullOrEmpty()
                        || !it.hdVideoStreamUrl.isNullOrEmpty()
                        || !it.sdVideoStreamUrl.isNullOrEmpty()
            }
        } else if (type == MUSIC) {
            // Music keeps only tracks whose hasAudio() returns true.
            filterTracks = playlist.concerts?.filter { it.hasAudio() }
        } else {
            filterTracks = null
        }

        // A null concerts list or an unknown type both yield a new empty list, so callers never
        // receive null.
        return filterTracks ?: ArrayList()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes this screen rather than navigating to a parent
            // activity.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.activity_playlist_detail_button_playall) {
            // Play-all is blocked with a login prompt while UserHelper says the anonymous trial
            // warning should show; row taps through onItemClick skip this check.
            if (UserHelper.shouldShowAnonymousTrialEndsWarning(this)) {
                AppUtils.showStyledAlert(this, resources.getString(R.string.login_to_play))
            } else {
                playAll()
            }
        }
    }

    private fun playAll() {
        // Starts from index 0 of the current choice; any index other than MUSIC opens the video
        // player.
        if (choiceButton.getSelectedIndex() == MUSIC) {
            playMusicTrack(0)
        } else {
            playVideoTrack(0)
        }
    }

    /**
     * Cache names derive from the playlist key: key "abc" gives "abc.png" for the full image and
     * "abc_thumb.png" for the thumbnail.
     */
    fun loadImage(playlist: Playlist, imageView: ImageView) {
        val imageName = playlist.key + ".png"
        val imageThumbnailName = playlist.key + "_thumb.png"

        val cachedBitmap: Bitmap?
        if (AppUtils.isLargeScreenLayout(this)) {
            cachedBitmap = AppController.getInstance().getCachedImage(imageName)
        } else {
            cachedBitmap = AppController.getInstance().getCachedThumbnail(imageThumbnailName)
        }

        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap)
        } else {
            networkManager.downloadFile(playlist.imageFile, object : TypedInfoListener<ByteArray>() {
                override fun handleValue(response: ByteArray?) {
                    // A null response or undecodable bytes leave the view unchanged, and onInfo
                    // likewise does nothing with errors.
                    if (response != null) {
                        val downloadedBitmap = AppUtils.decodeBitmap(response)
                        if (downloadedBitmap != null) {
                            val imageName = playlist.key + ".png"
                            // One download fills both caches, and the view is given the
                            // widescreen-scaled thumbnail whatever the screen size.
                            AppController.getInstance().cacheImage(imageName, downloadedBitmap)
                            val imageThumbnailName = playlist.key + "_thumb.png"
                            val thumbnailBitmap = AppUtils.scaleToWidescreen(downloadedBitmap)
                            AppController.getInstance().cacheThumbnail(imageThumbnailName, thumbnailBitmap)
                            imageView.setImageBitmap(thumbnailBitmap)
                        }
                    }
                }

                override fun onInfo(error: RequestInfo) {
                }
            }
            )
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // Position indexes the filtered list on screen; any index other than VIDEO opens the music
        // player.
        if (choiceButton.getSelectedIndex() == VIDEO) {
            playVideoTrack(position)
        } else {
            playMusicTrack(position)
        }
    }

    /**
     * Both player activities receive the playlist key plus the track index as "trackId".
     */
    fun playVideoTrack(position: Int) {
        val intent = Intent(this, PlaylistPlayerActivity::class.java)
        intent.putExtra("key", playlistObjectID)
        intent.putExtra("trackId", position)
        startActivity(intent)
    }

    private fun playMusicTrack(position: Int) {
        val intent = Intent(this, PlaylistMusicPlayerActivity::class.java)
        intent.putExtra("key", playlistObjectID)
        intent.putExtra("trackId", position)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.main, menu)

        // CastButtonFactory binds the media_route_menu_item entry to the Cast framework and
        // returns that MenuItem.
        val item = CastButtonFactory.setUpMediaRouteButton(applicationContext, menu, R.id.media_route_menu_item)

        val mediaRouteButton = item.actionView as MediaRouteButton
        // The action view is cast to MediaRouteButton so that its route dialogs come from
        // CastDialogFactory.
        mediaRouteButton.setDialogFactory(CastDialogFactory())

        // Returning true keeps the inflated menu shown.
        return true
    }
}
