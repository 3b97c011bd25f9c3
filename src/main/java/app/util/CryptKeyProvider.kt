package app.util

import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

/**
 * The key the main key-value store is encrypted with.
 */
object CryptKeyProvider {
    fun getCryptKey(): String = LetsApplication.INSTANCE.getString(R.string.mmkv_crypt_key)
}
