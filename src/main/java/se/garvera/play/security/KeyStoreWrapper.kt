/*
 * Supplies a 256-bit AES key that lasts across runs. An RSA key pair is created once in the
 * Android keystore under a fixed alias. The AES key is wrapped with that pair's public key and
 * stored as Base64 in preferences. Construction opens the keystore, makes sure the RSA pair
 * exists, and then reads or creates the AES key, in that order, because unwrapping needs the
 * private key. The result is exposed as the rawKey bytes, which stay null if any step throws,
 * since the error is only logged.
 */
package se.garvera.play.security

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import se.garvera.play.util.PreferenceHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

private const val ALIAS = "gsoplay.key"
private const val AES_KEY_SIZE = 256
private const val AES_KEY = "se.garvera.play.aeskey"

class KeyStoreWrapper(
  private val context: Context
) {

  /**
   * Assigned first in init, and every other method relies on it being loaded.
   */
  private lateinit var keyStore: KeyStore
  private val TAG = this.javaClass.simpleName
  /**
   * Stays null when init fails, so callers must handle a missing key.
   */
  var rawKey: ByteArray? = null
    private set

  init {
    try {
      keyStore = createAndroidKeyStore()
      initKeyStore(ALIAS)
      // On a first run, reading secretAESKey generates and persists a new AES key.
      rawKey = secretAESKey.encoded
    } catch (e: Exception) {
      Log.d(TAG, e.message)
    }
  }

  private fun initKeyStore(alias: String) {
    // The pair is generated only when the alias is absent, so it stays the same across runs. A new
    // pair could not unwrap the AES key already stored.
    if (!keyStore.containsAlias(alias)) {
      createAndroidKeyStoreAsymmetricKey(alias)
    }
  }

  @Throws(Exception::class)
  private fun createAndroidKeyStore(): KeyStore {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    // The AndroidKeyStore must be loaded before it is queried, and load(null) is used because it
    // has no file or password.
    keyStore.load(null)
    return keyStore
  }

  @Throws(Exception::class)
  private fun createAndroidKeyStoreAsymmetricKey(alias: String): KeyPair {
    var generator: KeyPairGenerator

    // With this provider, generateKeyPair stores the pair in the keystore under the alias, so the
    // returned KeyPair does not need to be kept.
    generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")

    // API 23 and later use KeyGenParameterSpec. Older versions use KeyPairGeneratorSpec, which
    // builds a self-signed certificate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      initGeneratorWithKeyGenParameterSpec(generator, alias)
    } else {
      initGeneratorWithKeyPairGeneratorSpec(generator, alias)
    }

    return generator.generateKeyPair()
  }

  private fun initGeneratorWithKeyPairGeneratorSpec(
    generator: KeyPairGenerator,
    alias: String
  ) {
    val start = Calendar.getInstance()
    val end = Calendar.getInstance()
    // The certificate is valid from now for 30 years.
    end.add(Calendar.YEAR, 30)
    val spec = KeyPairGeneratorSpec.Builder(context)
      .setAlias(alias)
      .setSerialNumber(BigInteger.ONE)
      .setSubject(X500Principal("CN=" + alias + " CA Certificate"))
      .setStartDate(start.time)
      .setEndDate(end.time)
      .build()
    generator.initialize(spec)
  }

  @TargetApi(Build.VERSION_CODES.M)
  private fun initGeneratorWithKeyGenParameterSpec(
    generator: KeyPairGenerator,
    alias: String
  ) {
    // The block mode and padding match TRANSFORMATION_ASYMMETRIC so that the keystore accepts the
    // cipher init with this key.
    val spec = KeyGenParameterSpec.Builder(
      alias,
      KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
      .build()
    generator.initialize(spec)
  }

  private fun generateAESKey(): SecretKey {
    val keyGen = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES
    )
    // 256 bits yields a 32-byte encoded key.
    keyGen.init(AES_KEY_SIZE)
    val aesKey = keyGen.generateKey()
    return aesKey
  }

  private fun storeSecretKey(secretKey: SecretKey) {
    val inCipher = Cipher.getInstance(CipherWrapper.TRANSFORMATION_ASYMMETRIC)

    val pkEntry = getKeyEntry()

    // Wrapping needs only the public key from the certificate.
    inCipher.init(Cipher.ENCRYPT_MODE, pkEntry.getCertificate().publicKey)
    val outputStream = ByteArrayOutputStream()
    val cipherOutputStream = CipherOutputStream(
      outputStream, inCipher
    )
    cipherOutputStream.write(secretKey.getEncoded())
    // close() runs the final doFinal, so outputStream holds the ciphertext only after this call.
    cipherOutputStream.close()

    val vals = outputStream.toByteArray()
    val str = Base64.encodeToString(vals, Base64.DEFAULT)
    PreferenceHelper.savePreference(context, AES_KEY, str)
  }

  @Throws(Exception::class)
  private fun getKeyEntry(): KeyStore.PrivateKeyEntry {
    // Throws ClassCastException if the alias holds an entry that is not a private-key entry.
    return keyStore.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
  }

  // The AES key is kept in preferences, wrapped with the keystore RSA key.
  @get:Throws(Exception::class)
  private val secretAESKey: SecretKey
    get() {
      val str =
        PreferenceHelper.getStringPreference(context, AES_KEY, "")
      // A missing or empty preference is treated as a first run, so a fresh key is generated and
      // stored.
      if (str == null || str.isEmpty()) {
        val secretKey = generateAESKey()
        storeSecretKey(secretKey)
        return secretKey
      }
      val outCipher = Cipher.getInstance(CipherWrapper.TRANSFORMATION_ASYMMETRIC)

      val pkEntry = getKeyEntry()
      // Unwrapping uses the private key, which never leaves the keystore.
      outCipher.init(Cipher.DECRYPT_MODE, pkEntry.getPrivateKey())
      val inStream = ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT))
      val cipherInputStream = CipherInputStream(inStream, outCipher)
      // Reads the whole stream: the unwrapped 32-byte AES key.
      val vals = cipherInputStream.readBytes()
      return SecretKeySpec(vals, KeyProperties.KEY_ALGORITHM_AES)
    }

}
