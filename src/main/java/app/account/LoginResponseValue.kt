/*
 * Immutable holder for an optional JSONObject message, module-internal constructor.
 */
package app.account

import org.json.JSONObject

data class LoginResponseValue internal constructor(val responseMsg: JSONObject?)
