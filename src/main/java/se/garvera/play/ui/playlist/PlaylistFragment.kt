/*
 * Shows playlists as sections in a vertical list, with each section filtered by the signed-in
 * user's account type. onCreateView inflates rootView, and onActivityCreated then looks up its
 * views, creates a PlaylistViewModel with this fragment as its delegate and starts the fetch.
 * refreshRecyclerView and showEmptyList are the delegate methods the view model is given.
 * refreshRecyclerView rebuilds the shared data list that the adapter holds, and item taps come
 * back through onItemClick to open the detail screen.
 */
package se.garvera.play.ui.playlist

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.MediaRouteButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.cast.framework.CastButtonFactory
import com.hko.screen.R
import se.garvera.play.CastDialogFactory
import se.garvera.play.app.AccountType
import se.garvera.play.model.Playlist
import se.garvera.play.ui.BaseFragment
import se.garvera.play.ui.playlist.playlistDetail.PlaylistDetailActivity
import se.garvera.play.util.UserHelper

class PlaylistFragment: BaseFragment(), IPlaylistFragmentDelegate, IPlaylistItemClickListener {

    override fun startProgressbar() {
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var rootView: View
    private var viewModel: PlaylistViewModel? = null
    private lateinit var textViewEmpty: TextView

    /**
     * This is the same list instance the adapter holds, so refreshRecyclerView changes it in
     * place; reassigning it would leave the adapter showing the old list.
     */
    private var data: ArrayList<Pair<PlaylistViewModel.PlaylistType, List<Playlist>>> = arrayListOf()

    private lateinit var adapter: PlaylistRecycleAdapter
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(true)


        // rootView is set in onCreateView, which runs before onActivityCreated.
        textViewEmpty = rootView.findViewById(R.id.fragment_playlist_textView_empty)
        viewModel = PlaylistViewModel(activity, this)
        // refreshRecyclerView uses the lateinit adapter, which is only assigned further down, so
        // results must arrive after this method returns.
        viewModel?.fetchPlaylists()

        recyclerView = rootView.findViewById(R.id.fragment_playlist_reyclerview)
        recyclerView.setHasFixedSize(false)

        val mLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = mLayoutManager
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        // Each item width is the screen width divided by 2.5, so a 1080 px wide screen gives 432.
        adapter = PlaylistRecycleAdapter(activity, data, this, (width / 2.5).toInt())
        recyclerView.adapter = adapter
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        rootView = inflater.inflate(R.layout.fragment_playlist, container, false)


        return rootView
    }
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.main, menu)
        // Adds the cast button to the menu and sets CastDialogFactory as the factory for its
        // dialogs.
        val mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(activity, menu, R.id.media_route_menu_item)
        (mediaRouteMenuItem.actionView as MediaRouteButton).dialogFactory = CastDialogFactory()
    }

    /**
     * Section order follows the PlaylistType enum order. A type is added only when its list is
     * non-null and non-empty and the user may see it. FREEMIUM is open to everyone, PREMIUM to
     * premium or partner users, and PARTNER only to partner users, so a premium non-partner user
     * gets the FREEMIUM and PREMIUM sections. A null viewModel leaves the list empty.
     */
    override fun refreshRecyclerView() {
        data.clear()
        for (type in PlaylistViewModel.PlaylistType.values()) {
            when (type) {
                PlaylistViewModel.PlaylistType.FREEMIUM -> {
                    val list = viewModel?.playlistsByType?.get(type)
                    if (list != null && !list.isEmpty()) {
                        data.add(Pair(type, list))
                    }
                }
                PlaylistViewModel.PlaylistType.PREMIUM -> {
                    if (UserHelper.isUserPremium() || UserHelper.isUserType(AccountType.PARTNER)) {
                        val list = viewModel?.playlistsByType?.get(type)
                        if (list != null && !list.isEmpty()) {
                            data.add(Pair(type, list))
                        }
                    }
                }
                PlaylistViewModel.PlaylistType.PARTNER -> {
                    if (UserHelper.isUserType(AccountType.PARTNER)) {
                        val list = viewModel?.playlistsByType?.get(type)
                        if (list != null && !list.isEmpty()) {
                            data.add(Pair(type, list))
                        }
                    }
                }
            }
        }

        // A full refresh is used because whole sections can appear or disappear between calls.
        adapter.notifyDataSetChanged()

    }

    /**
     * Only shows the message. It neither clears data nor hides the list, and refreshRecyclerView
     * does not hide the message again.
     */
    override fun showEmptyList() {
        textViewEmpty.visibility = View.VISIBLE
        textViewEmpty.setText(R.string.playlist_unavailable)
    }

    override fun onItemClick(playlist: Playlist) {
        val intent = Intent(activity, PlaylistDetailActivity::class.java)
        // The detail screen gets the playlist's key under the extra name "key".
        intent.putExtra("key", playlist.key)
        activity.startActivity(intent)
    }

}
