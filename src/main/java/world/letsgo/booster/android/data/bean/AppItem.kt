/*
 * Holds one app entry that can be built from a JSON object or passed between Android components as
 * a Parcelable. fromJson fills the fields from snake_case keys. writeToParcel and the Parcel
 * constructor mirror each other field by field, so they must keep the same order and types.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

data class AppItem(
    var name: String? = null,
    var content: String? = null,
    var homepage: String? = null,
    var logoUrl: String? = null,
    var isSensitive: Boolean = false
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and any nonzero int becomes
     * true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(content)
        parcel.writeString(homepage)
        parcel.writeString(logoUrl)
        parcel.writeInt(if (isSensitive) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        fun fromJson(json: JSONObject?): AppItem? {
            var item: AppItem? = null
            try {
                if (null != json) {
                    item = AppItem()

                    item.name = json.optString("name")

                    item.content = json.optString("content")

                    item.homepage = json.optString("homepage")

                    item.logoUrl = json.optString("logo_url")

                    // Only the value 1 counts as sensitive: a missing key reads as 0, and any
                    // other number, such as 2, gives false.
                    item.isSensitive = (json.optInt("is_sensitive") == 1)
                }
            } catch (e: JSONException) {
            }

            return item
        }

        /**
         * JvmField exposes CREATOR as a static field, which Android looks up by name when it
         * rebuilds the object from a Parcel.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<AppItem> {
            override fun createFromParcel(parcel: Parcel): AppItem {
                return AppItem(parcel)
            }

            override fun newArray(size: Int): Array<AppItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
