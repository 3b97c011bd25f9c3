package storage

import android.content.Context

/**
 * Plain SharedPreferences values that must be readable before the main key-value store is open.
 */
object KeyValueStore {
    private const val FILE = "key_value_store"

    fun getString(context: Context, key: String, default: String?): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, default)

    fun putString(context: Context, key: String, value: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }
}
