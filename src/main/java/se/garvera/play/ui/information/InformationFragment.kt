/*
 * Shows an information screen with a banner of orchestra text and a play button above a list of
 * titled links. onCreateView builds the banner and fills the list from two parallel arrays of
 * titles and links. Tapping a row opens the ticket address in an outside app, or any other address
 * in a WebpageFragment. For partner or campaign users, onStart requests partner info, and the
 * response replaces the banner text and image and decides whether the play button shows. The play
 * button passes youtubeId, which is set only when a partner video link is a YouTube short URL.
 */
package se.garvera.play.ui.information

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.Toast
import com.bumptech.glide.Glide
import com.hko.screen.R
import se.garvera.play.app.AccountType
import se.garvera.play.app.AppConstants
import se.garvera.play.app.AppController
import se.garvera.play.app.ExternalLink
import se.garvera.play.model.PartnerInfo
import se.garvera.play.model.VideoProvider
import se.garvera.play.network.NetworkManager
import se.garvera.play.network.listener.RequestInfo
import se.garvera.play.network.listener.TypedInfoListener
import se.garvera.play.ui.BaseFragment
import se.garvera.play.ui.WebpageFragment
import se.garvera.play.ui.information.recyclerview.TextListAdapter
import se.garvera.play.ui.information.recyclerview.InfoItemClickListener
import se.garvera.play.ui.player.YoutubePlayerActivity
import se.garvera.play.util.AppHelper
import se.garvera.play.util.AppUtils
import se.garvera.play.util.PreferenceHelper
import se.garvera.play.util.ThemeHelper
import se.garvera.play.util.UserHelper
import se.garvera.play.util.WebUtil

class InformationFragment : BaseFragment(), View.OnClickListener, InfoItemClickListener {

    private val TAG = "InfoFrag"
    private val listContentArr = ArrayList<TextListItem>()
    /**
     * Holds one link per list row in row order; goToWeb indexes it by adapter position, so it must
     * match the order of the titles in listContentArr.
     */
    private var links = arrayOf("")
    lateinit var adapter: TextListAdapter
    private var popupWindow: PopupWindow? = null
    /**
     * Holds the last WebpageFragment that goToWeb pushed; onDetach and onDestroy release it.
     */
    internal var fragment: Fragment? = null

    // partner info
    private var partnerID: String? = null
    private var partnerVideoLink: String? = null
    private var partnerText: String? = null
    private var videoType: VideoProvider? = null
    /**
     * Set only by getVideoProvider and read by onClick, so it stays null until partner info with a
     * YouTube short link has arrived.
     */
    private var youtubeId: String? = null

    // views
    private lateinit var recyclerView: RecyclerView
    private lateinit var bannerView: BannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance and its partner fields across configuration changes, while the views
        // are still rebuilt in onCreateView.
        retainInstance = true

        if (isAdded) {
            return
        }
    }

    /**
     * Pairs titles[i] with links[i], so links needs at least as many entries as titles or the
     * lookup throws. With three titles, tapping row 1 later opens links[1]. Clearing first keeps
     * rows from doubling when views are rebuilt on the retained instance.
     */
    private fun populateRecyclerViewValues() {
        val titles = AppHelper.infoMenu(activity.applicationContext)
        links = AppHelper.infoLinkMenu()

        listContentArr.clear()
        for (i in titles.indices) {
            val listItem = TextListItem()
            listItem.title = titles[i]
            listItem.link = links[i]
            listContentArr.add(listItem)
        }

        adapter.setItems(listContentArr)

        recyclerView.adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_information, container, false)
        val headerView: FrameLayout = view.findViewById(R.id.frag_info_framelayout_header)
        bannerView = BannerView(activity, headerView)
        bannerView.infoTextView.text = AppHelper.orchestraInfo(activity)
        // Play taps arrive in this fragment's onClick.
        bannerView.setPlayButtonClickListener(this)
        recyclerView = view.findViewById(R.id.frag_info_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(activity.applicationContext)
        adapter = TextListAdapter(this)
        populateRecyclerViewValues()
        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Sets the title on every visibility change, whether the fragment is becoming visible or
        // hidden.
        setTitle(getString(R.string.menu_information))
    }

    override fun onItemClick(position: Int) {
        // When offline, a toast is shown and no page is opened.
        if (!AppController.getInstance().isNetworkAvailable) {
            Toast.makeText(activity, getString(R.string.network_disconnected),
                    Toast.LENGTH_LONG).show()
            return
        }
        goToWeb(position)
    }

    private fun goToWeb(position: Int) {
        val address = links[position]
        // Plain string equality selects the ticket address. It goes to whichever app handles
        // ACTION_VIEW. Any other address replaces content_frame and goes on the back stack under
        // TAG_INFO, so Back returns to this list.
        if (address == WebUtil.buyTicketUrl()) {
            openWebPage(address)
        } else {
            // Open WebPage Fragment.
            fragment = WebpageFragment()
            val bundle = Bundle()
            bundle.putString(WebpageFragment.KEY_WEB_URL, address)
            bundle.putInt(WebpageFragment.KEY_WEBPAGE_TYPE, ExternalLink.UNUSED.code)
            fragment?.arguments = bundle
            val activity = activity
            if (activity != null) {
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.content_frame, fragment, AppConstants.TAG_INFO)
                        .addToBackStack(AppConstants.TAG_INFO)
                        .commit()
            }
        }
    }

    private fun openWebPage(url: String) {
        val webPage = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, webPage)
        startActivity(intent)
    }

    override fun onClick(v: View?) {
        if (!AppController.getInstance().isNetworkAvailable) {
            Toast.makeText(
                    activity,
                    getString(R.string.network_disconnected),
                    Toast.LENGTH_LONG)
                    .show()
            return
        }
        // youtubeId may still be null here if partner info has not arrived or its link is not a
        // YouTube link.
        val intent = Intent(activity, YoutubePlayerActivity::class.java)
        intent.putExtra("youtubeId", youtubeId)
        startActivity(intent)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so partner info is fetched again each time the fragment restarts.
        // Without a partnerID the method returns and the banner keeps its orchestra content.
        if (UserHelper.isUserType(AccountType.PARTNER) || UserHelper.isUserType(AccountType.CAMPAIGN)) {
            partnerID = UserHelper.partnerID ?: return
            fetchPartnerInfo()
        }
    }

    /**
     * An empty link returns None without touching videoType. A null link returns whatever
     * videoType was last set, or None. Vimeo is checked first, so a link matching both checks
     * counts as Vimeo. For a link of YOUTUBE_SHORT_URL followed by "abc123 ", youtubeId becomes
     * "abc123" after trimming characters up to a space.
     */
    private fun getVideoProvider(): VideoProvider {
        val videoLink = partnerVideoLink
        videoLink?.let {
            if (videoLink.isEmpty()) {
                return VideoProvider.None
            } else if (videoLink.contains(AppConstants.VIMEO_PLAYER_URL)) {
                videoType = VideoProvider.Vimeo
            } else if (videoLink.contains(AppConstants.YOUTUBE_SHORT_URL)) {
                youtubeId = videoLink.substring(AppConstants.YOUTUBE_SHORT_URL.length).trim { it <= ' ' }
                videoType = VideoProvider.Youtube
            } else {
                videoType = VideoProvider.None
            }
        }
        return videoType ?: VideoProvider.None
    }

    private fun fetchPartnerInfo() {
        val networkManager = NetworkManager()
        networkManager.getPartner(partnerID, object : TypedInfoListener<PartnerInfo>() {
            override fun handleValue(response: PartnerInfo) {
                setPartnerView(response)
            }

            // Errors are ignored, so the banner stays as onCreateView built it.
            override fun onInfo(error: RequestInfo) {

            }
        })
    }

    private fun setPartnerView(partner: PartnerInfo) {
        partnerText = partner.text
        partnerVideoLink = partner.infoVideoLink

        // Null or empty partner text keeps the orchestra text.
        if (!partnerText.isNullOrEmpty()) {
            bannerView.infoTextView.text = partnerText
        }

        showPartnerImages(partner)
        // Must follow the assignment of partnerVideoLink, which getVideoProvider reads.
        togglePlayButton()
    }

    private fun showPartnerImages(partner: PartnerInfo) {

        val id = partner.objectId
        // The image directory is stored in preferences under the key "<objectId>partner.png". If
        // the key is missing, the directory is empty and the URL is just "/<objectId>partner.png".
        val imageDir = PreferenceHelper.getStringOrEmpty(activity.baseContext, id + AppConstants.PARTNER_IMAGE_FILE)

        // For objectId "42" the filename is "/42" followed by PARTNER_IMAGE_FILE, appended to the
        // stored directory.
        val filename = "/" + id + AppConstants.PARTNER_IMAGE_FILE
        val url = imageDir + filename
        bannerView.imageView.visibility = View.VISIBLE

        // Request new image
        val request = Glide.with(activity)
                .load(url)
                .centerCrop()
                .placeholder(ThemeHelper().getDrawableAttr(activity, R.attr.drawable_information_image))
        request.into(bannerView.imageView)
    }


    /**
     * None hides the button, YouTube shows it only when the YouTube app is installed, and Vimeo
     * leaves its visibility unchanged.
     */
    private fun togglePlayButton() {
        val videoType = getVideoProvider()
        if (videoType == VideoProvider.None) {
            bannerView.setPlayButtonVisible(false)
            Log.d(TAG, "No video, show partner image")
            return
        }
        if (videoType == VideoProvider.Youtube) {
            bannerView.setPlayButtonVisible(AppUtils.isYouTubeInstalled(activity))
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the pushed WebpageFragment once this fragment leaves its
        // activity.
        fragment = null
    }
    override fun onDestroy() {
        super.onDestroy()
        fragment = null
        popupWindow = null

    }
}
