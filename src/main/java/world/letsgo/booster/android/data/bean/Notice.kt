/*
 * Holds a notice's content text and a nullable users figure, built from JSON or passed through a
 * Parcel. The users value is written as a 0/1 presence flag followed by the double, then the
 * content string. The Parcel constructor reads them in that order.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

data class Notice(
    var users: Double? = 0.0,
    var content: String? = null
) : Parcelable {

    /**
     * A leading 0 restores users as null. Otherwise the next value read is the double.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readDouble()
        },
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (null == users) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(users!!)
        }

        parcel.writeString(content)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        fun fromJson(json: JSONObject?): Notice? {
            var notice: Notice? = null
            try {
                if (null != json) {
                    notice = Notice()

                    // optDouble gives NaN, not null, for a missing key, so a notice parsed from a
                    // non-null object never has null users.
                    notice.users = json.optDouble("users")

                    notice.content = json.optString("content")
                }
            } catch (e: JSONException) {
            }

            return notice
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Notice> {
            override fun createFromParcel(parcel: Parcel): Notice {
                return Notice(parcel)
            }

            override fun newArray(size: Int): Array<Notice?> {
                return arrayOfNulls(size)
            }
        }
    }
}
