/*
 * Shows the settings screen as a list of text rows and maps a tapped row's index to an action. The
 * row texts come from AppHelper.settingsMenu and are put into a TextListAdapter, which reports
 * taps back through onItemClick. The int fields hold the row index of each action, so they must
 * follow the order of that menu array. The share popup is kept in a field so that onStop and
 * onDetach can dismiss it.
 */
package se.garvera.play.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import com.hko.screen.R

import se.garvera.play.app.AppConstants
import se.garvera.play.app.Brand
import se.garvera.play.ui.BaseFragment
import se.garvera.play.ui.WelcomeActivity
import se.garvera.play.ui.information.TextListItem
import se.garvera.play.ui.information.recyclerview.TextListAdapter
import se.garvera.play.ui.information.recyclerview.InfoItemClickListener
import se.garvera.play.ui.login.PrivacyPolicyActivity
import se.garvera.play.util.AppHelper
import se.garvera.play.util.AppUtils
import se.garvera.play.util.UserHelper

class SettingsFragment : BaseFragment(), InfoItemClickListener {
    /**
     * Filled on each populateRecyclerViewValues call; its order decides which row index means
     * which action.
     */
    private lateinit var menuList: Array<String>
    protected lateinit var menuListView: ListView
    private var isPremiumUser = false
    private var popupWindow: PopupWindow? = null
    private var recyclerView: RecyclerView? = null
    lateinit var adapter: TextListAdapter
    private var listContentArr = ArrayList<TextListItem>()
    /**
     * MY_PROFILE and VIDEO_QUALITY are shared by every instance; the remaining indexes are per
     * instance because onCreate may rewrite them.
     */
    companion object {
        private val MY_PROFILE = 0
        private var VIDEO_QUALITY = 1
    }
    /**
     * Row indexes compared with the tapped position in onItemClick.
     */
    private var TELL_FRIEND = 2
    private var RATE_APP = 3
    private var SHOW_INTRO = 4
    private var SHOW_PRIVACY_POLICY = 5
    private var CONTACT_US = 6

    /**
     * If AppUtils returns "X", the result is the version label, a space and "X"; an empty version
     * stays empty with no label.
     */
    private fun getVersionNumber(): String {
        var versionName = AppUtils.getAppVersionWithBuild(activity!!.applicationContext)

        if (!versionName.isEmpty()) {
            versionName = getString(R.string.version) + " " + versionName
        }

        return versionName
    }

    private fun getEmailTitle(): String{
        val emailTitle: String

        if (Brand.appBrand == Brand.KHPLAY.flavor) {
            emailTitle = "Fra\u030an app-anva\u0308ndare Sample Stage"
        } else {
            emailTitle = getString(R.string.email_title)
        }

        return emailTitle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isAdded) {
            return
        }

        // Adjustments for hko

        if (Brand.appBrand == Brand.HKO.flavor) {
            // With -1, no row position can match, so sharing is never triggered, and each later
            // action moves up one row.
            TELL_FRIEND = -1
            RATE_APP = 2
            SHOW_INTRO = 3
            SHOW_PRIVACY_POLICY = 4
            CONTACT_US = 5
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The list view must be assigned before populateRecyclerViewValues, which attaches the
        // adapter through the recyclerView field.
        val rootView = inflater?.inflate(R.layout.fragment_settings, container, false)
        recyclerView = rootView?.findViewById(R.id.frag_settings_recyclerview)
        recyclerView?.layoutManager = LinearLayoutManager(activity!!.applicationContext)
        populateRecyclerViewValues()

        val versionTextView = rootView?.findViewById<View>(R.id.fragment_settings_textview_version) as TextView
        versionTextView.text = getVersionNumber()

        return rootView
    }

    private fun populateRecyclerViewValues() {
        // Passing this fragment makes it the adapter's click listener, so row taps arrive in
        // onItemClick.
        adapter = TextListAdapter(this)
        menuList = AppHelper.settingsMenu(context, Brand.appBrand)
        // listContentArr is a field that outlives the view, and onCreateView runs again when the
        // user returns from a back-stack entry; without clearing, every row would be added twice.
        listContentArr.clear()
        for (i in menuList.indices) {
            val item = TextListItem()
            item.setText(menuList[i])
            listContentArr.add(item)
        }
        adapter.items = listContentArr
        recyclerView?.adapter = adapter
    }

    override fun onDetach() {
        super.onDetach()
        // Ensures the share popup does not outlast the fragment's attachment to its activity.
        popupWindow?.dismiss()
    }

    override fun onItemClick(position: Int) {
        // A position that matches none of the indexes does nothing.
        if (position == MY_PROFILE) {
            showMyProfile()
        } else if (position == VIDEO_QUALITY) {
            showVideoQuality()
        } else if (position == TELL_FRIEND) {
            shareOnSocialNetwork()
        } else if (position == RATE_APP) {
            showRating()
        } else if (position == SHOW_INTRO) {
            val intent = Intent(activity, WelcomeActivity::class.java)
            intent.putExtra(WelcomeActivity.EXTRA_SHOWING_INTRO, true)
            startActivity(intent)
        } else if (position == SHOW_PRIVACY_POLICY) {
            showPrivacyPolicy()
        } else if (position == CONTACT_US) {
            composeEmail(getEmailTitle())
        }
    }

    private fun showVideoQuality() {
        val fragment = MediaQualityFragment()
        // Replacing the content frame and adding to the back stack lets the back key return to
        // settings, which rebuilds this view through onCreateView.
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack("VIDEO_QUALITY")
                .commit()
    }

    private fun showMyProfile() {
        val fragment = MyProfileFragment()
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(AppConstants.TAG_MY_PROFILE)
                .commit()
    }

    private fun showPrivacyPolicy() {
        val intent = Intent(activity, PrivacyPolicyActivity::class.java)
        activity!!.startActivity(intent)
    }

    fun shareOnSocialNetwork() {

        // The popup covers the full width and height of the window.
        val inflater = activity!!.baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.popup_share, null)
        val width = FrameLayout.LayoutParams.MATCH_PARENT
        val height = FrameLayout.LayoutParams.MATCH_PARENT
        // A new popup replaces the field's reference on each call, and that field is the one
        // dismissed later.
        popupWindow = PopupWindow(popupView, width, height)

        val headerView = popupView.findViewById<TextView>(R.id.popup_share_textView_share_title)

        // The header text depends on whether the user is premium.
        if (UserHelper.isUserPremium()) {
            headerView.text = context!!.getString(R.string.tell_friends_the_app)
        } else {
            headerView.text = context!!.getString(R.string.share_for_trial)
        }

        val dismissButton = popupView.findViewById<TextView>(R.id.popup_share_textView_dismiss)
        // Each button dismisses through the field, so it closes whatever popup the field holds at
        // the moment of the tap.
        dismissButton.setOnClickListener { popupWindow?.dismiss() }

        val facebookButton = popupView.findViewById<TextView>(R.id.popup_share_facebook_button)
        facebookButton.setOnClickListener {

            // Hands the share to AppUtils with a target package name, then closes the popup.
            AppUtils.shareToApp("com.facebook.katana", context)
            popupWindow?.dismiss()
        }

        val twitterButton = popupView.findViewById<TextView>(R.id.popup_share_twitter_button)

        twitterButton.setOnClickListener {

            AppUtils.shareToApp("com.twitter.android", context)

            popupWindow?.dismiss()
        }
        popupWindow?.showAtLocation(popupView, Gravity.CENTER, 0, 0)

    }


    override fun onStop() {
        super.onStop()
        // Also dismissed here so the popup does not stay over another screen after the fragment
        // stops.
        popupWindow?.dismiss()
    }


    fun showRating() {
        // The market scheme is handled by an installed app store.
        val playStoreIntent = Intent(Intent.ACTION_VIEW)
        playStoreIntent.data = Uri.parse("market://details?id=com.hko.screen")
        // As in composeEmail: with no app store, nothing happens.
        if (playStoreIntent.resolveActivity(activity!!.packageManager) != null) {
            startActivity(playStoreIntent)
        }
    }

    fun composeEmail(subject: String) {

        // ACTION_SENDTO with a mailto URI limits the choice to email apps; Uri.encode escapes the
        // address before it goes into the URI.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:${Uri.encode("info@concerts.example")}")
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }

        // startActivity throws when no app can handle the intent, so the intent is first resolved
        // against the package manager.
        if (intent.resolveActivity(activity!!.packageManager) != null) {
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // The title is set both on resume and when the visibility hint changes, so it is refreshed
        // whichever way the fragment comes into view.
        val title: String = getString(R.string.menu_settings)
        setTitle(title)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        val title: String = getString(R.string.menu_settings)
        setTitle(title)
    }


}
