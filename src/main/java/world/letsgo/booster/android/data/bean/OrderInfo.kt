/*
 * Holds an order record parsed from JSON by Gson, with each property bound through its
 * SerializedName annotation to a lowercase JSON key.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.GsonBuilder

import com.google.gson.annotations.SerializedName

import org.json.JSONObject

data class OrderInfo(
    @SerializedName("callback")
    var callBack: String? = null,
    @SerializedName("appid")
    var appId: String? = null,
    @SerializedName("billid")
    var billId: String? = null,
    @SerializedName("level")
    var level: String? = null,
    @SerializedName("edate")
    var edate: Long = 0,
    @SerializedName("name")
    var name: String? = null
) {
    companion object {
        fun parseFromJson(jsonObject: JSONObject): OrderInfo? {
            return try {
                // The JSONObject is turned back into text and parsed by a new Gson instance; keys
                // missing from the JSON keep their defaults, so edate stays 0.
                GsonBuilder().create().fromJson(jsonObject.toString(), OrderInfo::class.java)
            } catch (e: Exception) {
                // Any exception during parsing is swallowed, and the caller sees only a null
                // result.
                null
            }
        }
    }
}
