/*
 * Models a JSON response with a numeric status, an error message and a nested
 * FreezeRedirectionData payload, and builds it from raw text with Gson. A parse exception is
 * logged and yields null, so callers must handle null.
 */
package world.letsgo.booster.android.data.bean

import app.log.Logger2
import app.logging.AppLogger
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class FreezeRedirection(

    @SerializedName("status")
    var status: Int? = null,

    @SerializedName("error")
    var error: String? = null,

    @SerializedName("data")
    var data: FreezeRedirectionData? = null,
){
    companion object{
        fun parseFromJson(json: String?):FreezeRedirection?{
            return try {
                val gson = GsonBuilder().create()
                // Gson returns null rather than throwing when json is null, so a null argument
                // also ends as null.
                val data = gson.fromJson(json, FreezeRedirection::class.java)
                data
            } catch (e: Exception){
                val logMessage = AppLogger.formatTryCatch("FreezeRedirection Parse",e.message.toString())
                Logger2.log(logMessage)
                null
            }
        }
    }
}
