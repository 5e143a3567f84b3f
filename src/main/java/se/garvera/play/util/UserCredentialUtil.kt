/*
 * Stores a user name and password in preferences after passing them through CipherWrapper with a
 * key from KeyStoreWrapper, and reads them back the same way. The key is fetched once, when the
 * object is built. If that fetch throws, key stays null, save does nothing and both getters return
 * empty strings. Each value is kept under its own preference name, and the getters return empty
 * until a value has been saved under that name.
 */
package se.garvera.play.util

import android.content.Context
import android.util.Log
import com.crashlytics.android.Crashlytics
import android.security.keystore.KeyProperties
import se.garvera.play.security.CipherWrapper
import se.garvera.play.security.KeyStoreWrapper

private const val USER_NAME = "ENCRYPTED_USER_NAME"
private const val PASSWORD = "ENCRYPTED_PASSWORD"

class UserCredentialUtil(private val context: Context) {

    private var cipherWrapper: CipherWrapper = CipherWrapper(KeyProperties.KEY_ALGORITHM_AES)
    private val TAG = javaClass.simpleName
    private var keyStoreWrapper = KeyStoreWrapper(context)
    private var key: ByteArray? = null

    /**
     * A failure here is logged to Crashlytics and not rethrown, so an exception from reading
     * rawKey doesn't stop construction.
     */
    init {
        try {
            key = keyStoreWrapper.rawKey
        } catch (e: Exception) {
            Crashlytics.log("UserCredentialUtil ${e.message}")
        }
    }

    /**
     * Both values are encrypted before either is written, so if either encryption throws, nothing
     * is saved and the exception is only logged at debug level.
     */
    fun save(userName: String, password: String) {
        key?.let {
            try {
                val encryptedStringUserName = cipherWrapper.encrypt(userName, it)
                val encryptedStringPassword = cipherWrapper.encrypt(password, it)

                PreferenceHelper.savePreference(context, USER_NAME, encryptedStringUserName)
                PreferenceHelper.savePreference(context, PASSWORD, encryptedStringPassword)

            } catch (e: Exception) {

                Log.d(TAG, e.localizedMessage)
            }
        }
    }

    /**
     * Returns an empty string when no key is available or the decryption throws, and callers can't
     * tell these cases apart from a stored empty name.
     */
    fun getUserName(): String {
        var userName = ""

        key?.let {
            try {
                val encryptedUserName = PreferenceHelper.getStringOrEmpty(context, USER_NAME)

                userName = cipherWrapper.decrypt(encryptedUserName, it)
            } catch (e: Exception) {
                // decryption failed, an empty user name is returned
            }
        }

        return userName
    }

    /**
     * Mirrors getUserName, but reads the PASSWORD preference with the same key.
     */
    fun getPassword(): String {
        var password = ""

        key?.let {
            try {
                val encryptedPassword = PreferenceHelper.getStringOrEmpty(context, PASSWORD)

                password = cipherWrapper.decrypt(encryptedPassword, it)
            } catch (e: Exception) {
                // decryption failed, an empty password is returned
            }
        }

        return password
    }

}
