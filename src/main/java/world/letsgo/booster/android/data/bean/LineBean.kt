/*
 * Builds a parcelable summary of a node list from a JSON string: the version text plus a
 * de-duplicated list of country codes with "00" put first. parseFromJson walks the "list" array,
 * turning each element into a country through LineCountry.parseFromJson. The parcel code writes
 * and reads the two fields in the same order, and that order must stay matched.
 */
package world.letsgo.booster.android.data.bean

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

data class LineBean(var nodeListVersion: String = "", var lineCountryList: List<String>? = null) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(nodeListVersion)
        dest.writeStringList(lineCountryList)
    }

    class Creator : Parcelable.Creator<LineBean> {
        override fun createFromParcel(parcel: Parcel): LineBean {
            // Reads the fields in the order writeToParcel wrote them; the !! throws if the stored
            // version string reads back as null.
            return LineBean(parcel.readString()!!, parcel.createStringArrayList())
        }

        override fun newArray(size: Int): Array<LineBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LineBean> = LineBean.Creator()

        /**
         * Returns null for null or empty input; malformed text makes JSONObject throw
         * JSONException, and a missing "version" key yields an empty string.
         */
        fun parseFromJson(result: String?): LineBean? {
            if (!result.isNullOrEmpty()) {
                val lineBean = LineBean()
                val countryList = mutableListOf<String>()
                val jsonObject = JSONObject(result)
                lineBean.nodeListVersion = jsonObject.optString("version")

                val jsonArray: JSONArray? = jsonObject.optJSONArray("list")
                if (jsonArray != null) {
                    var i = 0
                    while (true) {
                        if (i >= jsonArray.length()) {
                            break
                        }
                        val lineCountry = LineCountry.parseFromJson(jsonArray.optJSONObject(i))
                        lineCountry.country.let {
                            // Keeps the first occurrence of each country in array order; for
                            // example, US, JP, US gives [US, JP].
                            if (it !in countryList) {
                                countryList.add(it)
                            }
                        }
                        i++
                    }
                }
                // Added even when "list" is missing or empty, so a non-null result always has at
                // least one entry; for example, [US, JP] becomes [00, US, JP].
                countryList.add(0, "00")
                lineBean.lineCountryList = countryList
                return lineBean
            }
            return null
        }
    }
}
