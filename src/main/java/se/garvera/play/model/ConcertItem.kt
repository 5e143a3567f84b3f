/*
 * Turns one concert record from Parse into a model object. The init block copies each field once
 * and takes a YouTube id out of the stream URL. After that, the getters work out premium status,
 * availability and duration text, and local file paths, using FileHelper, UserHelper and the brand
 * settings. Some checks also store a resolved path in a private field, so calling them changes the
 * object's state. compareTo does not sort; it returns a code that says whether two items are the
 * same record, and if so, whether one was updated.
 */
package se.garvera.play.model

import android.content.Context
import com.hko.screen.R
import com.parse.ParseFile
import com.parse.ParseObject
import se.garvera.play.app.AppConstants
import se.garvera.play.app.AppController
import se.garvera.play.app.Brand
import se.garvera.play.util.AppUtils
import se.garvera.play.util.FileHelper
import se.garvera.play.util.UserHelper
import java.text.MessageFormat
import java.util.Date
import java.util.Locale

class ConcertItem(concertObject: ParseObject) :
    Comparable<ConcertItem> {
    var objectId = ""

    // Basinfo
    var title: String? = ""
    var composer: String? = ""
    var conductor: String? = ""
    var description: String? = ""

    // Play-funktionalitet
    val duration: Int
    var availableFrom: Date? = null
    private var _availableUntil: Date?
    var availableToPremium: Date? = null
    val imageParseFile: ParseFile?
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var remoteFilePathVideo: String? = ""
    var imageLink = ""
        set(imageLink) {
            field = imageLink
            filenameImage = AppController.getFileName(imageLink)
        }
    private var filenameImage = ""
    private var localVideoFile: String? = ""
    private var localSoundFile: String? = ""
    private var localSound = false

    // URL:er och andra
    var videoStreamUrl: String? = ""
    var hdVideoStreamUrl: String? = ""
    var sdVideoStreamUrl: String? = ""
    var hdVideoDownloadUrl: String? = ""
    var sdVideoDownloadUrl: String? = ""
    var eventUrl: String? = ""
    var remoteFilePathSound: String? = ""

    // Flaggor, koder, visning
    var isLive = false

    // Premium om premiumdatumet ligger mer än ett dygn efter ordinarie slutdatum
    var isPremium = false
        get() {
            val until = _availableUntil
            val toPremium = availableToPremium
            return if (until == null || toPremium == null) {
                (_availableUntil != null || availableToPremium != null) && !isLive
            } else {
                !(isLive || toPremium.time - until.time <= 86400000L)
            }
        }
    var isInterview = false
    var youtubeId: String? = ""
        private set

    val isUpcomingLiveEvent: Boolean
        get() = (availableFrom?.time ?: 0L) > Date().time && isLive

    val isConcertPremiumForUser: Boolean
        get() = !UserHelper.isUserPremium() && isPremium

    /**
     * Returns one of the companion codes. objectId is compared ignoring case. Two null updatedAt
     * values count as equal, so the result is SAME_OBJECT.
     */
    override fun compareTo(otherItem: ConcertItem): Int {
        return when {
            // Är det inte samma objectId, inget att jämföra
            !otherItem.objectId.equals(objectId, ignoreCase = true) -> DIFFERENT_OBJECT
            // När objectId är samma men UpdatedAt skiljer sig
            updatedAt?.time != otherItem.updatedAt?.time -> SAME_OBJECT_UPDATED
            // När allt är samma
            else -> SAME_OBJECT
        }
    }

    /**
     * Premium users, and everyone viewing a premium concert, get the premium end date. Everyone
     * else gets the normal end date.
     */
    private val availableUntil: Date?
        get() {
            return if (UserHelper.isUserPremium()){
                availableToPremium
            }else{
                if (isPremium){
                    availableToPremium
                } else {
                    _availableUntil
                }
            }
        }

    // 2 = HD, övriga värden = SD
    fun getRemoteFilePathVideo(downloadQuality: Int): String? {
        // Any value other than QUALITY_HIGH selects SD. The chosen URL is also stored in
        // remoteFilePathVideo.
        return if (downloadQuality == AppConstants.QUALITY_HIGH) {
            remoteFilePathVideo = hdVideoDownloadUrl
            hdVideoDownloadUrl
        } else {
            remoteFilePathVideo = sdVideoDownloadUrl
            sdVideoDownloadUrl
        }
    }

    fun setLocalSound(localSound: Boolean) {
        this.localSound = localSound
    }

    fun hasVideoToDownload(): Boolean {
        // Both URLs must be non-null. Empty strings still count as present.
        return hdVideoDownloadUrl != null && sdVideoDownloadUrl != null
    }

    fun hasStreamVideo(): Boolean {
        return hasYoutubeVideo() || hasVimeoStreamVideo()
    }

    fun hasAudio(): Boolean {
        return !remoteFilePathSound.isNullOrEmpty()
    }

    private fun hasVimeoStreamVideo(): Boolean {
        return !hdVideoStreamUrl.isNullOrEmpty() || !sdVideoStreamUrl.isNullOrEmpty()
    }

    private fun hasYoutubeVideo(): Boolean {
        return !youtubeId.isNullOrEmpty()
    }

    fun hasVideo(context: Context): Boolean {
        // A YouTube item is already covered by the videoStreamUrl check, because youtubeId comes
        // from that URL. This call also refreshes localVideoFile.
        return !videoStreamUrl.isNullOrEmpty() || hasLocalVideo(context) || hasVimeoStreamVideo()
    }

    fun hasLocalVideo(context: Context): Boolean {
        localVideoFile = getLocalVideoFile(context)
        return !localVideoFile.isNullOrEmpty()
    }

    fun hasLocalSound(context: Context): Boolean {
        // Stores the resolved path first, so that getLocalSoundFile and later reads see it even
        // when no file exists.
        localSoundFile = FileHelper.getAudioPath(context, objectId)
        return FileHelper.fileExists(localSoundFile)
    }

    fun getDurationText(context: Context): String {
        var text = ""
        // 60 is the boundary between minutes and hours. For example, 135 gives "2 <hour> 15
        // <min>", 120 gives "2 <hour>", 45 gives "45 <min>", and zero or a negative value gives
        // "".
        if (duration >= 60) {
            if (duration % 60 > 0) {
                text = "" + duration / 60 + " " + context.getString(R.string.hour) + " " + duration % 60 + " " + context.getString(
                    R.string.min
                )
            } else {
                text = "" + duration / 60 + " " + context.getString(R.string.hour)
            }
        } else if (duration > 0 && duration < 60) {
            text = "" + duration + " " + context.getString(R.string.min)
        }
        return text
    }

    fun getAvailabilityText(context: Context): String {
        val availableUntil = availableUntil
        // Live items show their start date, and the time is optional for the HKO brand. A normal
        // item with no end date shows season-long text. Otherwise, the "%@" placeholder in the
        // resource is changed to MessageFormat's "{0}" and filled with the end date.
        return if (isLive) {
            context.getString(R.string.available_on) + " " + AppUtils.formatDateOptionalTime(
                availableFrom,
                isLive,
                Brand.appBrand == Brand.HKO.flavor
            )
        } else if (availableUntil == null) {
            // That brand shows no text for concerts with no end date.
            if (Brand.appBrand == Brand.KHPLAY.flavor) "" else context.getString(R.string.available_all_season)
        } else {
            val pattern: String =
                context.getString(R.string.available_to).replace("%@", "{0}") // format the string
            MessageFormat.format(pattern, AppUtils.formatDate(availableUntil))
        }
    }

    // HD-filen används om den finns, annars SD-filen
    fun getLocalVideoFile(context: Context): String {
        val hdFilepath = FileHelper.getVideoPath(context, objectId, AppConstants.QUALITY_HIGH)
        var filepath = FileHelper.getVideoPath(context, objectId, AppConstants.QUALITY_LOW)
        // A non-empty HD path takes priority. If there is none, the SD path is returned as it is,
        // even if it is empty.
        if (hdFilepath.isNotEmpty()) {
            filepath = hdFilepath
        }
        return filepath
    }

    fun getLocalSoundFile(context: Context): String {
        localSoundFile = FileHelper.getAudioPath(context, objectId)
        return localSoundFile?: ""
    }

    operator fun contains(query: String): Boolean {
        val vals: List<String?> = listOf(composer, conductor, title)
        for (v in vals) {
            // Only the field values are lowercased, so a query containing capital letters never
            // matches. A null field is skipped.
            if (v?.lowercase(Locale.getDefault())?.contains(query) == true) return true
        }
        return false
    }
    companion object {
        /**
         * The codes returned by compareTo.
         */
        var DIFFERENT_OBJECT = 0
        var SAME_OBJECT = 1
        var SAME_OBJECT_UPDATED = 2
    }

    init {
        // Basic info
        objectId = concertObject.objectId
        title = concertObject.getString("title")
        composer = concertObject.getString("composer")
        conductor = concertObject.getString("dirigent")
        description = concertObject.getString("description")
        duration = concertObject.getInt("duration")
        availableFrom = concertObject.getDate("availableFrom")
        _availableUntil = concertObject.getDate("availableUntil")
        availableToPremium = concertObject.getDate("availableToPremium")
        videoStreamUrl = concertObject.getString("videoStreamUrl")
        hdVideoStreamUrl = concertObject.getString("hdVideoStreamUrl")
        sdVideoStreamUrl = concertObject.getString("sdVideoStreamUrl")
        hdVideoDownloadUrl = concertObject.getString("hdVideoDownloadUrl")
        sdVideoDownloadUrl = concertObject.getString("sdVideoDownloadUrl")
        remoteFilePathSound = concertObject.getString("remoteFilePathSound")
        eventUrl = concertObject.getString("eventUrl")
        isLive = concertObject.getBoolean("isLive")
        isInterview = concertObject.getBoolean("isInterview")
        imageParseFile = concertObject.getParseFile("image")
        createdAt = concertObject.createdAt
        updatedAt = concertObject.updatedAt

        // The id is everything after the first N characters, where N is the length of the
        // short-URL prefix, with whitespace trimmed. For example, the prefix followed by " abc "
        // gives "abc". The length check stops a URL that is only the prefix from giving an empty
        // id.
        when {
            videoStreamUrl != null && videoStreamUrl!!.contains(AppConstants.YOUTUBE_SHORT_URL) && videoStreamUrl!!.length > AppConstants.YOUTUBE_SHORT_URL.length -> {
                youtubeId = videoStreamUrl!!.substring(AppConstants.YOUTUBE_SHORT_URL.length).trim { it <= ' ' }
            }
        }
    }
}
