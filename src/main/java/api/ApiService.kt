package api

import app.account.api.ApiClient
import app.net.RequestParam
import app.net.toJsonObject
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable

/**
 * The debug screen's test request: one call through the app's API agent (ApiClient), emitting the
 * answer's body. An empty endpoint is the API root of the general host (the agent takes no request
 * without a uri, so "" sent as it is never left the app).
 */
class ApiService {

    fun fetch(endPoint: String, method: String): Observable<String> {
        val request = RequestParam(method = method, identifier = "general", endPoint = endPoint.ifEmpty { "/" }).toJsonObject(Gson())
        return ApiClient.requestApi("fetch", request, null).map { it.body }
    }
}
