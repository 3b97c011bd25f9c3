/*
 * Wraps a list of app entries parsed from a JSON apps array and carries it through a Parcel.
 * fromJson turns each array element into an AppItem. The parcel format is a presence flag, then a
 * count, then each AppItem written by its own writeToParcel. The Parcel constructor reads these
 * back in the same order.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

data class DefaultRanking(
    var apps: List<AppItem>? = null
) : Parcelable {

    /**
     * A flag of 0 restores a null list. This differs from an empty list, which is written as 1
     * followed by a count of 0.
     */
    constructor(parcel: Parcel) : this(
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

    override fun writeToParcel(parcel: Parcel, flags: Int) {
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
        /**
         * Returns null only for a null argument. Otherwise the list is never null, and it is empty
         * when the apps key is missing or is not an array.
         */
        fun fromJson(json: JSONObject?): DefaultRanking? {
            var value: DefaultRanking? = null
            try {
                if (null != json) {
                    val apps = mutableListOf<AppItem>()
                    val array = json.optJSONArray("apps")
                    array?.let {
                        val len = it.length()
                        if (len > 0) {
                            for (idx in 0 until len) {
                                // Elements that are not objects come back null from optJSONObject
                                // and are skipped, so an array of object, 5, object yields two
                                // items.
                                AppItem.fromJson(it.optJSONObject(idx))?.let {
                                    apps.add(it)
                                }
                            }
                        }
                    }

                    value = DefaultRanking().apply {
                        this.apps = apps
                    }
                }
            } catch (e: JSONException) {
            }

            return value
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<DefaultRanking> {
            override fun createFromParcel(parcel: Parcel): DefaultRanking {
                return DefaultRanking(parcel)
            }

            override fun newArray(size: Int): Array<DefaultRanking?> {
                return arrayOfNulls(size)
            }
        }
    }
}
