/*
 * Wraps one parsed JSON object as a typed response value.
 */
package account.repository

import org.json.JSONObject

class JsonResponseValue(val json: JSONObject)
