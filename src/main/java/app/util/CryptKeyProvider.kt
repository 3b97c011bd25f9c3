package app.util

import android.util.Base64
import java.security.SecureRandom
import storage.KeyValueStore
import world.letsgo.booster.android.application.LetsApplication

/**
 * The key the main key-value store is encrypted with: made at random on first use and kept in this
 * install's private KeyValueStore under "MKCryptKey", the entry LetsApplication checks before it
 * opens the store.
 */
object CryptKeyProvider {
    fun getCryptKey(): String {
        val context = LetsApplication.INSTANCE
        return KeyValueStore.getString(context, "MKCryptKey", null) ?: run {
            // 12 random bytes make 16 Base64 characters, the store's whole key length.
            val bytes = ByteArray(12).also { SecureRandom().nextBytes(it) }
            Base64.encodeToString(bytes, Base64.NO_WRAP).also { KeyValueStore.putString(context, "MKCryptKey", it) }
        }
    }
}
