package app.net

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * The request description handed to the API agent with the body: method, classify, uri, the body's
 * media type and the optional header list (already in JSON text, see listToJson).
 */
class RequestParam(
    @SerializedName("method") val method: String,
    @SerializedName("classify") val identifier: String,
    @SerializedName("uri") val endPoint: String,
    @SerializedName("type") val mediaType: String = "json",
    @SerializedName("header") val header: String? = null,
)

/** Gson leaves out a null header, so requests without one carry no "header" key. */
fun RequestParam.toJsonObject(gson: Gson): JSONObject = JSONObject(gson.toJson(this))

fun listToJson(items: List<HeaderItem>): String = Gson().toJson(items)
