/*
 * Registers two Android notification channels, "Audio" and "news", with the system notification
 * manager, and picks a small-icon resource by API level. createNotificationChannels first rebuilds
 * the channel list through buildNotificationChannels and then hands each entry to the manager.
 * Both channel methods use API 26 classes, so callers must only run them on Android O or later.
 */
package se.garvera.play.service.push

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.hko.screen.R

class NotificationUtil(private val context: Context) {


    /**
     * Written only by buildNotificationChannels, which clears it first, so repeated calls
     * re-register the same two channels instead of piling up copies.
     */
    private val notificationChannels = ArrayList<NotificationChannel>()
    private val notificationManager: NotificationManager

    init {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }


    @TargetApi(Build.VERSION_CODES.O)
    fun createNotificationChannels() {
        buildNotificationChannels()
        // The manager is fetched again here as a nullable; if it is null, the loop does nothing
        // and nothing is registered.
        val service = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        for (i in 0 until notificationChannels.size) {
            val notificationChannel = notificationChannels[i]
            service?.createNotificationChannel(notificationChannel)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun buildNotificationChannels() {

        notificationChannels.clear()
        // The id is also passed as the user-visible name, so system settings show "Audio". The
        // channel keeps default importance and shows no launcher badge.
        val audioChannel = NotificationChannel(CHANNEL_ID_AUDIO,
                CHANNEL_ID_AUDIO,
                NotificationManager.IMPORTANCE_DEFAULT)
        audioChannel.setShowBadge(false)
        notificationChannels.add(audioChannel)

        // High importance lets news notifications appear as heads-up alerts.
        val newsChannel = NotificationChannel(CHANNEL_ID_NEWS,
                CHANNEL_ID_NEWS,
                NotificationManager.IMPORTANCE_HIGH)
        notificationChannels.add(newsChannel)
    }

    /**
     * Lollipop and later get the transparent drawable, and older versions fall back to the
     * launcher icon.
     */
    val notificationIcon: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            R.drawable.ic_app_transparent
        } else R.drawable.ic_launcher

    companion object {
        const val CHANNEL_ID_AUDIO = "Audio"
        const val CHANNEL_ID_NEWS = "news"
    }
}
