/*
 * Immutable pair of an optional JSONObject response and optional Long edate.
 */
package app.account

import org.json.JSONObject

data class PayResultConfirmResponseValue(val response: JSONObject?, val edate: Long?)
