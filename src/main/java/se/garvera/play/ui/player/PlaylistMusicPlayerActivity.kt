/*
 * Plays the audio items of one playlist in order through AudioService, downloading each track to a
 * local temp file first when it is not already on disk. onCreate keeps only the audio items and
 * calls playTrack. playTrack reads the item at currentTrackIndex through currentTrack, which also
 * fills the per-track fields, then either starts the service or starts a download whose result
 * comes back through onProgress, which calls playTrack again. Playback commands go to the service
 * as intents, and its position broadcasts reach TimeReceiver, which moves the seek bar and
 * advances to the next track at the end signal. The fields isPlaying, trackProgress, isSeeking and
 * trackDuration are shared between the buttons, the seek bar listener and the receiver.
 */
package se.garvera.play.ui.player

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.hko.screen.R

import se.garvera.play.app.AppConstants
import se.garvera.play.app.AppController
import se.garvera.play.model.ConcertItem
import se.garvera.play.model.Playlist
import se.garvera.play.network.DownloadTask
import se.garvera.play.service.AudioService
import se.garvera.play.service.push.NotificationUtil
import se.garvera.play.ui.MainActivity
import se.garvera.play.util.AppUtils
import se.garvera.play.util.ContentStore
import se.garvera.play.util.FileHelper
import se.garvera.play.util.ThemeHelper

/**
 * A playlist music player that plays through AudioService.
 * The playlist holds only the audio items of the playlist.
 */
class PlaylistMusicPlayerActivity : AppCompatActivity(), View.OnClickListener,
        AppController.ProgressListener {
    /**
     * Satisfies AppController.ProgressListener by handing the controller this activity.
     */
    override fun getActivity(): PlaylistMusicPlayerActivity {
        return this
    }

    private lateinit var playlist: Playlist
    /**
     * Audio-only view of the playlist; currentTrackIndex and the skip-button checks all refer to
     * this list.
     */
    private lateinit var musicPlaylist: List<ConcertItem>

    /**
     * Local temp path of the current track, written by the currentTrack getter and sent to the
     * service with every command.
     */
    private var mediaFile: String? = null

    /**
     * These four track fields are overwritten each time currentTrack is read, so they only hold
     * the right values after a read.
     */
    private var conductor: String? = null
    private var concertId: String? = null
    private var concertTitle: String? = null
    private var imageUrl: String? = null

    /**
     * Latest duration from the service broadcast, 0 until the first broadcast arrives, so a seek
     * before then computes position 0.
     */
    private var trackDuration: Int = 0

    /**
     * onCreate overwrites this with the "trackId" extra, defaulting to 0; next and previous move
     * it by one.
     */
    private var currentTrackIndex = -1

    private val tag = this.javaClass.simpleName

    /**
     * Null until the first track plays locally; onDestroy uses non-null to decide whether to
     * unregister and stop the service.
     */
    internal var receiver: TimeReceiver? = null
    protected var handler: Handler? = null
    /**
     * Created anew for each download and dismissed in onProgress.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Chooses between pause and resume on the play button, and whether exitPlaying has to stop the
     * service.
     */
    private var isPlaying = false
    /**
     * Reset to 0 before every fresh start; playAudio sends it to the service as the start
     * position.
     */
    private var trackProgress = 0
    /**
     * True while the thumb is dragged, so TimeReceiver does not move the bar under the user's
     * finger.
     */
    internal var isSeeking = false

    private lateinit var imageView: ImageView
    private lateinit var seekBar: SeekBar
    private lateinit var buttonPlayPause: ImageButton
    private lateinit var buttonPlayNext: ImageButton
    private lateinit var buttonPlayPrevious: ImageButton
    private lateinit var textViewDuration: TextView
    private lateinit var textViewProgress: TextView
    private lateinit var titleTextView: TextView
    private lateinit var textViewConductor: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_musicplayer)
        // The "key" extra names the playlist in the shared ContentStore; an unknown key ends the
        // activity.
        val key = intent.getStringExtra("key")
        val playlist = ContentStore.getInstance().findChannel(key)
        currentTrackIndex = intent.getIntExtra("trackId", 0)

        // Returning here happens before any view is bound; receiver is still null, so onDestroy
        // does nothing else.
        if (playlist == null) {
            finish()
            return
        }

        this.playlist = playlist
        // Only items with audio are kept, so the "trackId" extra indexes this filtered list, not
        // playlist.concerts. A null item list gives an empty list, and playTrack then does nothing.
        musicPlaylist = playlist.concerts?.filter {  it.hasAudio()  } ?: mutableListOf()

        // Registers this activity for download-finished callbacks from the shared AppController
        // instance.
        AppController.getInstance().setListener(this)
        imageView = findViewById(R.id.activity_music_player_coverart)
        titleTextView = findViewById(R.id.activity_music_player_title)
        textViewConductor = findViewById(R.id.activity_music_player_conductor)
        textViewDuration = findViewById(R.id.player_control_textView_duration)
        textViewProgress = findViewById(R.id.player_control_textView_progress)

        buttonPlayPause = findViewById(R.id.player_control_button_start_pause)
        buttonPlayPause.setOnClickListener(this)
        buttonPlayNext = findViewById(R.id.player_control_button_next)
        buttonPlayNext.visibility = View.VISIBLE
        buttonPlayNext.setOnClickListener(this)
        buttonPlayPrevious = findViewById(R.id.player_control_button_previous)
        buttonPlayPrevious.visibility = View.VISIBLE
        buttonPlayPrevious.setOnClickListener(this)

        seekBar = findViewById(R.id.player_control_seekbar)
        seekBar.setOnSeekBarChangeListener(SeekBarChangeListener())
        // The bar works in percent: onClick treats 100 as finished and TimeReceiver and the drag
        // handlers convert percent to and from positions.
        seekBar.max = 100
        val drawable = seekBar.progressDrawable
        // The accent colour is applied to the progress drawable with SRC_IN.
        drawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(this,
                ThemeHelper.getThemeColor(this, R.attr.colorAccent)), PorterDuff.Mode.SRC_IN)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val screenHeight = metrics.heightPixels
        val params = imageView.layoutParams
        // Cover art is sized to half the screen height; for example 1920 pixels gives 960.
        params.height = screenHeight / 2
        titleTextView.rootView.setBackgroundColor(ContextCompat.getColor(this, R.color.background))
        // Starts the track chosen by the intent, either playing it or downloading it first.
        playTrack()
    }

    override fun onBackPressed() {
        // Stops any running download in the shared controller before the default back handling;
        // cancelling the progress dialog also ends up here.
        AppController.getInstance().cancelDownload()
        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // exitPlaying runs first, then the key still goes on to the default handling.
            exitPlaying()
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun exitPlaying() {
        // Paused or never started: only finish, and onDestroy unregisters the receiver if it was
        // registered.
        if (!isPlaying) {
            finish()
            return
        }
        // When playing, the receiver is unregistered and the service stopped before finishing;
        // failures are only logged.
        try {
            unregisterReceiver(receiver)
            stopAudio()
            finish()
        } catch (e: IllegalArgumentException) {
            Log.d(tag, "onDestroy: IllegalArgumentException")
        } catch (e: Exception) {
            Log.d(tag, e.message)
        }
    }

    fun playTrack() {
        // Reading currentTrack also fills concertId, concertTitle, mediaFile, conductor and
        // imageUrl, so it must run before any line below that uses those fields.
        currentTrack ?: return
        updateImageView()
        textViewConductor.text = conductor
        titleTextView.text = concertTitle
        title = concertTitle

        // Must follow the currentTrack read, since the button state depends on the new index.
        updateSkipButtons()

        // A temp file already on disk plays at once. Otherwise the controls hide until the
        // download's onProgress calls playTrack again, and that call then finds the file.
        if (FileHelper.fileExists(mediaFile)) {
            // Registers only once, so later tracks reuse the same receiver.
            registerBroadcastReceiver()
            playAudio()
        } else {
            showPlayerControls(false)
            downloadTrack()
        }
    }

    private fun downloadTrack() {
        // Space is checked here and again in downloadFile, each with its own message.
        if (AppUtils.hasEnoughFreeSpace()) {
            val track = currentTrack
            if (track == null) {
                val wrongData = getString(R.string.error_wrong_data)
                showAlert(wrongData)
            } else  {
                val remoteAudioPath = track.remoteFilePathSound
                // The download key is the item's id plus the temp-audio suffix.
                val localAudioPath = track.objectId + AppConstants.TMP_AUDIO_FILE
                // A track with no remote path downloads nothing and the controls stay hidden.
                if (remoteAudioPath != null) {
                    downloadFile(localAudioPath, remoteAudioPath)
                    Log.d(tag, "download and play temp audio")
                }
            }
        } else {
            val reminder = getString(R.string.dialog_reminder)
            val sdCardIsFull = getString(R.string.dialog_no_sd_card)
            alert(reminder, sdCardIsFull)
        }
    }

    /**
     * Loads the track at `currentTrackIndex` into the track fields,
     * or returns null when the index is past the end of the playlist.
     */
    private val currentTrack: ConcertItem?
        get() {
            // Only the upper end is checked. For a list of 3 items, index 3 (reached after the
            // last track ends) gives null and playTrack stops there.
            if (currentTrackIndex >= musicPlaylist.size) {
                return null
            }
            val track = musicPlaylist[currentTrackIndex]
            concertId = track.objectId
            concertTitle = track.title
            // FileHelper derives the local path from the id; playTrack's existence check runs
            // against this path.
            mediaFile = FileHelper.getTmpAudioPath(this, concertId)
            conductor = track.composer
            imageUrl = track.imageLink
            return track
        }

    /**
     * Before downloading anything, check
     * 1. if download not already running and
     * 2. if there is enough free space and
     * 3. if network available.
     * If any "no" then show error Popup.
     * Without a connection of the preferred kind the user is asked to confirm first.
     * @param key: key of the downloaded file
     * @param fileToDownload: remote file to download
     */
    private fun downloadFile(key: String, fileToDownload: String) {
        val controller = AppController.getInstance()
        // Only one download at a time in the shared controller; a second request only shows the
        // in-progress popup.
        if (controller.downloading) {
            alertDownloadInProgress()
            return
        }

        if (!AppUtils.hasEnoughFreeSpace()) {
            val reminder = getString(R.string.dialog_reminder)
            val sdCardIsFull = getString(R.string.dialog_no_sd_card_download)
            alert(reminder, sdCardIsFull)
            return
        }

        if (!controller.isNetworkAvailable()) {
            val error = getString(R.string.error)
            val pleaseTryAgainLater = getString(R.string.dialog_no_internet_try_again)
            alert(error, pleaseTryAgainLater)
            return
        }

        if (controller.connected) {
            startDownload(key, fileToDownload)
        } else {
            confirmDownloadFile(key, fileToDownload)
        }
    }

    override fun onProgress(returnCode: Int?) {
        // The controller is shared and can report after this activity is gone; the guard avoids
        // touching its views and dialogs.
        if (isDestroyed) {
            return
        }

        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        // Success plays the downloaded track. Any other code ends the download with an alert, and
        // only NO_SPACE and INTERRUPTED have a message.
        if (returnCode != DownloadTask.SUCCESS) {
            showAlertDownloadFailed(returnCode)
        } else {
            playTrack()
        }
    }

    fun showAlertDownloadFailed(returnCode: Int?) {
        if (returnCode == DownloadTask.NO_SPACE) {
            val error = getString(R.string.error)
            val storageIsFull = getString(R.string.dialog_low_storage)
            alert(error, storageIsFull)
        } else if (returnCode == DownloadTask.INTERRUPTED) {
            val error = getString(R.string.error)
            val downloadIsInterrupted = getString(R.string.dialog_download_interrupted)
            alert(error, downloadIsInterrupted)
        }
    }

    private fun alertDownloadInProgress() {
        // No popup is shown while the activity is finishing.
        if (isFinishing) {
            return
        }

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val alertPopup = inflater.inflate(R.layout.popup_window_alert, null)
        val width = resources.getDimensionPixelOffset(R.dimen.popup_width)
        val height = resources.getDimensionPixelOffset(R.dimen.popup_height)
        // Passing true makes the popup focusable; both buttons only dismiss it.
        val popWindow = PopupWindow(alertPopup, width, height, true)

        val title = alertPopup.findViewById<TextView>(R.id.popup_window_alert_textview_title)
        title.text = getString(R.string.menu_information)

        val message = alertPopup.findViewById<TextView>(R.id.popup_window_alert_textview_content)
        message.text = getString(R.string.notification_in_progress)

        val okButton = alertPopup.findViewById<TextView>(R.id.popup_window_alert_textview_ok)
        okButton.text = getString(R.string.ok)
        okButton.setOnClickListener { popWindow.dismiss() }

        val closeButton = alertPopup.findViewById<TextView>(R.id.popup_window_alert_textview_close)
        closeButton.setOnClickListener { popWindow.dismiss() }
        // Centred on the window, with the cover image as anchor view.
        popWindow.showAtLocation(imageView, Gravity.CENTER, 0, 0)
    }

    private fun alert(title: String, message: String) {
        // Same finishing guard as the popups; the shared helper shows the alert anchored to the
        // cover image.
        if (isFinishing) {
            return
        }

        AppUtils.showPopupAlert(this, title, message, imageView)
    }

    private fun confirmDownloadFile(key: String, fileToDownload: String) {
        if (isFinishing) {
            return
        }

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val alertPopup = inflater.inflate(R.layout.popup_window_alert, null)
        val width = resources.getDimensionPixelOffset(R.dimen.popup_width)
        val height = resources.getDimensionPixelOffset(R.dimen.popup_height)
        val popWindow = PopupWindow(alertPopup, width, height, true)

        val title = alertPopup.findViewById<TextView>(R.id.popup_window_alert_textview_title)
        title.text = getString(R.string.menu_information)

        val message = alertPopup.findViewById<TextView>(R.id.popup_window_alert_textview_content)
        message.text = getString(R.string.dialog_no_wifi)

        val okButton = alertPopup.findViewById<TextView>(R.id.popup_window_alert_textview_ok)
        okButton.text = getString(R.string.ok)
        // OK starts the download before closing; close only dismisses, so the controls stay hidden
        // and nothing plays.
        okButton.setOnClickListener {
            startDownload(key, fileToDownload)
            popWindow.dismiss()
        }

        val closeButton = alertPopup.findViewById<TextView>(R.id.popup_window_alert_textview_close)
        closeButton.setOnClickListener { popWindow.dismiss() }
        popWindow.showAtLocation(imageView, Gravity.CENTER, 0, 0)
    }

    private fun addProgressNotification(): NotificationCompat.Builder {
        // A toast tells the user the download began, alongside the notification below.
        val toast = Toast.makeText(applicationContext, getString(R.string.toast_download_started), Toast.LENGTH_LONG)
        toast.show()
        // A fixed id, so each download replaces the same notification.
        val notificationId = 0

        val context: Context = this
        val icon = NotificationUtil(context).notificationIcon
        val color = ContextCompat.getColor(context, R.color.cso_tint)

        val builder = NotificationCompat.Builder(context, NotificationUtil.CHANNEL_ID_AUDIO)
                .setSmallIcon(icon)
                .setOnlyAlertOnce(true)
                .setColor(color)
        // Reading currentTrack refreshes the track fields again; the composer is the notification
        // title.
        val track = currentTrack
        // Ongoing, with a 0 of 100 progress bar; the builder is returned so the controller can
        // update it.
        builder.setContentTitle(track?.composer)
                .setContentText(getString(R.string.notification_in_progress))
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                .setOngoing(true)
                .setProgress(100, 0, false)

        val notificationIntent = Intent(context, MainActivity::class.java)
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses request code 0.
        val contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(contentIntent)
        val notificationManager = applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, builder.build())
        return builder
    }

    private fun startDownload(key: String, fileToDownload: String) {
        // The notification and dialog appear before the controller starts; it reports the result
        // through onProgress.
        val builder = addProgressNotification()
        showProgressDialog()

        AppController.getInstance().startDownload(builder, fileToDownload, key)
    }

    private fun showProgressDialog() {
        progressDialog = ProgressDialog(this, R.style.AppCompatAlertDialogStyle)
        progressDialog?.setMessage(getString(R.string.downloading))
        // Touching outside does not cancel; the back key cancels and goes through onBackPressed,
        // which cancels the download.
        progressDialog?.setCanceledOnTouchOutside(false)
        progressDialog?.setOnCancelListener { onBackPressed() }
        progressDialog?.show()
    }

    private fun showPlayerControls(shouldShow: Boolean) {
        // Hidden controls take no layout space.
        val visibility = if (shouldShow) View.VISIBLE else View.GONE
        buttonPlayPause.visibility = visibility
        buttonPlayNext.visibility = visibility
        buttonPlayPrevious.visibility = visibility
        seekBar.visibility = visibility
        textViewProgress.visibility = visibility
        textViewDuration.visibility = visibility
    }

    fun playAudio() {
        val context = this

        val i = Intent(context, AudioService::class.java)

        // Command 1 is the only one that carries the full track metadata, paired with
        // ACTION_START_FOREGROUND.
        i.putExtra(AppConstants.EXTRA_COMMAND, 1)
        i.putExtra("id", concertId)
        i.putExtra("media", mediaFile)
        i.putExtra("title", concertTitle)
        i.putExtra("conductor", conductor)
        i.putExtra("imageUrl", imageUrl)

        // A fresh start begins at trackProgress, which the callers reset to 0 beforehand.
        i.putExtra(AppConstants.EXTRA_SEEK_POSITION, trackProgress)
        i.action = AppConstants.ServiceActions.ACTION_START_FOREGROUND
        startService(i)

        showPlayerControls(true)
        // This pause icon is tinted with the accent colour through ThemeHelper; the other handlers
        // set the plain drawable.
        val icon = ThemeHelper().getDrawable(context, R.drawable.icon_pause_s, R.attr.colorAccent)
        buttonPlayPause.setImageDrawable(icon)

        isPlaying = true
    }

    /**
     * Used by the seek bar when already playing; only the file and the new position are sent.
     */
    fun seekTo(newPosition: Int) {
        val context = this

        val i = Intent(context, AudioService::class.java)
        i.putExtra("media", mediaFile)
        i.putExtra(AppConstants.EXTRA_COMMAND, 4)
        i.putExtra(AppConstants.EXTRA_SEEK_POSITION, newPosition)
        i.action = AppConstants.ServiceActions.ACTION_SEEK
        startService(i)
    }

    /**
     * Used by the seek bar while paused: ACTION_SEEK with command 5, and the UI switches to
     * playing.
     */
    fun playAudioAt(position: Int) {
        val context = this

        val i = Intent(context, AudioService::class.java)

        i.putExtra(AppConstants.EXTRA_COMMAND, 5)
        i.putExtra("media", mediaFile)
        i.putExtra(AppConstants.EXTRA_SEEK_POSITION, position)
        i.action = AppConstants.ServiceActions.ACTION_SEEK
        startService(i)

        val icon = ContextCompat.getDrawable(context, R.drawable.icon_pause_s)
        buttonPlayPause.setImageDrawable(icon)
        isPlaying = true
    }

    fun pauseAudio() {
        // Cleared before the intent is sent, so the play button means resume from here on.
        isPlaying = false
        val context = this

        val i = Intent(context, AudioService::class.java)
        i.putExtra("media", mediaFile)
        i.putExtra(AppConstants.EXTRA_COMMAND, 0)
        i.action = AppConstants.ServiceActions.ACTION_PAUSE
        startService(i)

        val icon = ContextCompat.getDrawable(context, R.drawable.icon_play_s)
        buttonPlayPause.setImageDrawable(icon)
    }

    /**
     * Command 6 with the start action, but no metadata or position, so the service continues where
     * it paused.
     */
    fun resumePlaying() {
        val context = this

        val i = Intent(context, AudioService::class.java)

        i.putExtra(AppConstants.EXTRA_COMMAND, 6)
        i.putExtra("media", mediaFile)
        i.action = AppConstants.ServiceActions.ACTION_START_FOREGROUND
        startService(i)

        val icon = ContextCompat.getDrawable(context, R.drawable.icon_pause_s)
        buttonPlayPause.setImageDrawable(icon)
        isPlaying = true
    }

    /**
     * Stops the service through stopService, while every playback command above goes through
     * startService.
     */
    fun stopAudio() {
        val i = Intent(this, AudioService::class.java)
        i.action = AppConstants.ServiceActions.ACTION_STOP_FOREGROUND
        stopService(i)
    }

    private fun updateImageView() {
        val placeholderId = ThemeHelper().getPlaceholderId()
        // A non-empty URL loads through Glide, cropped and cached on disk; otherwise only the
        // placeholder is shown.
        if (imageUrl != null && imageUrl!!.isNotEmpty()) {
            Glide.with(this)
                    .load(imageUrl)
                    .centerCrop()
                    .placeholder(placeholderId)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView)
        } else {
            val icon = ContextCompat.getDrawable(this, placeholderId)
            imageView.setImageDrawable(icon)
        }
    }

    /**
     * No menu is inflated; the up arrow is still handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // A registered receiver means something was played here, so leaving the screen also
            // stops the service; errors are only logged.
            if (receiver != null) {
                unregisterReceiver(receiver)
                stopAudio()
            }
        } catch (e: IllegalArgumentException) {
            Log.d(tag, "onDestroy: IllegalArgumentException")
        } catch (e: Exception) {
            Log.d(tag, e.message)
        }

    }

    fun showAlert(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow follows the same exit path as the back key.
                exitPlaying()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.player_control_button_start_pause -> if (isPlaying) {
                pauseAudio()
            } else {
                // Progress 100 means the bar reached the end, so play restarts from 0 with a full
                // start; otherwise the service resumes.
                if (seekBar.progress == 100) {
                    seekBar.progress = 0
                    trackProgress = 0
                    textViewProgress.text = AppUtils.formatTimeHms(0)
                    playAudio()
                } else {
                    resumePlaying()
                }
            }
            // Next and previous stop the service, reset progress, move the index and reload.
            // updateSkipButtons makes them unclickable at the ends, so the index stays inside the
            // list.
            R.id.player_control_button_next -> {
                stopAudio()
                seekBar.progress = 0
                trackProgress = 0
                textViewProgress.text = AppUtils.formatTimeHms(0)
                setIndexToNextAudioTrack()
                playTrack()
            }
            R.id.player_control_button_previous -> {
                stopAudio()
                seekBar.progress = 0
                trackProgress = 0
                textViewProgress.text = AppUtils.formatTimeHms(0)
                setIndexToPreviousAudioTrack()
                playTrack()
            }
        }
    }

    /**
     * Register receiver
     */
    private fun registerBroadcastReceiver() {
        if (receiver == null) {
            receiver = TimeReceiver()
            // Listens only for the service's time action.
            val filter = IntentFilter(TIME_CHANGED_ACTION)
            registerReceiver(receiver, filter)
        }
    }

    /**
     * Update the `currentTrackIndex`, returning its previous value
     */
    private fun setIndexToNextAudioTrack(): Int {
        // Post-increment returns the old value; the callers ignore it.
        return currentTrackIndex++
    }

    private fun setIndexToPreviousAudioTrack(): Int {
        return currentTrackIndex--
    }

    private fun updateSkipButtons() {
        // Each button gets the accent tint and is clickable, or the disabled tint and is not.
        if (hasNextAudioTrack()) {
            DrawableCompat.setTint(buttonPlayNext.drawable,
                    ContextCompat.getColor(this, ThemeHelper.getThemeColor(this, R.attr.colorAccent)))
            buttonPlayNext.isClickable = true
        } else {
            DrawableCompat.setTint(buttonPlayNext.drawable,
                    ContextCompat.getColor(this, ThemeHelper.getThemeColor(this, R.attr.disabled_color)))
            buttonPlayNext.isClickable = false
        }

        if (hasPreviousAudioTrack()) {
            DrawableCompat.setTint(buttonPlayPrevious.drawable,
                    ContextCompat.getColor(this, ThemeHelper.getThemeColor(this, R.attr.colorAccent)))
            buttonPlayPrevious.isClickable = true
        } else {
            DrawableCompat.setTint(buttonPlayPrevious.drawable,
                    ContextCompat.getColor(this, ThemeHelper.getThemeColor(this, R.attr.disabled_color)))
            buttonPlayPrevious.isClickable = false
        }
    }

    private fun hasNextAudioTrack(): Boolean {
        // The last valid index is size - 1; for example 3 items make index 2 the last, and an
        // empty list always gives false.
        return currentTrackIndex < musicPlaylist.size - 1
    }

    private fun hasPreviousAudioTrack(): Boolean {
        return currentTrackIndex > 0
    }

    internal inner class SeekBarChangeListener : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only logs; the position is read when touch tracking starts and stops.
            Log.d(tag, "seekbar trackProgress " + seekBar.progress.toString())
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            isSeeking = true
            // Converts percent to a position: progress 25 with trackDuration 200 gives 50.
            val percent = seekBar.progress.toFloat() / 100
            trackProgress = (percent * trackDuration).toInt()
            textViewProgress.text = AppUtils.formatTimeHms(trackProgress)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            val percent = seekBar.progress.toFloat() / 100
            trackProgress = (trackDuration * percent).toInt()
            Log.d(tag, "percent: " + percent + " trackProgress = " + trackProgress)
            // Paused playback restarts at the new position; running playback only seeks. Both
            // paths end in the playing state.
            if (!isPlaying) {
                playAudioAt(trackProgress)
            } else {
                seekTo(trackProgress)
            }
            val icon = ContextCompat.getDrawable(applicationContext, R.drawable.icon_pause_s)
            buttonPlayPause.setImageDrawable(icon)
            isPlaying = true
            isSeeking = false
        }
    }

    inner class TimeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == TIME_CHANGED_ACTION) {
                val currentPosition = intent.getIntExtra(AppConstants.EXTRA_CURRENT_POSITION, 0)
                val duration = intent.getIntExtra(AppConstants.EXTRA_DURATION_IN_SECONDS, 0)
                trackDuration = duration
                val durationStr = AppUtils.formatTimeHms(duration)
                // A zero duration shows an empty label instead of a formatted zero.
                if (duration != 0) {
                    textViewDuration.text = durationStr
                } else {
                    textViewDuration.text = ""
                }

                // -1 signals that the current track has finished
                if (currentPosition == -1) {
                    val icon = ContextCompat.getDrawable(context, R.drawable.icon_play_s)
                    buttonPlayPause.setImageDrawable(icon)
                    isPlaying = false

                    // End of track: reset the bar and load the next item. After the last item
                    // currentTrack is null, so playTrack returns and the play icon remains.
                    stopAudio()
                    seekBar.progress = 0
                    trackProgress = 0
                    textViewProgress.text = AppUtils.formatTimeHms(0)
                    setIndexToNextAudioTrack()
                    playTrack()
                } else {
                    val elapsedTime = AppUtils.formatTimeHms(currentPosition)
                    textViewProgress.text = elapsedTime
                    // While the thumb is dragged, the bar keeps the user's position.
                    if (duration != 0 && !isSeeking) {
                        // Multiplying first keeps integer division from truncating: position 45 of
                        // 180 gives 4500 / 180 = 25, whereas 45 / 180 would give 0.
                        trackProgress = currentPosition * 100 / duration
                        seekBar.progress = trackProgress
                    }
                }
            }
        }
    }

    companion object {

        /**
         * The service broadcasts with this action, and the receiver filter in
         * registerBroadcastReceiver matches on it.
         */
        const val TIME_CHANGED_ACTION = "se.garvera.play.TIME_CHANGED_ACTION"
    }
}
