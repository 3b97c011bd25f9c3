package app.account

import org.json.JSONObject

/**
 * Both fields may be null; equality compares the JSONObject by reference.
 */
internal data class PayResultConfirmResponseValue(val response: JSONObject?, val edate: Long?)
