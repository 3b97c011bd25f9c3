/*
 * Carries an available app update, read from the server's JSON answer and passed between Android
 * components as a Parcelable. parseFromJson builds it with Gson from the serialized names, while
 * writeToParcel and CREATOR keep a hand-written parcel layout: the five strings in declaration
 * order, then size.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.GsonBuilder

import com.google.gson.annotations.SerializedName

import app.logging.AppLogger
import app.log.Logger2

import org.json.JSONObject

data class UpdateInfo(
    @SerializedName("version")
    var versionName: String = "",
    @SerializedName("md5")
    var md5: String = "",
    @SerializedName("title")
    var title: String = "",
    @SerializedName("desc")
    var desc: String = "",
    @SerializedName("url")
    var url: String = "",
    @SerializedName("size")
    var size: Long = 0
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the fields in constructor order, and createFromParcel reads them back by position, so
     * adding or reordering a field here needs the same change there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(versionName)
        dest.writeString(md5)
        dest.writeString(title)
        dest.writeString(desc)
        dest.writeString(url)
        dest.writeLong(size)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<UpdateInfo> {
            // Reads the values in the order writeToParcel wrote them; each !! throws if a string
            // slot holds null.
            override fun createFromParcel(source: Parcel) = UpdateInfo(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readLong()
            )

            override fun newArray(size: Int) = arrayOfNulls<UpdateInfo>(size)
        }

        /**
         * Returns null when the answer holds no update or Gson throws; the failure is only logged,
         * never rethrown.
         */
        fun parseFromJson(jsonObject: JSONObject): UpdateInfo? {
            // The server leaves the version out when the app is up to date: no update.
            if (!jsonObject.has("version")) return null
            var info: UpdateInfo? = null
            try {
                // Gson parses the JSON text again, so keys missing from it keep the constructor
                // defaults, such as an empty url or a size of 0.
                info = GsonBuilder().create().fromJson(jsonObject.toString(), UpdateInfo::class.java)
            } catch (e: Exception) {
                val info1 = AppLogger.instance.formatTryCatch(
                    "UpdateInfo Json Parse",
                    e.message.toString()
                )
                Logger2.instance.log(info1)
            }
            return info
        }
    }
}
