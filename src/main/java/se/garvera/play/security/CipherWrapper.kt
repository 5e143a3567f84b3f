/*
 * Encrypts and decrypts strings with one Cipher instance built from the transformation given at
 * construction, taking the raw key bytes on each call. Ciphertext is carried as Base64 text, so
 * decrypt expects the output of encrypt. Each call re-initializes the shared cipher before using
 * it.
 */
package se.garvera.play.security

import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class CipherWrapper(
  private val transformation: String
) {
  /**
   * Cipher.getInstance throws here, at construction, if the transformation string is not
   * supported.
   */
  private val cipher = Cipher.getInstance(transformation)

  @Throws(Exception::class)
  fun encrypt(data: String, key: ByteArray): String {
    val keySpec = SecretKeySpec(key, transformation)
    cipher.init(Cipher.ENCRYPT_MODE, keySpec)
    val encrypted = cipher.doFinal(data.toByteArray())
    return Base64.encodeToString(encrypted, Base64.DEFAULT)
  }

  @Throws(Exception::class)
  fun decrypt(data: String, key: ByteArray): String {
    val keySpec = SecretKeySpec(key, transformation)
    cipher.init(Cipher.DECRYPT_MODE, keySpec)
    val encrypted = Base64.decode(data, Base64.DEFAULT)
    val decrypted = cipher.doFinal(encrypted)
    return String(decrypted)
  }

  companion object {
    /**
     * Resolves to RSA/ECB/PKCS1Padding, and KeyStoreWrapper uses it to wrap and unwrap its AES
     * key.
     */
    var TRANSFORMATION_ASYMMETRIC =
      KeyProperties.KEY_ALGORITHM_RSA + "/" + KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1
  }

}
