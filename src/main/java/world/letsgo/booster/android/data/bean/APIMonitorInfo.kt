/*
 * Turns a JSON report of endpoint counts and scan figures into a flat record, then sends its ten
 * fields as one "API_Performance" analytics event. parseFromJson builds the record; traceEvent
 * only reads it, so a record must be parsed before it can be reported.
 */
package world.letsgo.booster.android.data.bean

import analytics2.EventParams
import analytics2.EventTracker
import org.json.JSONException
import org.json.JSONObject

data class APIMonitorInfo(
    private val endpoint: String,
    private val listIdle: Long,
    private val listChecking: Long,
    private val listAvailable: Long,
    private val listDisabled: Long,
    private val listHost: Long,
    val scanIP: Long,
    val scanHost: Long,
    val result: String,
    private val time: Long
) {
    companion object {
        fun parseFromJson(jsonObject: JSONObject): APIMonitorInfo? {
            return try {
                val endpoint = jsonObject.optString("endpoint")
                val count = jsonObject.optJSONObject("count")
                val countIP = count?.optJSONObject("ip")
                // Each count is null only when the "count" or "ip" object is absent. The
                // constructor call below turns those nulls into 0, which matches what optLong
                // already returns for a missing key.
                val listIdle = countIP?.optLong("idle")
                val listChecking = countIP?.optLong("checking")
                val listAvailable = countIP?.optLong("available")
                val listDisabled = countIP?.optLong("disabled")
                val listHost = count?.optLong("host")
                val scan = jsonObject.optJSONObject("scan")
                val scanIP = scan?.optLong("ip")
                // The "sni" value of "scan" is stored as scanHost.
                val scanHost = scan?.optLong("sni")
                val result = jsonObject.optString("result")
                // The "took" value becomes time and is reported under "Time".
                val time = jsonObject.optLong("took")
                APIMonitorInfo(
                    endpoint,
                    listIdle ?: 0,
                    listChecking ?: 0,
                    listAvailable ?: 0,
                    listDisabled ?: 0,
                    listHost ?: 0,
                    scanIP ?: 0,
                    scanHost ?: 0,
                    result,
                    time
                )

            } catch (e: JSONException) {
                null
            }

        }
    }

    fun traceEvent() {
        val params = EventParams()
        params.put("Endpoint", endpoint)
        params.put("List_Idle", listIdle)
        params.put("List_Checking", listChecking)
        params.put("List_Available", listAvailable)
        params.put("List_Disabled", listDisabled)
        params.put("List_Host", listHost)
        params.put("Scan_IP", scanIP)
        params.put("Scan_Host", scanHost)
        params.put("Result", result)
        params.put("Time", time)
        // All ten values go out together in a single event. The analytics keys differ from the
        // JSON keys read in parseFromJson; for example, "took" is sent as "Time".
        EventTracker.trackEvent(params, 3, "API_Performance")
    }
}
