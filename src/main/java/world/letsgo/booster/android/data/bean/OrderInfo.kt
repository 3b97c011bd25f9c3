package world.letsgo.booster.android.data.bean

import com.google.gson.GsonBuilder

import json.JsonField

import org.json.JSONObject

/**
 * Every field has a default, so the class gets a no-argument constructor.
 */
data class OrderInfo(
    @JsonField("callback")
    var callBack: String? = null,
    @JsonField("appid")
    var appId: String? = null,
    @JsonField("billid")
    var billId: String? = null,
    @JsonField("level")
    var level: String? = null,
    @JsonField("edate")
    var edate: Long = 0,
    @JsonField("name")
    var name: String? = null
) {
    companion object {
        /**
         * Any exception during parsing yields null instead of propagating. Unlike the other
         * parsers here, the failure is not logged.
         */
        fun parseFromJson(jsonObject: JSONObject): OrderInfo? {
            return try {
                GsonBuilder().create().fromJson(jsonObject.toString(), OrderInfo::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
