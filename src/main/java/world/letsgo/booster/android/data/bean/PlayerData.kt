/*
 * Carries the four strings found under the "data" object of a JSON response, and lets them pass
 * between Android components as a Parcelable. parseFromJson builds the object with Gson.
 * writeToParcel and the Creator write and read the strings in one fixed order, and both sides must
 * keep that order.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.GsonBuilder

import com.google.gson.annotations.SerializedName

import app.logging.AppLogger

import app.log.Logger2

import org.json.JSONException
import org.json.JSONObject

data class PlayerData(
    @SerializedName("version")
    var webVersion: String? = null,
    @SerializedName("content")
    var content: String? = null,
    @SerializedName("icon_id")
    var iconID: String? = null,
    @SerializedName("webview_url")
    var webUrl: String? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            // The write order here must match the read order in createFromParcel; reordering only
            // one side would put values into the wrong properties.
            writeString(webVersion)
            writeString(content)
            writeString(iconID)
            writeString(webUrl)
        }
    }

    class Creator : Parcelable.Creator<PlayerData> {
        override fun createFromParcel(parcel: Parcel) = PlayerData(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<PlayerData?> = arrayOfNulls<PlayerData>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlayerData> = Creator()
        fun parseFromJson(json: JSONObject?): PlayerData? {
            return try {
                // A null json, or a "data" key that is missing or not an object, gives null
                // without any parsing.
                json?.optJSONObject("data")?.let {
                    GsonBuilder().create()?.fromJson(it.toString(), PlayerData::class.java)
                }
            } catch (e: JSONException) {
                Logger2.instance.log(AppLogger.instance.formatTryCatch("Play2.0 Json Parse", e.message.toString()))
                null
            }
        }
    }
}
