/*
 * Turns a JSON object that holds a "notice" array into a list of Notify records with Gson, first
 * serializing the org.json object back to text.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.GsonBuilder
import app.log.Logger2
import app.logging.AppLogger
import org.json.JSONObject
import com.google.gson.annotations.SerializedName

data class NotifyData(@SerializedName(value = "notice") var notifies: MutableList<Notify>? = null) {

    companion object {

        fun parseFromJson(jsonObject: JSONObject): NotifyData? {
            var notifyData: NotifyData? = null
            try {
                notifyData = GsonBuilder().create().fromJson(jsonObject.toString(), NotifyData::class.java)
            } catch (e: Exception) {
                Logger2.instance.log(AppLogger.instance.formatTryCatch("Notice Json Parse", "${e.message}"))
            }
            return notifyData
        }
    }
}
