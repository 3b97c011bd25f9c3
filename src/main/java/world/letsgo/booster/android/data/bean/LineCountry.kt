/*
 * Wraps a single country string read from a JSON object's "country" key; a missing key gives an
 * empty string.
 */
package world.letsgo.booster.android.data.bean

import org.json.JSONObject

data class LineCountry(var country: String = "") {

    companion object {

        fun parseFromJson(jsonObject: JSONObject): LineCountry {
            val lineCountry = LineCountry()
            lineCountry.country = jsonObject.optString("country")
            return lineCountry
        }
    }


}
