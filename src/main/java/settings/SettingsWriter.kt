/*
 * Writes a Long setting through a content provider by updating the settings row whose key column
 * equals the given key.
 */
package settings

import android.content.ContentValues
import android.content.Context
import android.net.Uri

object SettingsWriter {
    fun updateSetting(context: Context, key: String, value: Long) {
        val contentResolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put("key", key)
            put("intValue", value)
        }
        try {
            // The key goes in as the argument for the ? placeholder, not joined into the selection
            // string. IllegalArgumentException is caught and ignored; other exceptions propagate.
            contentResolver.update(Uri.parse("content://world.letsgo.booster.android.provider.LetsVpnSettingsProvider/settings"), contentValues, "key = ?", arrayOf(key))
        } catch (ignore: IllegalArgumentException) {

        }
    }
}
