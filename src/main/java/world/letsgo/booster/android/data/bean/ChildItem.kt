/*
 * Pairs a nullable discount figure with a list of app entries, parsed from JSON or carried through
 * a Parcel. The app list comes from reusing DefaultRanking.fromJson on the same object. The parcel
 * layout writes each nullable field as a 0/1 presence flag before its value, and the Parcel
 * constructor reads them back in the same order.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

data class ChildItem(
    var usersDiscount: Double? = 0.0,
    var apps: List<AppItem>? = null
) : Parcelable {

    /**
     * Each presence int decides whether a value follows. For the list, a count comes before the
     * AppItem records, and each record is read through AppItem.CREATOR.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readDouble()
        },
        if (parcel.readInt() == 0) {
            null
        } else {
            val size = parcel.readInt()
            val array = ArrayList<AppItem>(size)
            for (i in 0 until size) {
                array.add(AppItem.CREATOR.createFromParcel(parcel))
            }

            array
        }
    ) {
    }

    /**
     * Example: a null discount with two apps writes 0, then 1 and 2, and then the two app records.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (null == usersDiscount) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(usersDiscount!!)
        }

        if (null == apps) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)

            parcel.writeInt(apps!!.size)
            for (item in apps!!) {
                item.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        fun fromJson(json: JSONObject?): ChildItem? {
            var item: ChildItem? = null
            try {
                if (null != json) {
                    item = ChildItem()

                    // optDouble gives NaN rather than null when the key is missing or not numeric.
                    item.usersDiscount = json.optDouble("users_discount")

                    // Reads the apps array from this same object. Because json is not null here,
                    // the result is a list, which is empty when the array is absent.
                    item.apps = DefaultRanking.fromJson(json)?.apps
                }
            } catch (e: JSONException) {
            }

            return item
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ChildItem> {
            override fun createFromParcel(parcel: Parcel): ChildItem {
                return ChildItem(parcel)
            }

            override fun newArray(size: Int): Array<ChildItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
