/*
 * Converts a LoginResult to a Gson JSON string and back, storing responseJson as a nested JSON
 * string so that it survives the round trip.
 */
package app.usecase

import com.google.gson.Gson
import org.json.JSONObject

fun LoginResult.serializeLoginResult(): String {
    // Serialize JSONObject as a string
    val responseJsonString = responseJson?.toString() ?: ""
    val data = mapOf(
        "isLoginSuccess" to isLoginSuccess,
        "toastMessage" to toastMessage,
        "responseJson" to responseJsonString
    )
    return Gson().toJson(data)
}

fun String.parseLoginResult(): LoginResult {
    val gson = Gson()
    val data = gson.fromJson(this, Map::class.java)!!
    val isLoginSuccess = data["isLoginSuccess"] as Boolean
    val toastMessage = data["toastMessage"] as? String
    // Deserialize JSONObject from string
    val responseJsonString = data["responseJson"] as? String
    // A null responseJson is written as an empty string, so both empty and absent values come back
    // as null instead of being handed to JSONObject.
    val responseJson = responseJsonString?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }

    return LoginResult(isLoginSuccess, toastMessage, responseJson)
}
