/*
 * Reads and updates the account fields of the current Parse user (account type, expiry date,
 * partner ID, newsletter flag, download quality) and decides from them whether premium content and
 * upgrade prompts apply. Every getter falls back to a default when nobody is logged in, and every
 * writer does nothing in that case. Preference changes are saved with saveInBackground, while
 * account type changes use saveEventually so they are queued if the network is unavailable.
 * Renewal prompts rely on two local preferences: shouldAskForUpdatingPremium reads the counter and
 * last prompt date that saveQueryPremiumInfo must write after each prompt.
 */
package se.garvera.play.util

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.parse.ParseObject
import com.parse.ParseUser
import java.util.Date
import se.garvera.play.app.AccountType
import se.garvera.play.app.AppConstants
import se.garvera.play.model.PartnerInfo

object UserHelper {

    val isUserLoggedIn: Boolean
        get() = ParseUser.getCurrentUser() != null

    /**
     * 0 when nobody is logged in; otherwise the stored accountType number, which is compared
     * through AccountType.matches elsewhere in this object.
     */
    val userType: Int
        get() {
            var userType = 0
            val user = ParseUser.getCurrentUser()
            if (user != null) {
                userType = user.getInt("accountType")
            }
            return userType
        }


    /**
     * Because && binds tighter than ||, this reads as (not NORMAL and not expired) or free app; so
     * in a free app every user counts as premium, while a TRIAL user whose validTo passed
     * yesterday does not.
     */
    fun isUserPremium(): Boolean {
        val userType = userType
        val capitalFree = AppHelper.appType() == AppHelper.AppType.free
        return !AccountType.NORMAL.matches(userType) && !hasPremiumExpired() || capitalFree
    }


    /**
     * An empty string when logged out, but a logged-in user without relatedPartnerID yields null
     * from getString, hence the nullable type.
     */
    val partnerID: String?
        get() {
            var partnerId: String? = ""
            val user = ParseUser.getCurrentUser()
            if (user != null) {
                partnerId = user.getString("relatedPartnerID")
            }
            return partnerId
        }

    val newsLetter: Boolean
        get() {
            var getNewsletter = false
            val user = ParseUser.getCurrentUser()
            if (user != null) {
                getNewsletter = user.getBoolean("getNewsLetter")
            }
            return getNewsletter
        }

    val userEmail: String
        get() {
            var email = ""
            val user = ParseUser.getCurrentUser()
            if (user != null) {
                if (user.email != null) {
                    email = user.email!!
                }
            }
            return email
        }

    val userValidTo: Date?
        get() {
            var validTo: Date? = null
            val user = ParseUser.getCurrentUser()
            if (user != null) {
                validTo = user.getDate("validTo")
            }
            return validTo
        }

    /**
     * Valid values are 1 and 2; 1 is also the value returned when logged out.
     */
    val downloadVideoQuality: Int
        get() {
            var videoQuality = 1
            val user = ParseUser.getCurrentUser()
            if (user != null) {
                videoQuality = user.getInt("downloadQuality")
                Log.d("UserHelper", "Parse download quality = $videoQuality")
                // An out-of-range value, such as 0 for a user who never chose, is reset to 1 and
                // the correction is saved back, so reading this property can trigger a background
                // save.
                if (videoQuality > 2 || videoQuality < 1) {
                    Log.d("UserHelper", "Adjust download quality")
                    videoQuality = 1
                    saveDownloadVideoQuality(videoQuality)
                }
            }
            return videoQuality
        }

    /**
     * 1 maps to VIDEO_SD and any other value to VIDEO_HD; the getter above only lets 1 or 2
     * through.
     */
    val downloadVideoQualityString: String
        get() = if (downloadVideoQuality == 1) {
            "VIDEO_SD"
        } else "VIDEO_HD"

    fun shouldShowUpgradeMenu(): Boolean {
        return !isUserPremium()
    }

    fun isUserType(userType: AccountType): Boolean {
        return if (ParseUser.getCurrentUser() != null) {
            userType.matches(ParseUser.getCurrentUser()!!.getInt("accountType"))
        } else {
            // A logged-out visitor is compared as ANONYMOUS, so asking for AccountType.ANONYMOUS
            // is true without a current user.
            userType.matches(AccountType.ANONYMOUS.value)
        }
    }

    fun saveGetNewsletter(wantNewsletter: Boolean) {
        val user = ParseUser.getCurrentUser()
        user?.put("getNewsLetter", wantNewsletter)
        user?.saveInBackground()
    }

    fun saveUserExtraInfo(context: Context) {
        val user = ParseUser.getCurrentUser()
        user?.put("deviceModel", AppUtils.getDeviceModelName())
        user?.put("installedVersion", AppUtils.getAppVersionWithBuild(context))
        user?.saveInBackground()
    }

    fun saveDownloadVideoQuality(downloadQuality: Int) {
        val user = ParseUser.getCurrentUser()
        user?.put("downloadQuality", downloadQuality)
        user?.saveInBackground()
    }

    /**
     * Sets validTo 183 days from now and also subscribes the device to the premium messaging
     * topic; nothing happens when logged out.
     */
    fun upgradeUserToYearlySubscription() {
        val user = ParseUser.getCurrentUser()
        if (user != null) {
            user.put("accountType", AccountType.YEARLY_SUBSCRIPTION.value)
            user.put("validTo", AppUtils.addDays(Date(), 183))
            user.saveEventually()
            FirebaseMessaging.getInstance().subscribeToTopic("premium")
        }
    }

    fun upgradeUserToPartner(partnerID: String, duration: Int, campaignEndDate: Date?) {
        val user = ParseUser.getCurrentUser()
        if (user != null) {
            user.put("accountType", AccountType.PARTNER.value)
            user.put("relatedPartnerID", partnerID)
            // A positive duration wins: duration 30 gives validTo now plus 30 days and
            // campaignEndDate is ignored; 0 or a negative value stores campaignEndDate as is,
            // including null.
            if (duration > 0) {
                user.put("validTo", AppUtils.addDays(Date(), duration))
            } else {
                user.put("validTo", campaignEndDate)
            }
            user.saveEventually()
        }
    }

    fun subscribeToPartnerChannel(partner: PartnerInfo?) {
        if (partner != null) {
            // Spaces are replaced because messaging topic names cannot contain them, so a partner
            // named "North Side" subscribes to "North_Side".
            val topic = partner.partner.replace(" ", "_")
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        }
    }

    fun upgradeUserToTrial() {
        val user = ParseUser.getCurrentUser()
        // Only a NORMAL user can start a trial, which lasts 7 days; any other account type is left
        // unchanged.
        if (user != null && isUserType(AccountType.NORMAL)) {
            user.put("accountType", AccountType.TRIAL.value)
            user.put("validTo", AppUtils.addDays(Date(), 7))
            user.saveEventually()
        }
    }

    /**
     * Returns true only when the user was just downgraded: NORMAL users and users without validTo
     * return false at once, and a validTo still in the future returns false after logging it.
     */
    fun adjustUserType(context: Context): Boolean {
        if (isUserType(AccountType.NORMAL)) return false
        val validTo = userValidTo
        val today = Date()
        if (validTo == null) {
            return false
        }
        if (today.after(validTo)) {
            // user no longer has a valid account, so downgrade the user
            Log.d("UserHelper", "Premium / trial has expired")
            val user = ParseUser.getCurrentUser()
            user.put("accountType", AccountType.NORMAL.value)
            user.saveEventually()
            // The downgrade also deletes the files FileHelper treats as unprotected.
            FileHelper.deleteUnprotectedFiles(context)
            return true
        } else {
            Log.d("UserHelper", "Premium / trial will expire $validTo")
            return false
        }
    }

    fun getPartner(key: String): ParseObject? {
        return null
    }

    /**
     * A missing validTo counts as expired; otherwise expiry means now is strictly later, so a
     * validTo equal to the current millisecond is still valid.
     */
    fun hasPremiumExpired(): Boolean {
        val validTo = userValidTo
        if (validTo == null) {
            return true
        } else {
            val today = Date()
            val diffInMilliseconds = today.time - validTo.time
            val hasExpired = diffInMilliseconds > 0
            Log.d("UserHelper", "hasPremiumExpired " + hasExpired.toString())
            return hasExpired
        }
    }

    /**
     * Uses validTo as the reference until a prompt date has been saved, then the last prompt date;
     * it asks within a week after that date if no prompt was counted yet, or a week or more after
     * it while fewer than 3 were counted. Example: validTo 2 days ago and count 0 gives true;
     * after saveQueryPremiumInfo the date is now and count 1, so false until 7 days pass, then
     * true again, and after the third prompt never again. A validTo in the future with count 0
     * gives a negative difference and false.
     */
    fun shouldAskForUpdatingPremium(context: Context?): Boolean {

        if (AppHelper.appType() === AppHelper.AppType.free) {
            // no need this for free apps
            return false
        }

        val validTo = userValidTo
        if (validTo != null && context != null) {
            val today = Date()

            // get last queryDate
            var queryDate = validTo
            val lastQueryDateTs = PreferenceHelper.getLongPreference(context, "QUERY_PREMIUM_DATE")
            // A stored 0 means no prompt date has been saved yet.
            if (lastQueryDateTs != 0L) {
                queryDate = Date(lastQueryDateTs)
            }

            // time since last query
            val diffInMilliseconds = today.time - queryDate.time
            // less than a week since the last query
            val hasExpired =
                    diffInMilliseconds >= 0 && diffInMilliseconds < 604800000L
            // number of times already asked
            val queryLimit = PreferenceHelper.getIntPreference(context, "QUERY_PREMIUM_SUM", 0)
            // Now lets check what the access restrictions are:
            // ask if currently no expired and havent asked before AND
            // ask if currently expired and asked less than 3 times
            val shouldAsk = hasExpired && queryLimit == 0 || diffInMilliseconds >= 604800000L && queryLimit < 3
            Log.d("userhelper", "Should ask " + shouldAsk.toString() + ", query sum = " + queryLimit)
            return shouldAsk
        } else {
            return false
        }
    }

    /**
     * Call after each renewal prompt; bumping the count and resetting the date is what spaces
     * later prompts a week apart and stops them at 3.
     */
    fun saveQueryPremiumInfo(context: Context) {
        val queryLimit = PreferenceHelper.getIntPreference(context, "QUERY_PREMIUM_SUM", 0)
        PreferenceHelper.saveIntPreference(context, "QUERY_PREMIUM_SUM", queryLimit + 1)
        PreferenceHelper.saveDate(context, Date(), "QUERY_PREMIUM_DATE")
    }

    /**
     * Only premium-type apps subscribe: NORMAL and TRIAL users get the freemium topic,
     * YEARLY_SUBSCRIPTION users the premium topic, and other account types neither.
     */
    fun subscribeToPushChannel() {
        if (AppHelper.appType() === AppHelper.AppType.premium) {
            if (isUserType(AccountType.NORMAL) || isUserType(AccountType.TRIAL)) {
                FirebaseMessaging.getInstance().subscribeToTopic(AppConstants.PLAN_FREEMIUM)
            } else if (isUserType(AccountType.YEARLY_SUBSCRIPTION)) {
                FirebaseMessaging.getInstance().subscribeToTopic(AppConstants.PLAN_PREMIUM)
            }
        }
    }

    /**
     * True when more than 604800000 ms (one week) have passed since the stored trial start, the
     * visitor is not logged in, and AppHelper.anonymType() is forbidPlay.
     */
    fun shouldShowAnonymousTrialEndsWarning(context: Context): Boolean {
        val trialStartTimestamp = PreferenceHelper.getLongPreference(context, "APP_TRIAL_START_DATE")
        val today = Date()
        val diffInMilliseconds = today.time - trialStartTimestamp
        val hasExpired = diffInMilliseconds > 604800000
        return (hasExpired && !isUserLoggedIn
                && AppHelper.anonymType() === AppHelper.AnonymType.forbidPlay)
    }
}
