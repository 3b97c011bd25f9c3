/*
 * Plain wrapper around a JSONObject, without data-class equality or copy.
 */
package app.account

import org.json.JSONObject

class JsonResponse(val json: JSONObject)
