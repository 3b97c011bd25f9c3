/*
 * Reads the "status" and "error" fields of a JSON object into a mutable holder.
 */
package world.letsgo.booster.android.data.bean

import org.json.JSONObject

data class APIResponseBody(
    var resultBodyStatus: Int? = null,
    var resultBodyError: String? = null
) {
    companion object {
        fun parseFromJson(data: JSONObject): APIResponseBody {
            val resultBody = APIResponseBody()
            // optInt gives 0 and optString gives an empty string for missing keys, so both fields
            // are non-null after parsing.
            resultBody.resultBodyStatus = data.optInt("status")
            resultBody.resultBodyError = data.optString("error")
            return resultBody
        }
    }
}
