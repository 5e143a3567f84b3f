/*
 * Hosts the main screen: a navigation drawer whose items swap fragments into the content frame,
 * plus housekeeping run once in onCreate. onCreate sets up the toolbar and drawer, hides the
 * ticket item unless the user qualifies, checks location permission and sends a screen view to the
 * tracker. It also resets controller flags, moves media out of the old cache folder, deletes an
 * unfinished download and, when connected, updates the user. Once fine location is granted, either
 * at once or in onRequestPermissionsResult, a LocationProvider is created. onResume asks it for a
 * location, and each non-null fix saves the country and may subscribe to the Gothenburg topic.
 * onResume also seeds the concert list when the back stack is empty, and onBackPressed chooses by
 * stack depth and fragment type.
 */
package se.garvera.play.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.messaging.FirebaseMessaging
import com.hko.screen.R
import java.io.File
import se.garvera.play.MyApplication
import se.garvera.play.app.AccountType
import se.garvera.play.app.AppConstants
import se.garvera.play.app.AppController
import se.garvera.play.app.Brand
import se.garvera.play.network.NetworkManager
import se.garvera.play.network.listener.RequestInfo
import se.garvera.play.network.listener.TypedInfoListener
import se.garvera.play.service.push.NotificationUtil
import se.garvera.play.ui.premium.UpgradePremiumFragment
import se.garvera.play.ui.calendar.CalendarListFragment
import se.garvera.play.ui.concert.ConcertListFragment
import se.garvera.play.ui.information.InformationFragment
import se.garvera.play.ui.playlist.PlaylistFragment
import se.garvera.play.ui.settings.SettingsFragment
import se.garvera.play.util.AppHelper
import se.garvera.play.util.AppUtils
import se.garvera.play.util.CountryResolver
import se.garvera.play.util.FileHelper
import se.garvera.play.util.LocationProvider
import se.garvera.play.util.PreferenceHelper
import se.garvera.play.util.UserHelper
import se.garvera.play.util.WebUtil

/**
 * Activity class showing the side menu and starting with the ConcertListFragment
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, LocationProvider.LocationCallback {
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
    /**
     * Holds the latest fine-location check result; onResume requests a location only when this
     * equals PERMISSION_GRANTED.
     */
    private var permissionCheck: Int = 0
    private var expired: Boolean = false

    /**
     * Set in onCreate and used as the context when the ACL callback saves its preference.
     */
    private var activityInstance: MainActivity? = null

    /**
     * Simply reads and writes expired; nothing else in this class uses either one.
     */
    internal var isExpired: Boolean
        get() = expired
        set(value) {
            expired = value
        }
    private val tag = "MainActivity"
    private var shouldShowBuyingTicket = false
    /**
     * These are positions in the drawer menu, not ids, so getItem depends on the menu's item
     * order; reordering the menu resource changes which item is shown or hidden.
     */
    private val buyTicketMenuIndex = 3
    private val upgradePremiumMenuIndex = 6
    private var tracker: Tracker? =null
    private var locationProvider: LocationProvider? = null
    /**
     * Starts false and is not changed in this class, so the guard in handleNewLocation only
     * filters out null locations.
     */
    private var locationFixed: Boolean = false

    /**
     * Called by LocationProvider; every non-null location overwrites the saved country, resolved
     * from its coordinates.
     */
    override fun handleNewLocation(location: Location?) {
        if (!locationFixed && location != null) {
            PreferenceHelper.savePreference(this, AppConstants.PREF_COUNTRY, CountryResolver.resolveCountry(this, location))
            // If in the Gothenburg area and the build is the gso region, subscribe to gbg
            val lat = location.latitude
            val lon = location.longitude

            // The box is open: each bound uses a strict comparison, so a point exactly
            // MAP_THRESHOLD from the Gothenburg latitude or longitude falls outside, and the brand
            // must also be the GSO flavor.
            if (lat < AppConstants.LATITUDE_GOTHENBURG + AppConstants.MAP_THRESHOLD &&
                    lat > AppConstants.LATITUDE_GOTHENBURG - AppConstants.MAP_THRESHOLD &&
                    lon < AppConstants.LONGITUDE_GOTHENBURG + AppConstants.MAP_THRESHOLD &&
                    lon > AppConstants.LONGITUDE_GOTHENBURG - AppConstants.MAP_THRESHOLD &&
                    Brand.appBrand == Brand.GSO.flavor) {
                // Safe to reach on every fix because subscribeToGbg keeps its own stored flag and
                // subscribes only once.
                subscribeToGbg()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawer_layout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        activityInstance = this

        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        drawerLayout.addDrawerListener(toggle)
        // Syncs the drawer icon with the drawer's current open or closed state after the listener
        // is attached.
        toggle.syncState()

        navView = findViewById(R.id.nav_view)
        navView.setNavigationItemSelectedListener(this)

        // Computed once per onCreate; the item at buyTicketMenuIndex shows only when both the
        // Swedish-user check and the helper allow it.
        shouldShowBuyingTicket = AppUtils.isSwedishUser(this) && AppHelper.shouldShowBuyingTicket()
        navView.menu.getItem(buyTicketMenuIndex).isVisible = shouldShowBuyingTicket

        // When permission is already granted this creates the provider, so the following onResume
        // can request a location straight away.
        checkGpsPermission()
        AppUtils.saveImageDimensions(this)

        // The cast throws ClassCastException if the application object is not a MyApplication.
        val application = application as MyApplication
        tracker = application.tracker
        tracker?.setScreenName("MainActivity")
        tracker?.send(HitBuilders.ScreenViewBuilder().build())

        // Must run before the cache path below, which reads the context back from the controller.
        AppController.getInstance().context = applicationContext
        val controller = AppController.getInstance()
        // Both flags are reset on every creation of the activity, not only on first launch.
        controller.offlineMode = false
        controller.concertsSynced = false
        //Media files in the old cache folder have to be migrated
        val cachePath = File(AppController.getInstance().context.getCacheDir(), "Media")
        Log.v(tag , "Cache folder: " + cachePath.absolutePath)
        if (cachePath.exists()) {
            FileHelper.moveMediaToFiles(this)
            Log.v(tag, "Migration of media files needed")
            //Move files to internal app storage
            val internalPath = File(AppController.getInstance().context.getFilesDir(), "Media")
            val result = cachePath.renameTo(internalPath)
            // renameTo reports failure only through its result, which is logged and not acted on,
            // so the cache folder stays where it was.
            Log.v(tag, "Move files to internal app " + " storage " + if (result) " was successful" else " failed")
            Log.v(tag, "internal folder: " + internalPath.absolutePath)

        }
        //Delete a file whose download was not finished
        val fileName = AppController.getInstance().getPreference("FileBeingDownloaded")
        if (fileName.isNotEmpty()) {
            //delete file
            val dir = File(filesDir, "Media")
            val file = File(dir.toString(), AppController.getFileName(fileName))
            if (file.exists()) {
                file.delete()
            }
            AppController.getInstance().savePreference("FileBeingDownloaded", "")
        }
        FileHelper.clearExpiredCache(this)
        // User ACL and user refresh need the network, so both are skipped when the controller is
        // not connected.
        if (controller.connected) {
            setUserACL()
            NetworkManager().refreshUser()

        }
        //Create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationUtil = NotificationUtil(this)
            notificationUtil.createNotificationChannels()
        }
    }

    /**
     * Each fragment item replaces content_frame and adds a named back stack entry; the ticket item
     * opens a browser instead. The drawer is always closed and true is returned so the item is
     * shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean { // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_concert -> {
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, ConcertListFragment())
                        .addToBackStack("0").commit()
            }
            R.id.nav_playlist -> {
                // Playlist and information set the toolbar title themselves before their fragment
                // is shown.
                val actionBar = supportActionBar
                actionBar?.title = getString(R.string.playlist)
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, PlaylistFragment())
                        .addToBackStack("1").commit()
            }
            R.id.nav_calendar -> {
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, CalendarListFragment())
                        .addToBackStack("2").commit()
            }
            R.id.nav_buy_ticket -> {
                openTicketWebsite()
            }
            R.id.nav_info -> {
                setInformationTitle()
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, InformationFragment())
                        .addToBackStack("3").commit()
            }
            R.id.nav_settings -> {
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, SettingsFragment())
                        .addToBackStack("4").commit()
            }
            R.id.nav_upgrade_premium -> {
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, UpgradePremiumFragment())
                        .addToBackStack("5").commit()
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Runs only until the stored flag is true; the flag is saved only in handleValue, whatever
     * value arrives, so onInfo leaves it unset and a later connected onCreate tries again.
     */
    private fun setUserACL() {
        //only set acl for user once
        if (!PreferenceHelper.getBooleanPreference(this, AppConstants.PREF_HAS_SET_USER_ACL, false)) {
            val manager = NetworkManager()
            manager.updateUserAcl(object : TypedInfoListener<Boolean>() {
                override fun handleValue(value: Boolean?) {
                    PreferenceHelper.saveBooleanPreference(activityInstance, AppConstants.PREF_HAS_SET_USER_ACL, true)
                }

                override fun onInfo(error: RequestInfo) {
                }
            })
        }
    }

    private fun checkGpsPermission() {
        //Check manifest permission
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.d(tag, "Already granted GPS check.")
            locationProvider = LocationProvider(this, this)
        } else {
            Log.d(tag, "No permission for GPS check, request")
            // No permission, request it
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // On denial or cancel nothing changes: the provider stays null and onResume keeps
            // skipping location requests.
            1 ->
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(tag, "onRequestPermissionsResult: granted GPS check.")
                    permissionCheck = PackageManager.PERMISSION_GRANTED
                    locationProvider = LocationProvider(this, this)
                }
        }
    }

    /**
     * Subscribes once to the Gothenburg notification topic.
     */
    private fun subscribeToGbg() {
        // Any stored value other than 1, including the default 0, subscribes; the flag is saved
        // right after the call, without waiting for the subscription result.
        val subscribed = PreferenceHelper.getIntPreference(this, AppConstants.PREF_SUBSCRIBED_GOTHENBURG, 0)
        if (subscribed != 1) {
            //Subscribe to topic notifications
            FirebaseMessaging.getInstance().subscribeToTopic("Gothenburg")
            PreferenceHelper.saveIntPreference(this, AppConstants.PREF_SUBSCRIBED_GOTHENBURG, 1)
            Log.d("FCM", "subscribe To Gbg ")
        } else {
            Log.d("FCM", "already subscribeToGbg ")
        }
    }

    override fun onResume() {
        if ( permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // The safe call matters because the provider stays null until permission is granted.
            locationProvider?.requestLocation()
        }

        val manager = supportFragmentManager
        // On a first start the stack is empty, so the concert list is added as entry "0", giving a
        // count of 1.
        if (manager.backStackEntryCount == 0) {
            manager.beginTransaction().replace(R.id.content_frame, ConcertListFragment()).addToBackStack("0").commit()
        }
        super.onResume()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Evaluated each time the options menu is prepared, so the upgrade item follows the user's
        // current state.
        navView.menu.getItem(upgradePremiumMenuIndex).isVisible = UserHelper.shouldShowUpgradeMenu()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    private fun openTicketWebsite() {
        // With no app able to open the ticket URL, ActivityNotFoundException is caught and only
        // logged.
        try {
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(WebUtil.buyTicketUrl()))
            startActivity(webIntent)
        } catch (e: ActivityNotFoundException) {
            Log.d(tag, "exception " + e.localizedMessage)
        }
    }

    private fun setInformationTitle() {
        // Partner and campaign users get the stored navbar title, which may be empty; all others
        // get the standard information title.
        if (UserHelper.isUserType(AccountType.PARTNER) || UserHelper.isUserType(AccountType.CAMPAIGN)) {
            val actionBar = supportActionBar
            actionBar?.title = PreferenceHelper.getStringOrEmpty(this, AppConstants.NAVBAR_TITLE_KEY)
        } else {
            val actionBar = supportActionBar
            actionBar?.title = resources.getString(R.string.menu_information)
        }
    }

    /**
     * Sends every title to the support action bar without calling the superclass.
     */
    override fun setTitle(title: CharSequence) {
        val actionBar = supportActionBar
        actionBar?.title = title
    }

    /**
     * An open drawer is closed, and that is all the back press does. With more than two back stack
     * entries, a top-level menu fragment defers to the default handling and any other fragment is
     * popped. With two or fewer entries, a WebpageFragment is popped, the concert list ends the
     * activity, and anything else uses the default handling.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        val manager = supportFragmentManager
        val count = manager.backStackEntryCount
        val current = manager.findFragmentById(R.id.content_frame)
        // Example: the seeded concert list (1), then playlist (2), then settings (3); a back press
        // with settings on top takes the default handling, which pops the settings entry.
        if (count > 2) {
            if (current is ConcertListFragment || current is CalendarListFragment || current is InformationFragment
                    || current is SettingsFragment || current is PlaylistFragment) {
                super.onBackPressed()
            } else {
                manager.popBackStack()
            }
        } else {
            if (current is WebpageFragment) {
                manager.popBackStack()
            } else if (current is ConcertListFragment) {
                // With two or fewer entries the concert list finishes the activity rather than
                // popping to an empty frame.
                finish()
            } else {
                super.onBackPressed()
            }

        }
    }

    /**
     * Results are forwarded to the fragment tagged BUY_PREMIUM_TAG when one is attached; otherwise
     * only the superclass sees them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val premiumFragment = supportFragmentManager.findFragmentByTag("BUY_PREMIUM_TAG")
        premiumFragment?.onActivityResult(requestCode, resultCode, data)
    }
}
