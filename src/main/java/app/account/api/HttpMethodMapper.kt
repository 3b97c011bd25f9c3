/*
 * Turns a request method into the name Firebase Performance uses for an HTTP metric's method.
 * Known methods map to its constants; any other method is passed on in upper case.
 */
package app.account.api

import com.google.firebase.perf.FirebasePerformance
import java.util.Locale

/** Maps a request method to the method name Firebase Performance expects for an HTTP metric. */
internal object HttpMethodMapper {
    /**
     * Locale.ROOT makes "get" map to GET whatever the device locale's case rules are.
     */
    fun map(method: String): String = when (method.uppercase(Locale.ROOT)) {
        "GET" -> FirebasePerformance.HttpMethod.GET
        "POST" -> FirebasePerformance.HttpMethod.POST
        "PUT" -> FirebasePerformance.HttpMethod.PUT
        "PATCH" -> FirebasePerformance.HttpMethod.PATCH
        "DELETE" -> FirebasePerformance.HttpMethod.DELETE
        "HEAD" -> FirebasePerformance.HttpMethod.HEAD
        "OPTIONS" -> FirebasePerformance.HttpMethod.OPTIONS
        "TRACE" -> FirebasePerformance.HttpMethod.TRACE
        "CONNECT" -> FirebasePerformance.HttpMethod.CONNECT
        else -> method.uppercase(Locale.ROOT)
    }
}
