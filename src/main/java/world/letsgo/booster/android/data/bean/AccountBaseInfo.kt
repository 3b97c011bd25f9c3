/*
 * Gson-backed account response holding status, two identifier strings and the nested account
 * details, parsed from a JSON string.
 */
package world.letsgo.booster.android.data.bean

import app.logging.AppLogger
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import app.log.Logger2

data class AccountBaseInfo(
    @SerializedName("status") var status: Int? = null,
    @SerializedName("gid") var gid: String? = null,
    @SerializedName("rid") var rid: String? = null,
    @SerializedName("data") var data: BaseInfo? = null
) {
    companion object {
        /**
         * Any parse exception is logged and swallowed, so callers get null both for malformed JSON
         * and for a null or "null" input.
         */
        fun parseFromJson(json: String?): AccountBaseInfo? {
            try {
                return GsonBuilder().create().fromJson(json, AccountBaseInfo::class.java)
            } catch (e: Exception) {
                Logger2.log(AppLogger.formatTryCatch("Account BaseInfo Parse", e.message.toString()))
            }
            return null
        }
    }
}
