/*
 * Holds a referral summary parsed from JSON, including a nested list of Referrer entries that Gson
 * fills from the rewards array.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.GsonBuilder

import com.google.gson.annotations.SerializedName

import app.logging.AppLogger

import app.log.Logger2

import org.json.JSONObject

data class ReferrersData(
    @SerializedName("invitee_num")
    var inviteeNum: Int = 0,
    @SerializedName("given_hours")
    var givenMin: Long = 0,
    @SerializedName("share_info")
    var shareInfo: String = "",
    @SerializedName("qr_code_image")
    var qrCodeImg: String? = null,
    @SerializedName("rewards")
    var referrers: List<Referrer>? = null
) {
    companion object {
        fun parseFromJson(jsonObject: JSONObject): ReferrersData? {
            return try {
                // Gson builds the nested Referrer list in the same pass; if the rewards key is
                // absent, the list stays null rather than empty.
                GsonBuilder().create().fromJson(jsonObject.toString(), ReferrersData::class.java)
            } catch (e: Exception) {
                // Any failure is logged with its message and then reported to the caller as a null
                // result.
                Logger2.instance.log(AppLogger.instance.formatTryCatch("Referrers Json Parse", e.message.toString()))
                null
            }
        }
    }
}
