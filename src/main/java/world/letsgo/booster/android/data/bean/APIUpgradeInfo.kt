/*
 * Maps a JSON upgrade notice onto a record with Gson, matching the "desc", "button" and "url" keys
 * to its fields through their serialized names.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class APIUpgradeInfo(
    @field:SerializedName("desc")
    var message: String = "",
    @field:SerializedName("button")
    var button: String = "",
    @field:SerializedName("url")
    var apkDownLoadUrl: String = ""
) {
    companion object {
        fun parseFromJson(jsonObject: JSONObject): APIUpgradeInfo? {
            return try {
                // The object is turned back into text for Gson. Any exception during mapping
                // yields null instead of a partly filled record.
                GsonBuilder().create()
                    .fromJson(jsonObject.toString(), APIUpgradeInfo::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
