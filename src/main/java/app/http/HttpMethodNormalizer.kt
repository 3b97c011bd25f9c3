package app.http

import com.google.firebase.perf.FirebasePerformance
import java.util.Locale

/**
 * Gives the request method in the form the performance trace accepts (one of
 * FirebasePerformance.HttpMethod, upper case). An unknown or empty method is traced as GET.
 */
object HttpMethodNormalizer {

    private val METHODS = listOf(
        FirebasePerformance.HttpMethod.GET, FirebasePerformance.HttpMethod.PUT,
        FirebasePerformance.HttpMethod.POST, FirebasePerformance.HttpMethod.DELETE,
        FirebasePerformance.HttpMethod.HEAD, FirebasePerformance.HttpMethod.PATCH,
        FirebasePerformance.HttpMethod.OPTIONS, FirebasePerformance.HttpMethod.TRACE,
        FirebasePerformance.HttpMethod.CONNECT
    )

    fun normalizeMethod(method: String): String {
        val upper = method.uppercase(Locale.ROOT)
        return if (upper in METHODS) upper else FirebasePerformance.HttpMethod.GET
    }
}
