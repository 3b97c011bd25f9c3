/*
 * Holds an account and device response parsed by Gson, and works out the time left on the account.
 * remainingTime turns accountEndDate from seconds to milliseconds. For example, 2000 becomes
 * 2000000 ms, minus the current time, and is floored at 0. An "expired" level always gives 0.
 */
package world.letsgo.booster.android.data.bean

import app.logging.AppLogger
import app.log.Logger2
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import kotlin.math.max

data class DeviceData(
        @SerializedName("status") var status: Int = 0,
        @SerializedName("gid") var gid: String? = null,
        @SerializedName("rid") var rid: String? = null,
        @SerializedName("data") var data: DataInfo? = null
) {
    // accountEndDate is in seconds; the result is in milliseconds
    val remainingTime: Long
        get() = if (data?.accountLevel == "expired") 0L else max(0L, (data?.accountEndDate ?: 0L) * 1000 - System.currentTimeMillis())

    companion object {
        fun parseFromJson(json: String?): DeviceData? {
            var output: DeviceData? = null
            try {
                val gson = GsonBuilder().create()
                output = gson.fromJson(json, DeviceData::class.java)
            } catch (e: Exception) {
                val eventParam = AppLogger.formatTryCatch("Account Devices Parse", e.message.toString())
                Logger2.log(eventParam)
            }
            return output
        }
    }
}
