/*
 * Holds a card's id, brand, last four digits and status, and builds one from a JSONObject by
 * turning it back into text and mapping that through Gson by the serialized names.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import app.log.Logger2
import app.logging.AppLogger
import org.json.JSONObject
import java.io.Serializable

// CardMessage data class
data class CardMessage(
    @SerializedName("card_id")
    var cardId: String = "",

    @SerializedName("brand")
    var brand: String = "",

    @SerializedName("last4")
    var last4: String = "",

    @SerializedName("card_status")
    var status: String = ""
) : Serializable {
    companion object {
        fun parseFromJson(jsonObject: JSONObject): CardMessage? {
            return try {
                GsonBuilder().create().fromJson(jsonObject.toString(), CardMessage::class.java)
            } catch (e: Exception) {
                val msg = "CardMessage Json Parse"
                val errorMsg = AppLogger.instance.formatTryCatch(msg, e.message.toString())
                Logger2.instance.log(errorMsg)
                null
            }
        }
    }
}
